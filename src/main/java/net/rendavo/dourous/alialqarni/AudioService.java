package net.rendavo.dourous.alialqarni;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer. Screens bind to it (ServiceBinder) and send
 * it the audio actions with startService; it reports state, position, track and errors as local
 * broadcasts.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState { Playing, Paused, Stopped, Preparing }

	private static final String ACTION = "net.rendavo.dourous.alialqarni.audio.action.";
	private static final String BROADCAST = "net.rendavo.dourous.alialqarni.broadcast.";
	private static final String EXTRA = "net.rendavo.dourous.alialqarni.extra.";

	/** The running service, for the playlist managers' static calls. */
	private static volatile AudioService instance;

	public int playerType;
	public PlaybackState state = PlaybackState.Stopped;
	public int currentTrackIndex = -1;

	private Playlist playlist;
	/** The track playing, paused or last played. */
	private AudioItem track;
	private Playlist.RepeatMode repeatMode;
	private boolean active;
	private MediaPlayer player;
	private boolean prepared;
	private boolean fromCache;
	private int startPosition;
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private PendingIntent pendingLoadIntent;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Bound to the thread that creates the service, the main thread.
	 */
	private final Handler handler = new Handler();

	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The loop reposts itself every second only while Playing; any other state ends it,
			// and setState starts it again.
			if (state == PlaybackState.Playing)
			{
				Intent intent = broadcast("POSITION_CHANGED");
				intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
				intent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
				broadcastManager.sendBroadcast(intent);
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// OFF when no mode is stored.
		repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("net.rendavo.dourous.alialqarni.SoundBoardActivity",
			Context.MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public void onDestroy()
	{
		// Cleared first, so playlist callbacks posted during teardown find no service.
		instance = null;
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		// The constant is on the left, so a null action matches nothing.
		if (playAction().equals(action))
			play(intent);
		else if (pauseAction().equals(action) && state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
		else if (stopAction().equals(action))
		{
			releasePlayer();
			setState(PlaybackState.Stopped);
			// A bound screen keeps the service alive after stopSelf until it unbinds.
			stopSelf();
		}
		else if (previousAction().equals(action) && playlist != null && playlist.previous())
			startTrack(playlist.getCurrentIndex(), 0);
		else if (nextAction().equals(action) && playlist != null && playlist.advance(Playlist.TrackAdvanceReason.MANUAL))
			startTrack(playlist.getCurrentIndex(), 0);
		// The service is not restarted after the system kills it.
		return START_NOT_STICKY;
	}

	/**
	 * PLAY for a playlist this service does not hold asks its manager to load it (the intent's
	 * PLAYLIST_LOAD_INTENT) and plays once onPlaylistLoaded delivers it. PLAY for the prepared
	 * track resumes it. A playlist with no current track yet (index -1) starts at its first track.
	 */
	private void play(Intent intent)
	{
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		// TRACK_INDEX, else the playlist's current index, else -1. Math.max turns -1 into 0, so
		// with no playlist and no extra the first track plays.
		int index = Math.max(0, intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1));
		int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// A later PLAY replaces one that waits for its playlist.
		pendingPlaylistId = null;
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId)))
		{
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			// With no load intent nothing is sent. The PLAY waits until onPlaylistLoaded brings a
			// playlist with that id.
			pendingLoadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			sendPendingLoad();
		}
		else if (prepared && playlist != null && AudioItem.isSameTrack(track, playlist.getItem(index)))
		{
			playlist.setCurrentIndex(index);
			currentTrackIndex = index;
			// A SEEK_TO of -1 keeps the paused position.
			if (seekTo >= 0)
				player.seekTo(seekTo);
			player.start();
			setState(PlaybackState.Playing);
		}
		else
			startTrack(index, seekTo);
	}

	private void sendPendingLoad()
	{
		try
		{
			if (pendingLoadIntent != null)
				pendingLoadIntent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			// A cancelled load intent leaves the PLAY waiting.
			e.printStackTrace();
		}
	}

	private void startTrack(int index, int seekTo)
	{
		// With no playlist or a bad index nothing happens, not even a broadcast.
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		// The old player goes first; prepared stays false until this player's onPrepared.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentTrackIndex = index;
		track = playlist.getItem(index);
		// May be -1. onPrepared seeks only when it is above 0, so -1 and 0 both start at the
		// beginning.
		startPosition = seekTo;
		Intent trackChanged = broadcast("TRACK_CHANGED");
		trackChanged.putExtra(EXTRA + "TRACK_INDEX", index);
		broadcastManager.sendBroadcast(trackChanged);
		broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));

		// A downloaded copy in the screens' shared cache (audio_cache.dat) plays instead of the stream.
		AudioCacheMap cache = AudioCacheService.getRegisteredCache("audio_cache.dat");
		// An empty string means no usable cached file, so the stream is played.
		String cached = cache != null && cache.isCached(track.uri) ? cache.getFilePath(track.uri) : "";
		// Non-web sources (local files, assets) count as from the cache too, since they need no
		// network.
		fromCache = !track.isDownloadable() || cached.length() > 0;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			player.setDataSource(cached.length() > 0 ? cached : track.uri);
			player.prepareAsync();
			// Preparing is reported only once prepareAsync has been accepted.
			setState(PlaybackState.Preparing);
		}
		catch (IOException | IllegalArgumentException e)
		{
			fail(e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		prepared = true;
		// A position from SEEK_TO, or from seekTo() before preparation, is applied here.
		if (startPosition > 0)
			mediaPlayer.seekTo(startPosition);
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	/** An active service moves on as the repeat mode says; otherwise it stops after the track. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		if (active && playlist.advance(Playlist.TrackAdvanceReason.END_OF_TRACK))
			startTrack(playlist.getCurrentIndex(), 0);
		else
		{
			releasePlayer();
			setState(PlaybackState.Stopped);
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		fail("MediaPlayer error " + what + ", " + extra);
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void fail(String reason)
	{
		// The message is built before the release, from the track that failed.
		String message = getString(R.string.audio_error_cannot_play, getCurrentItem().title, reason);
		releasePlayer();
		setState(PlaybackState.Stopped);
		Intent error = broadcast("ERROR");
		error.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(error);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		// The playlist mirrors the service's state.
		if (playlist != null)
			playlist.playbackState = newState;
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
		broadcastManager.sendBroadcast(intent);
		// Removing first keeps a single loop. run() then broadcasts at once when Playing and does
		// nothing otherwise.
		handler.removeCallbacks(positionUpdater);
		positionUpdater.run();
	}

	private static Intent broadcast(String name)
	{
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** Plays the track a PLAY waited for, when the playlist it named has been loaded. */
	static void onPlaylistLoaded(final Playlist loaded)
	{
		// Called from other threads; posting keeps all use of the service's fields on the main
		// thread.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				// Only the playlist the latest PLAY waits for is taken; any other is ignored.
				if (service != null && loaded != null && service.pendingPlaylistId != null
					&& service.pendingPlaylistId.equals(loaded.playlistId))
				{
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					// The waiting PLAY's SEEK_TO is not kept; the track starts at the beginning.
					service.startTrack(service.pendingTrackIndex, 0);
				}
			}
		});
	}

	/**
	 * A playlist a PLAY waits for was expanded instead of loaded; the load is asked for again and
	 * runs after the manager has saved the expanded playlist.
	 */
	static void onPlaylistExpanded(final Playlist expanded)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				if (service != null && expanded != null && service.pendingPlaylistId != null
					&& service.pendingPlaylistId.equals(expanded.playlistId))
					service.sendPendingLoad();
			}
		});
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** The playlist takes this service's repeat mode. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	/** The track playing, paused or last played, or an empty item before the first. */
	public AudioItem getCurrentItem()
	{
		return track != null ? track : AudioItem.empty();
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public int getPlayerType()
	{
		return playerType;
	}

	/** In ms; -1 before the track is prepared. */
	public int getPosition()
	{
		// prepared is true only while player is set, since releasePlayer clears both together.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In ms; 0 before the track is prepared. */
	public int getDuration()
	{
		return prepared ? player.getDuration() : 0;
	}

	public void seekTo(int ms)
	{
		// A seek before preparation is stored and applied in onPrepared.
		if (prepared)
			player.seekTo(ms);
		else
			startPosition = ms;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isPreparing()
	{
		return state == PlaybackState.Preparing;
	}

	public boolean isStreaming()
	{
		// Both this and isFromCache are false while there is no player.
		return player != null && !fromCache;
	}

	public boolean isTrackPrepared()
	{
		return prepared;
	}

	/** The track plays from a file on this device, not over the network. */
	public boolean isFromCache()
	{
		return player != null && fromCache;
	}

	/** Set by a screen that plays through the playlist: the end of a track then moves on. */
	public void setActive(boolean active)
	{
		this.active = active;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		this.repeatMode = repeatMode;
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.PlayOrder getPlayOrder()
	{
		return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
	}

	public boolean hasNowPlaying()
	{
		// Preparing and Paused both count as something now playing.
		return state != PlaybackState.Stopped;
	}

	/** The current track's title. */
	public String getNowPlayingText()
	{
		return getCurrentItem().title;
	}

	public String playAction()
	{
		return ACTION + "PLAY";
	}

	public String pauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String stopAction()
	{
		return ACTION + "STOP";
	}

	public String previousAction()
	{
		return ACTION + "PREVIOUS";
	}

	public String nextAction()
	{
		return ACTION + "NEXT";
	}
}
