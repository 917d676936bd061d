/*
 * Robolectric tests that drive the two episode screens against real AudioService and
 * AudioCacheService instances. setUp empties the static cache registry, then builds both services
 * and registers their binders, so the screens' bindService calls reach them. Each test builds a
 * playlist from the app's resource arrays and installs it as the current playlist of the matching
 * playlist manager. It then opens a screen with TRACK_INDEX and calls runUntil, which pumps the
 * main looper and hands every started-service intent to a real instance until a condition holds;
 * this is how taps on the screen become service actions. The check helpers run one scenario for
 * both podcasts.
 */
package net.rendavo.dourous.alialqarni;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import podcasthost.PodcastHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two episode screens, opened as the list screens open them: the list's playlist (built from
 * the stand-in feed) handed to the playlist manager and the track's TRACK_INDEX in the intent. The
 * services the screens bind and start are handed on to real instances.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest
{
	/**
	 * All binds, started intents, preferences and strings go through this one application object.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, because runUntil resolves a started intent by its component's class
	 * name. An intent aimed at a service built in setUp therefore reaches that same instance, and
	 * tearDown destroys every entry.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Every screen opened here is kept so tearDown can take it through pause, stop and destroy.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/**
	 * Held for direct assertions; they are the same objects the screens bind to.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	@Before
	public void setUp() throws Exception
	{
		// The host must run before any screen or manager fetches a playlist URI.
		PodcastHost.start();
		// The cache registry is static and outlives a test, as it outlives a service in one process.
		for (String name : new String[] {"audio_cache.dat", "Podcast31396_cache.dat", "Podcast31397_cache.dat"})
			AudioCacheService.registerCache(name, null);
		// The actions must equal those in the screens' bind intents, because the binder is
		// registered for this exact intent; a different action would not resolve to these
		// instances.
		audioService = bindable(AudioService.class, "net.rendavo.dourous.alialqarni.audio.action.START");
		cacheService = bindable(AudioCacheService.class, "net.rendavo.dourous.alialqarni.AudioCache.action.START");
	}

	/** The screens leave the app's broadcast manager, which outlives a test, before the services go. */
	@After
	public void tearDown()
	{
		// pause, stop and destroy run in lifecycle order so each screen's unbind and unregister
		// code runs before the services end.
		for (ActivityController<? extends Activity> screen : screens)
			screen.pause().stop().destroy();
		for (ServiceController<? extends Service> controller : services.values())
			controller.destroy();
	}

	/** The service the screens bind with this action. */
	private <T extends Service> T bindable(Class<T> type, String action)
	{
		// create() runs onCreate before onBind is asked for a binder.
		ServiceController<T> controller = Robolectric.buildService(type).create();
		services.put(type.getName(), controller);
		// An intent with this action, no data and this component; a bind with an equal intent gets
		// the controller's binder.
		Intent intent = new Intent(action, null, app, type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
			controller.get().onBind(intent));
		return controller.get();
	}

	/** Runs the main looper and the services the app starts until the condition holds. */
	@SuppressWarnings("unchecked")
	private void runUntil(String what, Callable<Boolean> condition) throws Exception
	{
		// Deadline of 20 seconds; the loop fails the test with the given description after it.
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			// Idling first lets posted callbacks and delivered results run before the started
			// services are checked.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			// Drains every start request, including those a delivered intent causes in turn,
			// before the condition is tested.
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				String name = intent.getComponent().getClassName();
				ServiceController<? extends Service> controller = services.get(name);
				// A service not bound in setUp is built on its first start and kept, so later
				// intents reach the same instance; one test checks that FileDownloader never gets
				// here.
				if (controller == null)
				{
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
					services.put(name, controller);
				}
				// Flags 0 and a startId of 1 for every delivery.
				controller.get().onStartCommand(intent, 0, 1);
				// Lets the service's replies to this intent run before the next intent is
				// delivered.
				shadowOf(Looper.getMainLooper()).idle();
			}
			// The condition is checked only once no start request is pending.
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// The pause gives worker threads, such as fetches and downloads, time to progress
			// between polls.
			Thread.sleep(20);
		}
	}

	/** The list screen's playlist of the podcast's stand-in feed. */
	private Playlist feedPlaylist(String podcast, int files, int titles, int descriptions, int types)
	{
		Resources res = app.getResources();
		// The id becomes "<podcast>/podcast_playlist_0", e.g. "Podcast31396/podcast_playlist_0".
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(podcast + "/podcast_playlist_0", null);
		builder.activityClass = "net.rendavo.dourous.alialqarni." + podcast + "_Episode";
		// The four resource arrays are parallel: entry i of each describes track i.
		Playlist playlist = builder.addTracks(res.getStringArray(files), res.getStringArray(titles),
			res.getStringArray(descriptions), res.getStringArray(types)).build();
		// Any name other than "Podcast31396" goes to the Podcast31397 manager.
		if (podcast.equals("Podcast31396"))
			Podcast31396_PlaylistManager.setCurrentPlaylist(playlist);
		else
			Podcast31397_PlaylistManager.setCurrentPlaylist(playlist);
		return playlist;
	}

	private Playlist podcast31396()
	{
		return feedPlaylist("Podcast31396", R.array.Podcast31396_track_files, R.array.Podcast31396_track_titles,
			R.array.Podcast31396_track_descriptions, R.array.Podcast31396_track_types);
	}

	private Playlist podcast31397()
	{
		return feedPlaylist("Podcast31397", R.array.Podcast31397_track_files, R.array.Podcast31397_track_titles,
			R.array.Podcast31397_track_descriptions, R.array.Podcast31397_track_types);
	}

	private <A extends Activity> A open(Class<A> screen, int track) throws Exception
	{
		// setup() below runs create, start and resume. The wait then holds until the audio service
		// has a playlist, which is taken as the sign that the screen's connections are up.
		Intent intent = new Intent(app, screen);
		intent.putExtra("TRACK_INDEX", track);
		ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		runUntil("the services to connect", () -> audioService.getPlaylist() != null);
		return controller.get();
	}

	@Test
	public void anEpisodeScreenStoppedBeforeItsServicesConnectUnbindsThem()
	{
		podcast31397();
		ActivityController<Podcast31397_Episode> controller = Robolectric.buildActivity(Podcast31397_Episode.class,
			new Intent(app, Podcast31397_Episode.class).putExtra("TRACK_INDEX", 0)).create().start();
		// Two connections: one to the audio service and one to the cache service.
		assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
		// Stopping and destroying at this point must still release both pending bindings.
		controller.stop().destroy();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
	}

	private static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity activity, int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static boolean menu(Activity activity, int id)
	{
		// Returns whether the toolbar's menu found and ran an item with this id.
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
	}

	/** Long-presses the view and picks the context menu entry with this title. */
	private static void contextMenu(View view, String title)
	{
		// The long press must be consumed; the entries are then read from the latest AlertDialog.
		assertTrue(view.performLongClick());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		// The first entry whose text equals the title is clicked; if none matches, the test fails.
		for (int i = 0; i < items.getCount(); i++)
		{
			if (title.equals(items.getItem(i).toString()))
			{
				shadowOf(dialog).clickOnItem(i);
				return;
			}
		}
		fail(title + " not offered");
	}

	/**
	 * Checks the shown text, then plays, pauses, seeks, rewinds and stops, asserting screen and
	 * service state at each step. The caller must register a 90000 ms media duration for the
	 * track's URI beforehand.
	 */
	private void checkStreaming(Activity screen, Playlist playlist, int track, String title, String of, String date,
		String description)
		throws Exception
	{
		AudioItem item = playlist.getItem(track);
		assertEquals(title, text(screen, R.id.title_text));
		assertEquals(of, text(screen, R.id.track_text));
		// Only a substring check, so the date can sit inside longer text; the message shows the
		// whole text on failure.
		assertTrue(text(screen, R.id.date_text), text(screen, R.id.date_text).contains(date));
		assertEquals(description, text(screen, R.id.description_text));

		screen.findViewById(R.id.play).performClick();
		runUntil("playing", () -> audioService.isPlaying());
		// Playing must be the very track the screen shows, compared by URI.
		assertEquals(item.uri, audioService.getCurrentItem().uri);
		assertTrue(audioService.isStreaming());
		assertTrue(shown(screen, R.id.pause));
		assertFalse(shown(screen, R.id.play));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Max equals the registered duration in milliseconds; 90000 ms shows as "1:30" (m:ss).
		assertEquals(90000, seekBar.getMax());
		assertEquals("1:30", text(screen, R.id.time_total));
		// Advancing the main looper's clock by 2 s moves the shown position to "0:02".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("0:02", text(screen, R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		runUntil("paused", () -> audioService.isPaused());
		assertTrue(shown(screen, R.id.play));

		// The key step of a seek bar defaults to a twentieth of its max, 4500 here, so one press
		// from about 2000 lands above 4000.
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		int target = seekBar.getProgress();
		assertTrue(target > 4000);
		// The seek reaches the service once the looper runs, and the service position must equal
		// the bar's exactly.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(target, audioService.getPosition());

		assertTrue(menu(screen, R.id.rewind));
		runUntil("rewound", () -> audioService.getPosition() == 0);
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", text(screen, R.id.time_current));

		// After stop, the service must no longer count as streaming.
		assertTrue(menu(screen, R.id.stop));
		runUntil("stopped", () -> audioService.getPlaybackState() == AudioService.PlaybackState.Stopped);
		assertFalse(audioService.isStreaming());
	}

	@Test
	public void podcast31396EpisodeShowsAndStreamsItsTrack() throws Exception
	{
		Playlist playlist = podcast31396();
		// The duration must be registered for this URI before the screen prepares it; 90000
		// matches the assertions in checkStreaming.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(1).uri), new ShadowMediaPlayer.MediaInfo(90000, 0));
		// Track index 1 of a three-track list shows as "2 of 3".
		checkStreaming(open(Podcast31396_Episode.class, 1), playlist, 1, "Lesson two: gratitude", "2 of 3", "Nov 9",
			"On gratitude and its signs.");
	}

	@Test
	public void podcast31397EpisodeShowsAndStreamsItsTrack() throws Exception
	{
		Playlist playlist = podcast31397();
		// Index 0 of two tracks shows as "1 of 2".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(0).uri), new ShadowMediaPlayer.MediaInfo(90000, 0));
		checkStreaming(open(Podcast31397_Episode.class, 0), playlist, 0, "Talk one: family", "1 of 2", "Nov 6",
			"Keeping family ties.");
	}

	/** Serves the track's audio slowly, so the download can be seen while it runs. */
	private static String slow(Playlist playlist, int track)
	{
		// The item is changed in place, so the playlist already installed in the manager serves
		// the new URI too.
		AudioItem item = playlist.getItem(track);
		item.uri = item.uri.replace("/audio/", "/slow/audio/");
		return item.uri;
	}

	private void downloadFirst()
	{
		// Both settings must be in place before the screen opens; commit() writes synchronously.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
	}

	/**
	 * Plays with download-first, waits for the download to show, then for playback from the cached
	 * file, then deletes that file through the context menu.
	 */
	private void checkDownloadThenPlay(Activity screen, String uri) throws Exception
	{
		screen.findViewById(R.id.play).performClick();
		// The cache path is taken from the URI; a duration is registered for it so the player can
		// prepare the downloaded file.
		String path = cacheService.getFilePath(uri);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
		runUntil("the download progress", () -> shown(screen, R.id.download_progress)
			&& text(screen, R.id.status_text).startsWith("Downloading"));
		// While the download shows, playback must not have started yet.
		assertFalse(audioService.isPlaying());

		runUntil("playing the download", () -> audioService.isPlaying());
		assertTrue(audioService.isFromCache());
		assertTrue(new File(path).isFile());
		assertFalse(shown(screen, R.id.download_progress));

		assertTrue(menu(screen, R.id.stop));
		runUntil("stopped", () -> !audioService.isPlaying());
		// Delete is chosen only after playback has stopped.
		contextMenu(screen.findViewById(R.id.play), app.getString(R.string.audio_context_menu_delete));
		runUntil("the deleted status", () -> text(screen, R.id.status_text).equals("Deleted"));
		assertFalse(new File(path).exists());
		assertFalse(cacheService.isCached(uri));
	}

	@Test
	public void podcast31396EpisodeDownloadsThenPlaysFromTheCache() throws Exception
	{
		Playlist playlist = podcast31396();
		// Slowed before the screen opens, so the screen uses the slowed URI.
		String uri = slow(playlist, 0);
		downloadFirst();
		checkDownloadThenPlay(open(Podcast31396_Episode.class, 0), uri);
	}

	@Test
	public void podcast31397EpisodeDownloadsThenPlaysFromTheCache() throws Exception
	{
		Playlist playlist = podcast31397();
		String uri = slow(playlist, 1);
		downloadFirst();
		checkDownloadThenPlay(open(Podcast31397_Episode.class, 1), uri);
	}

	@Test
	public void downloadFirstWithoutExternalStorageStartsNoDownload() throws Exception
	{
		downloadFirst();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Each URI is read before its screen opens; both screens share the same mocked storage
		// state.
		String uri = podcast31396().getItem(0).uri;
		open(Podcast31396_Episode.class, 0).findViewById(R.id.play).performClick();
		String uri2 = podcast31397().getItem(0).uri;
		open(Podcast31397_Episode.class, 0).findViewById(R.id.play).performClick();
		// An always-true condition drains the looper and pending starts once.
		runUntil("the looper", () -> true);
		assertEquals(app.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowToast.shownToastCount());
		// No intent ever reached a FileDownloader, since runUntil would have built and recorded
		// one.
		assertFalse(services.containsKey(FileDownloader.class.getName()));
		assertEquals(CacheItem.CacheState.NONE, cacheService.getStatus(uri));
		assertEquals(CacheItem.CacheState.NONE, cacheService.getStatus(uri2));
	}

	/**
	 * Cancels the download from the context menu while its progress shows. After a pause and a
	 * drain, so that late worker results land, nothing may be cached or playing.
	 */
	private void checkCancel(Activity screen, String uri) throws Exception
	{
		screen.findViewById(R.id.play).performClick();
		runUntil("the download progress", () -> shown(screen, R.id.download_progress));
		contextMenu(screen.findViewById(R.id.play), app.getString(R.string.audio_context_menu_cancel_download));
		runUntil("the cancelled status", () -> text(screen, R.id.status_text).equals("Cancelled"));
		assertFalse(shown(screen, R.id.download_progress));
		// Half a second lets a download thread that ran on past the cancel finish before the final
		// checks.
		Thread.sleep(500);
		runUntil("the looper", () -> true);
		assertFalse(cacheService.isCached(uri));
		assertFalse(audioService.isPlaying());
	}

	@Test
	public void podcast31396EpisodeCancelsItsDownload() throws Exception
	{
		Playlist playlist = podcast31396();
		String uri = slow(playlist, 2);
		downloadFirst();
		checkCancel(open(Podcast31396_Episode.class, 2), uri);
	}

	@Test
	public void podcast31397EpisodeCancelsItsDownload() throws Exception
	{
		Playlist playlist = podcast31397();
		String uri = slow(playlist, 0);
		downloadFirst();
		checkCancel(open(Podcast31397_Episode.class, 0), uri);
	}

	/**
	 * Builds the screen directly rather than through open, to keep the typed controller needed for
	 * newIntent. It then plays one track, shows another and goes back with the goto-current-track
	 * item.
	 */
	private <A extends Activity> void checkGotoCurrentTrack(Class<A> screenClass, Playlist playlist, int playing, int other)
		throws Exception
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(playing).uri), new ShadowMediaPlayer.MediaInfo(90000, 0));
		Intent intent = new Intent(app, screenClass);
		intent.putExtra("TRACK_INDEX", playing);
		ActivityController<A> controller = Robolectric.buildActivity(screenClass, intent).setup();
		screens.add(controller);
		A screen = controller.get();
		runUntil("the services to connect", () -> audioService.getPlaylist() != null);
		screen.findViewById(R.id.play).performClick();
		runUntil("playing", () -> audioService.isPlaying());
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		// The goto item stays hidden while the screen shows the playing track.
		assertFalse(toolbar.getMenu().findItem(R.id.goto_current_track).isVisible());

		intent = new Intent(app, screenClass);
		intent.putExtra("TRACK_INDEX", other);
		// The new intent turns the running screen to the other track without recreating it.
		controller.newIntent(intent);
		runUntil("the other track", () -> text(screen, R.id.title_text).equals(playlist.getItem(other).title));
		assertTrue(toolbar.getMenu().findItem(R.id.goto_current_track).isVisible());
		// Play shows because the shown track is not the one playing.
		assertTrue(shown(screen, R.id.play));

		assertTrue(menu(screen, R.id.goto_current_track));
		runUntil("the playing track", () -> text(screen, R.id.title_text).equals(playlist.getItem(playing).title));
		assertTrue(shown(screen, R.id.pause));

		// The preferences item must start the PodcastPreferences activity.
		assertTrue(menu(screen, R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(),
			shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void podcast31396EpisodeGoesToTheCurrentTrackAndToPreferences() throws Exception
	{
		// Plays track 0 and moves to track 2 of three.
		checkGotoCurrentTrack(Podcast31396_Episode.class, podcast31396(), 0, 2);
	}

	@Test
	public void podcast31397EpisodeGoesToTheCurrentTrackAndToPreferences() throws Exception
	{
		// Plays track 1 and moves to track 0 of two.
		checkGotoCurrentTrack(Podcast31397_Episode.class, podcast31397(), 1, 0);
	}
}
