/*
 * Tests the two playlist managers by calling onHandleIntent on the test thread, as their worker
 * would, and recording the local broadcasts they send. setUp registers one receiver for five
 * broadcast names under both managers' prefixes. handle clears the record, runs one intent and
 * then idles the main looper so the broadcasts are delivered; each is reduced to its last action
 * segment plus any STATUS extra. Every test first installs an empty playlist with
 * setCurrentPlaylist, because expansion fills the manager's current playlist. An EXPAND with
 * SAVE_AFTER_EXPANDING writes a JSON file, and a LOAD reads it back subject to MAX_AGE_MILLISECS.
 */
package net.rendavo.dourous.alialqarni;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import podcasthost.PodcastHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Extras share one prefix for both managers, while actions and broadcasts carry a prefix per
	 * podcast.
	 */
	private static final String EXTRA = "net.rendavo.dourous.alialqarni.PlaylistManager.extra.";
	private static final String M97 = "net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.";
	private static final String M96 = "net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.";

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver in delivery order, so assertions also check the order of the
	 * broadcasts.
	 */
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		PodcastHost.start();
		IntentFilter filter = new IntentFilter();
		// Yields names such as M97 + "broadcast.PLAYLIST_SAVED".
		for (String prefix : new String[] {M96, M97})
		{
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
				filter.addAction(prefix + "broadcast." + name);
		}
		// A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
	}

	/** The empty playlist the list screen hands over before EXPAND (expandPlaylist). */
	private static Playlist screenPlaylist(String id, String episodeClass)
	{
		// Sets only the id and the episode class; the playlist has no tracks.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.id = id;
		builder.activityClass = episodeClass;
		return builder.build();
	}

	private static Intent expandIntent(String prefix, String podcast)
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(prefix + "action.EXPAND");
		// Resource ids are found by name, e.g. "Podcast31397_track_files" of type array;
		// getIdentifier returns 0 when no such array exists.
		intent.putExtra(EXTRA + "FILES_RES_ID", context.getResources().getIdentifier(podcast + "_track_files", "array", context.getPackageName()));
		intent.putExtra(EXTRA + "TITLES_RES_ID", context.getResources().getIdentifier(podcast + "_track_titles", "array", context.getPackageName()));
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", context.getResources().getIdentifier(podcast + "_track_descriptions", "array", context.getPackageName()));
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", context.getResources().getIdentifier(podcast + "_track_types", "array", context.getPackageName()));
		// The same file name a LOAD must pass to read this expansion back.
		intent.putExtra(EXTRA + "FILENAME", podcast + "_playlist.json");
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private static Intent loadIntent(String prefix, String fileName, long maxAge)
	{
		// maxAge is in milliseconds; the tests pass 86400000 (one day) or 1.
		return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/** Runs the intent on the manager as its worker thread would, then delivers the broadcasts. */
	private List<String> handle(Consumer<Intent> manager, Intent intent)
	{
		// Cleared first, so the result holds only this intent's broadcasts.
		received.clear();
		manager.accept(intent);
		return broadcasts();
	}

	/** The broadcasts sent, as "ACTION" or "ACTION:STATUS". */
	private List<String> broadcasts()
	{
		// LocalBroadcastManager delivers on the main looper, so nothing reaches the receiver until
		// it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		// For example, an action ending ".broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE"
		// becomes "PLAYLIST_NOT_LOADED:STALE".
		for (Intent broadcast : received)
			actions.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1)
				+ (broadcast.hasExtra(EXTRA + "STATUS") ? ":" + broadcast.getStringExtra(EXTRA + "STATUS") : ""));
		return actions;
	}

	private static void assertTrack(AudioItem item, String title, String description, String file, String date, int seconds)
	{
		assertEquals(title, item.title);
		assertEquals(description, item.description);
		// The URI must be the host's URL for the "audio/" path.
		assertEquals(PodcastHost.url("audio/" + file), item.uri);
		assertEquals(date, item.date);
		assertEquals(seconds, item.durationSeconds);
	}

	@Test
	public void expandFetchesTheFeedSavesItAndLoadReadsItBack() throws Exception
	{
		// One EXPAND must report expanded, then saved, in that order; a LOAD within a day must
		// then give back the same metadata, id and tracks.
		Podcast31397_PlaylistManager manager = Robolectric.buildService(Podcast31397_PlaylistManager.class).create().get();
		Podcast31397_PlaylistManager.setCurrentPlaylist(screenPlaylist("Podcast31397/podcast_playlist_1", "net.rendavo.dourous.alialqarni.Podcast31397_Episode"));

		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager::onHandleIntent, expandIntent(M97, "Podcast31397")));
		Playlist expanded = Podcast31397_PlaylistManager.getCurrentPlaylist();
		assertEquals(PlaylistManagerStatus.SAVED, Podcast31397_PlaylistManager.getStatus(manager));
		// Joining the seven fields lets one failure show every field at once.
		assertEquals("Evening Talks|Rendavo Studio|ar|Religion|http://localhost:8931/feeds/podcast31397.png|Talks for the evening|Talks for the evening.",
			String.join("|", expanded.title, expanded.author, expanded.language, expanded.category, expanded.imageUrl, expanded.subtitle, expanded.description));
		assertEquals(2, expanded.size());
		assertTrack(expanded.getItem(0), "Talk one: family", "Keeping family ties.", "episode3.wav", "Fri, 06 Nov 2026 19:00:00 +0000", 4);
		assertTrack(expanded.getItem(1), "Talk two: work", "Honest work and its reward.", "episode1.wav", "Fri, 13 Nov 2026 19:00:00 +0000", 2);

		assertEquals(List.of("PLAYLIST_LOADED"), handle(manager::onHandleIntent, loadIntent(M97, "Podcast31397_playlist.json", 86400000L)));
		Playlist loaded = Podcast31397_PlaylistManager.getCurrentPlaylist();
		assertEquals(PlaylistManagerStatus.FRESH, Podcast31397_PlaylistManager.getStatus(manager));
		// The id set before expansion survives the save and load round trip.
		assertEquals("Podcast31397/podcast_playlist_1", loaded.playlistId);
		assertEquals("Evening Talks", loaded.title);
		assertEquals(2, loaded.size());
		assertTrack(loaded.getItem(0), "Talk one: family", "Keeping family ties.", "episode3.wav", "Fri, 06 Nov 2026 19:00:00 +0000", 4);
		assertTrack(loaded.getItem(1), "Talk two: work", "Honest work and its reward.", "episode1.wav", "Fri, 13 Nov 2026 19:00:00 +0000", 2);
		// The episode screen adopts the service's playlist through this hint.
		assertEquals("Podcast31397", loaded.ownerClassHint);
	}

	@Test
	public void podcast31396ManagerExpandsSavesAndLoads() throws Exception
	{
		Podcast31396_PlaylistManager manager = Robolectric.buildService(Podcast31396_PlaylistManager.class).create().get();
		Podcast31396_PlaylistManager.setCurrentPlaylist(screenPlaylist("Podcast31396/podcast_playlist_0", "net.rendavo.dourous.alialqarni.Podcast31396_Episode"));

		// The same expand-then-load sequence for the other manager, checked only on the loaded
		// result.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager::onHandleIntent, expandIntent(M96, "Podcast31396")));
		assertEquals(List.of("PLAYLIST_LOADED"), handle(manager::onHandleIntent, loadIntent(M96, "Podcast31396_playlist.json", 86400000L)));
		Playlist loaded = Podcast31396_PlaylistManager.getCurrentPlaylist();
		assertEquals("Morning Lessons", loaded.title);
		assertEquals(3, loaded.size());
		assertTrack(loaded.getItem(2), "Lesson three: kindness", "On kindness to neighbours.", "episode3.wav", "Mon, 16 Nov 2026 06:00:00 +0000", 4);
	}

	@Test
	public void loadReportsStaleAndMissingFiles() throws Exception
	{
		Podcast31397_PlaylistManager manager = Robolectric.buildService(Podcast31397_PlaylistManager.class).create().get();
		Podcast31397_PlaylistManager.setCurrentPlaylist(screenPlaylist("Podcast31397/podcast_playlist_1", null));
		// The result is ignored; this call only writes the file.
		handle(manager::onHandleIntent, expandIntent(M97, "Podcast31397"));
		// Waiting 5 ms makes the file older than the 1 ms maximum age used next, so the load
		// reports STALE.
		Thread.sleep(5);

		assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), handle(manager::onHandleIntent, loadIntent(M97, "Podcast31397_playlist.json", 1L)));
		// A file name never written gives NOT_FOUND.
		assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(manager::onHandleIntent, loadIntent(M97, "none.json", 86400000L)));
	}

	@Test
	public void expansionCancelledOrUnreachable() throws Exception
	{
		Podcast31397_PlaylistManager manager = Robolectric.buildService(Podcast31397_PlaylistManager.class).create().get();
		Podcast31397_PlaylistManager.setCurrentPlaylist(screenPlaylist("Podcast31397/podcast_playlist_1", null));
		// With the host down, the fetch fails; the finally block restarts the host so later tests
		// find it running.
		PodcastHost.stop();
		try
		{
			assertEquals(List.of("ERROR:ERROR_EXPANDING"), handle(manager::onHandleIntent, expandIntent(M97, "Podcast31397")));

			// A host that takes the request and never answers: CANCEL arrives (onStartCommand,
			// main thread) while the worker waits for the feed.
			try (ServerSocket silentHost = new ServerSocket(PodcastHost.PORT, 1, InetAddress.getLoopbackAddress()))
			{
				// Reinstalls an empty playlist before the second EXPAND, as every expansion in
				// these tests starts from one.
				Podcast31397_PlaylistManager.setCurrentPlaylist(screenPlaylist("Podcast31397/podcast_playlist_1", null));
				// The worker runs on its own thread because onHandleIntent blocks while it waits
				// for the reply.
				Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent(M97, "Podcast31397")));
				// Cleared before the worker starts; its broadcasts are then read with broadcasts()
				// instead of handle.
				received.clear();
				worker.start();
				// accept blocks until the worker connects.
				try (Socket feedRequest = silentHost.accept())
				{
					// Cancels once the request is sent, when the worker waits for the answer.
					new BufferedReader(new InputStreamReader(feedRequest.getInputStream())).readLine();
					manager.onStartCommand(new Intent(M97 + "action.CANCEL"), 0, 2);
					// The join is bounded to 10 s; broadcasts() then idles the looper to deliver
					// what the worker sent.
					worker.join(10000);
				}
				assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), broadcasts());
			}
		}
		finally
		{
			PodcastHost.start();
		}
	}
}
