/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * rebuilds the current playlist with tracks taken from string-array resources, and SAVE writes the
 * current playlist to a file. Each job records its progress with setStatus, which keeps the status
 * in a field and in shared preferences so that readStatus and the status checks can see it from
 * other components. Each job ends by sending a local broadcast with the outcome. The loaded or
 * expanded playlist is kept in the static currentPlaylist, which later EXPAND and SAVE commands
 * read. CANCEL is caught in onStartCommand on the calling thread, where it flags the running file
 * or builder and stops the service.
 */
package net.rendavo.dourous.alialqarni;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31396_PlaylistManager extends IntentService {
	/**
	 * Last status set by this instance; volatile because onStartCommand and onDestroy read or
	 * write these fields on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * The builder and file currently at work, kept so that CANCEL and onDestroy can cancel them
	 * from the main thread; each job replaces them with a new object.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder; 
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Set by CANCEL and checked by the LOAD and EXPAND jobs; nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist in the same process.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Podcast31396_PlaylistManager() {
		super("Podcast31396_PlaylistManager");
	}

	/**
	 * Its max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted; an intent without this extra would get the one-day default instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.action.LOAD", 
			null, ctx, Podcast31396_PlaylistManager.class);
		
		intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Shared prefix of the action and broadcast names used here; the extra keys use a different
	 * prefix.
	 */
	public static String getPrefix() {
		return "net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.";
	}
	
	/**
	 * Returns the playlist read from filename, or null when the file is missing, stale, failed or
	 * was cancelled, and the status it leaves tells which; the new PlaylistFile is stored in the
	 * field first so a CANCEL arriving during open can mark it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist loaded = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before open, so the age is measured from when loading began.
				long now = System.currentTimeMillis();

				// If open ends cancelled, no status is set here (the caller sets
				// CANCELLED_LOADING); if it fails, the status is ERROR_LOADING. Both return null.
				playlistFile.open(this, filename);
				
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Reject the file if it is older than the specified max age, or if its
					// saved time lies in the future. A max age of zero or less disables this check.
					long age = now - playlistFile.timestamp;
					// Example: with maxAge 86,400,000 (one day), a file saved 90,000,000 ms ago
					// gives age > maxAge, so STALE; a timestamp 500 ms ahead of now gives age
					// -500, also STALE. With maxAge 0 both are accepted.
					if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
						setStatus(PlaylistManagerStatus.STALE);
					} else {
						// An IOException from readPlaylist skips FRESH and lands in the catch
						// below as ERROR_LOADING.
						loaded = playlistFile.readPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException fnfx) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch(IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	// Allows other activities and services to see what this service is up to.
	static PlaylistManagerStatus readStatus(ContextWrapper ctx) {
		PlaylistManagerStatus readStatus = PlaylistManagerStatus.UNKNOWN;
		// Must use the same preferences name and key as writeStatus; the stored string has to be a
		// PlaylistManagerStatus constant name, since valueOf throws otherwise. Before any status
		// is written this returns UNKNOWN.
		SharedPreferences prefs = ctx.getSharedPreferences("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			readStatus = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		}
		return readStatus;
	}

	// BROADCASTS...
	// Relevant for certain states the manager may enter or events it may emit.

	private void broadcastPlaylistSaved(String filename) {
		// Sent through LocalBroadcastManager, so only receivers registered in this app's process
		// see it.
		Intent intent = new Intent();
		intent.setAction("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the status field as STATUS, so callers must call setStatus before this; a null
	 * filename or playlistId leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			error.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	// INTERNAL STATE / CONTROL...
	// These members are accessed both locally to this instance of the service, and from
	// other instances of the service or activity. Use writeStatus() to write into the 
	// preferences so that instances other than the one that issued a command to this 
	// service can see the current status of what this service as a whole is up to.
	
	private void writeStatus(String key, PlaylistManagerStatus status) {
		// commit writes synchronously, so the status is stored before the job moves on to its next
		// step.
		SharedPreferences prefs = getSharedPreferences("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Sets SAVING, then SAVED plus a PLAYLIST_SAVED broadcast on success; a null playlist, a null
	 * or empty filename or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistManagerStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path below.
				return;
			} catch (IOException iox) {
				iox.printStackTrace();
			}
		}
		
		// Reached when the arguments are invalid or writing the file failed.
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is what this instance's broadcasts report; the preference is what readStatus sees
	 * from elsewhere.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status, not the field, so they answer for whichever instance
	 * wrote last.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistManagerStatus status = readStatus(ctx);
		return (status == PlaylistManagerStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistManagerStatus status = readStatus(ctx);
		return (status == PlaylistManagerStatus.LOADING) ||
			(status == PlaylistManagerStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistManagerStatus status = readStatus(ctx);
		return (status == PlaylistManagerStatus.SAVING) ||
			(status == PlaylistManagerStatus.EXPANDING);
	}
	
	// LIFECYCLE...
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Leave the file alone while a save is in progress.
		if (status != PlaylistManagerStatus.SAVING) {
			// Only a pending or running file is marked CANCELLED; the builder below is cancelled
			// whatever the status.
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}

		if ((playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Handle the individual actions.
			
			if ("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.action.LOAD".equals(action)) {
				// Written first so isLoadingOrExpanding is true for the whole job.
				setStatus(PlaylistManagerStatus.LOADING);
			
				final String filename = intent.getStringExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.FILENAME");
				// The default, used only when the extra is missing, is 1000*60*60*24 = 86,400,000
				// ms; createLoadIntent passes 0, which disables the age check.
				final long maxAge = intent.getLongExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L); // 1 day by default
				Playlist loaded = null;
				
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loaded = loadPlaylist(filename, maxAge);
				
					// Discard the loaded playlist if loading was cancelled in the meantime.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || 
						(playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return; 
					}
					
					if (loaded != null) {
						if (loaded != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success, so a failed load leaves
							// the previous playlist in place.
							currentPlaylist = loaded;
							loadedIntent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.PLAYLIST_ID", loaded.playlistId);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers why nothing loaded, for example STALE, NOT_FOUND
						// or ERROR_LOADING.
						notLoadedIntent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if ("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				
				// Expands whatever currentPlaylist holds last, whether it came from a LOAD, an
				// EXPAND or setCurrentPlaylist.
				final Playlist minimal = currentPlaylist;
				Playlist expanded = null;
				boolean save = false;
				if (minimal == null) {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = minimal.playlistId;
					
					// The four ids name string arrays read below as track urls, titles,
					// descriptions and types; each defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.FILENAME");
					// save is true only when SAVE_AFTER_EXPANDING is set and filename is not the
					// empty string; a null filename still passes here and savePlaylist then
					// reports ERROR_SAVING.
					if (("".equals(filename)) || !intent.getBooleanExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						save = false;
					} else {
						save = true;
					}
 
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, minimal.playlistId);
						return;
					} else if (minimal != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before tracks are added so a CANCEL during
							// addTracks or build can reach it.
							playlistBuilder = new Playlist.PlaylistBuilder(minimal.playlistId, minimal.title);
							if (playlistBuilder != null) {
								final String[] urls = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descrs = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder builder = playlistBuilder;
								builder.title = minimal.title;
								builder.description = minimal.description;
								builder.subtitle = minimal.subtitle;
								builder.extra = minimal.extra;
								expanded = builder.addTracks(urls, titles, descrs, types).build();
							}
						}
					}

					// Discard the expanded playlist if expanding was cancelled in the meantime.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expanded == null) {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// When save is set, savePlaylist below overwrites this with SAVED or
						// ERROR_SAVING, so that becomes the final status.
						setStatus(PlaylistManagerStatus.EXPANDED);
						// Receives the expanded result, not the playlist as it was before
						// expanding.
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							expandedIntent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						if (save) {
							savePlaylist(expanded, filename);
						}
					}
				}
			} else if ("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistManagerStatus.SAVING);
				final String filename = intent.getStringExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	// COMMAND DISPATCH...
	// ACTION_CANCEL is acted on here right away, instead of waiting in the
	// queue of commands handled by onHandleIntent().
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread before super queues the intent, so a job already running
				// on the worker sees the flag through the volatile fields.
				cancelled = true;
				
				if (playlistFile != null) { 
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				} 
				
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
			
				// stopSelf ends the service, which leads to onDestroy and its own cancel checks.
				stopSelf();
			}
		}
		// super queues every intent for onHandleIntent, CANCEL included, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
