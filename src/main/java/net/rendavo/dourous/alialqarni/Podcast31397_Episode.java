/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download,
 * cancel, delete and share it. It does this through two bound services: AudioService handles
 * playback, and AudioCacheService handles downloads, saved positions and per-file cache states.
 * onStart takes the playlist from Podcast31397_PlaylistManager, picks the track index from saved
 * state or the launching intent, binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters. The connection callbacks, the
 * receivers and loadTrack all refresh the same lazily found views and menu items. trackIndex is
 * the episode on screen, which may differ from the playlist's current index.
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

/**
 * Fills in the protected hooks of AndromoActivity near the end of the class (layout, toolbar,
 * analytics, navigation). Most view fields are found lazily with findViewById. onStop sets
 * statusText and seekBar back to null so that they are found again after a restart.
 */
public class Podcast31397_Episode extends AndromoActivity {

    /**
     * Static, so every instance of this screen shares it. When false, onCreateContextMenu leaves
     * out the two download entries and onPrepareOptionsMenu hides the download, cancel and delete
     * items.
     */
    private static boolean downloadsEnabled;
    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * -1 means not yet resolved. onCreate looks it up once from ListeningLabels, and loadTrack
     * turns it back into a label string.
     */
    int listeningLabelId = -1;

    /**
     * Set by audioConnection once the binder yields a service. It is cleared on disconnect and in
     * onStop, so every use must allow for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * True only after onServiceConnected has obtained a non-null service. startPlaybackService
     * uses it to choose between binding and setting up the seek bar directly.
     */
    private boolean audioServiceConnected;
    /**
     * Records that bindService was called for audioConnection, whether or not the connection has
     * completed yet. onStart uses it to avoid binding twice, and onStop uses it to decide whether
     * unbindService is needed.
     */
    private boolean bindRequested;
    /**
     * Set as soon as the cache connection callback fires, even when the service reference turns
     * out to be null. onStart then reloads the cache files instead of binding again.
     */
    private boolean cacheServiceBound;
    /**
     * Like bindRequested, but for cacheConnection; it pairs each bindService in onStart with
     * exactly one unbindService in onStop.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Toggled on each run of the blink runnable, so the current time label alternates between
     * visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Last non-default background colour from onToolbarSwatchReady, applied to the controls strip
     * and the episode header.
     */
    private int toolbarColor;
    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart and removed from
     * it in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Single listener instances, so updatePlayPauseButtons can swap them on the buttons container
     * without allocating new ones each time.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Track the current track index.
    private int trackIndex = -1;
    /**
     * Starts null. It may be replaced by AudioService's own Playlist object when the two match, so
     * that index changes made by the service show up here.
     */
    private Playlist playlist;

    // Option menu items.
    private MenuItem gotoCurrentTrackItem;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShareAction = false;
    /**
     * The menu item fields stay null until onCreateOptionsMenu runs, which is why every method
     * that touches them checks for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * View caches filled on first use. A null value means either not yet looked up or not present
     * in the inflated layout.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;

    /**
     * Default used by the play button and the Play context entry. onStart overwrites it from
     * PodcastPreferences each time the screen starts.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created with the activity and used only to post the delayed status refresh after a cached
     * file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Default tint for the control icons and labels, kept when applyThemeColor(-1) cannot resolve
     * a theme colour.
     */
    private int textColor = 0xDFFFFFFF;

    /**
     * Receives the AudioService binding. It reconciles this screen's playlist with the service's,
     * then refreshes the seek bar and menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceReference yields the service. get() can
            // return null, and the next line then leaves the connection unmarked.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) return;
            audioServiceConnected = true;

            // setupSeekBar needs audioService, so it can only run after the field is set.
            setupSeekBar();

            // Hand our playlist to the service when it has none or a different one.
            if (playlist != null) {
                Playlist svcPl = audioService.getPlaylist();
                // The service has no tracks yet, so this screen's playlist becomes the service's
                // and the player type is set to 2, the same value sent with every PLAY intent.
                if (svcPl == null || svcPl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.matches(svcPl)) {
                    playlist = svcPl;
                } else {
                    // Update audio service playlist, if it is not currently playing.
                    if (svcPl.playbackState != AudioService.PlaybackState.Preparing
                            && svcPl.playbackState != AudioService.PlaybackState.Playing
                            && svcPl.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // audioService is now known, so the menu is rebuilt and onPrepareOptionsMenu can
                // recompute the goto and download items.
                Podcast31397_Episode.this.supportInvalidateOptionsMenu();
                // If the service is paused on the displayed track, the time label stops blinking
                // and stays visible.
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // This screen has no playlist of its own. It adopts the service's only when the
                // service is on player type 2 and the playlist's owner is this class. Ownership is
                // checked either by an exact class name match or by this class name containing
                // ownerClassHint. It then shows the service's current track.
                Playlist svcPl = audioService.getPlaylist();
                if (svcPl != null && svcPl.size() > 0 && audioService.getPlayerType() == 2) {
                    String ownClassName = Podcast31397_Episode.this.getClass().getName();
                    if (ownClassName.equals(svcPl.ownerClassName) || ownClassName.contains(svcPl.ownerClassHint)) {
                        playlist = svcPl;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // bindRequested is left as it is, so onStop still calls unbindService for this
            // connection.
            audioServiceConnected = false;
            audioService = null;
        }
    };
    /**
     * Receives the AudioCacheService binding. It loads the cache files, then shows status, saved
     * position and download menu items for the displayed track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Set before the null check, so a callback with a dead reference still counts as bound
            // and onStart will not bind again.
            cacheServiceBound = true;
            if (audioCacheService == null) return;
            // Load / merge the main audio cache file:
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast31397_cache.dat");

            if (playlist != null) {
                // The cache was unavailable when the track was loaded, so its status and saved
                // position are applied now. The saved position is skipped while the service is
                // playing this very track, because the live position from progressUpdater wins.
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    updateStatusFor(item.uri);
                    boolean isPlaying = audioService != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                    if (!isPlaying) { // only if not already playing this track ..
                        restoreSeekProgress(item.uri);
                    }
                }
                updateDownloadMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Each time BlinkHelper runs this runnable, the current time label flips visibility. The guard
     * covers the label not yet having been looked up.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText == null) return;
            currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });
    /**
     * Polls the service once a second to move the seek bar and time label while the displayed
     * track plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Either reference can be null after onStop or before binding; the runnable then ends
            // without rescheduling.
            if (seekBar == null || audioService == null) return;
            if (audioService.isPlaying() || audioService.isPaused()) {
                // The bar is updated only when the service is on this playlist and this track.
                // Another track playing keeps the loop alive without touching the bar.
                boolean isPlaying = playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                if (isPlaying) {
                    int position = audioService.getPosition();
                    // Positions use the same unit as the seek bar maximum, which loadTrack sets to
                    // durationSeconds * 1000; a 90-second episode gives a maximum of 90000.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // The runnable reschedules itself only while playing, so a pause lets the loop end
                // after one final update.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Finds the seek bar on first use. onStop clears the field, so after a restart it is found
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache's own state for the URI and falls back to fallbackState when the cache
     * reports NONE or is not bound, so a playing or stopped track still shows a sensible label.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState fallbackState) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        }
        if (status == CacheItem.CacheState.NONE) {
            status = fallbackState;
        }
        return status;
    }

    /**
     * Passing -1 means no swatch colour: the toolbar theme's text colour is used if the attribute
     * resolves, otherwise the previous textColor stays. Any other value is used as is. The chosen
     * colour then tints the play and pause icons (SRC_IN keeps their shape) and five text labels.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                textColor = ThemeUtils.getThemeColor(ThemeUtils.resolveThemeStyle(this, attr));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        // Each view is looked up again and may be absent in the inflated layout, so every one is
        // null-checked.
        ImageView tintedButton = findViewById(R.id.play);
        if (tintedButton != null) {
            tintedButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        tintedButton = findViewById(R.id.pause);
        if (tintedButton != null) {
            tintedButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tintedText = findViewById(R.id.time_current);
        if (tintedText != null) {
            tintedText.setTextColor(this.textColor);
        }
        tintedText = findViewById(R.id.status_text);
        if (tintedText != null) {
            tintedText.setTextColor(this.textColor);
        }
        tintedText = findViewById(R.id.time_total);
        if (tintedText != null) {
            tintedText.setTextColor(this.textColor);
        }
        tintedText = findViewById(R.id.track_text);
        if (tintedText != null) {
            tintedText.setTextColor(this.textColor);
        }
        tintedText = findViewById(R.id.date_text);
        if (tintedText != null) {
            tintedText.setTextColor(this.textColor);
        }
    }

    /**
     * startService always delivers the PLAY intent, even if the service is already bound. Binding
     * is added only when not connected, and onServiceConnected then sets up the seek bar. When
     * already connected, the bar is set up at once.
     */
    private void startPlaybackService(Intent audioIntent) {
        startService(audioIntent);
        if (!audioServiceConnected) {
            // Marking the request here lets onStop unbind a connection that started from playback
            // rather than from onStart.
            bindRequested = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * onCreateContextMenu can reach the same id from more than one rule, and checking findItem
     * first prevents duplicate rows.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int menuItemId, int titleId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, titleId);
        }
    }

    /**
     * STOPPED and READY clear the label. Every other state, PLAYING or ERROR for example, shows
     * the state's own localised label from getLabel.
     */
    private void setStatusText(CacheItem.CacheState cacheState) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            switch (cacheState) {
                case STOPPED:
                case READY:
                    statusText.setText("");
                    break;
                default:
                    statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * False when the cache is unbound or the file is already queued, downloading, downloaded or
     * playing. Any other state, NONE for example, allows a download.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
        switch (cacheState) {
            case QUEUED:
            case DOWNLOADING:
            case DOWNLOADED:
            case PLAYING:
                return false;
        }
        return true;
    }

    /**
     * Starts the displayed track by one of three routes: a local or direct item is played straight
     * away; a cached item is played from cache; an uncached downloadable item is streamed or
     * downloaded, depending on playMode. An item that matches none of these starts nothing.
     */
    private void playCurrentTrack(PlayMode playMode) {
        // There is nothing to play without a playlist and a valid displayed index.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        // The service is handed this playlist before the PLAY intent, so the TRACK_INDEX extra
        // refers to these items.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        if (item.isLocalFile() || item.isDirectPlayback()) {
            Intent audioIntent = new Intent("net.rendavo.dourous.alialqarni.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("net.rendavo.dourous.alialqarni.extra.TRACK_INDEX", trackIndex);
            audioIntent.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYER_TYPE", 2);
            // Playback resumes from wherever the seek bar stands; a bar dragged to 30000 sends
            // SEEK_TO 30000 and also stores 30000 as the cache progress.
            int seekToPosition = getSeekPosition();
            audioIntent.putExtra("net.rendavo.dourous.alialqarni.extra.SEEK_TO", seekToPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekToPosition); // remember the start position.
            }
            setStatusText(CacheItem.CacheState.PLAYING);
            startPlaybackService(audioIntent);
        } else if (!item.isCachingDisabled() && item.isDownloadable()) {
            if (audioCacheService != null) {
                // A cached file plays locally; the label says PLAYING unless the service is
                // already on this file and reports it is streaming.
                if (audioCacheService.isCached(item.uri)) {
                    Intent audioIntent = new Intent("net.rendavo.dourous.alialqarni.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("net.rendavo.dourous.alialqarni.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYER_TYPE", 2);
                    int seekToPosition = getSeekPosition();
                    audioIntent.putExtra("net.rendavo.dourous.alialqarni.extra.SEEK_TO", seekToPosition);
                    audioCacheService.setProgress(item.uri, seekToPosition); // remember the start position.
                    CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                    boolean alreadyPlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                    if (alreadyPlaying && audioService.isStreaming()) {
                        cacheState = CacheItem.CacheState.STREAMING;
                    }
                    setStatusText(cacheState);
                    startPlaybackService(audioIntent);
                } else {
                    // Not cached and in stream mode: playback streams from the network, and the
                    // label says STREAMING unless the service is already on this file from cache.
                    if (playMode == PlayMode.STREAM) {
                        Intent audioIntent = new Intent("net.rendavo.dourous.alialqarni.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        audioIntent.putExtra("net.rendavo.dourous.alialqarni.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYER_TYPE", 2);
                        int seekToPosition = getSeekPosition();
                        audioIntent.putExtra("net.rendavo.dourous.alialqarni.extra.SEEK_TO", seekToPosition);
                        audioCacheService.setProgress(item.uri, seekToPosition); // remember the start position.
                        CacheItem.CacheState cacheState = CacheItem.CacheState.STREAMING;
                        boolean alreadyPlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                        if (alreadyPlaying && audioService.isFromCache()) {
                            cacheState = CacheItem.CacheState.PLAYING;
                        }
                        setStatusText(cacheState);
                        startPlaybackService(audioIntent);
                    } else {
                        // Download mode: nothing happens if the file is already queued,
                        // downloading, downloaded or playing.
                        if (canDownload(item.uri)) {
                            String fileUri = item.uri;
                            if (fileUri != null && fileUri.length() > 0) {
                                // Check for storage availability.
                                if (ConnectivityChecker.isExternalStorageAvailable()) {
                                    // The start position is saved before queuing, so the pending
                                    // play intent that fires after the download can resume there.
                                    audioCacheService.setProgress(item.uri, getSeekPosition()); // remember the start position.
                                    // downloadFile returns false when it cannot start, and a toast
                                    // then reports it. The pending intent from Podcast31397
                                    // carries the playlist and index for the later autoplay.
                                    if (!audioCacheService.downloadFile(fileUri, false, true, Podcast31397.createPlayPendingIntent(this, playlist, trackIndex, item.title, PendingIntentIds.nextId()))) {
                                        Toast.makeText(Podcast31397_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(Podcast31397_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            } else {
                // The cache service is needed to decide between cached, stream and download, so
                // without it the user is only told it is unavailable.
                Toast.makeText(Podcast31397_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows exactly one of play and pause. The container's click listener is swapped so that a tap
     * on it does the opposite of the current state: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the service is bound and its playlist matches this screen's, whichever track it is
     * on.
     */
    private boolean isPlaylistActive() {
        if (audioService == null) return false;
        return (playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Only the DOWNLOADING state counts here; unlike isQueuedOrDownloading, a QUEUED file returns
     * false.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) return false;
        return audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Shows the item at the given index: title, position in list, date, description, status and
     * saved position, then syncs buttons and menus. An index with no item returns before
     * trackIndex changes, so the previous track stays on screen.
     */
    private void loadTrack(int trackIndex) {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;
        // Set before the views are filled, because getCurrentFileUri, updateDownloadMenuItems and
        // syncPlaybackState all read the field.
        this.trackIndex = trackIndex;

        String title = item.title;
        String description = item.description;

        String dateText = "";
        // A parsable date becomes a relative span measured against now with minute resolution. If
        // DateParser returns null, the raw date string is shown unchanged.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date today = new Date();
            if (date != null) {
                dateText = DateUtils.getRelativeTimeSpanString(
                        date.getTime(),
                        today.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.date;
            }
        }

        TextView titleText = findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The index is shown one-based: trackIndex 2 in a 10-item playlist passes 3 and 10 to
            // the x_of_y string.
            String s = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(s);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = findViewById(R.id.date_text);
        // An empty date hides the date label entirely instead of showing a blank line.
        if (dateText != null && dateText.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView bodyTextView = findViewById(R.id.description_text);
        if (bodyTextView != null) {
            // A null description falls back to the no_description string so the body is never
            // blank.
            bodyTextView.setText((description != null) ? description : getString(R.string.no_description));
        }

        TextView artistHeading = findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = findViewById(R.id.artist_text);
        String artist = "";

        // The artist heading, divider and text share one visibility; an empty artist hides all
        // three.
        if ((artist != null && artist.length() > 0)) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // The status label comes from the cache state. The download bar is hidden unless this file
        // is downloading, so a bar left from the previous track does not linger.
        updateStatusFor(item.uri);
        CacheItem.CacheState cacheState = getCacheStatus(item.uri);
        if (cacheState != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Shows the position saved in the cache for this file. A saved value of 0 leaves the bar
        // as it is.
        restoreSeekProgress(item.uri);

        // Only a positive duration sets the total time and the bar maximum, which is in
        // milliseconds: 125 seconds gives 125000. Otherwise setupSeekBar takes both from the
        // service once this track is playing.
        if (item.durationSeconds > 0) {
            setTotalTimeText(TimeFormat.formatDuration(item.durationSeconds));
            if (getSeekBar() != null) {
                seekBar.setMax(item.durationSeconds * 1000);
            }
        }

        // The goto item, download items and play/pause buttons all depend on trackIndex, so they
        // are refreshed after it changes.
        updateGotoMenuItem();
        updateDownloadMenuItems();
        syncPlaybackState();

        final String activityTitle = getActivityTitleForAnalytics();
        final String content = "Podcast (" + ListeningLabels.getLabel(this, listeningLabelId) + ")";
    }

    /**
     * True when the displayed track is the playlist's current one, whether or not anything is
     * playing.
     */
    private boolean isCurrentTrack() {
        if (playlist == null) {
            return false;
        }
        return playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Counts both waiting and active downloads, and is used to offer cancel.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
        return (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * True only when the service is bound, holds this playlist and is positioned on the displayed
     * track.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * getCurrentFileUri returns an empty string when nothing is shown, and empty or null input is
     * rejected, so an empty value never matches.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
    }

    /**
     * Returns NONE when the cache is unbound, so callers need no null check.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getStatus(uri);
        }
        return cacheState;
    }

    /**
     * Acts only when the service is on the displayed track. The cache is marked PAUSED before the
     * PAUSE intent is sent, so the stored state is already set when the broadcasts arrive.
     */
    private void pausePlayback() {
        boolean isPlaying = (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
        if (isPlaying) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            }
            Intent audioIntent = new Intent("net.rendavo.dourous.alialqarni.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(audioIntent);
        }
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int seekToPosition = 0;
        if (getSeekBar() != null) {
            seekToPosition = seekBar.getProgress();
        }
        return seekToPosition;
    }

    /**
     * Free text, unlike setStatusText, which shows the label of a cache state.
     */
    private void setStatusMessage(String status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; the receivers
     * compare incoming URIs against this value.
     */
    private String getCurrentFileUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    /**
     * Does nothing while the cache is unbound; cacheConnection calls it again once bound.
     */
    private void updateStatusFor(String uri) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(uri));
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
     * Only positive saved positions move the bar and time label; 0 or unknown leaves them alone.
     */
    private void restoreSeekProgress(String uri) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(uri);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormat.formatTime(seekPosition));
            }
        }
    }

    /**
     * Visible when a service is bound, a track is shown, the playlists match and the displayed
     * track is not the playlist's current one. The menu is rebuilt only when the visibility
     * actually changes, to avoid needless rebuilds.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentTrackItem != null) {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            boolean isVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (wasVisible != isVisible) {
                gotoCurrentTrackItem.setVisible(isVisible);
                // Refresh menu if visibility changed.
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Incrementally updates the download, cancel and delete items, and rebuilds the menu once if
     * any of them changed. Without a cache service or playlist all three are hidden.
     */
    private void updateDownloadMenuItems() {
        boolean optionsMenuNeedsRefresh = false;

        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                optionsMenuNeedsRefresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                optionsMenuNeedsRefresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                optionsMenuNeedsRefresh = true;
            }
        } else {
            final String uri = getCurrentFileUri();

            final AudioItem item = playlist.getItem(trackIndex);
            // Downloadable means the item can be downloaded and is not cached yet. For a
            // downloadable, uncached file in state NONE, download is shown while cancel and delete
            // stay hidden.
            boolean isDownloadable = (item != null && item.isDownloadable() && !audioCacheService.isCached(uri));

            if (downloadItem != null) {
                final boolean wasVisible = downloadItem.isVisible();
                boolean isVisible = (isDownloadable && canDownload(uri));
                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    optionsMenuNeedsRefresh = true;
                }
            }

            if (cancelDownloadItem != null) {
                final boolean wasVisible = cancelDownloadItem.isVisible();
                boolean isVisible = isDownloadable && isDownloading(uri);
                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    optionsMenuNeedsRefresh = true;
                }
            }

            if (deleteItem != null) {
                final boolean wasVisible = deleteItem.isVisible();
                // Delete depends only on the file being cached, independent of the download state.
                boolean isVisible = item != null && item.isDownloadable() && audioCacheService.isCached(uri);
                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    optionsMenuNeedsRefresh = true;
                }
            }
        }

        // The rebuild runs onPrepareOptionsMenu, which also applies downloadsEnabled to these
        // items.
        if (optionsMenuNeedsRefresh) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Reads the service's playback state directly and applies the same mapping as the
     * STATE_CHANGED handler in AudioServiceReceiver.
     */
    private void syncPlaybackState() {
        AudioService.PlaybackState activePlaybackState;
        if (audioService == null) return;
        updatePlayPauseButtons(audioService.isPlaying());
        activePlaybackState = audioService.getPlaybackState();
        CacheItem.CacheState cacheState;
        // Playing and Stopped ask the cache first, so a state such as DOWNLOADING wins over the
        // plain PLAYING or STOPPED label.
        if (activePlaybackState == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startBlink();
            cacheState = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
        } else if (activePlaybackState == AudioService.PlaybackState.Paused) {
            stopBlink();
            cacheState = CacheItem.CacheState.PAUSED;
        } else if (activePlaybackState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            cacheState = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
        } else if (activePlaybackState == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
            return;
        } else {
            return;
        }
        setStatusText(cacheState);
    }

    /**
     * Puts the bar and label back to zero; used when playback stops or another track takes over.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always finds the seek bar again, since onStop clears it. When the service is not prepared or
     * is on another track, the bar shows the cache's saved position; otherwise it takes maximum,
     * position and duration live from the service. Either way it installs the drag listener and
     * syncs the play/pause buttons.
     */
    private void setupSeekBar() {
        String time;
        this.seekBar = findViewById(R.id.seekbar);
        // Without a service, the bar is left untouched and has no listener; audioConnection calls
        // this method again on connect.
        if (seekBar == null || audioService == null) return;
        boolean isSamePlaylist = playlist != null && playlist.matches(audioService.getPlaylist());
        boolean isTrackPlaying = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
        if (!audioService.isTrackPrepared() || !isTrackPlaying) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && item != null) {
                int seekPosition = audioCacheService.getProgress(item.uri);
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    time = TimeFormat.formatTime(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);
            } else {
                seekBar.setProgress(0);
            }
        } else { // already playing ..
            // In this case the maximum comes from the service's duration, which replaces the value
            // loadTrack derived from durationSeconds.
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                time = TimeFormat.formatTime(position);
            } else {
                seekBar.setProgress(0);
                time = "0:00";
            }
            setCurrentTimeText(time);
            time = "0:00";
            int duration = audioService.getDuration();
            if (duration > 0) {
                time = TimeFormat.formatTime(duration);
            }
            setTotalTimeText(time);
            if (audioService.isPlaying()) {
                // Starts the once-a-second progressUpdater; it continues only while the service
                // reports playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        // User drags seek the service only when it is playing this track. The new position is
        // always stored in the cache, so a later PLAY starts there through getSeekPosition.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isPlaying = (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                    if (isPlaying) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.formatTime(progress));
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
        // Pause is shown only when the service is playing and the track is this one.
        updatePlayPauseButtons(audioService.isPlaying() && isTrackPlaying);
    }

    private void stopBlink() {
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
    }

    /**
     * Blinking starts only when the time label has been found. The label is made visible first so
     * that the cycle starts from a shown state.
     */
    private void startBlink() {
        if (blinkHelper != null && currentTimeText != null) {
            blinkHelper.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent screens come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

//----------------------------------------------------------------
// Activity methods
//----------------------------------------------------------------

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent audioIntent;
        // These ids are the ones onCreateContextMenu adds; anything else goes to the base class.
        switch (item.getItemId()) {
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A new id from PendingIntentIds is used as the request code of the play
                        // intent that fires after the download.
                        int requestCode = PendingIntentIds.nextId();
                        PendingIntent playIntent = Podcast31397.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        // When bound, the cache service is called directly. Otherwise a DOWNLOAD
                        // intent starts it with the same URI, autoplay flag and pending intent as
                        // extras.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFileUri(), false, true, playIntent);
                        } else {
                            audioIntent = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioIntent.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", getCurrentFileUri());
                            audioIntent.putExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY", true);
                            audioIntent.putExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY_INTENT", playIntent);
                            startService(audioIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12: // download
                if (audioCacheService != null) {
                    // Plain download without autoplay; the fallback intent sends AUTOPLAY false.
                    audioCacheService.download(getCurrentFileUri(), false);

                } else {
                    audioIntent = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    audioIntent.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", getCurrentFileUri());
                    audioIntent.putExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY", false);
                    startService(audioIntent);
                }
                return true;
            case 13: // cancel download
                // Cancelling needs the bound service; when unbound, nothing is sent.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 14: // stream
                // Stream ignores the preference and forces STREAM mode, while Play uses playMode.
                playCurrentTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case 15: // play
                playCurrentTrack(playMode);
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                if (isPlayingCurrentTrack()) {
                    // Checked again here, so a stale menu cannot pause some other track.
                    pausePlayback();
                }
                return true;
            case 17: // stop
                // Stop is sent whenever this playlist is in the service, even if another track of
                // it is playing.
                if (isPlaylistActive()) {
                    audioIntent = new Intent("net.rendavo.dourous.alialqarni.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                return true;
            case 18: // rewind
                if (isPlaylistActive()) {
                    // Seeks the service to 0 and clears the saved progress of the playlist's
                    // current item, which is the playing one. The bar is reset only when that item
                    // is also the displayed track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19: // delete
                // Delete works like download: a direct call when bound, otherwise a DELETE intent
                // that starts the service.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    audioIntent = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    audioIntent.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", getCurrentFileUri());
                    startService(audioIntent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receivers registered in onStart depend on this manager, so it has to be created
        // before the first onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31397_activity_title);

        // Replaces the stub with the episode_controls layout. NO_ID lets the inflated root keep
        // its own id, and the stub is hidden if inflation yields nothing.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = findViewById(R.id.play);
        // Long pressing the play button, the pause button or their container opens the audio
        // context menu built in onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The label id is resolved only once per instance; -1 marks it as unresolved.
        if (listeningLabelId == -1) {
            listeningLabelId = ListeningLabels.getLabelId(this, "net.rendavo.dourous.alialqarni.Podcast31397");
        }

        if (savedInstanceState != null) {
            // The key matches the one written in onSaveInstanceState. Restoring the index makes
            // onStart reload the same track instead of the intent's.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // A track from the intent is loaded only when no index has been restored; the TRACK_INDEX
        // extra defaults to -1.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31397_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAdInto(this, adLayout);

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyThemeColor to use the toolbar theme's colour until a toolbar swatch
        // arrives.
        applyThemeColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the header is shown until both the cache service and the playlist exist.
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        // Downloadable, uncached files get download, cancel and stream entries; cached or
        // non-downloadable files get a Play entry.
        if (item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentFileUri())) {

            // Both download entries need downloadsEnabled and a state that canDownload allows.
            if (downloadsEnabled && canDownload(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            // Stream is hidden once the file is already streaming, downloading, downloaded,
            // playing or paused, because it would repeat the current state.
            boolean showStreamItem = true;
            CacheItem.CacheState cacheState = null;
            String uri = getCurrentFileUri();
            if (audioCacheService != null && (cacheState = audioCacheService.getStatus(uri)) != null) {
                switch (cacheState) {
                    case STREAMING:
                    case DOWNLOADING:
                    case DOWNLOADED:
                    case PLAYING:
                    case PAUSED:
                        showStreamItem = false;
                }
            }
            if (showStreamItem) {
                addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }
            // Pause is offered only while this track plays, and stop while it plays or is paused.
            if ((isPlayingCurrentTrack() && audioService.isPlaying())) {
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }
            if ((isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))) {
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // With no service, isPlayingCurrentTrack is false, so the condition is true without
            // touching audioService and Play is always added.
            if (audioService == null) {
                if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                if ((isPlayingCurrentTrack() && audioService.isPlaying())) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if ((isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        // Rewind appears only when the bar has moved past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered for any cached file, regardless of which branch ran above.
        if (audioCacheService.isCached(getCurrentFileUri())) {
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References are kept so the update methods can toggle visibility without the Menu. They
        // are replaced each time the menu is re-inflated.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is removed from the menu unless showShareAction is set, in which case it
        // is forced onto the toolbar with the share icon.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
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
        // The ad is loaded into the same container as in onCreate.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAdInto(this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes getIntent return the new intent, which onStart reads when no track
            // index is set.
            setIntent(intent);
            Playlist pl = Podcast31397_PlaylistManager.getCurrentPlaylist();
            // The manager's playlist replaces the current one only when it is non-null; an extra
            // of -1 keeps the shown track.
            if (pl != null)
                playlist = pl;
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                loadTrack(index);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String title;
        String content;
        switch (item.getItemId()) {
            // Cancel and delete match the context menu entries of the same name, except that
            // delete sends an intent when the cache is unbound.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent audioIntent = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    audioIntent.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", getCurrentFileUri());
                    startService(audioIntent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);

                } else {
                    Intent audioIntent = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    audioIntent.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", getCurrentFileUri());
                    audioIntent.putExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY", false);
                    startService(audioIntent);
                }
                return true;
            // Moves the screen to the playlist's current track; a toast explains why when there is
            // no current track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                Intent settingsActivity = new Intent(this, PodcastPreferences.class);
                startActivity(settingsActivity);
                return true;
            // Same steps as the rewind context entry: the service, the saved progress of the
            // current item, and the bar only if that item is on screen.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Shares "title (artist, album, date) uri", leaving out the parts that are empty. With
            // artist empty, album "Show" and a parsable date, the text is "title (Show, date)
            // uri". The formatted date is abbreviated.
            case R.id.share:
                title = getTitle().toString();
                content = "";
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String text = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean haveDate = date != null && date.length() > 0;
                        if (haveArtist || haveAlbum || haveDate) {
                            text += " (";
                            if (haveArtist) {
                                text += artist;
                                if (haveAlbum) {
                                    text += ", " + album;
                                }
                                if (haveDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                text += album;
                                if (haveDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    text += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            text += ")";
                        }
                        text += " ";
                        text += audioItem.uri;
                        content = text;
                    }
                    // With a playlist, the built text replaces the activity title as the value put
                    // into listening_to.
                    title = content;
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;
            case R.id.stop:
                // Stop is only sent while this playlist is the service's.
                if (isPlaylistActive()) {
                    Intent audioIntent = new Intent("net.rendavo.dourous.alialqarni.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isActive = playlist.matches(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean isVisible = isActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
                gotoCurrentTrackItem.setVisible(isVisible);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // The downloadsEnabled flag is applied only here; when false, all three download items are
        // hidden.
        if (!downloadsEnabled || audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            final String uri = getCurrentFileUri();

            final AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = (item != null && item.isDownloadable() && !audioCacheService.isCached(uri));

            if (downloadItem != null) {
                boolean isVisible = (isDownloadable && canDownload(uri));
                downloadItem.setVisible(isVisible);
            }

            if (cancelDownloadItem != null) {
                // Cancel here counts queued downloads too, while updateDownloadMenuItems counts
                // only active ones.
                boolean isVisible = (isDownloadable && isQueuedOrDownloading(uri));
                cancelDownloadItem.setVisible(isVisible);
            }

            if (deleteItem != null) {
                boolean isVisible = item != null && item.isDownloadable() && audioCacheService.isCached(uri);
                deleteItem.setVisible(isVisible);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Written after super, under the key onCreate reads back.
        savedState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The manager's playlist is only taken when none is held, so a playlist adopted from the
        // service survives stop and start.
        if (playlist == null) {
            playlist = Podcast31397_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index = -1;
            // An index already set, from saved state or an earlier start, wins over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        // Reread on every start, so a change made on the preferences screen applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with a START intent and BIND_AUTO_CREATE creates the service if needed.
        // startService is not called here, so only a later PLAY keeps it started beyond the
        // binding.
        if (!audioServiceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.rendavo.dourous.alialqarni.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT. If it is already
        // bound, only the cache files are reloaded, in the same order as in cacheConnection.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast31397_cache.dat");
        }
        // Each receiver is registered once per start; onStop unregisters it and sets it back to
        // null so the next onStart registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.alialqarni.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.alialqarni.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        // Finds the bar and syncs it with the service if one is already bound; otherwise
        // audioConnection repeats the call on connect.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved while the service reference is still held; it is cleared below.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // it is called only when a bind was requested.
        if (bindRequested) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            bindRequested = false;
            audioService = null;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // These views are found again after restart by setupSeekBar, getSeekBar and setStatusText.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31397_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background colour of -1 leaves the controls and header as they are; the text colour is
        // applied either way, and -1 there falls back to the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
            linearLayout = findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void setContentView() {
        // audio_episode_main must contain the music_controls stub and the ids that the lookups
        // use.
        setContentView(R.layout.audio_episode_main);
    }

//----------------------------------------------------------------
// Local classes
//----------------------------------------------------------------

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // Plays using the preferred play mode, the same as the Play context entry.
            playCurrentTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // pausePlayback itself checks that the service is on this track.
            pausePlayback();
        }
    }


    /**
     * Follows AudioService broadcasts for playback state, position, track change and errors, and
     * updates this screen only when they concern the displayed track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.alialqarni.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.STATE");
                int playerType = intent.getIntExtra("net.rendavo.dourous.alialqarni.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("net.rendavo.dourous.alialqarni.extra.CURRENT_ITEM");
                // The broadcast applies only when it comes from player type 2, carries an item,
                // and that item is the playlist's current one and also the displayed track.
                // Anything else counts as a different track: the bar is reset, play is shown and
                // the time blinks.
                if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must be the exact name of a PlaybackState constant for
                    // valueOf to succeed.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    CacheItem.CacheState cacheState;
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlink();
                        cacheState = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.PLAYING);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        cacheState = CacheItem.CacheState.PAUSED;
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        cacheState = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheState.STOPPED);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                        return;
                    } else {
                        return;
                    }
                    setStatusText(cacheState);
                    // Only entering Playing refreshes the goto item; the other states have already
                    // returned or leave it alone.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("net.rendavo.dourous.alialqarni.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts carry the file URI in the FILE extra. A match moves the bar
                // and label and stores the position in the cache, so reopening resumes there.
                String uri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FILE");
                if (isCurrentFile(uri)) {
                    int position = intent.getIntExtra("net.rendavo.dourous.alialqarni.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, position);
                    }
                }
            } else if ("net.rendavo.dourous.alialqarni.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update here.
            } else if ("net.rendavo.dourous.alialqarni.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to a new track when its index differs from the one shown;
                // this local variable shadows the field, which is reached through the outer
                // instance.
                int trackIndex = intent.getIntExtra("net.rendavo.dourous.alialqarni.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast31397_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            } else if ("net.rendavo.dourous.alialqarni.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors for the displayed file, matched by the
     * FROM_URI extra.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.alialqarni.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    long bytes = intent.getLongExtra("net.rendavo.dourous.alialqarni.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("net.rendavo.dourous.alialqarni.extra.TOTAL_BYTES", 0);
                    // With a known total, the label shows bytes of total and both values are
                    // scaled by TimeFormat.scaleBytes for the bar, which hides itself once
                    // progress reaches the maximum. With an unknown total, only the byte count is
                    // shown.
                    if (total > 0) {
                        String status = TimeFormat.formatProgressOfTotal(context, bytes, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(status);
                        int progress = TimeFormat.scaleBytes(bytes);
                        int max = TimeFormat.scaleBytes(total);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String status = TimeFormat.formatProgress(context, bytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(status);
                    }
                    // The download state may have changed, so cancel and download visibility are
                    // refreshed.
                    updateDownloadMenuItems();
                }
            } else if ("net.rendavo.dourous.alialqarni.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("net.rendavo.dourous.alialqarni.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String error = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        // A provided error message is shown inside error_message; without one the
                        // generic ERROR label is used.
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }


    /**
     * Follows AudioCacheService broadcasts and refreshes the label and download items for the
     * displayed file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this screen loads trigger a menu refresh.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast31397_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.dourous.alialqarni.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    if (uri != null && audioCacheService != null && playlist != null) {
                        // -1 means no service; the status is then stored without a position. With
                        // a service, its current position is stored together with DOWNLOADED.
                        int position = -1;
                        if (audioService != null) {
                            position = audioService.getPosition();
                        }
                        if (position != -1) {
                            audioCacheService.setProgressAndStatus(uri, position, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    // The deleted message shows for 4.5 seconds, then the label reverts to the
                    // service's playing or paused state, or else to the cache's state for the
                    // file.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast31397_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String error = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes use the FILE extra, as position broadcasts do, instead of
                // FROM_URI.
                String uri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String stateName = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.STATUS");
                    if (stateName != null) {
                        // The STATUS extra must be the exact name of a CacheState constant for
                        // valueOf to succeed.
                        setStatusText(CacheItem.CacheState.valueOf(stateName));
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }
}
