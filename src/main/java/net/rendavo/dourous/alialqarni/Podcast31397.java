/*
 * Lists the episodes of one podcast playlist and drives their playback by binding to an audio
 * service and an audio cache service, then sending them intents to play, pause, stop, skip,
 * download and delete. The playlist is built straight from resource arrays, or, when it needs
 * expansion, comes from a playlist manager service that answers with local broadcasts. Receivers
 * registered in onStart and removed in onStop feed those answers, cache status and player state
 * back into the RecyclerView adapter, the seek bar and the title view. Binding happens in onStart
 * and unbinding in onStop, and the connection callbacks finish the wiring by handing over the
 * playlist, starting a background cache scan and firing any pending auto-play. Ringtone,
 * notification and alarm actions pass a write-settings check and a storage permission request,
 * keeping the chosen type and row in two pending fields until the result callbacks arrive.
 */
package net.rendavo.dourous.alialqarni;

import android.Manifest;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's row click and
 * context menu listener, so the adapter hands row positions straight back to onItemClick and
 * onCreateContextMenu in this class.
 */
public class Podcast31397 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Gates whether the download and download-and-play entries are offered in the context menu for
     * rows that still need downloading; being static, it is shared by every instance of the
     * screen.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached; static,
     * so all instances use one helper.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Last text put in the track title view by setTrackTitle; saved in onSaveInstanceState and
     * pushed back into the view in onCreate, so the title survives recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by the cache connection callback and cleared in onStop or on disconnect; together
     * with cacheServiceBinding it keeps onStart from binding twice.
     */
    private boolean cacheServiceBound;
    /**
     * Set as soon as bindService is called for the cache service, before the callback arrives, so
     * onStop unbinds even a bind that never reported back.
     */
    private boolean cacheServiceBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Most recent cache scan; each connection or cache reload creates a new one, since an
     * AsyncTask executes only once, and onStop cancels the current one.
     */
    private CacheRefreshTask cacheTask;
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog's scroll view, captured from the live view
     * in onSaveInstanceState and reapplied after the description text is filled in.
     */
    int trackInfoScrollY;
    /**
     * Fields shown in the track info dialog (id 2); a null or empty value hides the matching
     * heading, divider and text in updateTrackInfoViews.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind the progress dialog (id 3); set before
     * showDialog(3), saved across recreation, and cleared once the info dialog is shown or the
     * fetch is cancelled or fails.
     */
    AudioItem pendingAudioItem;
    /**
     * Background fetch currently filling in the track info; cancelling the progress dialog or
     * destroying the activity cancels it with interruption.
     */
    TrackInfoTask pendingTask;
    /**
     * URI compared against by differsFromLastBad; a live item whose URI equals it skips the stats
     * fetch and opens the dialog with empty stats. Volatile, so a write from any thread is seen by
     * the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist has to be produced by the playlist manager rather than built from
     * resources; it decides whether onStop saves the list and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first service connection or adapter setup starts track 0 and clears the flag;
     * onCreate sets it false on every creation.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request for the refresh spinner that came before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable, so only
     * expandable playlists can be refreshed.
     */
    private boolean needRefreshAction;
    /**
     * True from just before showDialog(2) until the dialog's OK or cancel; updateTrackInfoViews
     * fills nothing while it is false, and onCreate uses it to choose the reload age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheControl cacheData;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    /**
     * -1 until onCreate looks up this screen's own label; the label is the last fallback for share
     * text when no track can be described.
     */
    int labelId = -1;
    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer; -1
     * means nothing is pending. It doubles as the permission request code.
     */
    private int pendingPermissionType = -1;
    /**
     * Row index that the pending ringtone action applies to; -1 when nothing is pending. It is
     * always set and cleared together with pendingPermissionType.
     */
    private int pendingTrackIndex = -1;
    private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;
    private int savedDuration = -536870913;
    private int seekPosition = -536870913;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareAsAction = false;
    /**
     * Visibility the blink runnable applies on its next run to the time label; flipped after every
     * run.
     */
    private boolean statusBlinkVisible = false;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the UI thread, where dialogs may be shown.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; consumed once by either
     * the audio connection callback or setupAdapter, whichever handles it first.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds a PLAY intent for the audio service carrying the track index, player type 2, the
     * playlist id when there is a playlist, the playlist manager's action prefix and an optional
     * title, plus a PendingIntent wrapping the manager's load intent for the saved playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist,
                                           int trackIndex, String title) {
        Intent intent = new Intent("net.rendavo.dourous.alialqarni.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("net.rendavo.dourous.alialqarni.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYLIST_ID", playlist.playlistId);
        }

        intent.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast31397_PlaylistManager.getActionPrefix());

        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("net.rendavo.dourous.alialqarni.extra.TITLE", title);
        }

        Intent loadIntent = Podcast31397_PlaylistManager.createLoadIntent(context, "Podcast31397_playlist.json");
        // The request code comes from PendingIntentIds.nextId(); the system shares PendingIntents
        // whose request codes and intents match, so the code keeps separate load intents apart.
        PendingIntent pendingIntent = PendingIntent.getService(context, PendingIntentIds.nextId(), loadIntent, 0);
        intent.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Wraps the play intent in a service PendingIntent under the caller's request id; the
     * download-and-play menu action passes it to the cache service together with the download
     * request.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                  String title, int requestId) {

        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestId, playIntent, 0);
    }

    /**
     * On connect, the service's current playlist decides what happens: an empty service adopts
     * this screen's list, a matching one replaces ours so the rows show the service's live index
     * and state, and an unrelated one is left alone. A cache scan then runs and any pending
     * auto-play starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the next check tolerates a null
            // result and skips all playlist work.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A fresh task each time, because an AsyncTask instance can be executed only once.
                cacheTask = new CacheRefreshTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // Auto-play from the launching intent wins over the start-from-first request; both
                // are cleared after one use so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Rebuilds the options menu so the go-to-current-track item reflects the newly bound
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag drops; audioService keeps its last reference until onDestroy
            // clears it.
            audioServiceBound = false;
        }
    };

    /**
     * On connect, points the cache service at the shared cache file, merges this podcast's cache
     * file, lets the adapter read per-row cache status from it, and starts a cache scan.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // These two calls, in this order, are the same ones onStart makes when it finds the
            // cache service already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast31397_cache.dat");

            // Reactivates the audio service when it is already playing a list matching this one.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheControl(audioCacheService);
            }

            cacheTask = new CacheRefreshTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Once disconnected, the adapter stops reading cache status so rows fall back to their
            // uncached look.
            cacheData = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheControl(null);
            }
        }
    };

    /**
     * Each run flips the time label between visible and invisible; the flag is applied and then
     * toggled, so with its starting value of false the first run hides the label.
     */
    private BlinkHelper blinkHandler = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time label, then reposts itself after
     * 1000 ms while the service is playing; it stops simply by not reposting once playback stops
     * or the service or seek bar is gone.
     */
    private Runnable progressUpdater  = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            // A position of -1 means there is none: the bar is given -1, which a ProgressBar
            // clamps to its minimum, and the label reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                // The label is looked up lazily, as it may not exist yet when this first runs.
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }

                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormat.formatTime(position));
                }
            } else {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = findViewById(R.id.time_current);
                }

                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Applies the repeat mode to the service and the playlist, stores its enum name under
     * REPEAT_MODE in shared preferences, and shows msg in a single reused toast; a null or empty
     * msg shows nothing, which the options menu relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences(
                "net.rendavo.dourous.alialqarni.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                // commit writes to disk synchronously on the calling thread and returns once done,
                // unlike apply.
                edit.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            // One toast instance is reused, so quick repeated taps update the text of the same
            // toast instead of queueing new ones.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Builds share text of the form title (artist, album, date) followed by the uri, wrapped in
     * the listening_to string. Example: title Ep 1, artist A, no album, a date → Ep 1 (A,
     * formatted date) uri; with only a title → Ep 1 uri. Without a title the bare uri is used, and
     * a null item gives an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            String trackDesc;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackDesc = title + " (";
                    if (hasArtist) {
                        trackDesc = trackDesc + artist;
                        if (hasAlbum) {
                            trackDesc = trackDesc + ", " + album;
                        }

                        if (hasYear) {
                            // The raw date string goes through DateParser and is printed as a date
                            // only, with month and weekday names abbreviated by FORMAT_ABBREV_ALL.
                            Date date = DateParser.parse(year);
                            trackDesc = trackDesc + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum){
                        trackDesc = trackDesc + album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            trackDesc = trackDesc + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        trackDesc = trackDesc + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    trackDesc += ")";
                } else {
                    trackDesc = title;
                }

                if (trackDesc.length() > 0) {
                    trackDesc += " ";
                }

                result = trackDesc + item.uri;
            } else {
                // With no title the uri alone is used; a null or empty uri leaves the argument
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }

        }

        // The result always goes through the listening_to string resource with the built text as
        // its argument.
        return getString(R.string.listening_to, result);
    }

    /**
     * Runs the ringtone action for codes 1, 2 or 3 at once when external storage write is granted;
     * otherwise asks for the grant, first through an explanation dialog when the system says a
     * rationale is due. The code and row wait in the pending fields for
     * onRequestPermissionsResult; declining or cancelling the dialog clears them.
     */
    private void saveOrRequestPermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult maps the same 1, 2 or 3 back to a
                                // ringtone type.
                                ActivityCompat.requestPermissions(Podcast31397.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            // Cancel and any other button both drop the parked action.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                });
            } else {
                // No rationale is due, so the system prompt is shown directly with the type code
                // as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already granted: code 1 sets the ringtone, 2 the notification sound, 3
            // the alarm sound; other codes do nothing.
            switch (requestCode) {
            case 1:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            // Cleared on the immediate path too, so nothing stays parked once the action has run.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A maxAge of 0 forces the playlist manager to reload. onCreate passes a day (DAY_IN_MILLIS)
     * for a normal launch and 0 when a track info dialog is being restored.
     */
    private void loadPlaylist(long maxAge) {
        // Sends LOAD to the playlist manager service with the playlist's JSON file name and the
        // maximum age; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
        // handled by PlaylistManagerReceiver.
        Intent intent = new Intent("net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.action.LOAD",
                null, this, Podcast31397_PlaylistManager.class);
        intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.FILENAME",
                "Podcast31397_playlist.json");
        intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
     }

    /**
     * One click listener serves both buttons and tells them apart by its which argument;
     * cancelListener handles the dialog being cancelled without a button press.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                       DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Called with fetched stats for a track; clears the pending fetch and, on the main thread,
     * replaces the progress dialog (3) with the info dialog (2). With real Shoutcast stats it
     * builds the title and stats text itself; with null stats, or the instance empty() returns
     * (compared by reference), it hands the item to ShowTrackInfoRunnable and stops.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastStats stats) {
        pendingTask = null;
        pendingAudioItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String description;
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) creates it afresh through onCreateDialog.
                    removeDialog(3);
                    if (stats != null && stats != ShoutcastStats.empty()) {
                        // The platform line separator is used for the blank line between the title
                        // and the stream description. Example: title T and description D give T,
                        // an empty line, then D; an empty description leaves just T.
                        String newline = System.getProperty("line.separator");
                        if (stats.getDescription().length() > 0) {
                            description = item.title + newline + newline + stats.getDescription();
                        } else {
                            description = item.title;
                        }

                        // online is treated as a flag: any non-zero value reads as online. Each
                        // following line adds a listener or bitrate figure, ending without a
                        // trailing newline.
                        String shoutcastStats = getString(stats.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        shoutcastStats += getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) + newline;
                        shoutcastStats += getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline;
                        shoutcastStats += getString(R.string.metadata_max_listeners, stats.maxListeners) + newline;
                        shoutcastStats += getString(R.string.metadata_bitrate, stats.bitrate);
                        trackInfoShoutcast = shoutcastStats;
                    } else {
                        new ShowTrackInfoRunnable(Podcast31397.this, item).run();
                        return;
                    }

                    // Streams carry no tags, so artist, album and year are blanked, and the scroll
                    // offset goes back to the top; showingTrackInfo must be set before
                    // showDialog(2) because updateTrackInfoViews fills nothing while it is false.
                    trackInfoTitle = description;
                    resetTrackInfo();
                    trackInfoDescription = item.description;

                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Blanks the fields that only tags fill in (artist, album, year).
     */
    void resetTrackInfo() {
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
    }

    /**
     * A newly shown track info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not different,
     * so its stats fetch is skipped and empty stats are shown.
     */
    private boolean differsFromLastBad(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * The ringtone flow requires canWriteSettings(), a grant the user can only give on a system
     * settings screen; this dialog opens that screen for this package with request code 50, and
     * onActivityResult picks the flow up again.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.rendavo.dourous.alialqarni"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Keeps statusText in step with the view so onSaveInstanceState saves what is shown; the view
     * is looked up lazily and, if missing, only statusText changes.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service without losing its place. When the
     * service's list is the same as the screen's playlist field, the new list only takes its
     * playback state; when it matches the new list, the service's current track index is carried
     * over too; any other list is left untouched. A service with no list simply receives the new
     * one.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // service is already playing new playlist so retain its playback state
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item there is the track the
                    // service is on; otherwise that track is searched for in the new list, first
                    // as an item, then by uri. Example: service on X, new list holds X at row 6
                    // matched only by uri → index 6.
                    if (serviceIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(
                            serviceIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceIndex = newPlaylist.indexOf(item);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * False for a missing service or a null or empty path; otherwise checks whether a file exists
     * at the path the cache service resolves for it.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Marks the row current, takes its item from the adapter and, when both item and service
     * exist, makes this playlist the service's and starts it at that row. A saved cache position
     * of 0 or more is sent as SEEK_TO so playback resumes there. Example: saved progress 95000 →
     * SEEK_TO 95000; a negative value sends no seek.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }

        if (item == null || audioService == null) {
            return;
        }

        // The playlist is set on the service before the play intent is sent, so the service
        // resolves the index against this list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);

        Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
        intent.putExtra("net.rendavo.dourous.alialqarni.extra.TRACK_INDEX", index);
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(item.uri);
            if (position >= 0) {
                intent.putExtra("net.rendavo.dourous.alialqarni.extra.SEEK_TO", position);
            }
        }

        startService(intent);
        // Dropped so the next setTrackTitle looks the view up again.
        trackTitleView = null;
        // Binds using the same play intent when no binding exists yet; audioServiceBinding marks
        // the bind so onStop undoes it.
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item and,
     * for the ringtone type only, a device with telephony; each failure shows its own toast. If
     * all pass, SetRingtoneService is started with the item, the playlist's folder and the type,
     * and its result broadcasts reach SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.mediaType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Notification and alarm sounds are still allowed on devices without a phone
                    // radio; only the ringtone type is refused there.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.rendavo.dourous.alialqarni.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.rendavo.dourous.alialqarni.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("net.rendavo.dourous.alialqarni.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                           describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Name of the sound type used in the failure toasts; any value other than the three
     * RingtoneManager types throws IllegalArgumentException, so callers must pass one of them.
     */
    private String describeRingtoneType(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Yields podcast_event.
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save the
     * result to the playlist's JSON file. A playlist built with this screen's id, play order,
     * repeat mode and episode activity is registered first as the manager's current playlist, and
     * the refresh spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast31397_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast31397/podcast_playlist_1";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.playOrder = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClass = "net.rendavo.dourous.alialqarni.Podcast31397_Episode";

        Podcast31397_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast31397_track_files);
        intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast31397_track_titles);
        intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast31397_track_descriptions);
        intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast31397_track_types);
        intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.FILENAME",
                "Podcast31397_playlist.json");
        intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist and, if
     * bound, the cache, then restores the saved scroll position. If the service is preparing, or
     * paused on a different list, a pending auto-play row or start-from-first request is started;
     * the auto-play index is consumed either way.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast31397));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheControl(audioCacheService);
                }
            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Example: launched with AutoPlayTrack 3 while the service is paused on another
            // podcast → row 3 plays; if the service is already playing, the request is dropped
            // without playing.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither request pending, returns early and leaves startPlaybackPending as
                // it was.
                return;
            }

            startPlaybackPending = false;
        }
    }

    /**
     * Starts from SEQUENTIAL; the fallbacks to the playlist's order, then the service's, apply
     * only when that starting value is null.
     */
    private Playlist.PlayOrder getPlayOrder() {
        Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.playOrder;
            } else if (audioService != null) {
                order = audioService.getPlayOrder();
            } else {
                order = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Always OFF, so loaded playlists start with repeat off and the repeat indicator cycles from
     * OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the row saved under listIndex by saveScrollState, or row 0 when nothing is saved;
     * skipped before the layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), and, with a playlist,
     * its playback state name and current index, in this activity's private preferences; runs in
     * onPause and before a refresh.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int scrollToIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollToIndex == RecyclerView.NO_POSITION) {
                scrollToIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", scrollToIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service exists and plays from a list matching this screen's; gates the skip
     * buttons and every audio service broadcast.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Request 50 returns from the write-settings screen; the result code is not used because the
     * grant is read directly. If it now holds and an action is parked, the flow moves on to the
     * storage permission step; otherwise the parked action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    saveOrRequestPermission(pendingPermissionType, pendingTrackIndex);
                }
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

    /**
     * Maps the transport buttons to service intents. Prev and next fall back to moving the
     * playlist's own current index when the service is on another list, then repaint the rows so
     * the new current track shows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                // Play makes this playlist the service's and starts at the list's current index,
                // or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                    intent.putExtra("net.rendavo.dourous.alialqarni.extra.TRACK_INDEX", playlist != null ?
                                    playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    String eventName = buildEventName();
                    String pageName = getActivityTitleForAnalytics();
                    return;
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.pauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.stopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return;
                }
            } else if (viewId == R.id.prev) {
                // When this list is the service's, the service moves; otherwise only the
                // highlighted row changes and nothing plays.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.previousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                return;

            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL is passed as the advance reason for this user-driven move of the
                        // list's own index.
                        playlist.advance(Playlist.TrackAdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                return;

            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.PlayOrder order = getPlayOrder();

                if (order == Playlist.PlayOrder.SEQUENTIAL) {
                    order = Playlist.PlayOrder.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else{
                    order = Playlist.PlayOrder.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }

                return;
            } else if (viewId == R.id.indicator_repeat) {
                // The mode cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for each step;
                // with getRepeatMode returning OFF, a tap takes the OFF branch and turns on
                // single-track repeat.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }

                return;
            }
        }
    }

    /**
     * Each menu item carries its action in the group id and its row in the item id, as set up in
     * onCreateContextMenu: 1 to 3 sounds, 4 share, 6 info, 11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. An item id of -1 or an
     * unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        boolean retval = true;
        boolean progressReset = false;
        int originalPosition = item.getItemId();

        if (originalPosition != -1) {
            switch (item.getGroupId()) {
            case 1:
                // Each of groups 1 to 3 checks the write-settings grant first and the storage
                // permission second; the type code passed on equals the group id.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveOrRequestPermission(1, originalPosition);
                    } else {
                        requestWriteSettingsPermission(1, originalPosition);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveOrRequestPermission(2, originalPosition);
                    } else {
                        requestWriteSettingsPermission(2, originalPosition);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveOrRequestPermission(3, originalPosition);
                    } else {
                        requestWriteSettingsPermission(3, originalPosition);
                    }
                }
                break;

            // Shares the row's description as plain text; a missing playlist or item shows a toast
            // and no chooser opens.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(originalPosition);
                        if (selectedItem != null) {
                            String text = describeTrack(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ListeningLabels.getLabel(this, labelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download and play: builds a play PendingIntent for the row and gives it to the cache
            // service, directly when bound or through a DOWNLOAD intent with AUTOPLAY when not.
            // Items that are live or not downloadable are skipped without a message.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(originalPosition);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.mediaType.isLive()) {
                        int requestId = PendingIntentIds.nextId();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, originalPosition,
                                selectedItem.title, requestId);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
                            }
                            else {
                                intent = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY", true);
                                intent.putExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }

                            String eventName = buildEventName();
                            String pageName = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download follows the same two paths without a play intent, sending AUTOPLAY
            // false when the service isn't bound.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(originalPosition);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.mediaType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri, false);
                        } else {
                            intent = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback for it.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(originalPosition);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Stream and play both go through playTrack, which resumes from any saved progress.
            case 14:
            case 15:
                playTrack(originalPosition);
                String eventName = buildEventName();
                String pageName = getActivityTitleForAnalytics();
                break;

            // Pause acts only when the row is the service's current track on this list; any other
            // row does nothing.
            case 16:
                if (audioService != null && playlist != null &&
                        (playlist.matches(audioService.getPlaylist()) &&
                                 playlist.isCurrent(originalPosition))) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.pauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Stop follows the same rule as pause, acting only on the service's current track.
            case 17:
                if (audioService != null && playlist != null &&
                        (playlist.matches(audioService.getPlaylist()) &&
                                 playlist.isCurrent(originalPosition))) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.stopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewind: on the current track it seeks the player to 0 and zeroes saved progress; on
            // another row it only zeroes progress, which needs the cache service. The list
            // repaints only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(originalPosition));

                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(originalPosition), 0);
                        }
                        progressReset = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(originalPosition), 0);
                            progressReset = true;
                        }
                    }

                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file, directly or through a DELETE intent to the cache
            // service when it isn't bound.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(originalPosition);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            intent = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Info: parks the item and shows the progress dialog; onPrepareDialog then starts the
            // fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(originalPosition);
                    if (selectedItem != null) {
                        pendingAudioItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            default:
                retval = super.onContextItemSelected(item);
                break;
            }
        } else {
            retval = super.onContextItemSelected(item);
        }

        return retval;
    }

    /**
     * Sets up the list, restores track info state and reads the auto-play extra, then gets a
     * playlist one of three ways: if the manager is busy, it waits for its broadcast; if the list
     * needs expansion, it asks the manager to load the saved copy; otherwise it builds the list
     * from resource arrays at once and attaches the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Service broadcasts are delivered through this local manager; it is fetched here, before
        // onStart registers any receiver.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31397_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView that content changes do not alter its own size, so it can skip
        // relayout of itself on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label is looked up once; a later creation of the same instance keeps it.
        if (labelId == -1) {
            labelId = ListeningLabels.getOwnLabelId(this);
        }

        boolean showTrackInfo;
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch interrupted by recreation counts as showing track info, which makes the
            // reload below pass maxAge 0.
            if (pendingAudioItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // When the manager is already loading or expanding, this screen waits for its broadcast
        // instead of starting another request.
        if (!Podcast31397_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Podcast31397_track_types,
                                                         R.array.Podcast31397_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch with no dialog passes DAY_IN_MILLIS; a restore with the
                // info dialog or its fetch open passes 0.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast31397/podcast_playlist_1";
                builder = builder.fromResources(this, R.array.Podcast31397_track_files,
                                  R.array.Podcast31397_track_titles,
                                  R.array.Podcast31397_track_descriptions,
                                  R.array.Podcast31397_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.playOrder = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClass = "net.rendavo.dourous.alialqarni.Podcast31397_Episode";
                // A list built from resources is ready immediately, so the adapter is attached
                // here rather than on a broadcast.
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // Only on a fresh start; after recreation the saved flags already hold these values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Podcast31397_track_types,
                                                              R.array.Podcast31397_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Restores the spinner when recreation happens during an expansion.
            if (Podcast31397_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAdInto(this, findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is kept in lastRotation.
            lastRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows the track info view, and both its OK and its cancel clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops a running fetch and removes
     * the dialog, so the next showDialog(3) builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

        case 2:
            // The inflated view is kept in trackInfoView so updateTrackInfoViews and
            // onSaveInstanceState can reach its children.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });

            dialog = builder.create();
            break;

        case 3:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingAudioItem = null;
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
     * Share is promoted to an always-visible icon action when shareAsAction is set and removed
     * otherwise; refresh stays only when needRefreshAction is set, and a spinner asked for earlier
     * is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAdInto(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding has already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        Intent intent;

        switch (item.getItemId()) {
        // Opens the episode screen for the service's current track, handing the playlist over
        // through the manager's current-playlist slot; a toast explains when there is no current
        // track.
        case R.id.goto_current_track:
            if (playlist == null || audioService == null ||
                !playlist.matches(audioService.getPlaylist()) ||
                playlist.getCurrentIndex() == -1) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } else {
                int index = playlist.getCurrentIndex();
                intent = new Intent(this, Podcast31397_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", index);
                Podcast31397_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(intent);
            }
            break;

        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;

        case R.id.refresh:
            // The scroll position is saved before the list is rebuilt so the refreshed list
            // reopens at the same row.
            saveScrollState();
            expandPlaylist();
            String eventName = buildEventName();
            String pageName = getActivityTitleForAnalytics();
            break;

        // The repeat items need a playlist; without one they fall through to the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                retval = super.onOptionsItemSelected(item);
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                retval = super.onOptionsItemSelected(item);
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                retval = super.onOptionsItemSelected(item);
            }
            break;

        case R.id.shuffle_mode_off: {
            Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
            retval = super.onOptionsItemSelected(item);
            break;
        }

        case R.id.shuffle_mode_on: {
            Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
            retval = super.onOptionsItemSelected(item);
            break;
        }

        // Share text prefers the service's now-playing text plus the current item's uri, then the
        // playlist's current track, then this screen's label. Example: now playing Ep 2 with uri U
        // gives listening_to(Ep 2) followed by U; now-playing text equal to the no_track string is
        // skipped.
        case R.id.share:
            String text = "";
            if (audioService != null && audioService.hasNowPlaying()) {
                String track = audioService.getNowPlayingText();
                if (track != null && track.length() > 0 &&
                        !track.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, track);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeTrack(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, ListeningLabels.getLabel(this, labelId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            break;

        // Stop from the menu is sent whether or not the service is playing this list.
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.stopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
            break;

        default:
            retval = super.onOptionsItemSelected(item);
            break;
        }

        return retval;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the screen leaves the foreground.
        saveScrollState();
        retainingInstance = false;
    }

    /**
     * Pushes the track info fields into the open dialog 2; nothing happens until it is showing.
     */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title falls back to the track_has_no_title string.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text show together when its field is non-empty
            // and all collapse with GONE otherwise; the artist, album, year, Shoutcast and
            // description sections follow the same pattern.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }

            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text has been laid out; the
                        // saved offset is restored only when there is a description.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs each time a dialog is shown. For 2 it refreshes the views; for 3 it starts the fetch
     * for pendingAudioItem: live items get Shoutcast stats unless their uri matches lastBadHtml,
     * asset items read tags from the bundled file, and others read tags from their url. Without a
     * pending item it posts the unable-to-get message.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

        case 2:
            updateTrackInfoViews();
            break;

        case 3:
            if (pendingAudioItem != null) {
                final AudioItem item = pendingAudioItem;
                if (item.mediaType.isLive()) {
                    if (differsFromLastBad(item.uri)) {
                        pendingAudioItem = item;
                        // The listener gets the activity and item so the result can reach
                        // showTrackInfoDialog for this item.
                        ShoutcastStatsTask task = new ShoutcastStatsTask(new AsyncFetchListener(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, ShoutcastStats.empty());
                    }
                } else {
                    pendingAudioItem = item;

                    TrackInfoTask.Listener listener = new TrackInfoLoadListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        pendingTask = task;
                        try {
                            String uri = item.uri;
                            // Assets are opened relative to the playlist's folder when it has one.
                            // Example: folder audio and uri ep1.mp3 open audio/ep1.mp3.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new UnableToGetTrackInfoRunnable(this));
                            }
                        }
                    } else {
                        UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new UnableToGetTrackInfoRunnable(this));
                }
            }
            break;
        }
    }

    /**
     * Shows go-to-current-track only when the service plays a list matching this one and it has a
     * current row.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isCurrentPlaylist = false;
            if (playlist != null && audioService != null) {
                isCurrentPlaylist = (playlist.matches(audioService.getPlaylist()) &&
                			playlist.getCurrentIndex() != -1);
            }

            item.setVisible(isCurrentPlaylist);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 run the parked ringtone action only if the first result is a grant; an empty
     * result array, which an interrupted request can return, does nothing. The pending fields are
     * cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * For expandable lists, picks up work finished while stopped: an EXPANDED status re-runs the
     * expansion, and a SAVED status reloads the saved copy with the one-day maxAge.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistManagerStatus status = Podcast31397_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track info, flags and status text under the keys onCreate reads back; the scroll
     * offset is refreshed from the live view only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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

    /**
     * Reads the default play mode, binds both services unless a bind is already in flight and
     * registers the four local broadcast receivers, each only if it isn't registered yet; onStop
     * undoes all of it. The cache service is also started, so it keeps running after this binding
     * ends.
     */
    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        seekBar = findViewById(R.id.seekbar);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent audioServiceIntent = new Intent("net.rendavo.dourous.alialqarni.audio.action.START", null,
                    this, AudioService.class);
            audioServiceIntent.putExtra("net.rendavo.dourous.alialqarni.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent audioCacheIntent = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(audioCacheIntent);
            bindService(audioCacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast31397_cache.dat");
        }

        if (audioCacheReceiver == null)  {
            IntentFilter audioCacheServiceFilter = new IntentFilter(
                    "net.rendavo.dourous.alialqarni.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceFilter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceFilter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceFilter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DELETED");
            audioCacheServiceFilter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.LOADED");
            audioCacheServiceFilter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.CANCELLED");
            audioCacheServiceFilter.addAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.ERROR");
            audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheServiceFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "net.rendavo.dourous.alialqarni.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("net.rendavo.dourous.alialqarni.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("net.rendavo.dourous.alialqarni.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.rendavo.dourous.alialqarni.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.rendavo.dourous.alialqarni.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "net.rendavo.dourous.alialqarni.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("net.rendavo.dourous.alialqarni.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache scan, unbinds both services, saves cache changes, unregisters every receiver and drops
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast31397_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Keyed on the binding flag, so a bind whose callback never arrived is still undone.
        if (audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheControl(null);
        }

        // Runs before audioCacheService is cleared below, so the bound service's changes can still
        // be saved.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (cacheServiceBinding) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31397_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a resource string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch color was found; the last real color is kept.
        if (backgroundColor != -1) {
            toolbarSwatch = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED both install the manager's
     * current list, forcing this screen's repeat mode and play order, reattach it to the service
     * and rebuild the adapter; LOADED also saves it, EXPANDED also stops the spinner. NOT_LOADED
     * starts an expansion, and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before playlist is replaced: the service counts as ours when it has no
                // list or one matching the old list, and then receives the new one.
                boolean playListIsActive = ((audioService != null && audioService.getPlaylist() == null) ||
                        (audioService != null && audioService.getPlaylist() != null &&
                                audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist newPlaylist = Podcast31397_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    attachPlaylistToService(playlist);
                    setupAdapter();
                    savePlaylist();
                    if (playListIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same test as for LOADED, again taken before the list is swapped.
                boolean isPlaylistServiceActive = ((audioService != null && audioService.getPlaylist() == null) ||
                        (audioService != null && audioService.getPlaylist() != null &&
                                audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();
                Playlist newPlaylist = Podcast31397_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    attachPlaylistToService(playlist);
                    setupAdapter();
                    if (isPlaylistServiceActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager offered no playlist.
                hideRefreshProgress();
            } else if ("net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "net.rendavo.dourous.alialqarni.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not in the
                    // enum.
                    switch (PlaylistManagerStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.rendavo.dourous.alialqarni.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.rendavo.dourous.alialqarni.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Keeps the rows in step with the cache: status changes repaint, deletion of one of this
     * list's files shows a toast, a reload of either cache file starts a new scan and repaints,
     * and cache errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "net.rendavo.dourous.alialqarni.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DELETED".equals(action)) {

                String fromUri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        playlist != null && playlist.indexOfUri(fromUri) != -1) {

                    Toast.makeText(Podcast31397.this, R.string.downloaded_file_deleted,
                                   Toast.LENGTH_LONG).show();
                }
            } else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FILENAME");
                // Only the two cache files this screen loads trigger a rescan.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                         filename.equals("Podcast31397_cache.dat"))) {

                    cacheTask = new CacheRefreshTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("net.rendavo.dourous.alialqarni.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "net.rendavo.dourous.alialqarni.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast31397.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores everything unless the service plays a list matching this screen's, then repaints on
     * state changes, moves the seek bar on position updates and shows now-playing text or errors
     * in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("net.rendavo.dourous.alialqarni.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.STATE");
                intent.getIntExtra("net.rendavo.dourous.alialqarni.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.rendavo.dourous.alialqarni.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "net.rendavo.dourous.alialqarni.extra.SEEK_POSITION", 0);
                    // The maximum is reset from the service's duration on every update, so the bar
                    // rescales when the track changes.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.formatTime(seekPosition));
                    }
                }
            } else if ("net.rendavo.dourous.alialqarni.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                setTrackTitle(audioService.getNowPlayingText());
            } else if ("net.rendavo.dourous.alialqarni.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.rendavo.dourous.alialqarni.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "net.rendavo.dourous.alialqarni.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Opens the episode screen at the tapped row through AdLoader.runWithAd, handing the playlist
     * over through the manager's current-playlist slot; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast31397_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast31397_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.runWithAd(this, new IntentRunnable(this, intent));
    }

    /**
     * Builds the row's menu with the action as group id and the row as item id. Rows that are
     * cached, local or not downloadable get play, pause, stop, rewind and delete by playback
     * state; rows still needing download get download, cancel and stream by cache status. These
     * appear only with the cache service bound; share depends only on shareEnabled.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        boolean isCurrentTrack;
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            boolean needsDownload = (item != null && item.isDownloadable() &&
                    !item.isLocalFile() && !audioCacheService.isCached(item.uri));

            if (!needsDownload) {
                isCurrentTrack = (audioService != null && playlist.matches(audioService.getPlaylist())) &&
                        playlist.isCurrent(position);
                AudioService.PlaybackState state = playlist.playbackState;
                // Example: current track playing → pause, stop and, with position above 0, rewind,
                // but no play; a row that isn't current → play, plus rewind when it has saved
                // progress.
                if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                if (isCurrentTrack) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                if (item != null && audioCacheService.isCached(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            } else {
                if (downloadsEnabled) {
                    CacheItem.CacheState status;
                    // Download is offered only when the item isn't queued, downloading, downloaded
                    // or playing; download-and-play is also withheld while it is streaming.
                    final boolean addDownloadMenuItem = (audioCacheService != null &&
                            (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING);
                    if (addDownloadMenuItem) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                final boolean addCancelDownloadMenuItem = (audioCacheService != null &&
                        audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);

                if (addCancelDownloadMenuItem) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState streamStatus;
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                final boolean canStreamEpisode = (audioCacheService != null &&
                        (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING &&
                        streamStatus != CacheItem.CacheState.DOWNLOADING &&
                        streamStatus != CacheItem.CacheState.DOWNLOADED &&
                        streamStatus != CacheItem.CacheState.PLAYING);
                if (canStreamEpisode) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                isCurrentTrack = (audioService != null && playlist.matches(audioService.getPlaylist())) &&
                        playlist.isCurrent(position);
                // For rows still needing download, pause and stop are judged by the service's live
                // state rather than the playlist's stored playback state.
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's current track, then
     * repaints the list only if something changed. It reads the activity's fields once, as it
     * starts on a background thread.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        public CacheRefreshTask() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // onStop clears the service fields and a load replaces the playlist on the main thread
            // while this runs, so the scan keeps the ones it started with.
            final Playlist playlist = Podcast31397.this.playlist;
            final AudioCacheService audioCacheService = Podcast31397.this.audioCacheService;
            final AudioService audioService = Podcast31397.this.audioService;
            boolean result = false;
            if(playlist != null && audioCacheService != null) {
                // Queued downloads are restarted only while the device is online.
                boolean canDownload = ConnectivityChecker.isOnline();

                if(audioService != null) {
                    AudioItem item;
                    boolean matchesPlaylist = playlist.matches(audioService.getPlaylist());
                    if(matchesPlaylist) {
                        item = audioService.getCurrentItem();
                    } else {
                        item = AudioItem.empty();
                    }

                    int size = playlist.size();

                    // The loop checks isCancelled on every row, so onStop's cancel ends the scan
                    // early.
                    for(int i = 0 ; i < size && !isCancelled() ; ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(item);
                            if(audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                CacheItem.CacheState status;
                                // A row flagged cached whose file is gone is unflagged; a
                                // DOWNLOADED row is flagged cached when its file exists and reset
                                // to NONE when not. Either change asks for a repaint.
                                if(cacheItem.cached) {
                                    boolean exists = cachedFileExists(audioCacheService, cacheItem.location);

                                    if(!exists) {
                                        audioCacheService.setCached(uri, false);
                                        result = true;
                                    }

                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cachedFileExists(audioCacheService, cacheItem.location);

                                    if(exists) {
                                        audioCacheService.setCached(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                status = cacheItem.state;
                                if(canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.mediaType.isLive()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }

                                } else if(status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if(!matchesPlaylist || !isCurrentItem) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The service's current row is stamped STREAMING, PLAYING or PAUSED
                            // from the live player; a stopped player leaves its status as is.
                            if(matchesPlaylist && isCurrentItem) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    result = true;
                                } else if(audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the audio service only the file checks run; playback statuses are
                    // left alone.
                    int size = playlist.size();
                    for(int i = 0 ; i < size && !isCancelled() ; ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            if(audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    boolean exists = cachedFileExists(audioCacheService, cacheItem.location);

                                    if(!exists) {
                                        audioCacheService.setCached(uri, false);
                                        result = true;
                                    }

                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cachedFileExists(audioCacheService, cacheItem.location);

                                    if(exists) {
                                        audioCacheService.setCached(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }

            } else if(playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Repaints only when the scan changed something and the task wasn't cancelled.
            if(!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts a spinner in the refresh item; before the menu is built it sets refreshProgressPending
     * so onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }

    }

    /**
     * Clears the spinner and any pending request for one, even when the item doesn't exist yet.
     */
    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshProgressPending = false;
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through
     * setCurrentPlaylist, which therefore runs before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.rendavo.dourous.alialqarni.Podcast31397.PlaylistManager.action.SAVE",
                null, this, Podcast31397_PlaylistManager.class);
        intent.putExtra("net.rendavo.dourous.alialqarni.PlaylistManager.extra.FILENAME",
                "Podcast31397_playlist.json");
        Podcast31397_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        // Ringtone setting requires external storage in the MEDIA_MOUNTED state; read-only mounts
        // fail this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing telephony service is treated as having telephony; only PHONE_TYPE_NONE reports a
     * device without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android M there is no runtime write-settings grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
}
