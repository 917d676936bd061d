/*
 * Runs a podcast list screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, download, ringtone, share and track-info requests to background services and
 * tasks. Playback goes through a bound AudioService and downloads through a bound
 * AudioCacheService; both are connected in onStart and released in onStop. Their replies come back
 * as local broadcasts, which the inner receivers turn into row refreshes, status text and toasts.
 * Loading, expanding and saving the playlist are handed to the playlist manager service, which
 * returns the result through its static current-playlist slot. CacheSyncTask checks cache entries
 * against files on disk and against the player's current track, and the track-info fields are
 * carried across recreation in the saved instance state.
 */
package net.rendavo.dourous.alialqarni;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click, row-click and row-context-menu listener. The adapter reports a
 * row by its index, and that index is used directly as a playlist position throughout.
 */
public class Podcast31396 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Static, so it is shared by every instance. onCreateContextMenu offers the download and
     * download-and-play entries only when this is true.
     */
    private static boolean downloadEnabled;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * using the key "material".
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    private View trackInfoView;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private Playlist playlist;
    /**
     * Index taken from the "AutoPlayTrack" launch extra; -1 means no request. Whichever of
     * setupRecyclerAdapter or the service connection handles it first resets it to -1, so one
     * launch autoplays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once the playlist and service are ready. onCreate clears it
     * and no shown path sets it, so the track-0 branches act only if it is set elsewhere in this
     * class.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource arrays need the manager to expand them rather than being read
     * directly. It decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh spinner that was requested before the menu item existed. It is saved in
     * the instance state, so a spinner survives rotation.
     */
    private boolean refreshProgressPending;
    /**
     * Last text sent to the title view, kept so onSaveInstanceState can restore it when the view
     * is recreated.
     */
    private String statusText;

    private CacheControl cacheListener;
    private AudioCacheService audioCacheService;
    /**
     * Set by the cache connection callback. cacheBindRequested is set as soon as bindService is
     * called, so onStart never binds twice while the connection is still on its way.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    // track info data
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched behind progress dialog 3. It is parcelled into the
     * saved state, so a recreated activity can prepare the dialog again and restart the fetch.
     */
    AudioItem pendingTrackItem;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track-info dialog, read from the live view on save and reapplied with
     * a posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Fetch task currently running. The progress dialog's cancel listener and onDestroy both
     * cancel it and clear the reference.
     */
    TrackInfoTask pendingTask;
    /**
     * A live item's URI is checked against this before its stream stats are fetched; on a match
     * the fetch is skipped and empty stats are shown. It is volatile, so a write from another
     * thread is seen on the main thread, and it is kept in the saved state.
     */
    volatile String lastBadHtml;

    /**
     * -1 until onCreate asks ListeningLabels for this screen's label id. The id feeds the fallback
     * "listening to" share text.
     */
    int labelId = -1;

    /**
     * Ringtone kind (1, 2 or 3) and track index waiting on a permission answer; -1 in either field
     * means nothing is pending. The write-settings return in onActivityResult continues only when
     * both are set.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Returns true only for a non-null URI that is not equal to lastBadHtml. While lastBadHtml is
     * null, every non-null URI counts as different.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Replaced in every onStart with the default play mode from PodcastPreferences.
     */
    private PlayMode playMode = PlayMode.STREAM;


    /**
     * One Toast is reused, so a quick series of messages updates one toast's text instead of
     * queueing several.
     */
    private Toast toast = null;
    private AudioService audioService;
    private int savedX = -536870913;
    private int savedY = -536870913;
    /**
     * Set to true when a non-configuration instance is retained and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * serviceBound follows the connection callbacks. serviceStarted means bindService has been
     * called for the audio service, and it is the flag that tells onStop to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Latest cache sync task. onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;
    private boolean statusBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there.
     * Dialog changes from task callbacks and dialog callbacks go through it.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation recorded at the end of onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    // toggles the visibility of the current time text
    private BlinkHelper blinkTask = new BlinkHelper(new Runnable() {
        // Each run shows the time view when the flag is true and hides it when false, then flips
        // the flag, so successive runs alternate between visible and invisible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (statusBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * Wraps the play intent in a service PendingIntent. PendingIntents that differ only in extras
     * are treated as the same one, so callers pass a fresh request code; with flags 0 a
     * PendingIntent that already matches would be reused as it is.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds a PLAY intent aimed at AudioService: track index, player type 2, the playlist id when
     * a playlist is given, the manager prefix, and the title only when it is non-empty.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("net.rendavo.dourous.alialqarni.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("net.rendavo.dourous.alialqarni.extra.TRACK_INDEX", index);
        intent.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYLIST_ID", playlist.playlistId);
        intent.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYLIST_MANAGER_PREFIX", Podcast31396_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra("net.rendavo.dourous.alialqarni.extra.TITLE", title);
        // A nested service PendingIntent that loads the saved playlist JSON is attached as an
        // extra. Its request code comes from PendingIntentIds.nextId, so it does not collide with
        // other pending intents.
        Intent loadIntent = Podcast31396_PlaylistManager.createLoadIntent(context, "Podcast31396_playlist.json");
        intent.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, PendingIntentIds.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * The first argument is the ringtone kind (1 ringtone, 2 notification, 3 alarm) and is also
     * used as the permission request code. The second argument is the track index. Both are kept
     * in the pending fields until onRequestPermissionsResult reads the track index back.
     */
    private void ensureStoragePermissionThenSet(int requestCode, int index) {
        // The pair is stored first, so the rationale dialog's callback and the later permission
        // result can read it back.
        pendingPermissionType = requestCode;
        pendingTrackIndex = index;
        final String writeExternalStorage = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int perm = ContextCompat.checkSelfPermission(this, writeExternalStorage);
        if (perm != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, the request waits for the
            // dialog. OK requests the permission with the stored kind as request code; Cancel, any
            // other button or dismissal clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternalStorage)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast31396.this, new String [] { writeExternalStorage }, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the permission is requested at once. The answer arrives in
                // onRequestPermissionsResult, which clears the pending pair.
                ActivityCompat.requestPermissions(this, new String [] { writeExternalStorage }, requestCode);
            }
        } else {
            // The permission is already held, so the kind is mapped straight to its
            // RingtoneManager type. A kind outside 1 to 3 does nothing, and the pair is cleared
            // either way.
            switch (requestCode) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so the result stays
     * true; from API 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Counts the device as having telephony unless TelephonyManager reports PHONE_TYPE_NONE. A
     * missing TelephonyManager also leaves the result true.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }
        return result;
    }

    /**
     * setAsRingtone checks this first and refuses to go on unless external storage is in the
     * mounted state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the manager to load the saved playlist JSON when it is younger than the given age. It
     * replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the receiver answers with
     * expandPlaylist. onCreate passes one day, or 0 to force a reload.
     */
    private void refreshPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.action.LOAD", null, this, Podcast31396_PlaylistManager.class);
        intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.FILENAME", "Podcast31396_playlist.json");
        intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * True only when the service is bound, this screen has a playlist, and the service's playlist
     * matches it. Receivers and the prev/next buttons use it so they act only on this screen's
     * list.
     */
    private boolean isCurrentPlaylistActive() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.matches(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * If the refresh menu item does not exist yet, refreshProgressPending records the request, and
     * onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressPending = false;
        } else
            refreshProgressPending = true;
    }

    /**
     * Clears the pending flag as well, so a menu created later does not start a spinner left over
     * from before.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        refreshProgressPending = false;
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE command starts, so
     * the service finds it when it handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.action.SAVE", null, this, Podcast31396_PlaylistManager.class);
        intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.FILENAME", "Podcast31396_playlist.json");
        Podcast31396_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the adapter on the first call. Later calls hand the existing adapter the new playlist
     * and, when bound, the cache service. Nothing happens before the RecyclerView exists.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter recyclerAdapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast31396);
            recyclerView.setAdapter(recyclerAdapter);
        } else {
            PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    recyclerAdapter.setCacheControl(audioCacheService);
            }
        }
        // Scroll is restored from the index saved in preferences each time the list data is set
        // up.
        restoreScrollPosition();
        // An autoplay request is served here only when both the playlist and the service are
        // present; otherwise it waits for the service connection. It plays only if the service is
        // preparing, or is paused on a different list. Example: autoPlayTrack 3 while the service
        // already plays this list is cleared without playing.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !sameList))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !sameList))
                    playTrackAt(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Gives the play order stamped onto playlists built in onCreate, expandPlaylist and the
     * playlist receiver. The local starts as SEQUENTIAL, and that is the value returned.
     */
    private Playlist.PlayOrder currentShuffleMode() {
        Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
        if (order == null) {
            if (playlist != null)
                order = playlist.playOrder;
            else if (audioService != null)
                order = audioService.getPlayOrder();
            else
                order = Playlist.PlayOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Pushes the mode to the bound service and the local playlist, then stores its enum name under
     * REPEAT_MODE in a private preferences file. commit writes synchronously. The menu path passes
     * a null message, so only the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences pref = getSharedPreferences("net.rendavo.dourous.alialqarni.SoundBoardActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
            toast(message);
    }

    /**
     * Empty or null messages show nothing. The shared Toast is created once with empty text and
     * then reused by setting new text on it.
     */
    private void toast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns OFF, so the repeat indicator in onClick takes the OFF case and switches to
     * ONE_TRACK, and the playlist receiver stamps OFF onto every new list.
     */
    private static Playlist.RepeatMode currentRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static boolean updateControls() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean updatePlaylistControls() {
        return false;
    }

    /**
     * Returns true, so onServiceConnected passes true to setActive and the service is marked
     * active on binding.
     */
    private static boolean refreshPlayerState() {
        return true;
    }

    /**
     * Yields "podcast_event".
     */
    private static String analyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Converts a millisecond position into display text through TimeFormat; the seek bar code
     * passes raw player positions here.
     */
    private static String formatTime(int ms) {
        return TimeFormat.formatTime(ms);
    }

    /**
     * False without a cache service or with a null or empty location. Otherwise the location is
     * turned into a path by the cache service and File.exists decides. It runs on the
     * CacheSyncTask background thread.
     */
    private boolean isCachedFileOnDisk(AudioCacheService audioCacheService, String location) {
        return audioCacheService != null && location != null && location.length() > 0
                && new File(audioCacheService.getFilePath(location)).exists();
    }

    /**
     * The text is stored even when the view cannot be found, so onSaveInstanceState still has it.
     * The view is looked up lazily because playTrackAt and onStop set titleView to null.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(status);
    }

    /**
     * Looks the time view up lazily, like the title view, and skips the update when the current
     * layout does not have that view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * From API 23 on, writing system settings is granted on a system screen rather than through a
     * runtime prompt. OK opens ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50,
     * and onActivityResult rechecks the grant and moves on to the storage permission.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int index) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.rendavo.dourous.alialqarni"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click callback, which tells them apart by the which argument. Back or
     * a touch outside goes to the separate cancel callback.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, callback);
        builder.setNegativeButton(android.R.string.cancel, callback);
        builder.setOnCancelListener(cancelCallback);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stores the first fully visible row; NO_POSITION, returned for an empty list or when no row
     * fits fully, is stored as 0. The playback state name and current track are stored as well
     * when a playlist exists. commit is synchronous, so the values are written before the activity
     * goes on.
     */
    private void saveListScrollState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. Its blank
     * template goes through setCurrentPlaylist first, and SAVE_AFTER_EXPANDING makes the manager write the
     * JSON file afterwards. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // The intent uses the application context, so the manager service is started independently
        // of this activity instance.
        Intent intent = new Intent("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31396_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast31396/podcast_playlist_0";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.playOrder = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClass = "net.rendavo.dourous.alialqarni.Podcast31396_Episode";
        Podcast31396_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31396_track_files);
        intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31396_track_titles);
        intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31396_track_descriptions);
        intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31396_track_types);
        intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.FILENAME", "Podcast31396_playlist.json");
        intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner keeps running until the receiver gets PLAYLIST_EXPANDED, or an ERROR whose
        // status is ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Each call starts a new task and keeps only the newest one in the field, which onStop
     * cancels.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute();
    }

    /**
     * Hands a freshly loaded playlist to the service. When the service already holds a list that
     * is not the same as this screen's, the new list must match it, or nothing is attached. The
     * new list then takes over the service's track and playback state before it replaces the
     * service's list.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                if (!current.isSamePlaylist(playlist)) {
                    if (!current.matches(newPlaylist))
                        return;
                    // Keeps the service list's current index when it names the track the service
                    // is on. Otherwise the new list is searched for that track, first by item and
                    // then by URI. Example: a service track whose URI sits at position 4 of the
                    // new list makes 4 the new current index.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            // look up by item first, then by path
                            index = newPlaylist.indexOf(serviceTrack);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(serviceTrack.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // When the service had no playlist, the new one is attached directly without any index
            // matching.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        // -1 means no swatch colour; in that case the colour picked up earlier is kept.
        if (backgroundColor != -1)
            toolbarColor = backgroundColor;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigation helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, so the navigation chain is set
        // by resources rather than by code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31396_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }


    /**
     * Scrolls to the row saved by saveListScrollState, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        if (sharedPref != null) {
            int index = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is needed before onStart registers the receivers, so it is fetched
        // first here.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31396_activity_title);
        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView its own size does not depend on the adapter's
        // contents, which lets it skip a full layout pass when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The label id is looked up only once per instance, on the first onCreate.
        if (labelId == -1)
            labelId = ListeningLabels.getOwnLabelId(this);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running at save time counts as restoring track info, which
            // makes the reload below use an age limit of 0.
            if (pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is pushed to the title view at once, as the service may not
            // report new text for some time.
            if (statusText != null)
                setStatusText(statusText);
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // AutoPlayTrack defaults to -1, meaning no track is to be played automatically.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading or expanding, the resource arrays decide the
        // path. Expandable lists are loaded from the saved JSON, and the refresh action is shown.
        // Other lists are built straight from the resource arrays and shown at once.
        if (!Podcast31396_PlaylistManager.isLoadingOrExpanding(this)) {
            int fileArrayId = R.array.Podcast31396_track_files;
            int typeArrayId = R.array.Podcast31396_track_types;
            playlistExpandable = Playlist.needsExpansion(this, typeArrayId, fileArrayId);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While the track info dialog is being restored the age limit is 0, so the
                // playlist is always reloaded.
                long maxAgeMilliseconds = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                refreshPlaylist(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast31396/podcast_playlist_0";
                int titlesArrayId = R.array.Podcast31396_track_titles;
                int descriptionsArrayId = R.array.Podcast31396_track_descriptions;
                // The builder reads files, titles, descriptions and track types from four parallel
                // string arrays; position n of each array describes track n.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, fileArrayId, titlesArrayId, descriptionsArrayId, typeArrayId);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.playOrder = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.activityClass = "net.rendavo.dourous.alialqarni.Podcast31396_Episode";
                playlist = resourceBuilder.build();
                setupRecyclerAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Podcast31396_track_types, R.array.Podcast31396_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast31396_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The hardware volume keys adjust the music stream while this screen is shown, not the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adParent = findViewById(R.id.contentAdLayout);
        // The ad is loaded into the content container once it has been found in the layout.
        AdLoader.loadAdInto(this, adParent);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen. The grant is checked again
        // rather than using resultCode, and the storage step runs only when both pending values
        // are still set; if the grant is missing, the pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    ensureStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Opens the episode screen for the tapped row. The playlist goes through setCurrentPlaylist so the
     * episode screen works on the same instance, and the launch goes through AdLoader.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row whose position is no longer known, are ignored.
        if (index < 0)
            return;
        Intent intent = new Intent(this, Podcast31396_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast31396_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.runWithAd(this, new IntentRunnable(this, intent));
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play attaches this screen's playlist to the service before the play intent, so the
            // service plays from this list. The index is the list's current index, or 0 when there
            // is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.playAction(), null, Podcast31396.this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.rendavo.dourous.alialqarni.extra.TRACK_INDEX", index);
                    intent.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to the service as intents built from its own action
                    // strings, so the service class decides what the actions mean.
                    Intent intent = new Intent(audioService.pauseAction(), null, Podcast31396.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.stopAction(), null, Podcast31396.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, the service moves the track. Otherwise only
                // the local cursor moves and the rows are redrawn, so the next Play starts from
                // the new position.
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.previousAction(), null, Podcast31396.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next mirrors Previous: the service advances when its list matches, and otherwise
                // the local list advances with reason MANUAL and the rows are redrawn.
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.nextAction(), null, Podcast31396.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, based on the mode
                // currentRepeatMode reports, and announces each new mode with a toast.
                switch (currentRepeatMode()) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets the current index, then reads the item through the adapter; without an adapter or item
     * nothing plays. A saved position of 0 or more from the cache service is sent as SEEK_TO, so
     * 90000 resumes 90 seconds in and -1 starts from the beginning.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null)
            item = adapter.getItem(index);
        else
            item = null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
            intent.putExtra("net.rendavo.dourous.alialqarni.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0)
                    intent.putExtra("net.rendavo.dourous.alialqarni.extra.SEEK_TO", position);
            }
            startService(intent);
            // The title view reference is dropped so the next status text looks the view up again.
            titleView = null;
            // The same play intent is used to bind when the service is not yet bound, and
            // serviceStarted tells onStop to unbind it later.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and, for the ringtone type only, that the device has telephony. Each
     * failed check shows its own toast and stops. Once all pass, SetRingtoneService gets the item,
     * playlist folder and type.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;
                if (item != null) {
                    if (item.mediaType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.rendavo.dourous.alialqarni.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.rendavo.dourous.alialqarni.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.rendavo.dourous.alialqarni.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts. Any other type
     * throws IllegalArgumentException; setAsRingtone is only called with these three.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When visible, the share item is forced into the toolbar with its icon. Otherwise it is
        // removed from the inflated menu altogether.
        if (shareMenuVisible) {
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
        // Keeping a reference to the refresh item lets the spinner be set on it later. A spinner
        // requested before the menu existed is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        Intent intent = null;
        // An empty share text falls back to a generic "listening to" label built from the
        // screen's label.
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // Share text prefers the service's now-playing text, unless it is the "no track"
            // string, followed by the current item's URI. Without a service track it uses the
            // label of the playlist's current item.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasNowPlaying()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!nowPlaying.equals(noTrack)) {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    shareText = buildTrackLabel(current);
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, ListeningLabels.getLabel(this, labelId));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                // Opens the episode screen only when the service plays this list and the list has
                // a current track; otherwise a toast is shown and nothing opens.
                boolean isSamePlaylist = false;
                if (playlist != null && audioService != null) {
                    isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (!isSamePlaylist || currentIndex == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        break;
                    }
                    intent = new Intent(this, Podcast31396_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast31396_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            // The shuffle entries are reported as not processed, so they fall through to the base
            // class handler.
            case R.id.shuffle_mode_off: {
                Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
                processed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
                processed = false;
                break;
            }
            // The repeat entries need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    processed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    processed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    processed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // The scroll position is saved before expanding, so setupRecyclerAdapter returns to
            // the same row when the expanded list arrives.
            case R.id.refresh:
                saveListScrollState();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;
            default:
                processed = false;
                break;
        }
        if (!processed)
            processed = super.onOptionsItemSelected(item);
        return processed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is shown only when the service plays this list and the list
        // has a current index, the same test the handler makes.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enable = false;
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                enable = (isSamePlaylist && currentIndex != -1);
            }
            item.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this);
                trackInfoDialogBuilder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Both OK and cancel clear the flag, so the dialog is not reopened
                            // after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = trackInfoDialogBuilder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a fetch runs stops the task, drops the pending item and removes
                // the managed dialog, so it is not restored with the activity.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds "title (artist, album, date) uri", leaving out empty parts; dates are parsed with
     * DateParser and formatted as an abbreviated date. Example: title "Intro" with only album
     * "Talks" gives "Intro (Talks) " followed by the URI. Without a title the URI alone is used.
     * The result is wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            String yearString = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + yearString;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            String yearString = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            title += ", " + yearString;
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        String yearString = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        title += yearString;
                    }
                    title += ")";
                }
                if (title.length() > 0)
                    title += " ";
                trackLabel = title + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                trackLabel = item.uri;
            }
        }
        trackLabel = getString(R.string.listening_to, trackLabel);
        return trackLabel;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the action in the group id and the track index in the item id,
        // as added in onCreateContextMenu. An item id of -1 goes straight to the base class.
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm follow the same chain: with write-settings access,
            // go to the storage permission; without it, ask for write settings first and continue
            // from onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        ensureStoragePermissionThenSet(1, id);
                    else
                        requestWriteSettingsThenSet(1, id);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        ensureStoragePermissionThenSet(2, id);
                    else
                        requestWriteSettingsThenSet(2, id);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        ensureStoragePermissionThenSet(3, id);
                    else
                        requestWriteSettingsThenSet(3, id);
                }
                break;
            case 4:
                // share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            String shareText = buildTrackLabel(selectedItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, ListeningLabels.getLabel(this, labelId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 6:
                // track info
                if (playlist != null) {
                    // Stores the item and opens progress dialog 3; onPrepareDialog starts the
                    // actual fetch.
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    // Download-and-play gives the cache service a play PendingIntent with a fresh
                    // id to fire when the download ends. When the service is not bound, the same
                    // request goes out as a DOWNLOAD intent with AUTOPLAY set. Live streams and
                    // items that cannot be downloaded are skipped.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.mediaType.isLive()) {
                        int playIntentId = PendingIntentIds.nextId();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, id, selectedItem.title, playIntentId);
                        if (playIntent != null) {
                            if (audioCacheService != null)
                                audioCacheService.downloadFile(selectedItem.uri, false, true, playIntent);
                            else {
                                Intent downloadIntent = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            analyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.mediaType.isLive()) {
                        // Without a bound cache service, the download is requested by intent with
                        // AUTOPLAY false; with one, it is called directly.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(selectedItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.uri);
                }
                break;
            case 14:
            case 15:
                // stream or play
                playTrackAt(id);
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // pause
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent pauseIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18: {
                // rewind
                boolean doDisplayUpdate = false;
                // Rewind seeks the player to 0 and clears the saved progress when the row is the
                // playing track. For any other row it only clears the saved progress, and only
                // when the cache service is bound. The rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        doDisplayUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        doDisplayUpdate = true;
                    }
                    if (doDisplayUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19:
                // delete downloaded file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        // Deletion goes through a DELETE intent when the cache service is not
                        // bound, or a direct call when it is.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills each row of the track-info dialog. The title falls back to track_has_no_title.
            // Artist, album, year, stream stats and description each hide their heading, divider
            // and text when empty or null, and show them otherwise.
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleText = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText = trackInfoTitle;
                        titleTextView.setText(titleText);
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // The scroll is posted, because before layout the ScrollView has
                                // no content height to scroll within.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                // Starts the fetch for the pending item. A live item whose URI matches lastBadHtml
                // skips the network and shows empty stats. Other live items fetch stream stats,
                // and files read their tags either from assets or from the URL.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.mediaType.isLive()) {
                        if (differsFromLastBad(item.uri)) {
                            pendingTrackItem = item;
                            ShoutcastStatsTask.Listener listener = new ShoutcastStatsTask.Listener() {
                                @Override
                                public void onSuccess(ShoutcastStats stats) {
                                    showTrackInfoDialog(item, stats);
                                }
                            };
                            ShoutcastStatsTask task = new ShoutcastStatsTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, ShoutcastStats.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackDetails details) {
                                showTrackInfoDialog(item, ShoutcastStats.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            pendingTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                // Asset paths are the playlist folder joined with the item URI
                                // when a folder is set. Example: folder "audio" and URI "a.mp3"
                                // open "audio/a.mp3"; with no folder the URI alone is opened.
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(item, ShoutcastStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called from task callbacks. The pending state is cleared first, and the switch from progress
     * dialog to info dialog is posted to the main thread: remove dialog 3, fill the fields, reset
     * the scroll, mark the dialog as showing, then show dialog 2, whose prepare step fills the
     * views.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastStats stats) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Real stats are told apart from ShoutcastStats.empty() by reference. With stats, a non-empty
     * stream description is added under the title after a blank line, and the stats text lists
     * online status, current and unique listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are set empty, so their rows are hidden.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastStats stats) {
        String desc;
        if (stats != null && stats != ShoutcastStats.empty()) {
            String delim = System.getProperty("line.separator");
            if (stats.getDescription().length() > 0)
                trackInfoTitle = item.title + delim + delim + stats.getDescription();
            else
                trackInfoTitle = item.title;
            desc = getString((stats.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            desc += delim + getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners);
            desc += delim + getString(R.string.metadata_peak_listeners, stats.peakListeners);
            desc += delim + getString(R.string.metadata_max_listeners, stats.maxListeners);
            desc += delim + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            desc = "";
        }
        trackInfoShoutcast = desc;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Shows the player position on the seek bar and time text, using "0:00" when the
            // position is -1. It reposts itself every 1000 ms only while playing, so pausing ends
            // the loop. Without a seek bar it calls updateControls instead.
            if (audioService != null) {
                if (seekBar != null) {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTimeText(formatTime(ms));
                    } else {
                        seekBar.setProgress(ms);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                updateControls();
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // only broadcasts for the playlist shown here are handled
            if (!isCurrentPlaylistActive())
                return;
            // A state change redraws every row, so play and pause indicators follow the service.
            if ("net.rendavo.dourous.alialqarni.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.STATE");
                intent.getIntExtra("net.rendavo.dourous.alialqarni.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.rendavo.dourous.alialqarni.broadcast.POSITION_CHANGED".equals(action)) {
                // The maximum is reset from the service duration on each position update, so a
                // track change does not leave the old length on the bar.
                if (seekBar != null) {
                    int ms = intent.getIntExtra("net.rendavo.dourous.alialqarni.extra.SEEK_POSITION", 0);
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(ms);
                    setCurrentTimeText(formatTime(ms));
                } else {
                    updateControls();
                }
            } else if ("net.rendavo.dourous.alialqarni.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
                setStatusText(audioService.getNowPlayingText());
            } else if ("net.rendavo.dourous.alialqarni.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.rendavo.dourous.alialqarni.broadcast.ERROR".equals(action)) {
                // Errors replace the status text only when the broadcast carries a message.
                String error = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.ERROR_MESSAGE");
                if (error != null)
                    setStatusText(error);
            }
        }
    }

    /**
     * On connecting: when the service already holds a matching list, its instance is adopted so
     * both work on the same object; when it holds none, this screen's list is given to it. A cache
     * sync and any pending autoplay follow, and the menu is rebuilt so go-to-current-track is
     * shown or hidden correctly.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            // The service instance is reached through the binder's serviceReference, which only
            // works because the service runs in this process.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.matches(current)) {
                        playlist = current;
                        audioService.playerType = 2;
                        audioService.setActive(refreshPlayerState());
                        refreshPlayerState();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(current);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(refreshPlayerState());
                }
                refreshPlayerState();
                startCacheSync();
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)sb.serviceReference.get();
            cacheBound = true;
            // Makes the shared cache file current and merges this screen's own cache file into it,
            // then redraws rows with cache states and checks entries against the disk.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast31396_cache.dat");
            refreshPlayerState();
            // Reactivates the service when it is already playing this list.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
                audioService.setActive(true);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheControl(audioCacheService);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost cache connection clears the flag and the listener, and removes the cache
            // service from the adapter so rows stop asking it for state.
            cacheListener = null;
            refreshPlayerState();
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheControl(null);
        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, returning to the screen acts on the manager status: a list left
        // EXPANDED is expanded again, and a SAVED one is reloaded if older than 24*60*60*1000 =
        // 86,400,000 ms, one day.
        if (playlistExpandable) {
            AdLoader.refresh();
            final int MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000;
            PlaylistManagerStatus status = Podcast31396_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                refreshPlaylist(MAX_AGE_MILLISECONDS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the activity as being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so a new instance can restore it.
        saveListScrollState();
        configChanging = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a fetch runs; its presence on restore makes
        // onCreate treat the info dialog as being restored.
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The play mode is read again on each start, so preference changes take effect when the
        // user comes back.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        seekBar = findViewById(R.id.seekbar);
        // The audio service is only bound here, not started. The pair of flags prevents a second
        // bind before the first connection is reported.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("net.rendavo.dourous.alialqarni.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after this screen
        // unbinds; BIND_IMPORTANT raises its priority while bound. If it is already bound, the
        // cache files are simply reloaded and merged.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast31396_cache.dat");
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and clears the field, so registrations stay paired across start/stop cycles.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DELETED");
            filter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.LOADED");
            filter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.alialqarni.broadcast.STATE_CHANGED");
            filter.addAction("net.rendavo.dourous.alialqarni.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.rendavo.dourous.alialqarni.broadcast.POSITION_CHANGED");
            filter.addAction("net.rendavo.dourous.alialqarni.broadcast.TRACK_CHANGED");
            filter.addAction("net.rendavo.dourous.alialqarni.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.alialqarni.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.rendavo.dourous.alialqarni.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are saved on stop unless the manager is busy saving or expanding, which
        // would write the same file.
        if (playlistExpandable && !Podcast31396_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only when a bind was requested, since unbinding a connection that was never
        // bound throws.
        if (serviceStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // The adapter drops the cache service, and the cache is saved if changed, before the field
        // is cleared, so the save still sees the service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheControl(null);
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped so the next start looks them up again, and the spinner is
        // cleared because the menu may be rebuilt.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same container used in onCreate once the base class signals a
        // delayed load.
        super.onDelayedAdLoad();
        LinearLayout adParent = findViewById(R.id.contentAdLayout);
        AdLoader.loadAdInto(this, adParent);
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled, so its callback does not act on a destroyed
        // activity; the service reference is dropped too.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Group ids here match the cases in onContextItemSelected, and the item id is the row
        // index. Every entry except Share needs a bound cache service. Remote downloadable tracks
        // not yet cached get download, stream and transport entries driven by their cache state;
        // other tracks get play, transport and delete entries driven by the playlist's playback
        // state.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null) {
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) { // not cached
                    if (downloadEnabled) {
                        CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
                        // Download entries are hidden while the track is queued, downloading,
                        // downloaded or playing. Download-and-play is also hidden while it
                        // streams.
                        if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                    if (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING)
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    // Transport entries appear only for the row that is current in the service's
                    // own list. Rewind also appears for any other row that has saved progress.
                    boolean thisTrackPlaying = isCurrentPlaylistActive() && playlist.isCurrent(index);
                    if (thisTrackPlaying && audioService.isPlaying())
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    if (thisTrackPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean thisTrackPlaying = isCurrentPlaylistActive() && playlist.isCurrent(index);
                    AudioService.PlaybackState state = playlist.playbackState;
                    // In the cached or local branch, the state comes from the playlist. Example:
                    // the current track in state Playing gets Pause, Stop, Rewind if the position
                    // is above 0, and Delete if cached, but no Play.
                    if (!thisTrackPlaying || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (thisTrackPlaying) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);

                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null && audioCacheService.isCached(item.uri))
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            }
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The request code is the ringtone kind and pendingTrackIndex holds the track index. The pending
     * pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                         String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The grant array can be empty when the request was interrupted, so its length is
                // checked before reading the first result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Registered in onStart for the set-ringtone result and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.alialqarni.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.rendavo.dourous.alialqarni.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Worked out before the playlist field is replaced: true when the service is bound
                // and either has no list or holds one matching the old list. In that case the
                // service is moved to the new list as well.
                boolean isCurrentPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.PlayOrder playOrder = currentShuffleMode();

                // getCurrentPlaylist returns the playlist the manager just produced. null means there is
                // nothing new, and the current list is kept.
                Playlist newPlaylist = Podcast31396_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new list takes the current repeat mode and play order, is attached to
                    // the service, shown in the adapter and saved back to the JSON file.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    attachPlaylistToService(playlist);
                    setupRecyclerAdapter();
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    updatePlaylistControls();
                    updateControls();
                    refreshPlayerState();
                    supportInvalidateOptionsMenu();
                }
            } else if ("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // Nothing usable was saved, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.PlayOrder playOrder = currentShuffleMode();

                // Handled like PLAYLIST_LOADED, except the list is not saved here, since expansion
                // was asked to save. The spinner stops whether or not a list came back.
                Playlist newPlaylist = Podcast31396_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    attachPlaylistToService(playlist);
                    setupRecyclerAdapter();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    refreshPlayerState();
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.rendavo.dourous.alialqarni.Podcast31396.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    // Only ERROR_EXPANDING has an effect, stopping the refresh spinner.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast first calls refreshPlayerState, whatever its action.
            refreshPlayerState();
            String action = intent.getAction();
            if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.rendavo.dourous.alialqarni.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(uri);
                }
            } else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // A deletion toast is shown only when the deleted URI belongs to this screen's
                    // playlist.
                    if (playlist != null && playlist.indexOfUri(uri) != -1)
                        Toast.makeText(Podcast31396.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FILENAME");
                // Only loads of the shared cache file or this screen's own cache file trigger a
                // resync and a redraw.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast31396_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast31396.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs in the background. Each playlist item is checked against its cache entry and the file
     * on disk, and the player's current track is reflected into the cache states. The result is
     * true when any entry changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            // onStop clears the service fields and a load replaces the playlist on the main thread
            // while this runs, so the scan keeps the ones it started with.
            final Playlist playlist = Podcast31396.this.playlist;
            final AudioCacheService audioCacheService = Podcast31396.this.audioCacheService;
            final AudioService audioService = Podcast31396.this.audioService;
            boolean result = false;
            if (playlist != null && audioCacheService != null) {
                // Connectivity is checked once per run; queued downloads restart only when online.
                boolean online = ConnectivityChecker.isOnline();
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // and the isSamePlaylist test below keeps player-driven status updates off
                    // this list's items.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem entry = audioCacheService.getItem(uri);
                                // A cached entry whose file is gone is marked uncached. A
                                // DOWNLOADED entry that is not marked cached is marked cached when
                                // its file exists, and reset to NONE when it does not.
                                if (entry.cached) {
                                    boolean exists = isCachedFileOnDisk(audioCacheService, entry.location);
                                    if (!exists) {
                                        audioCacheService.setCached(uri, false);
                                        result = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = isCachedFileOnDisk(audioCacheService, entry.location);
                                    if (exists)
                                        audioCacheService.setCached(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    result = true;
                                }
                                // restart queued downloads
                                CacheItem.CacheState currentState = entry.state;
                                // Queued downloadable, non-live items are downloaded again when
                                // online. An item marked PLAYING or STREAMING that is not the
                                // service's current track is set to STOPPED.
                                if (online && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.mediaType.isLive())
                                        audioCacheService.download(item.uri, false);
                                } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrent)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track takes STREAMING or PLAYING while the player plays,
                            // depending on whether it streams, and PAUSED while it is paused.
                            if (isSamePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the disk checks run: entries whose files
                    // exist are left alone, and the others are corrected as in the branch above.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem entry = audioCacheService.getItem(uri);
                                if (entry.cached) {
                                    boolean exists = isCachedFileOnDisk(audioCacheService, entry.location);
                                    if (exists)
                                        continue;
                                    audioCacheService.setCached(uri, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean exists = isCachedFileOnDisk(audioCacheService, entry.location);
                                    if (exists)
                                        audioCacheService.setCached(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boolean, which is boxed; the cast unboxes it, and the rows
            // are redrawn only when the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
