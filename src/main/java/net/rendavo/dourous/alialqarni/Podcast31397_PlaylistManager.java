/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistManagerStatus both in
 * a field and in private shared preferences, so the static queries such as getStatus and
 * isLoadingOrExpanding can read it from other components. A successful load or expand replaces the
 * static currentPlaylist, which a later expand uses as its source and a later save writes out, so
 * expand needs a prior load or setCurrentPlaylist. Cancel requests are handled in onStartCommand
 * before they are queued, setting flags that the worker checks.
 */
package net.rendavo.dourous.alialqarni;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31397_PlaylistManager extends IntentService
{
	/**
	 * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand on arrival, so it
	 * reaches work already running instead of waiting behind it in the queue.
	 */
	static final String ACTION_LOAD = "net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT; NOT_LOADED and ERROR carry the
	 * status name in EXTRA_STATUS so receivers can tell the cause apart.
	 */
	static final String BROADCAST_PLAYLIST_LOADED
		= "net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED
		= "net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED
		= "net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED
		= "net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR
		= "net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.broadcast.ERROR";

	/**
	 * Preference file and key under which setStatus persists the status name for the static
	 * queries.
	 */
	static final String PREFERENCES_NAME = "net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager";
	static final String KEY_STATUS = "STATUS";

	static final String EXTRA_FILENAME = "net.rendavo.dourous.alialqarni.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less turns the file age check in loadPlaylist off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS
		= "net.rendavo.dourous.alialqarni.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "net.rendavo.dourous.alialqarni.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "net.rendavo.dourous.alialqarni.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * String-array resource ids read by the expand action; the four arrays are passed together to
	 * the builder as parallel track data.
	 */
	static final String EXTRA_FILES_RES_ID = "net.rendavo.dourous.alialqarni.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID
		= "net.rendavo.dourous.alialqarni.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID
		= "net.rendavo.dourous.alialqarni.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID
		= "net.rendavo.dourous.alialqarni.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING
		= "net.rendavo.dourous.alialqarni.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Set by a cancel request.
	private volatile boolean cancelled;

	/**
	 * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile; each holds the object of the latest operation so a cancel can
	 * reach it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Mirrors the persisted status; broadcasts read this field, while the static queries read the
	 * preferences.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance and is shared with other classes through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Podcast31397_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Podcast31397_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast31397_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 disables the age check, so a file made by this intent loads however old
		// it is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	public static String getActionPrefix()
	{
		// Shared prefix of the action and broadcast names; the EXTRA_ names use a different prefix
		// and do not start with it.
		return "net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.";
	}

	/**
	 * Returns null on cancel, failure, stale file, missing file or read error; status is already
	 * set for each of these except cancel, for which the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMs)
	{
		Playlist playlist = null;
		this.playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				// Cancellation or failure inside open is reported through state flags rather than
				// an exception, so they are checked right after the call.
				playlistFile.open(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					if (playlistFile.hasFailed())
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
					return null;
				}

				// Age check only when a limit is set; a negative age (timestamp after now) counts
				// as stale too. Example: limit 86,400,000 ms and a file written 90,000,000 ms ago
				// gives age 90,000,000 > limit, so STALE.
				long fileAgeMs = now - playlistFile.timestamp;
				if ( maxFileAgeMs > 0L && (fileAgeMs < 0 || fileAgeMs > maxFileAgeMs))
				{
					setStatus(PlaylistManagerStatus.STALE);
					return null;
				}
				playlist = playlistFile.readPlaylist(this);
				// FRESH is set only after readPlaylist returns; an IOException while reading lands
				// in the ERROR_LOADING branch instead.
				setStatus(PlaylistManagerStatus.FRESH);

				// AudioService hears of the playlist here, before onHandleIntent broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistManagerStatus getStatus(ContextWrapper context)
	{
		// Reads the persisted value, so it works from any context without a running service;
		// UNKNOWN when the key was never written.
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

		SharedPreferences preferences
			= context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(KEY_STATUS))
			{
				// valueOf throws if the stored text is not a constant name; saveStatus writes it
				// with name(), which this reads back.
				status = PlaylistManagerStatus.valueOf(
					preferences.getString(KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Needs broadcastManager, which is set in onCreate.
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field as it is now, so callers set the failing status first and
		// broadcast after.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistManagerStatus status)
	{
		SharedPreferences preferences
			= getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step runs
				// and getStatus sees it at once.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist value)
	{
		// Lets other code supply the source for a later expand or save without a load.
		currentPlaylist = value;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist, null name or empty name skips to the ERROR_SAVING path below, as does
		// an IOException from save.
		if (playlist != null && fileName != null && !fileName.equals(""))
		{
			setStatus(PlaylistManagerStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
				return;

			try
			{
				// Runs on the worker thread; onDestroy leaves the file alone while the status is
				// SAVING.
				playlistFile.save(this, fileName);
				setStatus(PlaylistManagerStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistManagerStatus status)
	{
		// The field and preferences are updated together because broadcasts read one and the
		// static queries read the other.
		this.status = status; // For within object access
		saveStatus(KEY_STATUS, status);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// These three read the persisted status, so they report the last step recorded by any
		// instance.
		return getStatus(context) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus status = getStatus(contextWrapper);
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus status = getStatus(contextWrapper);
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Obtained here; every broadcast in this class depends on it, and the framework calls
		// onCreate before any intent is delivered.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Saving file can't be cancelled, must be finished before destroying.
		if (status != PlaylistManagerStatus.SAVING && playlistFile != null
			&& (playlistFile.isPending() || playlistFile.isRunning()))
		{
			// Marking the file CANCELLED lets the worker see isCancelled() after open and after
			// loadPlaylist returns.
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one intent at a time in arrival order.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistManagerStatus.LOADING);
				Playlist playlist = null;
				final String filenameParam = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day only when the extra is absent;
				// createLoadIntent always sends 0.
				long maxFileAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty name fails at once with ERROR_LOADING and an error broadcast.
				if (filenameParam != null && !"".equals(filenameParam))
				{
					playlist = loadPlaylist(filenameParam, maxFileAgeMs);
					// A cancel wins over any result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filenameParam, null);
						return;
					}

					if (playlist != null)
					// There's a valid file and a (stored) list of files.
					{
						if (playlist != null)
						{
							// Notify other (receiving) activities.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// It's the same one as the recently loaded one.
							// However, set it in the class so to be accessed by multiple
							// activities now and later.
							currentPlaylist = playlist;
							// Notify
							broadcastIntent.putExtra(EXTRA_FILENAME, filenameParam);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{// Playlist could not be loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status was set inside loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING), so receivers learn why nothing loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filenameParam);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				else
				{// No filename set
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filenameParam, null);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistManagerStatus.EXPANDING);

				Playlist playlist = null;
				// The expand source is whatever was last loaded, expanded or set; with none, the
				// outer else reports ERROR_EXPANDING without an id.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					String playlistId = sourcePlaylist.playlistId;
					int filesResId = intent.getIntExtra(Podcast31397_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Podcast31397_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Podcast31397_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Podcast31397_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filenameParam = intent.getStringExtra(Podcast31397_PlaylistManager.EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null name also passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filenameParam))
					{
						saveAfterExpanding
							= intent.getBooleanExtra(Podcast31397_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that arrived before the build starts stops here without touching
					// resources.
					if (cancelled)
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.playlistId);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder gets the source id and title; author, language, category
							// and image URL are copied below, and tracks come from the four
							// parallel arrays.
							playlistExpander = new Playlist.PlaylistBuilder(
								sourcePlaylist.playlistId, sourcePlaylist.title);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.language = sourcePlaylist.language;
								playlistExpander.category = sourcePlaylist.category;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;

								playlist = playlistExpander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}

					// A cancel during the build overrides any playlist it produced.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null)
					{
						// Order: status, AudioService, broadcast, then the optional save, so
						// receivers get EXPANDED before SAVED or the save error.
						setStatus(PlaylistManagerStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							// Notify other (receiving) activities.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// It's the same one as the recently loaded one.
							// However, set it in the class so to be accessed by multiple
							// activities now and later.
							currentPlaylist = playlist;
							// Notify
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filenameParam);
						}
					}
					else
					{
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				else
				{
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Writes whatever currentPlaylist holds; a null playlist or name ends as
				// ERROR_SAVING with an error broadcast.
				setStatus(PlaylistManagerStatus.SAVING);

				final String filenameParam = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filenameParam);
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
