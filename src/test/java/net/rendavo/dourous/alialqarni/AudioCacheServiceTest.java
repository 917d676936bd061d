/*
 * Drives AudioCacheService under Robolectric against a local podcast host, checking downloads,
 * failures, cancelling, deleting, and the saving, loading and merging of cache files. Each test
 * makes a service with newService, calls its methods directly, then waits with await, which keeps
 * handing each intent the code gave startService to one instance of its service and idling the
 * main looper until a condition holds. A local broadcast receiver turns each cache, download and
 * loader broadcast into a short string in events and keeps the error intents whole, so assertions
 * can check order, count and extras.
 */
package net.rendavo.dourous.alialqarni;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import podcasthost.PodcastHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix of the app's action and extra names; the recorder strips it from actions to build the
	 * strings in events.
	 */
	private static final String PACKAGE = "net.rendavo.dourous.alialqarni.";
	private final Application app = RuntimeEnvironment.getApplication();
	/** The one running instance of each service the program started, as on a device. */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** Local broadcasts seen, as "AudioCache.DOWNLOADED uri". */
	private final List<String> events = new ArrayList<>();
	/**
	 * Each broadcast whose action ends in ERROR, kept whole so a test can read its FROM_URI and
	 * ERROR_MESSAGE extras.
	 */
	private final List<Intent> errors = new ArrayList<>();
	/**
	 * Raised before each startCommand, so every delivered start has its own id.
	 */
	private int startId;
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String uri = intent.getStringExtra(PACKAGE + "extra.FROM_URI");
			String name = intent.getStringExtra(PACKAGE + "extra.FILENAME");
			// PACKAGE + "AudioCache.broadcast.DOWNLOADED" with uri x becomes
			// "AudioCache.DOWNLOADED x"; when the broadcast has no uri the file name is used,
			// which is how the SAVED and FILE_NOT_FOUND strings end in a cache file name.
			events.add(intent.getAction().replace(PACKAGE, "").replace(".broadcast", "") + " " + (uri != null ? uri : name));
			if (intent.getAction().endsWith("ERROR"))
				errors.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception
	{
		PodcastHost.start();
		// The registry is static and outlives a test, as it outlives a service in one process.
		for (String name : new String[] {"audio_cache.dat", "Podcast31396_cache.dat", "a.dat", "b.dat"})
			AudioCacheService.registerCache(name, null);
		// The filter lists every action the tests look for; an action not listed here never
		// reaches events.
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
				"AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
				"AudioCache.broadcast.SAVED", "FileDownloader.broadcast.PROGRESS", "AudioCacheLoader.broadcast.FILE_NOT_FOUND"})
			filter.addAction(PACKAGE + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	/** LocalBroadcastManager is a static instance: the services' receivers and ours must go with the test. */
	@After
	public void tearDown()
	{
		for (ServiceController<? extends Service> controller : services.values())
			controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}

	private AudioCacheService newService()
	{
		// Made with create rather than through startService, and stored under its class name, so
		// pump hands later intents for that class to this same instance and tearDown destroys it.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.put(AudioCacheService.class.getName(), controller);
		return controller.get();
	}

	/**
	 * Hands each intent the program gave startService to the running instance of its service,
	 * made on its first intent, then runs what the main looper has.
	 */
	private void pump() throws Exception
	{
		// Each call takes one intent off Robolectric's record of started services, so every intent
		// is delivered once; intents started while one is being delivered are picked up by the
		// same loop.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
		{
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null)
			{
				// The first intent for a class builds and creates its service with that intent;
				// later intents find it in services.
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
		// Runs work posted to the main thread, such as local broadcast delivery, so events and
		// states catch up with what the services' threads posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pumps until the condition holds while the services' threads work; fails after 15 s. */
	private void await(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		// pump runs before the first check and after each sleep, so a condition that already holds
		// returns without sleeping.
		for (pump(); !condition.call(); pump())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out; events: " + events);
			Thread.sleep(20);
		}
	}

	private void awaitState(AudioCacheService service, String uri, CacheItem.CacheState state) throws Exception
	{
		await(() -> service.getStatus(uri) == state);
	}

	private static byte[] served(String path) throws Exception
	{
		// The bytes the local host serves for a path, read from its files folder, to compare with
		// what was downloaded.
		return Files.readAllBytes(new File("stubs/host/files", path).toPath());
	}

	@Test
	public void downloadStoresTheFileInTheCacheFolderAndFiresAutoplayOnce() throws Exception
	{
		AudioCacheService service = newService();
		String uri = PodcastHost.url("audio/episode1.wav");
		PendingIntent autoplay = PendingIntent.getActivity(app, 0, new Intent(PACKAGE + "test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

		// The last argument is the intent to start once the file is in; the two
		// getNextStartedActivity checks below prove it started exactly once.
		assertTrue(service.downloadFile(uri, false, true, autoplay));
		awaitState(service, uri, CacheItem.CacheState.DOWNLOADED);

		File file = new File(service.getFilePath(uri));
		assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
		assertArrayEquals(served("audio/episode1.wav"), Files.readAllBytes(file.toPath()));
		CacheItem item = service.getItem(uri);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals("Downloaded", item.state.getLabel(app));
		int downloaded = events.indexOf("AudioCache.DOWNLOADED " + uri);
		// DOWNLOADING and a PROGRESS broadcast must both come before DOWNLOADED in events.
		assertTrue(events.toString(), events.indexOf("AudioCache.DOWNLOADING " + uri) >= 0 && events.indexOf("AudioCache.DOWNLOADING " + uri) < downloaded);
		assertTrue(events.toString(), events.indexOf("FileDownloader.PROGRESS " + uri) >= 0 && events.indexOf("FileDownloader.PROGRESS " + uri) < downloaded);
		assertEquals(PACKAGE + "test.PLAY", shadowOf(app).getNextStartedActivity().getAction());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Asked again, the cached file is reported, nothing is downloaded and the download notification goes.
		assertTrue(service.download(uri, false));
		pump();
		assertTrue(events.contains("AudioCache.ALREADY_IN_CACHE " + uri));
		// Null proves the repeat request started no service.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
		// Asking again for a cached file leaves its entry READY, while isCached still holds.
		assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
		assertTrue(service.isCached(uri));
	}

	@Test
	public void anHtmlAnswerOrAMissingFileEndsInErrorWithAMessage() throws Exception
	{
		AudioCacheService service = newService();
		for (String uri : new String[] {PodcastHost.url("not-audio.html"), PodcastHost.url("audio/missing.wav")})
		{
			errors.clear();
			// download returns true even for a URL that fails later; the failure shows only as
			// state ERROR and one ERROR broadcast.
			assertTrue(service.download(uri, false));
			awaitState(service, uri, CacheItem.CacheState.ERROR);
			// The extra pump delivers any broadcast posted after the state changed, so the single
			// ERROR is counted; errors is cleared per URL so the count is for this URL alone.
			pump();
			assertEquals(1, errors.size());
			assertEquals(uri, errors.get(0).getStringExtra(PACKAGE + "extra.FROM_URI"));
			assertTrue(errors.get(0).getStringExtra(PACKAGE + "extra.ERROR_MESSAGE").length() > 0);
			assertFalse(service.isCached(uri));
			assertFalse(new File(service.getFilePath(uri)).exists());
		}
	}

	@Test
	public void cancellingARunningDownloadLeavesItUncached() throws Exception
	{
		AudioCacheService service = newService();
		String uri = PodcastHost.url("slow/audio/episode3.wav");
		assertTrue(service.download(uri, false));
		// The download must still be running when cancelDownload is called for CANCELLED to be
		// reached.
		awaitState(service, uri, CacheItem.CacheState.DOWNLOADING);

		service.cancelDownload(uri);
		awaitState(service, uri, CacheItem.CacheState.CANCELLED);
		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
		// A cancelled download neither leaves a file nor reports DOWNLOADED.
		assertFalse(events.contains("AudioCache.DOWNLOADED " + uri));
	}

	@Test
	public void deletingACachedFileRemovesItAndMakesTheEntryReady() throws Exception
	{
		AudioCacheService service = newService();
		String uri = PodcastHost.url("audio/episode2.wav");
		service.download(uri, false);
		awaitState(service, uri, CacheItem.CacheState.DOWNLOADED);
		File file = new File(service.getFilePath(uri));

		// A file that cannot be removed (here a folder with a file in it) is reported for its track and stays cached.
		File busy = new File(file, "busy");
		// Swaps the downloaded file for a folder holding a file, so deleting that path fails.
		assertTrue(file.delete() && busy.mkdirs());
		assertTrue(service.deleteCachedFile(uri));
		// deleteCachedFile returns true at once; the failure arrives later as an ERROR broadcast
		// naming the uri.
		await(() -> !errors.isEmpty());
		assertEquals(uri, errors.get(0).getStringExtra(PACKAGE + "extra.FROM_URI"));
		assertTrue(service.isCached(uri));
		// Puts a plain empty file back at the path so the second delete can succeed.
		assertTrue(busy.delete() && file.delete() && file.createNewFile());

		assertTrue(service.deleteCachedFile(uri));
		awaitState(service, uri, CacheItem.CacheState.READY);
		assertFalse(file.exists());
		assertFalse(service.isCached(uri));
		assertTrue(events.contains("AudioCache.DELETED " + uri));
	}

	/** Downloads into the cache file fileName and waits until the saver has written it. */
	private String downloadAndSave(String fileName, String uri) throws Exception
	{
		AudioCacheService service = newService();
		// The cache file is chosen before the download so the entry and its progress are recorded
		// in it.
		service.setCurrentFile(fileName);
		// A position of 4200 is stored so a later load can show that positions survive the save.
		service.setProgress(uri, 4200);
		service.download(uri, false);
		awaitState(service, uri, CacheItem.CacheState.DOWNLOADED);
		await(() -> events.contains("AudioCache.SAVED " + fileName));
		String path = service.getFilePath(uri);
		// Destroys and drops this service, so the next newService starts with nothing in memory.
		services.remove(AudioCacheService.class.getName()).destroy();
		// Resets the file's entry in the static registry, as setUp does, before a new service is
		// made.
		AudioCacheService.registerCache(fileName, null);
		return path;
	}

	@Test
	public void theSavedCacheIsLoadedByANewServiceWithItsEntries() throws Exception
	{
		String uri = PodcastHost.url("audio/episode1.wav");
		String path = downloadAndSave("audio_cache.dat", uri);

		AudioCacheService service = newService();
		// A position remembered before the cache file is chosen is kept alongside the loaded entries.
		String played = PodcastHost.url("audio/episode2.wav");
		service.setProgress(played, 1700);
		service.setCurrentFile("audio_cache.dat");
		// Loading runs off the test's thread, so the test waits for the entry rather than checking
		// at once.
		await(() -> service.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
		assertEquals(path, service.getFilePath(uri));
		assertEquals(4200, service.getProgress(uri));
		// Both the saved 4200 and the 1700 set before the load are present afterwards.
		assertEquals(1700, service.getProgress(played));
	}

	@Test
	public void aStatusChangeWhileTheCacheIsBeingSavedIsWrittenByTheNextSave() throws Exception
	{
		AudioCacheService service = newService();
		service.setCurrentFile("audio_cache.dat");
		// Waits until the loader reports the file absent, so the map starts empty before the
		// status is set.
		await(() -> events.contains("AudioCacheLoader.FILE_NOT_FOUND audio_cache.dat"));
		String uri = PodcastHost.url("audio/episode1.wav");
		service.setStatus(uri, CacheItem.CacheState.PLAYING);
		// Asks for a save; the saver's intent is left on the record so the test delivers it itself
		// below instead of through pump.
		AudioCacheService.saveCacheIfChanged(app, service);

		// The saver writes the file on its own thread; the track stops before its SAVED reaches the service.
		ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class).create();
		services.put(AudioCacheSaver.class.getName(), saver);
		saver.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
		// Waits up to 1500 × 10 ms = 15 s for the saver to stop itself.
		for (int i = 0; i < 1500 && !shadowOf(saver.get()).isStoppedBySelf(); i++)
			Thread.sleep(10);
		service.setStatus(uri, CacheItem.CacheState.STOPPED);
		pump();
		// Only the first save has been reported at this point.
		assertEquals(1, Collections.frequency(events, "AudioCache.SAVED audio_cache.dat"));

		AudioCacheService.saveCacheIfChanged(app, service);
		await(() -> Collections.frequency(events, "AudioCache.SAVED audio_cache.dat") == 2);
		// A second save must run and write STOPPED, which loading the file back shows.
		assertEquals(CacheItem.CacheState.STOPPED, AudioCacheMap.load(app, "audio_cache.dat").getStatus(uri));
	}

	@Test
	public void loadAndMergeFoldsAnotherCacheFileInAndRemembersAMissingOne() throws Exception
	{
		String uri = PodcastHost.url("audio/episode1.wav");
		// Leaves a saved Podcast31396 cache file holding the downloaded entry with position 4200.
		downloadAndSave("Podcast31396_cache.dat", uri);
		AudioCacheService service = newService();
		service.setCurrentFile("audio_cache.dat");

		service.loadAndMerge("Podcast31396_cache.dat");
		// Merging brings the entry into the current map and removes the merged file.
		await(() -> service.isCached(uri) && !app.getFileStreamPath("Podcast31396_cache.dat").exists());
		assertEquals(4200, service.getProgress(uri));

		service.loadAndMerge("missing.dat");
		await(() -> events.contains("AudioCacheLoader.FILE_NOT_FOUND missing.dat"));
		// A second merge of a file already reported missing starts no service, as the next line
		// checks.
		service.loadAndMerge("missing.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aDownloadForACacheFileNoLongerCurrentIsRecordedInThatFile() throws Exception
	{
		AudioCacheService service = newService();
		service.setCurrentFile("a.dat");
		String uri = PodcastHost.url("slow/audio/episode1.wav");
		PendingIntent autoplay = PendingIntent.getActivity(app, 0, new Intent(PACKAGE + "test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		// Started while a.dat is current and still DOWNLOADING when b.dat becomes current.
		service.downloadFile(uri, false, true, autoplay);
		awaitState(service, uri, CacheItem.CacheState.DOWNLOADING);

		service.setCurrentFile("b.dat");
		await(() -> events.contains("AudioCache.DOWNLOADED " + uri));
		// The finished download is not entered in b.dat's map.
		assertFalse(service.hasEntry(uri));
		// Autoplay still fires exactly once for the download that finished under the other file.
		assertNotNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedActivity());
		service.setCurrentFile("a.dat");
		// Back on a.dat, the entry shows the finished download.
		assertTrue(service.isCached(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
	}

	@Test
	public void withoutANetworkNothingIsDownloaded() throws Exception
	{
		AudioCacheService service = newService();
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes ConnectivityChecker report neither connected nor online.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(ConnectivityChecker.isConnected() || ConnectivityChecker.isOnline());

		// download refuses at once: it returns false, starts no service and removes the foreground
		// notification.
		assertFalse(service.download(PodcastHost.url("audio/episode1.wav"), false));
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
