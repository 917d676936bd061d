/*
 * Parameterized Robolectric tests that run once for each podcast list screen; each row of
 * podcasts() gives the screen class name and the episode titles its list must show. A Host, built
 * before each test, does the work of Android's service handling: it registers the real
 * AudioService and AudioCacheService binders, runs IntentService work synchronously through
 * reflection, delivers other started intents to onStartCommand and pumps the main looper. launch
 * waits until the list's rows equal the expected titles and the audio service has a playlist.
 * Tests then drive the screen through row taps, context menus, options items and player buttons,
 * and read the results from the service, shared preferences, started intents and views.
 */
package net.rendavo.dourous.alialqarni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import podcasthost.PodcastHost;

/** The two podcast list screens, each started as the launcher starts it, with the app's real services behind it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastListScreenTest
{
	/**
	 * Runs are named by their first parameter, the podcast name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> podcasts()
	{
		// Titles are in list order, so a title's index is its track index.
		return Arrays.asList(new Object[][] {
			{ "Podcast31396", Arrays.asList("Lesson one: patience", "Lesson two: gratitude", "Lesson three: kindness") },
			{ "Podcast31397", Arrays.asList("Talk one: family", "Talk two: work") } });
	}

	/**
	 * Class names are built from this prefix, which ends with a dot.
	 */
	private static final String PACKAGE = "net.rendavo.dourous.alialqarni.";

	private final String podcast;
	private final List<String> episodes;
	private Host host;
	/**
	 * Replaced on each launch; stopScreen tears down only the latest controller.
	 */
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity screen;

	public PodcastListScreenTest(String podcast, List<String> episodes)
	{
		this.podcast = podcast;
		this.episodes = episodes;
	}

	@Before
	public void startScreen() throws Exception
	{
		host = new Host();
		launch();
	}

	@After
	public void stopScreen()
	{
		// The screen ends before the host, so its unbinds run while the services still exist.
		controller.pause().stop().destroy();
		host.stop();
	}

	private void launch() throws Exception
	{
		// Resolves e.g. PACKAGE + "Podcast31396" by name; setup() runs create, start and resume.
		controller = Robolectric.buildActivity(Class.forName(PACKAGE + podcast).asSubclass(AndromoActivity.class)).setup();
		screen = controller.get();
		host.runUntil(() -> Host.rows(screen).equals(episodes) && audio() != null && audio().getPlaylist() != null);
	}

	private AudioService audio()
	{
		// Reads the instance Host builds in its constructor; it is the same object the screen
		// binds.
		return (AudioService) host.services.get(AudioService.class.getName());
	}

	private List<String> startedActions()
	{
		List<String> actions = new ArrayList<>();
		// Holds every intent delivered since the last clear, across launches.
		for (Intent intent : host.started)
			actions.add(intent.getAction());
		return actions;
	}

	private String managerAction(String name)
	{
		// e.g. PACKAGE + "Podcast31397.PlaylistManager.action.EXPAND".
		return PACKAGE + podcast + ".PlaylistManager.action." + name;
	}

	private MenuItem option(int id)
	{
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/** Long-presses the row and returns the menu the screen builds for it. */
	private ContextMenu contextMenu(int position)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		// The row's view fills a fresh menu builder through its context-menu hooks, so the entries
		// the screen adds for that row can be read without showing a dialog.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		return menu;
	}

	private static List<String> titles(ContextMenu menu)
	{
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	private void choose(int position, String title)
	{
		ContextMenu menu = contextMenu(position);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getTitle().toString().equals(title))
			{
				// Each entry's item id must equal the row position.
				assertEquals(position, menu.getItem(i).getItemId());
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError(title + " not in " + titles(menu));
	}

	private int rowColor(int position)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		// The row background must be a ColorDrawable, or the cast fails.
		return ((ColorDrawable) list.findViewHolderForAdapterPosition(position).itemView.getBackground()).getColor();
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void waitForState(AudioService.PlaybackState state)
	{
		host.runUntil(() -> audio().getPlaybackState() == state);
	}

	@Test
	public void firstStartExpandsTheFeedAndASecondStartWithinADayLoadsTheSavedPlaylist() throws Exception
	{
		// The first start must have asked the manager to EXPAND, and the toolbar shows the
		// "<podcast>_activity_title" string.
		assertTrue(startedActions().contains(managerAction("EXPAND")));
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		assertEquals(screen.getString(screen.getResources().getIdentifier(podcast + "_activity_title", "string",
			screen.getPackageName())), toolbar.getTitle().toString());

		controller.pause().stop().destroy();
		// Drains what the destroy started before the record is cleared, so only the relaunch's
		// intents are checked.
		host.runUntil(() -> true);
		host.started.clear();
		launch();
		// The relaunch within a day loads the saved playlist instead of expanding again.
		assertTrue(startedActions().contains(managerAction("LOAD")));
		assertFalse(startedActions().contains(managerAction("EXPAND")));
	}

	@Test
	public void aTapOnARowOpensTheEpisodeScreenOfThatTrack()
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Tapping row 1 must start the podcast's episode screen with TRACK_INDEX 1.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(PACKAGE + podcast + "_Episode", started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void theContextMenuStreamsATrackThenPausesRewindsAndStopsIt()
	{
		List<String> offered = titles(contextMenu(1));
		// The first entry can read "Stream" or "Play"; the test accepts either and picks whichever
		// is offered.
		assertTrue(offered.toString(), offered.contains("Stream") || offered.contains("Play"));
		choose(1, offered.contains("Stream") ? "Stream" : "Play");
		waitForState(AudioService.PlaybackState.Playing);
		assertEquals(1, audio().currentTrackIndex);
		assertEquals(episodes.get(1), text(R.id.track_title));
		// After 1.5 s on the main looper's clock, the position reads "0:01".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("0:01", text(R.id.time_current));
		// The playing row takes PLAYING_COLOR, other rows stay transparent, and after a pause the
		// row turns CURRENT_COLOR.
		assertEquals(PlaylistAdapter.PLAYING_COLOR, rowColor(1));
		assertEquals(Color.TRANSPARENT, rowColor(0));

		choose(1, "Pause");
		waitForState(AudioService.PlaybackState.Paused);
		host.runUntil(() -> rowColor(1) == PlaylistAdapter.CURRENT_COLOR);
		choose(1, "Rewind");
		host.runUntil(() -> audio().getPosition() == 0);
		choose(1, "Stop");
		waitForState(AudioService.PlaybackState.Stopped);
	}

	@Test
	public void thePlayerButtonsActOnTheService()
	{
		// A fresh list has no current track: Play starts the first one.
		screen.findViewById(R.id.play).performClick();
		waitForState(AudioService.PlaybackState.Playing);
		assertEquals(0, audio().currentTrackIndex);
		assertEquals(episodes.get(0), text(R.id.track_title));
		// From Stopped, Next must start track 1 playing, and Prev from track 1 must start track 0.
		screen.findViewById(R.id.stop).performClick();
		waitForState(AudioService.PlaybackState.Stopped);
		screen.findViewById(R.id.next).performClick();
		host.runUntil(() -> audio().currentTrackIndex == 1 && audio().isPlaying());
		screen.findViewById(R.id.pause).performClick();
		waitForState(AudioService.PlaybackState.Paused);
		screen.findViewById(R.id.play).performClick();
		waitForState(AudioService.PlaybackState.Playing);
		assertEquals(1, audio().currentTrackIndex);
		screen.findViewById(R.id.prev).performClick();
		host.runUntil(() -> audio().currentTrackIndex == 0 && audio().isPlaying());
		screen.findViewById(R.id.stop).performClick();
		waitForState(AudioService.PlaybackState.Stopped);
	}

	@Test
	public void eachRepeatModeIsStoredAndGivenToTheService()
	{
		Context context = RuntimeEnvironment.getApplication();
		// Items are picked in the order single, all, off, and each must store and apply
		// values()[(i + 1) % 3]: indices 1, 2 and then 0. The mode is stored by name under
		// REPEAT_MODE in the PACKAGE + "SoundBoardActivity" preferences.
		int[] items = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
		for (int i = 0; i < items.length; i++)
		{
			Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(i + 1) % 3];
			screen.onOptionsItemSelected(option(items[i]));
			assertEquals(mode.name(), context.getSharedPreferences(PACKAGE + "SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null));
			assertEquals(mode, audio().getPlaylist().repeatMode);
		}
		// After the loop the mode is values()[0]; one tap on the indicator must give ONE_TRACK and
		// its toast.
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsAgainWithTheProgressShownUntilItIsDone()
	{
		// Cleared so that only the refresh's intents are checked.
		host.started.clear();
		screen.onOptionsItemSelected(option(R.id.refresh));
		// While the expansion runs, the refresh item carries an action view; it goes back to null
		// when the expansion is done.
		assertNotNull(option(R.id.refresh).getActionView());
		host.runUntil(() -> option(R.id.refresh).getActionView() == null);
		assertTrue(startedActions().contains(managerAction("EXPAND")));
		assertEquals(episodes, Host.rows(screen));
	}

	@Test
	public void theOptionsMenuGoesToThePlayingTrackOpensThePreferencesAndStops()
	{
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		// Called directly so that the item visibility reflects the current playback state.
		screen.onPrepareOptionsMenu(toolbar.getMenu());
		assertFalse(option(R.id.goto_current_track).isVisible());

		// Playing row 1 makes the goto item visible, and choosing it opens that track's episode
		// screen.
		choose(1, titles(contextMenu(1)).contains("Stream") ? "Stream" : "Play");
		waitForState(AudioService.PlaybackState.Playing);
		screen.onPrepareOptionsMenu(toolbar.getMenu());
		assertTrue(option(R.id.goto_current_track).isVisible());
		screen.onOptionsItemSelected(option(R.id.goto_current_track));
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(PACKAGE + podcast + "_Episode", started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));

		screen.onOptionsItemSelected(option(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		screen.onOptionsItemSelected(option(R.id.stop));
		waitForState(AudioService.PlaybackState.Stopped);
	}

	/** The screen checks its downloads against the disk each time it starts, on any network. */
	@Test
	public void aDownloadedTrackStaysCachedWhenTheScreenStartsOnMobileData()
	{
		// The download is started with the active network reported as mobile data, then waited for
		// until cached.
		AudioCacheService cache = (AudioCacheService) host.services.get(AudioCacheService.class.getName());
		RecyclerView list = screen.findViewById(R.id.recycler);
		String uri = ((PlaylistAdapter) list.getAdapter()).getItem(0).uri;
		ConnectivityManager manager = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(cache.download(uri, false));
		host.runUntil(() -> cache.isCached(uri));

		// AsyncTask work now runs inline, so whatever the screen starts on restart finishes within
		// stop and start.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.stop().start();
		host.runUntil(() -> true);
		// The file must still count as cached after the screen restarts.
		assertTrue(cache.isCached(uri));
	}

	/** Group 6 (track info, which no menu offers) still runs: dialog 3 fetches the tags, dialog 2 shows them. */
	@Test
	public void theTrackInfoOfARowShowsItsTitleAndTags()
	{
		// Artist metadata is registered for row 0's URI before the menu item asks for its tags.
		RecyclerView list = screen.findViewById(R.id.recycler);
		ShadowMediaMetadataRetriever.addMetadata(((PlaylistAdapter) list.getAdapter()).getItem(0).uri,
			MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rendavo Studio");
		// A bare item with id 0 and group 6, since no menu offers this entry.
		RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);
		screen.onContextItemSelected(trackInfo);
		host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(episodes.get(0), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		// Podcast31396 keeps only title and description (applyTrackInfo blanks the tags).
		assertEquals(podcast.equals("Podcast31397") ? View.VISIBLE : View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
	}

	/**
	 * Stands in for Android's service handling around the screens: the podcast host runs, every
	 * started intent reaches a real service instance (an IntentService's work runs at once), binds
	 * get the real binders, and the main looper runs while worker threads fetch.
	 */
	static final class Host
	{
		/**
		 * services holds one instance per class name; started records every delivered intent;
		 * startId counts deliveries to onStartCommand.
		 */
		final Application app = RuntimeEnvironment.getApplication();
		final Map<String, Service> services = new HashMap<>();
		final List<Intent> started = new ArrayList<>();
		private int startId;

		Host() throws Exception
		{
			// Same registry reset as in EpisodeScreenTest, for the same reason.
			PodcastHost.start();
			// The cache registry is static and outlives a test, as it outlives a service in one process.
			for (String name : new String[] {"audio_cache.dat", "Podcast31396_cache.dat", "Podcast31397_cache.dat"})
				AudioCacheService.registerCache(name, null);
			// Each of episode1 to episode3 gets a 3000 ms duration so the player can prepare any
			// row.
			for (int episode = 1; episode <= 3; episode++)
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PodcastHost.url("audio/episode" + episode + ".wav")),
					new ShadowMediaPlayer.MediaInfo(3000, 0));
			Intent audio = new Intent(app, AudioService.class);
			// AudioService resolves for any bind to its component, the cache service only for the
			// intent with its START action.
			shadowOf(app).setComponentNameAndServiceForBindService(audio.getComponent(), service(AudioService.class.getName()).onBind(audio));
			Intent cache = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.START", null, app, AudioCacheService.class);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
				service(AudioCacheService.class.getName()).onBind(cache));
		}

		Service service(String className)
		{
			// The first request for a class builds and creates it; later requests return that
			// instance.
			return services.computeIfAbsent(className, name -> {
				try
				{
					return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
				}
				catch (ClassNotFoundException e)
				{
					throw new IllegalStateException(e);
				}
			});
		}

		/** Runs what is still queued, then ends the services as Android would once nothing uses them. */
		void stop()
		{
			// Drains pending work first, then calls onDestroy directly on every instance.
			runUntil(() -> true);
			for (Service service : services.values())
				service.onDestroy();
		}

		/** Delivers started intents and runs the main looper until done holds; fails after 20 s. */
		void runUntil(BooleanSupplier done)
		{
			long end = System.currentTimeMillis() + 20000;
			while (true)
			{
				shadowOf(Looper.getMainLooper()).idle();
				// Each pass handles at most one started intent after idling; done is tested only
				// when none is pending, and the deadline only when done fails.
				Intent intent = shadowOf(app).getNextStartedService();
				if (intent != null)
					deliver(intent);
				else if (done.getAsBoolean())
					return;
				else if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out");
				else
					sleep();
			}
		}

		private static void sleep()
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag so a later wait can still see it.
				Thread.currentThread().interrupt();
			}
		}

		private void deliver(Intent intent)
		{
			// Recorded before delivery, so started also lists intents whose handling throws.
			started.add(intent);
			Service service = service(intent.getComponent().getClassName());
			if (service instanceof IntentService)
			{
				try
				{
					// getDeclaredMethod finds onHandleIntent only when the concrete class declares
					// it. The call runs the work synchronously on the test thread and skips
					// onStartCommand.
					Method work = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
					work.setAccessible(true);
					work.invoke(service, intent);
				}
				catch (ReflectiveOperationException e)
				{
					throw new IllegalStateException(e);
				}
			}
			else
				service.onStartCommand(intent, 0, ++startId);
		}

		/** The titles of the rows the screen's list shows. */
		static List<String> rows(android.app.Activity screen)
		{
			RecyclerView list = screen.findViewById(R.id.recycler);
			List<String> rows = new ArrayList<>();
			// Reads only the laid-out child views, in their order as children.
			for (int i = 0; i < list.getChildCount(); i++)
				rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
			return rows;
		}
	}
}
