/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: an audio player and an audio cache. onStart loads the playlist,
 * picks the track from the kept index or the launching intent, binds both services and registers
 * three local broadcast receivers; onStop saves the cache, unbinds both services and unregisters
 * the receivers. Button clicks and menu items send commands to a bound service directly, or fall
 * back to start intents when it isn't bound. The receivers feed service events back into the
 * status text, seek bar, play/pause buttons, blinking time and menu visibility. They drop events
 * whose file URI isn't the one at trackIndex.
 */
package net.rendavo.dourous.alialqarni;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast31396_Episode extends AndromoActivity {
	/**
	 * Receives audio service broadcasts: state changes, position ticks, track switches and errors.
	 * It updates the playback controls only when the service is playing this activity's playlist
	 * at the displayed track. Otherwise it puts the controls into their idle look.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("net.rendavo.dourous.alialqarni.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.STATE");
				// The default of 0 means a broadcast without the extra never counts as this
				// player, because this activity tags the service with player type 2.
				int playerType = intent.getIntExtra("net.rendavo.dourous.alialqarni.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("net.rendavo.dourous.alialqarni.extra.CURRENT_ITEM");
				
				boolean isCurrentPlaylist = false;
				
				// All five checks must pass: player type 2, a loaded playlist, an item in the
				// broadcast, the playlist's current index equal to the displayed track, and that
				// item matching the playlist's current item. For example, if the service plays
				// track 3 while track 5 is shown, the else branch below resets the seek bar and
				// shows the play button.
				if (playerType == 2 && playlist != null && currentItem != null && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem()))
					isCurrentPlaylist = true;
				
				if (isCurrentPlaylist) {
					// valueOf needs the extra to hold an exact PlaybackState constant name; a
					// missing extra or an unknown name throws instead of returning.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					
					setPlayPauseVisible(state == AudioService.PlaybackState.Playing);
					
					// NONE means "leave the status text alone"; only the branches that assign a
					// real state reach showCacheState below.
					CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
					
					if (state == AudioService.PlaybackState.Playing) {
						setupSeekBar();

						startBlink();
						
						// A status recorded by the cache, such as DOWNLOADED, takes priority over
						// the plain PLAYING label; PLAYING is used only when the cache reports
						// NONE or isn't bound.
						cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlink();
						
						cacheState = CacheItem.CacheState.PAUSED;
					} else if (state == AudioService.PlaybackState.Stopped) {

						// Stopped puts the seek bar back to 0 and "0:00" and sets the time view
						// blinking, as for an idle track.
						resetSeekBar();
						startBlink();

						cacheState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
					} else if (state == AudioService.PlaybackState.Preparing) {
						// Preparing leaves cacheState as NONE, so the buffering text set below is
						// not overwritten by the showCacheState call after the chain.
						startBlink();

						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							
							// Buffering is shown only for a downloadable item that has to come
							// over the network: either the cache service is unbound or it doesn't
							// hold the file.
							if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
								// This shows that the item is in the process of buffering
								setStatusText(getString(R.string.buffering));
							}
						}
					}
					
					if (cacheState != CacheItem.CacheState.NONE)
						showCacheState(cacheState);

					// The state string is parsed a second time here; the go-to-current-track menu
					// item is refreshed only while playing.
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing)
						updateGotoCurrentTrackVisibility(); 
				} else {
					// The service is busy with some other track or player, so this screen's
					// controls go idle.
					resetSeekBar();
					setPlayPauseVisible(false);
					startBlink();
				}
			} else if ("net.rendavo.dourous.alialqarni.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FILE");
				
				// Ticks for any other file are dropped; isCurrentFile also rejects a null or empty
				// URI.
				if (isCurrentFile(uri)) {
					int position = intent.getIntExtra("net.rendavo.dourous.alialqarni.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null) {
						// The position uses the same units as the seek bar maximum, which
						// showTrack sets to durationSeconds * 1000 and setupSeekBar sets to the
						// service duration.
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatTime(position));
					}
					
					if (audioCacheService != null) {
						// Keeping the latest position in the cache lets restoreSeekProgress and
						// setupSeekBar put the bar back there when the track is shown again while
						// not playing.
						audioCacheService.setProgress(uri, position);
					}
				}
			} else if ("net.rendavo.dourous.alialqarni.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignored
			} else if ("net.rendavo.dourous.alialqarni.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing extra gives -1. showTrack then changes nothing unless the playlist
				// returns an item for that index.
				int newTrackIndex = intent.getIntExtra("net.rendavo.dourous.alialqarni.extra.TRACK_INDEX", -1);
				
				// The displayed episode follows playback: when the service moves to another track,
				// the screen switches to it.
				if (newTrackIndex != trackIndex) {
					showTrack(newTrackIndex);
				}
			} else if ("net.rendavo.dourous.alialqarni.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the audio service is bound.
				if (audioService != null) {
					
					showCacheState(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// pausePlayback does nothing unless the service is playing this playlist at the
			// displayed track.
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			
			// Uses the play mode read from PodcastPreferences in onStart, so a click either
			// streams or downloads first, depending on that preference.
			playTrack(playMode);

			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Receives file downloader broadcasts for progress, cancellation and errors, and reflects them
	 * in the status text, download progress bar and cache menu items. Events for any URI other
	 * than the displayed track's are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.rendavo.dourous.alialqarni.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromURIString = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
				
				// An empty or missing URI never matches, because getCurrentFileUri() returns ""
				// when there is no track.
				if (fromURIString != null && fromURIString.length() > 0 && fromURIString.equals(getCurrentFileUri())) {
					// Both counts default to 0, so a broadcast without a total takes the else
					// branch, which shows only the bytes received so far.
					long progressBytes = intent.getLongExtra("net.rendavo.dourous.alialqarni.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("net.rendavo.dourous.alialqarni.extra.TOTAL_BYTES", 0);
					

					if (totalBytes > 0) {
						setStatusText(TimeFormat.formatProgressOfTotal(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// ProgressBar takes ints, so both long byte counts go through the same
						// scaleBytes call to get one int scale for max and progress.
						int progress = TimeFormat.scaleBytes(progressBytes);
						int max = TimeFormat.scaleBytes(totalBytes);
						
						// The bar is looked up once and kept in the field for later calls.
						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// The bar hides itself once progress reaches max; for example, 100 of
							// 100 gives GONE and 40 of 100 gives VISIBLE.
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}

					} else {
						setStatusText(TimeFormat.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					// The download, cancel and delete items depend on the cache status, which
					// changes while a download runs.
					updateCacheMenuItems();
				}
			} else if ("net.rendavo.dourous.alialqarni.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromURIString = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
				
				if (fromURIString != null && fromURIString.length() > 0 && fromURIString.equals(getCurrentFileUri())) {
					showCacheState(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();

					updateCacheMenuItems();
				}
			} else if ("net.rendavo.dourous.alialqarni.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromURIString = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
				
				if (fromURIString != null && fromURIString.length() > 0 && fromURIString.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.ERROR_MESSAGE");
					
					// A non-empty message from the downloader is shown in place of the generic
					// ERROR label.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheState(CacheItem.CacheState.ERROR);
					}
					
					hideDownloadProgress();

					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Receives cache service broadcasts: index loaded, download started or finished, file deleted,
	 * cancelled, failed, or status changed. Every branch except LOADED is filtered by the
	 * displayed track's URI, and each one ends by refreshing the cache menu items.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FILENAME");

				if (fileName != null) {
					// These are the two cache file names that cacheConnection and onStart pass to
					// setCurrentFile and loadAndMerge, so loads of other files are ignored.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast31396_cache.dat")) {
						updateCacheMenuItems();
					}
				}
			} else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromURIString = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
				
				if (fromURIString != null && fromURIString.length() > 0 && fromURIString.equals(getCurrentFileUri())) {
					updateCacheMenuItems();
				}
			} else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.dourous.alialqarni.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromURIString = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
				
				if (fromURIString != null && fromURIString.length() > 0 && fromURIString.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateCacheMenuItems();
					
					showCacheState(CacheItem.CacheState.DOWNLOADED);
					
					if (fromURIString != null && audioCacheService != null && playlist != null) {
						// progress stays -1 while the audio service is unbound, which picks
						// setStatus and leaves the stored position for the file unchanged.
						int progress = -1;

						if (audioService != null) {
							progress = audioService.getPosition();
						}

						if (progress != -1) {
							audioCacheService.setProgressAndStatus(fromURIString, progress, CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setStatus(fromURIString, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DELETED".equals(action)) {
				// One item deleted
				String fromURIString = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
				
				if (fromURIString != null && fromURIString.length() > 0 && fromURIString.equals(getCurrentFileUri())) {

					// The "deleted" text is temporary; the runnable below replaces it with the
					// live state after a delay.
					setStatusText(context.getString(R.string.status_deleted));
					
					if (handler != null) {
						// Chooses the status to bring back: PLAYING or PAUSED from the audio
						// service when it is bound, otherwise the cache's status for the file.
						// getCurrentFileUri is read when the runnable runs, so if the track
						// changed during the delay, the new track's status is what gets shown.
						Runnable r = new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheState(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheState(CacheItem.CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											showCacheState(audioCacheService.getStatus(getCurrentFileUri()));
										}
									}
								} else {
									if (audioCacheService != null) {
										showCacheState(audioCacheService.getStatus(getCurrentFileUri()));
									}
								}
								
								updateCacheMenuItems();
							}
						};
								
						// The handler was created with the activity on the main thread, so the
						// runnable runs there about 4.5 seconds later.
						handler.postDelayed(r, 4500);
					}

					Toast.makeText(Podcast31396_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromURIString = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
				
				if (fromURIString != null && fromURIString.length() > 0 && fromURIString.equals(getCurrentFileUri())) {
					showCacheState(CacheItem.CacheState.CANCELLED);
					updateCacheMenuItems();
				}
			} else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.ERROR".equals(action)) {
				String fromURIString = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
				
				if (fromURIString != null && fromURIString.length() > 0 && fromURIString.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.ERROR_MESSAGE");
					
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheState(CacheItem.CacheState.ERROR);
					}

					updateCacheMenuItems();
				}
			} else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FILE");
				if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri())) {
					String statusName = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.STATUS");
					if (statusName != null) {
						// As at the state broadcast, valueOf throws if the status name is not a
						// CacheState constant.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
						
						showCacheState(status);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Static, so one helper is shared by every instance; isParentReachable uses it.
	 */
	private static AndromoActivity.NavigationHelper mNavigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * -1 means not looked up yet; onCreate fills it once from ListeningLabels.
	 */
	int listeningLabelId = -1;
	
	private FileDownloaderReceiver fileDownloaderReceiver;
	
	/**
	 * Index of the displayed item in playlist, or -1 when none is shown. Every URI filter in the
	 * receivers compares against the item at this index. onSaveInstanceState keeps it under
	 * "Track" and onCreate reads it back.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;

	private AudioServiceReceiver audioServiceReceiver;
	private Playlist playlist;
	/**
	 * Set only after onServiceConnected gets a non-null service. audioBindRequested records the
	 * bindService call itself, so onStop unbinds once for each bind.
	 */
	private boolean serviceBound;

	/**
	 * This is static, so it is shared by every instance of the class, and nothing sets it.
	 * Download menu entries depend on it.
	 */
	private static boolean downloadEnabled;

	/**
	 * Starts as STREAM and is replaced in every onStart from PodcastPreferences.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	private AudioService audioService;
	private boolean audioBindRequested;
	
	/**
	 * Created with the activity, so posted runnables run on the main thread; it carries the
	 * delayed status restore after a deletion.
	 */
	private final Handler handler = new Handler();

	/**
	 * Flipped on every blink tick so the time view alternates between shown and hidden.
	 */
	private boolean blinkVisible;
	
	private MenuItem gotoCurrentTrackItem;
	
	/**
	 * Default tint for the play, pause and text views until applyToolbarTint derives one from the
	 * theme or the toolbar swatch.
	 */
	private int tintColor = 0xDFFFFFFF;
	
	/**
	 * Set when the cache service bind is issued, and cleared in onStop after unbinding, in the
	 * same way as audioBindRequested.
	 */
	private boolean cacheBindRequested;
	
	/**
	 * Captured in onCreateOptionsMenu and null before it runs; every user checks for null before
	 * toggling visibility.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Looked up lazily by the downloader receiver and hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;
	
	/**
	 * Kept as fields so setPlayPauseVisible can swap them on the buttons container without
	 * creating new listeners.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Cleared in onStop; getSeekBar, resetSeekBar and setupSeekBar look it up again.
	 */
	private SeekBar seekBar;
	
	private int headerColor;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusTextView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	private LocalBroadcastManager localBroadcastManager;
	
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * Connection to the audio service. On connect it reconciles the service's playlist with this
	 * activity's one; on disconnect it clears the service reference.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder binder) {
	    	// The binder holds a reference to the service. If get() yields null, the connection is
	    	// ignored and serviceBound stays false.
	    	audioService = (AudioService)(((ServiceBinder)binder).serviceReference.get());
	    	
	    	if (audioService == null)
	    		return;
	    	
	        serviceBound = true;
	        
	        setupSeekBar();

	        // With a playlist already loaded there are three cases: the service has none, the
	        // service has the same one, or the service has a different one.
	        if (playlist != null) {
	        	Playlist current = audioService.getPlaylist();
	        	
	        	// The service is empty, so it takes this playlist and is tagged as player type 2.
	        	if (current == null || current.size() == 0) {
	        		audioService.setPlaylist(playlist);
	        		
	        		audioService.playerType = 2;
	        	} else {
	        		// Same playlist: this activity adopts the service's instance, so the current
	        		// index and playback state come from the service's copy.
	        		if (playlist.isSamePlaylist(current)) {
	        			playlist = current;
	        		} else {
	        			// A different playlist replaces the service's one only while the service
	        			// is not preparing, playing or paused, so audio started elsewhere keeps
	        			// playing.
	        			if (current.playbackState != AudioService.PlaybackState.Preparing &&
	        					current.playbackState != AudioService.PlaybackState.Playing &&
	        					current.playbackState != AudioService.PlaybackState.Paused) {
	        				audioService.setPlaylist(playlist);
	        				
	        	        	audioService.playerType = 2;
	        			}
	        		}
	        	}
	        	
	        	// Rebuilds the options menu, because the go-to-current-track item depends on
	        	// audioService, which is now set.
	        	supportInvalidateOptionsMenu();
			
				// Stop the blinking if the current track is paused
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
						audioService.state == AudioService.PlaybackState.Paused) {
					// Paused on the displayed track: the time view stops blinking so the paused
					// position stays on screen.
					AudioItem track = playlist.getCurrentItem();
					if (track != null && track.isSameAs(audioService.getCurrentItem())) {
						stopBlink();
					}
				}
	        } else {
	        	// We don't have a playlist, populate from the audio service if there is one
	        	Playlist current = audioService.getPlaylist();
        		
	        	// With no playlist of its own, the activity takes the service's one only if it is
	        	// player type 2 and its owner matches this class by exact name or contains the
	        	// owner hint. It then shows the track the service is on.
	        	String classname = getClass().getName();
	        	
        		if (current != null && current.size() > 0 && audioService.getPlayerType() == 2 && (classname.equals(current.ownerClassName) || classname.contains(current.ownerClassHint))) {
        			// The service's playlist belongs to this activity, adopt it
        			playlist = current;
        			
        			showTrack(playlist.getCurrentIndex());
        		}
	        }
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        serviceBound = false;
	        audioService = null;
	    }
	};
	/**
	 * Connection to the cache service. On connect it selects the cache files, then shows the
	 * displayed track's cache status, kept position and menu items.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder binder) {
	    	// cacheBound is set even when get() yields null; the work below runs only when the
	    	// service reference is there.
	    	audioCacheService = (AudioCacheService)(((ServiceBinder)binder).serviceReference.get());
	        cacheBound = true;
	        
	        if (audioCacheService != null) {
	        	// Selects the shared cache file and merges this podcast's file into it. The
	        	// receiver's LOADED branch listens for exactly these two names.
	        	audioCacheService.setCurrentFile("audio_cache.dat");
	        	audioCacheService.loadAndMerge("Podcast31396_cache.dat");
	        	
		        if (playlist != null) {
		        	AudioItem item = playlist.getItem(trackIndex);
		        
		        	if (item != null) {
		    	        updateCacheState(item.uri);
		    	        
		    	        // The kept position is restored only when the service isn't already on
		    	        // this track; otherwise setupSeekBar and progressUpdater show the live
		    	        // position.
		    	        boolean selectedTrackIsPlaying = false;
		    	        
		    	        if (audioService != null) {
		    	        	selectedTrackIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
		    	        			audioService.currentTrackIndex == trackIndex;
		    	        }
		    	        
		    	        if (!selectedTrackIsPlaying) {
			    	        restoreSeekProgress(item.uri);
		    	        }
		        	}
		        
			        // Menu visibility depends on cache status, which is available only now that
			        // the service is bound.
			        updateCacheMenuItems();
		        }
	        }

	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        cacheBound = false;
	        audioCacheService = null;
	    }
	};
	
	// Toggles the current time view to make it blink
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {

		@Override
		public void run() {
			// Each tick flips the time view between visible and invisible; startBlink and
			// stopBlink drive the ticks through blinkHelper.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
		
	});
	
	/**
	 * Polls the audio service position once a second. It reschedules itself only while the service
	 * is playing, so after a pause or stop it makes one last update and ends; setupSeekBar starts
	 * it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// The live position is applied only when the service is on this playlist at the
			// displayed track, so another track's progress never shows here.
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
	        	boolean selectedTrackIsPlaying = false;
	        	
	        	if (audioService != null) {
	        		selectedTrackIsPlaying = playlist != null &&
	        				playlist.isSamePlaylist(audioService.getPlaylist()) &&
	        				audioService.currentTrackIndex == trackIndex;
	        	}
	        	
	        	if (selectedTrackIsPlaying) {
					int position = audioService.getPosition();
					// A position of 0 or below shows as "0:00" with the bar at the start.
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				// The callback is posted on the seek bar's own message queue; a stopped or paused
				// service ends the loop here.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
		
	};
	
	/**
	 * Adds the entry only if no item with that id exists yet, so repeated calls for one id leave a
	 * single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int itemID, int stringID) {
		if (menu.findItem(itemID) == null) {
			menu.add(Menu.NONE, itemID, Menu.NONE, stringID);
		}
	}
	
	/**
	 * A theme value of -1 means "derive the tint": it takes the contrast colour of the
	 * toolbar_theme colour. Any other value is used as the tint colour directly, as
	 * onToolbarSwatchReady does with its text colour. Opaque white is also -1 as an int, so
	 * passing white takes the derive path.
	 */
	private void applyToolbarTint(int theme) {
		if (theme == -1) {
			theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			
			// resolveAttr gives 0 when there is no toolbar theme; tintColor then keeps its
			// previous value.
			if (theme != 0) {
				int color = ThemeUtils.getThemeColor(ThemeUtils.resolveThemeStyle(this, theme));
				
				tintColor = ThemeUtils.getContrastColor(color);
			}
		} else {
			tintColor = theme;
		}
		
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			// SRC_IN paints the tint over the icon's opaque pixels and keeps its transparent
			// areas.
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(tintColor);
		}
		TextView statusText = findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(tintColor);
		}
		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(tintColor);
		}
		TextView trackText = findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(tintColor);
		}
		TextView dateText = findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(tintColor);
		}
	}

	/**
	 * startService keeps the audio service running apart from the binding. The bind is requested
	 * only when not yet bound; when already bound, the seek bar is refreshed right away instead.
	 */
	private void startAndBind(Intent intent) {
		this.startService(intent);
		
		if (!serviceBound) {
			audioBindRequested = true;
			
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
	        setupSeekBar();			
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31396_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	/**
	 * Finds the seek bar on first use; callers then read the seekBar field directly after a
	 * non-null result.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}

	private void showCacheState(CacheItem.CacheState state) {
		if (statusTextView == null) {
			statusTextView = findViewById(R.id.status_text);
		}

		if (statusTextView != null) {
			// STOPPED and READY clear the status text; every other state shows its label,
			// including NONE.
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				// Don't show idle status
				statusTextView.setText("");
			} else {
				statusTextView.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Returns the cache's status for the file unless it is NONE, and otherwise returns the
	 * fallback. For example, a cache status of DOWNLOADED with fallback PLAYING gives DOWNLOADED,
	 * and a cache status of NONE gives PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState fallbackState) {
		
		// With no cache service the state is NONE, so fallbackState is returned unchanged.
		CacheItem.CacheState state = audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
		
		if (state != CacheItem.CacheState.NONE) {
			return state;
		}
		
		return fallbackState;
	}
	
	/**
	 * Starts the displayed track by one of four paths: local or direct playback, playback from the
	 * cache, streaming, or download-then-play. Each path that plays at once sends the seek bar
	 * position as SEEK_TO and stores it in the cache; the download path only stores it.
	 */
	private void playTrack(PlayMode playMode) {
		if (playlist == null)
			return;
		
		if (playlist.isValidIndex(trackIndex)) {
			// Makes this playlist the service's own, tagged as player type 2, before any PLAY
			// intent is sent with a TRACK_INDEX.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				
	        	audioService.playerType = 2;
				audioService.setActive(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Local files and direct-playback items skip the cache checks entirely.
				if (item.isLocalFile() || item.isDirectPlayback()) {
					// Play directly through the audio service
					Intent svc = new Intent("net.rendavo.dourous.alialqarni.audio.action.PLAY", null, getApplicationContext(), AudioService.class); 
					svc.putExtra("net.rendavo.dourous.alialqarni.extra.TRACK_INDEX", trackIndex);
					svc.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYER_TYPE", 2);

					int seekToPosition = getSeekProgress();
					svc.putExtra("net.rendavo.dourous.alialqarni.extra.SEEK_TO", seekToPosition);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekToPosition);
					}
					
					showCacheState(CacheItem.CacheState.PLAYING);
							
					startAndBind(svc);
				} else if (!item.isCachingDisabled() && item.isDownloadable()) {
					// Cached play mode
					
					if (audioCacheService != null) {
						// The caching path needs the bound cache service; without it the user gets
						// the "unable to access cache" toast and nothing plays.
						if (audioCacheService.isCached(item.uri)) {
							Intent svc = new Intent("net.rendavo.dourous.alialqarni.audio.action.PLAY", null, getApplicationContext(), AudioService.class); 
							svc.putExtra("net.rendavo.dourous.alialqarni.extra.TRACK_INDEX", trackIndex);
							svc.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYER_TYPE", 2);
							
							int seekToPosition = getSeekProgress();

							svc.putExtra("net.rendavo.dourous.alialqarni.extra.SEEK_TO", seekToPosition);
							audioCacheService.setProgress(item.uri, seekToPosition);
							
							// The label is STREAMING only if the service is already on this file
							// and streaming it; otherwise it is PLAYING.
							showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
									audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							
							startAndBind(svc);
						} else {
							// In STREAM mode an uncached file plays over the network. The label
							// switches to PLAYING only when the service already holds this file
							// from the cache.
							if (playMode == PlayMode.STREAM) {
								// Stream it directly
								Intent svc = new Intent("net.rendavo.dourous.alialqarni.audio.action.PLAY", null, getApplicationContext(), AudioService.class); 
								svc.putExtra("net.rendavo.dourous.alialqarni.extra.TRACK_INDEX", trackIndex);
								svc.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYER_TYPE", 2);
								
								int seekToPosition = getSeekProgress();
								
								svc.putExtra("net.rendavo.dourous.alialqarni.extra.SEEK_TO", seekToPosition);
								audioCacheService.setProgress(item.uri, seekToPosition);
								
								showCacheState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
										audioService.isFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								
								startAndBind(svc);
							} else {

								// canDownload is false while the file is queued, downloading,
								// downloaded or playing, so a repeated request doesn't start a
								// second download.
								if (canDownload(item.uri)) {
									String uri = item.uri;
									
									if (uri != null && uri.length() > 0) {
										// Initiate a download and auto-play
										
										if (ConnectivityChecker.isExternalStorageAvailable()) {
											// Records the seek position for the file before the
											// download request is issued.
											audioCacheService.setProgress(item.uri, getSeekProgress());
	
											// The cache service fires the play intent after the
											// download. A false return means the download was not
											// started.
											if (!audioCacheService.downloadFile(uri, false, true, Podcast31396.createPlayPendingIntent(this, playlist, trackIndex, item.title, PendingIntentIds.nextId()))) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
											
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}

				}
			}
		}
	}

	/**
	 * true means playing: the pause button shows, the play button hides, and a click on the
	 * buttons container pauses. false does the reverse.
	 */
	private void setPlayPauseVisible(boolean visible) {
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
			
		}
		
		if (playButton != null)
			playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * A download is allowed for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for
	 * example, PAUSED, ERROR, CANCELLED and NONE all allow it. It is never allowed while the cache
	 * service is unbound.
	 */
	private boolean canDownload(String fileName) {
		if (audioCacheService == null) return false;
		
		boolean canDownload = false;
		
		CacheItem.CacheState status = audioCacheService.getStatus(fileName);
		
		if (status != CacheItem.CacheState.QUEUED &&
				status != CacheItem.CacheState.DOWNLOADING &&
				status != CacheItem.CacheState.DOWNLOADED &&
				status != CacheItem.CacheState.PLAYING) {
			canDownload = true;
		}
		
		return canDownload;
	}
	
	private boolean isCurrentFile(String fileName) {
		// The empty string from getCurrentFileUri() never matches, because empty names are
		// rejected first.
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri());
	}
	
	/**
	 * Compares against the playlist's own current index, not the audio service's track index.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Counts only DOWNLOADING; a QUEUED file returns false.
	 */
	private boolean isDownloading(String fileName) {
		if (audioCacheService == null) return false;

		return audioCacheService.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Checks only the playlist and track index, not whether the service is playing, so callers add
	 * isPlaying or isPaused checks where they need them.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(String fileName) {
		if (audioCacheService == null) return false;

		CacheItem.CacheState status = audioCacheService.getStatus(fileName);
		
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Marks the file PAUSED in the cache before sending PAUSE, and does nothing unless the service
	 * is on the displayed track.
	 */
	private void pausePlayback() {
		boolean currentPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex;
		
		if (currentPlaylist) {
			if (audioCacheService != null)
				audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);

			Intent svc = new Intent("net.rendavo.dourous.alialqarni.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(svc);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Gives NONE while the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheState(String uri) {
		if (audioCacheService != null)
			return audioCacheService.getStatus(uri);
		
		return CacheItem.CacheState.NONE;
	}

	/**
	 * Gives 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		
		return 0;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	private void setStatusText(String text) {
		if (statusTextView == null) {
			statusTextView = findViewById(R.id.status_text);
		}

		if (statusTextView != null) {
			statusTextView.setText(text);
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Every comparison site rejects
	 * empty strings, so "" never matches a broadcast.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}

		return "";
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	private void updateCacheState(String fileName) {
		if (audioCacheService != null) {
			showCacheState(audioCacheService.getStatus(fileName));
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a positive stored position is applied; 0 leaves the bar as it was. For example, a
	 * stored 90000 moves the bar to 90000 and shows the formatted time.
	 */
	private void restoreSeekProgress(String fileName) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileName);

			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormat.formatTime(progress));
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return mNavigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}
	
	/**
	 * Handles the long-press menu built in onCreateContextMenu: 11 download and play, 12 download,
	 * 13 cancel, 14 stream, 15 play in the preferred mode, 16 pause, 17 stop, 18 rewind, 19
	 * delete.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 11:
			if (playlist != null) {
				AudioItem itemToPlay = playlist.getItem(trackIndex);
				
				if (itemToPlay != null) {
    				int pendingID = PendingIntentIds.nextId();
					
					PendingIntent autoPlayIntent = Podcast31396.createPlayPendingIntent(this, playlist, trackIndex, itemToPlay.title, pendingID);
					
					// With the cache bound the download is requested directly; otherwise the same
					// request goes as a DOWNLOAD intent with the autoplay extras, which also
					// starts the service.
					if (audioCacheService != null) {
						audioCacheService.downloadFile(getCurrentFileUri(), false, true, autoPlayIntent);
					} else {
						Intent downloadIntent = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", getCurrentFileUri());
						downloadIntent.putExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY", true);
						downloadIntent.putExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY_INTENT", autoPlayIntent);
						
						startService(downloadIntent);
					}

					getActivityTitleForAnalytics();
				}
				
			}
			return true;
			
		case 12:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false);
			} else {
				Intent svc = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				svc.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", getCurrentFileUri());
				svc.putExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY", false);
				
				startService(svc);
			}

			return true;
		case 13:
			if (audioCacheService != null) {
				// Cancelling needs the bound cache service; there is no intent fallback here.
				audioCacheService.cancelDownload(getCurrentFileUri());
			}
			
			return true;
		case 14:
			// Streams regardless of the preferred play mode.
			playTrack(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			
			return true;
		case 15:
			playTrack(playMode);
			getActivityTitleForAnalytics();

			return true;
		case 16:
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;
		case 17:
			if (isPlayingThisPlaylist()) {
				Intent svc = new Intent("net.rendavo.dourous.alialqarni.audio.action.STOP", null, getApplicationContext(), AudioService.class); 
				startService(svc);
			}
			return true;
		case 18:
			// Rewind
			if (isPlayingThisPlaylist()) {
				// Seeks whatever track the service is on within this playlist; the seek bar is
				// reset only when that is the displayed track.
				audioService.seekTo(0);
				
				if (audioCacheService != null) {
					if (playlist != null) {
						// The stored position is cleared for the playlist's current item, which is
						// the item the service was rewound on.
						AudioItem audioItem = playlist.getCurrentItem();
						
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
				}
		
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				Intent svc = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				svc.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", getCurrentFileUri());
				
				startService(svc);
			}
			
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

    /**
     * Inflates the episode controls into their stub, wires the play, pause and buttons views to
     * click listeners and the context menu, and shows a track if the playlist is already known. It
     * also loads the ad and sets the volume stream and tint.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast31396_activity_title);
		
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated layout keeps its own root id instead of taking the stub's
			// id.
			stub.setInflatedId(View.NO_ID);
			
			View inflated = stub.inflate();
			
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the buttons container opens the audio context menu.
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

        if (listeningLabelId == -1) {
        	listeningLabelId = ListeningLabels.getLabelId(this, "net.rendavo.dourous.alialqarni.Podcast31396");
        }
        
		// If the playlist isn't loaded yet, onStart later shows the track using this restored
		// index, because it prefers a set trackIndex over the intent.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		
		if (playlist != null && trackIndex == -1) {
			Intent startingIntent = getIntent();
			if (startingIntent != null) {
				int track = startingIntent.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast31396_PlaylistManager.getCurrentPlaylist();

				showTrack(track);
			}
		}
		
		// onDelayedAdLoad repeats this load into the same layout.
		AdLoader.loadAdInto(this, findViewById(R.id.contentAdLayout));

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 derives the tint from the theme until onToolbarSwatchReady supplies a text colour.
		applyToolbarTint(-1);
	}

	/**
	 * Builds the long-press menu each time from the current cache and playback state. Apart from
	 * the header, entries are added only when the cache service is bound and a playlist is loaded.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCacheService != null && playlist != null) {
			AudioItem current = playlist.getItem(trackIndex);
			
			// This branch covers downloadable files that are not cached: download, cancel, stream,
			// pause and stop entries, each under its own condition.
			if (current != null && current.isDownloadable() && !audioCacheService.isCached(getCurrentFileUri())) {
				// For streamable audio which is not cached
				if (downloadEnabled && canDownload(getCurrentFileUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String fileName = getCurrentFileUri();
				
				CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
				
				// Stream is offered unless the file is already streaming, downloading, downloaded,
				// playing or paused.
				if (status != CacheItem.CacheState.STREAMING &&
						status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				// With the audio service unbound, only play is offered.
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			} else {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			
			// Rewind appears whenever the bar is past 0, including a position restored from the
			// cache.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			
			// Delete is offered for any cached file, in whichever branch was taken above.
			if (audioCacheService.isCached(getCurrentFileUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These items are kept so onPrepareOptionsMenu, updateCacheMenuItems and
		// updateGotoCurrentTrackVisibility can toggle them later.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
 
    	AdLoader.loadAdInto(this, findViewById(R.id.contentAdLayout));
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reuses the running activity for a new episode. A playlist from the manager replaces the
	 * current one, and a TRACK_INDEX of -1 leaves the displayed track unchanged.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			// A null playlist from the manager leaves the current one in place.
			Playlist list = Podcast31396_PlaylistManager.getCurrentPlaylist();
			
			if (list != null) {
				playlist = list;
			}
			
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			
			if (track != -1) {
				showTrack(track);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		switch (menuitem.getItemId()) {
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUri());
			}

			return true;
			
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUri());
			} else {
				Intent svc = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				svc.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", getCurrentFileUri());
				
				startService(svc);
			}
			return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false);
			} else {
				Intent svc = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				svc.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", getCurrentFileUri());
				svc.putExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY", false);
				
				startService(svc);
			}
			return true;
		case R.id.goto_current_track:
			if (playlist != null) {
				// -1 means the playlist has no current track, so a toast is shown instead.
				int ix = playlist.getCurrentIndex();
				
				if (ix != -1) {
					showTrack(ix);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
			return true;
		case R.id.preferences:
			// The play mode chosen there is read again in onStart when this screen returns.
			Intent preferences = new Intent(this, PodcastPreferences.class);
			startActivity(preferences);
			
			return true;
		case R.id.rewind:
			// Rewind
			if (isPlayingThisPlaylist()) {
				audioService.seekTo(0);
				
				if (audioCacheService != null) {
					if (playlist != null) {
						AudioItem item = playlist.getCurrentItem();
						
						if (item != null) {
							audioCacheService.setProgress(item.uri, 0);
						}
					}
				}
		
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			
			return true;
		case R.id.share: {
				// Builds the shared text as "title (artist, album, date) uri", leaving out empty
				// parts. For example, title "Ep 1" with artist "A" and a parseable date gives "Ep
				// 1 (A, date) uri". A date that is present but fails to parse is left out, and if
				// nothing else is present the text becomes "Ep 1 () uri".
				String text = "";
				String title = getTitle().toString();
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						String trackTitle = item.title;
						
						String artist = item.artist;
						String album = item.album;
						String dateString = item.date;
						
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = dateString != null && dateString.length() > 0;
						
						if (hasArtist || hasAlbum || hasDate) {
							Date d;
							
							trackTitle += " (";

							if (hasArtist) {
								trackTitle += artist;
								
								if (hasAlbum) {
									trackTitle += ", " + album;
								}
								
								if (hasDate) {
									d = DateParser.parse(dateString);
									if (d != null) {
										trackTitle += ", " + DateUtils.formatDateTime(this, 
												d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								trackTitle += album;

								if (hasDate) {
									d = DateParser.parse(dateString);
									if (d != null) {
										trackTitle += ", " + DateUtils.formatDateTime(this, 
												d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								d = DateParser.parse(dateString);
								if (d != null) {
									trackTitle += DateUtils.formatDateTime(this, 
											d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							trackTitle += ")";
						}
						
						trackTitle += " ";
						
						text = trackTitle + item.uri;
					}
					
					// With a playlist loaded, the window title is replaced by the built text,
					// which stays "" if there is no item at trackIndex.
					title = text;
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);        
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				
				startActivity(intent);
		}
		
		return true;
		case R.id.stop:
			if (isPlayingThisPlaylist()) {
				Intent svc = new Intent("net.rendavo.dourous.alialqarni.audio.action.STOP", null, getApplicationContext(), AudioService.class); 
				startService(svc);
			}
			return true;
		default:
			return super.onOptionsItemSelected(menuitem);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current-track is shown only when the service plays this playlist and its current
		// index is set and differs from the displayed track.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

				int currentIx = playlist.getCurrentIndex();
				
				gotoCurrentTrackItem.setVisible(playing && currentIx != -1 && (currentIx != trackIndex));
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		// Download and cancel are offered only for uncached streams, delete only for cached ones,
		// while downloads are enabled and the cache service is bound.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fileName = getCurrentFileUri();

			AudioItem track = playlist.getItem(trackIndex);

			boolean canCache = track != null && track.isDownloadable() && !audioCacheService.isCached(fileName);
			
			if (downloadItem != null) {
				downloadItem.setVisible(canCache && canDownload(fileName));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(fileName));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(track != null && track.isDownloadable() && audioCacheService.isCached(fileName));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // onCreate reads this key back into trackIndex.
        outState.putInt("Track", trackIndex);
    }
    
	/**
	 * Loads the playlist and shows a track, reads the play mode, requests both service binds,
	 * registers the receivers, then sets up the seek bar. Binding is asynchronous, so the parts
	 * that need a service are refreshed again in the connection callbacks.
	 */
	@Override
	public void onStart() {
		super.onStart();

    	// A playlist set earlier, for example by onNewIntent, is kept; the manager is asked only
    	// when there is none.
    	if (playlist == null) {
    		playlist = Podcast31396_PlaylistManager.getCurrentPlaylist();
    	}
    	
    	if (playlist != null) {
    		int trk = trackIndex;
    		
    		// A trackIndex kept from saved state or an earlier display wins over the launching
    		// intent's TRACK_INDEX.
    		if (trk != -1) {
    			showTrack(trk);
    		} else {
    			Intent startingIntent = getIntent();
    			if (startingIntent != null) {
    				trk = startingIntent.getIntExtra("TRACK_INDEX", -1);
    				
    				if (trk != -1) {    				
	    				showTrack(trk);
    				}
    			} 
    		}
    	}
    	
		// Read on every start, so a change made in the preferences screen takes effect on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
    	
        // The audio service is only bound here with BIND_AUTO_CREATE; startService is called only
        // when playback begins, in startAndBind.
        if (!serviceBound && !audioBindRequested) {
        	audioBindRequested = true;
        	
        	Intent svc = new Intent("net.rendavo.dourous.alialqarni.audio.action.START", null, getApplicationContext(), AudioService.class);
        	svc.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYER_TYPE", 2);
        	
        	bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
        	cacheBindRequested = true;
        	
			// The cache service is both started and bound, so it keeps running apart from this
			// binding.
			Intent cacheService = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheService);
        	
        	bindService(cacheService, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
        	// When already bound, the cache files are selected and merged again, as
        	// cacheConnection does on connect.
        	if (audioCacheService != null) {
	        	audioCacheService.setCurrentFile("audio_cache.dat");
	        	audioCacheService.loadAndMerge("Podcast31396_cache.dat");
        	}
        }
        
        // Each receiver is created and registered only when null; onStop unregisters them and
        // nulls the fields, so every start registers each receiver once.
        if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.rendavo.dourous.alialqarni.broadcast.STATE_CHANGED");
			filter.addAction("net.rendavo.dourous.alialqarni.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.rendavo.dourous.alialqarni.broadcast.POSITION_CHANGED");
			filter.addAction("net.rendavo.dourous.alialqarni.broadcast.TRACK_CHANGED");
			filter.addAction("net.rendavo.dourous.alialqarni.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
        }
        
        if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("net.rendavo.dourous.alialqarni.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.rendavo.dourous.alialqarni.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.rendavo.dourous.alialqarni.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.rendavo.dourous.alialqarni.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
        }

        if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.LOADED");
			filter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DELETED");
			filter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.CANCELLED");
			filter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        audioCacheServiceReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheServiceReceiver != null) {
	        	localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
	        }
        }

        // While the audio service isn't connected yet, this only finds the view;
        // onServiceConnected calls it again with the service.
        setupSeekBar();
	}
	
	/**
	 * Saves the cache, then unbinds both services and clears their flags and references so the
	 * next onStart binds again. It also unregisters the receivers and drops the cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
        // Runs before the unbind below, while audioCacheService still holds the bound service.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		
		// Unbinding depends on the request flag rather than on serviceBound, so a bind that was
		// requested but never connected is still released.
		if (audioBindRequested) {
        	unbindService(audioConnection);
        	serviceBound = false;
        	audioBindRequested = false;
        	audioService = null;
		}
		
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// These views are looked up again lazily the next time they are used.
		statusTextView = null;
		seekBar = null;
	}
	
	@Override
	protected void onToolbarSwatchReady(int windowColor, int textColor) {
		// An opaque white window colour leaves the control and header backgrounds unchanged; any
		// other colour is applied to both.
		if (windowColor != 0xFFFFFFFF) {
			headerColor = windowColor;
			
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(headerColor);
			}
			
			LinearLayout header = findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(headerColor);
			}
		}
		
		// The swatch's text colour becomes the tint for the icons and text, unless it equals -1,
		// which makes applyToolbarTint derive the tint from the theme.
		applyToolbarTint(textColor);
		
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	
	/**
	 * Moves the bar to 0 and the time to "0:00", finding the seek bar if it isn't cached.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Shared by the seek bar updates and the blink logic; the first call caches currentTimeView,
	 * which startBlink needs.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Displays the item at the given index. trackIndex changes only when the playlist returns an
	 * item for it. It fills in the title, position, date and description, then refreshes the cache
	 * status, stored progress, duration, menus and playback controls.
	 */
	private void showTrack(int track) {
		if (playlist == null) return;

		AudioItem item = playlist.getItem(track);
		if (item != null) {
			trackIndex = track;
    		
    		String title = item.title;
    		String description = item.description;
    		String dateString = "";
    		
    		if (item.date != null && item.date.length() > 0) {
    			// Shows a relative time span when the date parses and the raw date string when it
    			// doesn't.
    			Date date = DateParser.parse(item.date);
    			
    			Date now = new Date();
    			
    			if (date != null) {
    				dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    			} else {
    				dateString = item.date;
    			}
    		}
    		
    		TextView titleView = findViewById(R.id.title_text);
    		if (titleView != null) {
    			titleView.setText(title);
    		}
    		TextView trackView = findViewById(R.id.track_text);
    		// The position label is 1-based; for example, index 4 in a 10-item playlist shows "5
    		// of 10".
    		if (trackIndex != -1 && playlist != null) {
				String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
    			if (trackView != null) {
    				trackView.setText(trackText);
    				trackView.setVisibility(View.VISIBLE);
    			}
    		} else {
    			if (trackView != null) {
    				trackView.setVisibility(View.GONE);
    			}
    		}

    		TextView dateView = findViewById(R.id.date_text);
    		if (dateString != null && dateString.length() > 0) {
    			if (dateView != null) {
    				dateView.setText(dateString);
    				dateView.setVisibility(View.VISIBLE);
    			}
    		} else {
    			if (dateView != null) {
    				dateView.setVisibility(View.GONE);
    			}
    		}
    		TextView descriptionView = findViewById(R.id.description_text);
    		if (descriptionView != null) {
    			// A null description falls back to the no_description string.
    			descriptionView.setText(description != null ? description : getString(R.string.no_description));
    		}

            TextView artistLabel = findViewById(R.id.artist_heading);
            View artistDivider = findViewById(R.id.artist_line);
            TextView artistText = findViewById(R.id.artist_text);
            
            String artist = "";
            boolean hasArtist = false;
            
            if (artist.length() > 0) {
            	hasArtist = true;
            }

            if (hasArtist) {
            	if (artistLabel != null)
            		artistLabel.setVisibility(View.VISIBLE);
            	if (artistDivider != null)
            		artistDivider.setVisibility(View.VISIBLE);
            	if (artistText != null) {
            		artistText.setText(artist);
            		artistText.setVisibility(View.VISIBLE);
            	}
            } else {
            	if (artistLabel != null)
            		artistLabel.setVisibility(View.GONE);
            	if (artistDivider != null)
            		artistDivider.setVisibility(View.GONE);
            	if (artistText != null) {
            		artistText.setVisibility(View.GONE);
            	}
            }

            // Shows the cache status for this track, or leaves the text alone if the cache isn't
            // bound.
            updateCacheState(item.uri);
            
            // The download bar stays visible only while this file is downloading.
            if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            	hideDownloadProgress();
            }
            
            // This kept position can be replaced by the live position when updatePlaybackUi calls
            // setupSeekBar for a playing track.
            restoreSeekProgress(item.uri);
            
            if (item.durationSeconds > 0) {
		    	setTotalTime(TimeFormat.formatDuration(item.durationSeconds));
				if (getSeekBar() != null) {
					// The bar maximum is in thousandths of a second; for example, 1800 seconds
					// gives 1,800,000. The int product overflows past about 2,147,483 seconds.
					seekBar.setMax(item.durationSeconds * 1000);
				}
    		}

    		// The go-to item and the cache items depend on the new trackIndex, so they are
    		// refreshed after it changes.
    		updateGotoCurrentTrackVisibility();
            
			updateCacheMenuItems();
			
			updatePlaybackUi();
			
    		getActivityTitleForAnalytics();
    		
			new StringBuilder("Podcast (").append(ListeningLabels.getLabel(this, listeningLabelId)).append(")");
		}
	}

	
	/**
	 * Does nothing until currentTimeView has been looked up by setCurrentTime. It leaves the view
	 * visible as blinking starts.
	 */
	private void startBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink() {
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
	}

	/**
	 * Changes only the items whose visibility differs from the wanted value, and invalidates the
	 * options menu once if any changed.
	 */
	private void updateCacheMenuItems() {
		boolean updateOptionsMenu = false;
		
		if (audioCacheService != null && playlist != null) {
			String fileName = getCurrentFileUri();

    		AudioItem track = playlist.getItem(trackIndex);
    		boolean canCache = track != null && track.isDownloadable() && !audioCacheService.isCached(fileName);
    		
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = (canCache && canDownload(fileName));
				
				// Here the cancel item follows isDownloading, so it is hidden for a file that is
				// only QUEUED.
				if (isVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					updateOptionsMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = (canCache && isDownloading(fileName));
				
				if (isVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					updateOptionsMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = (track != null && track.isDownloadable() && audioCacheService.isCached(fileName));
				
				if (isVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					updateOptionsMenu = true;
				}
			}
		} else {
			// With no cache service or playlist, all three items are hidden.
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				
				if (isVisible) {
					downloadItem.setVisible(false);
					updateOptionsMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				
				if (isVisible) {
					cancelDownloadItem.setVisible(false);
					updateOptionsMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				
				if (isVisible) {
					deleteItem.setVisible(false);
					updateOptionsMenu = true;
				}
			}
			
		}
		
		if (updateOptionsMenu) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Shows go-to-current-track when the service plays this playlist at a track other than the
	 * displayed one, and invalidates the menu only on a change.
	 */
	private void updateGotoCurrentTrackVisibility() {
		if (gotoCurrentTrackItem != null) {
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			
			boolean shouldBeVisible = audioService != null && trackIndex != -1 &&
        			isPlayingThisPlaylist() && !isCurrentTrack();
			
			if (isVisible != shouldBeVisible) {
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Applies the service's current playback state to the controls, using the same per-state steps
	 * as the state branch of AudioServiceReceiver.
	 */
	private void updatePlaybackUi() {
    	if (audioService != null) {
    		
            // The pause button shows whenever the service is playing, whichever track it is on.
            setPlayPauseVisible(audioService.isPlaying());
            
    		AudioService.PlaybackState state = audioService.getPlaybackState();
    		if (state == AudioService.PlaybackState.Playing) {
    			setupSeekBar();
    			
    			startBlink();

        		String fileName = getCurrentFileUri();
    			showCacheState(resolveCacheState(fileName, CacheItem.CacheState.PLAYING));
    		} else if (state == AudioService.PlaybackState.Paused) {
    			stopBlink();

    			showCacheState(CacheItem.CacheState.PAUSED);
    		} else if (state == AudioService.PlaybackState.Stopped) {
    			resetSeekBar();
    			startBlink();

        		String fileName = getCurrentFileUri();
    			showCacheState(resolveCacheState(fileName, CacheItem.CacheState.STOPPED));
    		} else if (state == AudioService.PlaybackState.Preparing) {
    			startBlink();

    			if (playlist != null) {
	        		AudioItem item = playlist.getItem(trackIndex);
	        		
	        		if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
	        			// This shows that the item is in the process of buffering
	        			setStatusText(getString(R.string.buffering));
	        		}
    			}
    		}
    	}
	}

	/**
	 * Always looks the seek bar up again, then shows the live position when the service is on the
	 * displayed track, or the position stored in the cache otherwise. It also installs the drag
	 * listener and sets the play/pause buttons.
	 */
	private void setupSeekBar() {
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {

        	boolean selectedTrackIsPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
        				audioService.currentTrackIndex == trackIndex;
			
			// Live mode: the maximum is the service duration, and the position poller starts only
			// while playing.
			if (audioService.isTrackPrepared() && selectedTrackIsPlaying) {
				seekBar.setMax(audioService.getDuration());
		
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.formatTime(position));
				} else {
			    	seekBar.setProgress(0);
			    	setCurrentTime("0:00");
				}
				
		    	int duration = audioService.getDuration();
		    	if (duration > 0) {
		    		setTotalTime(TimeFormat.formatTime(duration));
		    	} else {
		    		setTotalTime("0:00");
		    	}
	
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
        	} else {
        		// The service isn't on this track, so the bar shows the position the cache holds
        		// for it, or 0 when there is none.
        		int position = -1;
        		
        		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        		
        		if (audioCacheService != null && item != null) {
            		position = audioCacheService.getProgress(item.uri);
            		
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatTime(position));
					} else {
						seekBar.setProgress(0);
				    	setCurrentTime("0:00");
					}
        		} else {
			    	seekBar.setProgress(0);
        		}
        	}
        	
        	// A new listener replaces the old one on each call; only user drags act, never
        	// programmatic setProgress calls.
        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Dragging always updates the time text and stores the position. The service
					// is seeked only when it is on this track, so a drag on an idle track sets the
					// start point that playTrack sends as SEEK_TO.
					if (fromUser && audioService != null) {
			        	boolean selectedTrackIsPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
			        				audioService.currentTrackIndex == trackIndex;

						if (selectedTrackIsPlaying) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.formatTime(progress));
						
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
        	});
        	
        	// The pause button shows only when the service is playing and is on the displayed
        	// track.
        	boolean forThisService = (playlist != null &&
        			playlist.isSamePlaylist(audioService.getPlaylist())) &&
        			audioService.currentTrackIndex == trackIndex;

        	setPlayPauseVisible(audioService.isPlaying() && forThisService);
		}
	}
}
