/*
 * Checks AudioService's playback, its moves at the end of a track, its error broadcasts and its
 * wait for a playlist to load, all under Robolectric with ShadowMediaPlayer given one-second media
 * for each track URI. bind builds the service from a START intent, takes the instance from its
 * binder and hands it the playlist; send delivers an action as a start command and idles the main
 * looper, and play advances the looper's clock, which moves playback time. A local receiver keeps
 * the broadcasts of the last command or play period in received, and last picks the newest of one
 * action.
 */
package net.rendavo.dourous.alialqarni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String EXTRA = "net.rendavo.dourous.alialqarni.extra.";
	/**
	 * Playlist id; also sent as PLAYLIST_ID when the service must wait for this playlist.
	 */
	private static final String ID = "Podcast31396/podcast_playlist_0";

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private int startId;

	@Before
	public void setUp()
	{
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction("net.rendavo.dourous.alialqarni.broadcast." + name);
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

	/** Three one-second tracks. */
	private static Playlist playlist(String... files)
	{
		String[] uris = new String[files.length];
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++)
		{
			uris[i] = "http://localhost:8931/audio/" + files[i];
			types[i] = "audio";
			// Registers the URI with ShadowMediaPlayer as 1000 ms long with no preparation delay,
			// so setDataSource succeeds and the track ends after a second of looper time.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[i]), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		return new Playlist.PlaylistBuilder(ID, "Morning Lessons").addTracks(uris, files, files, types).build();
	}

	/** Starts and binds the service as the screens do, and hands it the playlist. */
	private void bind(Playlist playlist, boolean active)
	{
		Intent start = new Intent("net.rendavo.dourous.alialqarni.audio.action.START", null, context, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, start).create();
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
		service.setPlaylist(playlist);
		// The same value that send puts in PLAYER_TYPE; the first test sees it echoed in
		// STATE_CHANGED.
		service.playerType = 2;
		// Whether the service was made active decides what happens at a track's end, as the second
		// test checks.
		service.setActive(active);
	}

	private void send(String action, int trackIndex)
	{
		Intent intent = new Intent(action, null, context, AudioService.class);
		// A negative index sends the action bare, as pause, next, previous and stop are sent.
		if (trackIndex >= 0)
			intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex).putExtra(EXTRA + "PLAYER_TYPE", 2);
		send(intent);
	}

	private void send(Intent intent)
	{
		// Clearing first means last sees only broadcasts caused by this command.
		received.clear();
		controller.withIntent(intent).startCommand(0, ++startId);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent last(String name)
	{
		Intent found = null;
		for (Intent intent : received)
		{
			if (intent.getAction().endsWith("." + name))
				found = intent;
		}
		// Null when no broadcast of that action came since the last clear.
		return found;
	}

	private void assertPlaying(int index)
	{
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(index, service.currentTrackIndex);
		assertEquals(service.getPlaylist().getItem(index), service.getCurrentItem());
	}

	/** Lets playback run for the given time. */
	private void play(int ms)
	{
		received.clear();
		// Advancing the clock moves the player's position by ms and fires any completion or
		// scheduled error that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playsPausesSeeksSkipsAndStops()
	{
		bind(playlist("episode1.wav", "episode2.wav", "episode3.wav"), true);

		send(service.playAction(), 1);
		assertPlaying(1);
		assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
		Intent stateChanged = last("STATE_CHANGED");
		assertEquals("Playing", stateChanged.getStringExtra(EXTRA + "STATE"));
		assertEquals(2, stateChanged.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
		assertTrue(service.getCurrentItem().isSameAs((AudioItem) stateChanged.getParcelableExtra(EXTRA + "CURRENT_ITEM")));
		assertTrue(service.isStreaming());
		assertEquals(service.getCurrentItem().uri, last("POSITION_CHANGED").getStringExtra(EXTRA + "FILE"));

		play(300);
		send(service.pauseAction(), -1);
		assertEquals("Paused", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
		assertTrue(service.isPaused());
		send(service.playAction(), 1);
		assertPlaying(1);
		// Resuming keeps the 300 ms played before the pause.
		assertEquals(300, service.getPosition());

		service.seekTo(700);
		// play(0) runs pending work without moving time, so the position is exactly the 700
		// sought.
		play(0);
		assertEquals(700, service.getPosition());

		send(service.nextAction(), -1);
		assertPlaying(2);
		send(service.previousAction(), -1);
		assertPlaying(1);
		// Going back from track 2 lands on 1 and broadcasts TRACK_CHANGED with that index.
		assertEquals(1, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));

		send(service.stopAction(), -1);
		assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
		assertFalse(service.isPlaying() || service.hasNowPlaying());
	}

	@Test
	public void endOfTrackMovesOnAsTheRepeatModeSays()
	{
		// The repeat mode the screens stored.
		context.getSharedPreferences("net.rendavo.dourous.alialqarni.SoundBoardActivity", Context.MODE_PRIVATE)
			.edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
		// The service takes ALL_TRACKS from the stored preference, so after track 2 of 0..2 ends
		// at 1000 ms playback wraps to track 0.
		bind(playlist("episode1.wav", "episode2.wav", "episode3.wav"), true);
		send(service.playAction(), 2);
		play(1000);
		assertPlaying(0);

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK replays track 0 and still broadcasts TRACK_CHANGED for it.
		play(1000);
		assertPlaying(0);
		assertEquals(0, last("TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		play(1000);
		// With OFF, track 0 moves on to 1, but after the last track, 2, playback stops.
		assertPlaying(1);
		send(service.playAction(), 2);
		play(1000);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

		// Not made active by a screen: one track, then stop.
		service.setActive(false);
		send(service.playAction(), 0);
		play(1000);
		// Inactive, track 0 plays once and the service stops without moving the index.
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(0, service.currentTrackIndex);
	}

	@Test
	public void sourceThatFailsToPlayBroadcastsError()
	{
		Playlist playlist = playlist("episode1.wav", "episode2.wav");
		// setDataSource of the first URI throws, and the exception's message reaches the ERROR
		// broadcast.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(0)), new IOException("unreadable"));
		ShadowMediaPlayer.MediaInfo breaksOff = new ShadowMediaPlayer.MediaInfo(1000, 0);
		// The second track reports a player error 400 ms into playback, so play(500) below passes
		// it.
		breaksOff.scheduleErrorAtOffset(400, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(1)), breaksOff);
		bind(playlist, true);

		send(service.playAction(), 0);
		assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("unreadable"));
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

		send(service.playAction(), 1);
		assertPlaying(1);
		play(500);
		// The error broadcast for a failure during playback names the track's file.
		assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("episode2.wav"));
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void playForAnotherPlaylistWaitsForItsManagerToLoadIt()
	{
		// No playlist yet, so a play naming PLAYLIST_ID must first have the list loaded.
		bind(null, true);
		Intent load = Podcast31396_PlaylistManager.createLoadIntent(context, "Podcast31396_playlist.json");
		Intent play = new Intent(service.playAction(), null, context, AudioService.class)
			.putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYER_TYPE", 2).putExtra(EXTRA + "PLAYLIST_ID", ID)
			.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, PendingIntentIds.nextId(), load, 0));
		send(play);
		// Instead of playing, the service fires the load PendingIntent and stays Stopped.
		assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

		// The manager expanded the playlist instead: the load is asked for again.
		Playlist loaded = playlist("episode1.wav", "episode2.wav");
		AudioService.onPlaylistExpanded(loaded);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());

		// Loading completes the waiting play: track 1 starts on that very playlist object, as the
		// identity check shows.
		AudioService.onPlaylistLoaded(loaded);
		shadowOf(Looper.getMainLooper()).idle();
		assertPlaying(1);
		assertTrue(loaded == service.getPlaylist());
	}
}
