/*
 * Keeps an in-memory map from audio URIs to cached files, tracks each entry's download state, and
 * stores that map in named cache files. The work itself is handed to other services by intents:
 * FileDownloader downloads, AudioCacheSaver and AudioCacheLoader write and read cache files, and
 * AudioCacheUpdater takes downloads that belong to a cache file other than the current one. Their
 * results come back as local broadcasts to four inner receivers registered in onCreate. Those
 * receivers update the current cache, rebroadcast the outcome under AudioCache.broadcast actions,
 * and lower activeDownloads, which keeps the service in the foreground while downloads run. A
 * static registry maps cache file names to maps so a map can be found again when switching or
 * merging, and savingFileName, loadingFileName and pendingFileName keep saves and loads for the
 * same name from overlapping.
 */
package net.rendavo.dourous.alialqarni;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches downloaded audio files
 */
public class AudioCacheService extends Service implements CacheControl {
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Name of the cache file a save, respectively a load, is running for, or empty; a second
     * request for the same name is skipped while it is set, and the saver and loader receivers
     * ignore results naming any other file.
     */
    private String savingFileName, loadingFileName;
    /**
     * Name of the cache file the in-memory cache belongs to; it stays empty until setCurrentFile
     * or switchCache sets it, and it is the fallback for SAVE_CACHE and LOAD_CACHE requests that
     * carry no FILENAME.
     */
    private String currentFileName = "";

    /**
     * Name of a cache file whose load is started once the running save ends in success, cancel or
     * error; cleared when that load starts or when a LOADED result for it arrives.
     */
    private String pendingFileName = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Count of showForegroundNotification calls not yet matched by decrementActiveDownloads;
     * clamped at zero, and reaching zero removes the foreground notification.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight; created lazily and set back to null when emptied, so null
     * means nothing is pending.
     */
    private Set<String> downloadingFiles;

    /**
     * Wall-clock millis at which the last successful save started; compared with lastChangeTime by
     * hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Set when a save intent is sent and copied into lastSaveTime only when that save reports
     * SAVED, so a cancelled or failed save leaves the cache marked unsaved.
     */
    private long saveStartTime;
    /**
     * Stamped on every status change and after every load, which is what marks the cache as
     * needing a save.
     */
    private long lastChangeTime;

    /**
     * Registry from cache file name to map, shared by all instances and created on the first
     * registerCache; it is a ConcurrentHashMap, which rejects nulls, so registerCache removes the
     * name instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Every receiver registration and every broadcast in this class goes through it, so the
     * messages stay within the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Capacity passed to every AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize(){
        return 1024;
    }

    /**
     * Turns the cache map's delete result into a DELETED broadcast, or into an ERROR broadcast
     * whose message is the formatted unable_to_delete_file text with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener
            = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String fromUri, final String toPath, final boolean success) {
            if ( success ) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri,
                        getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Created at construction so the field is set before onCreate; onCreate replaces it only if it
     * is null or the EMPTY instance.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Optional extra listener; when non-null, each status change is forwarded to it after the
     * STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener listener;
    /**
     * Attached to the current cache; stamping lastChangeTime makes hasUnsavedChanges true, so the
     * next saveIfChanged will write the cache.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String fromUri, final CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(fromUri, status);
            if ( listener != null ) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance, through which clients
        // reach the CacheControl methods directly instead of by intents.
        return new ServiceBinder<>(this);
    }

    private void showForegroundNotification(final Notification notification){
        // Every call counts as one active download; decrementActiveDownloads undoes it when a
        // matching completion, cancel or error arrives, or at once when downloadFile queues none.
        activeDownloads++;
        // Repeated calls reuse the same id, and the PROGRESS handler notifies under that id too,
        // so all downloads share one notification that is updated in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onCreate(){
        super.onCreate();

        // Obtained before any receiver is registered, since every registration below and every
        // broadcast uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Stores the application context in ConnectivityChecker's static field before downloadFile
        // or deleteCachedFile can call isConnected.
        ConnectivityChecker.context = getApplicationContext();

        notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on older versions the audio_cache
        // channel id given to the builder has no effect.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // Low importance, no badge, lights or vibration, and hidden on the lock screen, so
            // progress is shown without alerting the user.
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Guarantees a private map before the status listener is attached, so the listener is
        // never set on the EMPTY instance.
        if ( cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // From here on every status change on the cache stamps lastChangeTime and is rebroadcast.
        cache.statusListener = statusListener;

        // Each receiver is registered at most once per instance; onDestroy unregisters it and sets
        // the field back to null.
        if ( fileDownloaderReceiver == null ) {
            // The downloader's per-URI lifecycle: started, progress, finished, cancelled and
            // failed.
            final IntentFilter intentFilter = new IntentFilter(
                    "net.rendavo.dourous.alialqarni.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if ( fileDownloaderReceiver != null ) {
                this.localBroadcastManager.registerReceiver(fileDownloaderReceiver,
                        intentFilter);
            }
        }

        if ( saverReceiver == null ) {
            // Results of saves started by startSaving.
            final IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.alialqarni.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save running, so no SAVED result matches until startSaving sets a
                // name.
                savingFileName = "";
            }
        }

        if ( loaderReceiver == null ) {
            // Results of loads started by loadFile or loadAndMerge; the MERGE_AND_DELETE extra on
            // a result tells the two kinds apart.
            final IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.alialqarni.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if ( updaterReceiver == null ) {
            // Results of the SET_DOWNLOADED requests sent by sendSetDownloaded; they carry the URI
            // under KEY and the path under PATH.
            final IntentFilter intentFilter = new IntentFilter("net.rendavo.dourous.alialqarni.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("net.rendavo.dourous.alialqarni.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null ) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy(){
        // Receivers are removed first so no late result can reach the cache while it is being
        // detached below.
        if ( fileDownloaderReceiver != null ){
            this.localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if ( saverReceiver != null ){
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if ( loaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loadingFileName = "";
        }
        if ( updaterReceiver != null ) {
            localBroadcastManager.unregisterReceiver( updaterReceiver );
            updaterReceiver = null;
        }
        // Must run before cache is set to null, because startSaving needs the current map and
        // currentFileName.
        saveIfChanged();

        // Listeners are detached because the same cache object, and caches registered under
        // earlier file names, may still be held in the static registry after the service is gone.
        if ( cache != null ) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        if ( caches != null ) {
            for ( final AudioCacheMap registered : caches.values() ) {
                if ( registered.statusListener == statusListener ) {
                    registered.statusListener = null;
                }
                if ( registered.deleteListener == deleteListener ) {
                    registered.deleteListener = null;
                }
            }
        }
        // With no cache, the CacheControl methods fall back to their defaults, such as an empty
        // path, NONE status and -1 progress, if a client still holds a binder.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(final Intent intent){
        // Returning true asks the system to call onRebind when clients bind again; onRebind is not
        // overridden, so the default runs.
        return true;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent){
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The action is compared with each AudioCache action string in turn; an unknown action
        // does nothing and only START_NOT_STICKY is returned.
        final String action = intent.getAction();
        if ( action.equals("net.rendavo.dourous.alialqarni.AudioCache.action.START") ) {
            // Nothing to do
        } else if ( action.equals("net.rendavo.dourous.alialqarni.AudioCache.action.SAVE_CACHE") ) {
            // An absent or empty FILENAME falls back to currentFileName; if that is empty too, the
            // name stays null or empty and startSaving ignores it, so nothing is saved.
            @Nullable String fileName
                    = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FILENAME");
            if ( fileName == null || fileName.length() == 0) {
                if ( currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED, as sent by saveCacheIfChanged, the save is skipped when no
            // status changed since the last successful save started.
            final boolean onlyIfChanged
                = intent.getBooleanExtra("net.rendavo.dourous.alialqarni.extra.ONLY_IF_CHANGED", false);
            if ( !onlyIfChanged || hasUnsavedChanges() ) {
                saveFile(fileName);
            }
        } else if ( action.equals("net.rendavo.dourous.alialqarni.AudioCache.action.LOAD_CACHE") ) {
            // Same fallback to currentFileName as SAVE_CACHE; loadFile ignores a null or empty
            // result.
            @Nullable String fileName
                    = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FILENAME");
            if ( fileName == null || fileName.length() == 0) {
                if ( currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadFile(fileName);
        } else if ( action.equals("net.rendavo.dourous.alialqarni.AudioCache.action.SET_ITEM") ) {
            // Nothing to do
        } else if ( action.equals("net.rendavo.dourous.alialqarni.AudioCache.action.DOWNLOAD") ) {
            // The autoplay PendingIntent rides along as a parcelable extra and is fired later by
            // whichever receiver sees the download complete.
            downloadFile(
                    intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI"),
                    intent.getBooleanExtra("net.rendavo.dourous.alialqarni.extra.OVERWRITE", false),
                    intent.getBooleanExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY_INTENT"));
        } else if ( action.equals("net.rendavo.dourous.alialqarni.AudioCache.action.DELETE") ) {
            // A missing FROM_URI makes deleteCachedFile return false without doing anything.
            deleteCachedFile(intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI"));
        }

        // Not sticky: if the process is killed the service is not restarted to redeliver this
        // command.
        return START_NOT_STICKY;
    }

    /**
     * ArraySet keeps one entry per URI, so adding a URI twice still needs only one
     * removeDownloading to clear it.
     */
    private void addDownloading(final String fromUri){
        if ( downloadingFiles == null ) {
            downloadingFiles = new ArraySet<>();
        }
        downloadingFiles.add(fromUri);
    }

    /**
     * Null-safe; dropping the set when it becomes empty lets isPending short-circuit on null.
     */
    private void removeDownloading(final String fromUri){
        if ( downloadingFiles != null ) {
            downloadingFiles.remove(fromUri);
            if ( downloadingFiles.isEmpty() ) {
                downloadingFiles = null;
            }
        }
    }

    /**
     * True only for a non-null URI that was queued by downloadFile or reported DOWNLOADING and has
     * not yet been removed by completion, cancel or error.
     */
    final boolean isPending(final String fromUri){
        return (downloadingFiles != null && fromUri != null && downloadingFiles.contains(fromUri));
    }

    /**
     * Example: two downloads raise the count to 2; the first completion lowers it to 1 and nothing
     * else happens; the second lowers it to 0, which saves the cache if it changed and takes the
     * service out of the foreground, removing the notification.
     */
    private void decrementActiveDownloads(){
       activeDownloads--;
       if ( activeDownloads <= 0 ) {
           activeDownloads = 0;
           saveIfChanged();
           stopForeground(true);
       }
    }

    /**
     * Applies the downloader's broadcasts to the current cache. An event is used when it names the
     * current cache file as its source or when the current cache already has an entry for the URI;
     * other events are dropped, except DOWNLOADED, which is also forwarded to the cache file it
     * came from.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Name of the cache file that was current when the download or cancel was requested,
            // as put in by downloadFile and cancelDownload.
            final @Nullable String sourceCacheFile
                = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so such events are applied only if cache.hasEntry
            // finds the URI.
            final boolean sourceIsCurrentCache
                = (sourceCacheFile != null && sourceCacheFile.equals(currentFileName));

            // Puts the URI in the pending set, so isPending sees it until completion, cancel or
            // error, and tells clients the target path.
            if ( "net.rendavo.dourous.alialqarni.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if ( sourceIsCurrentCache || cache.hasEntry(fromUri) ){
                        final String toPath = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addDownloading(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // setStatus goes through statusListener, so lastChangeTime is stamped and
            // STATUS_CHANGE is broadcast before the autoplay intent fires and before DOWNLOADED is
            // sent.
            if ( "net.rendavo.dourous.alialqarni.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if ( sourceIsCurrentCache || cache.hasEntry(fromUri) ) {
                        final String toPath = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.TO_PATH");
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Read before removeDownloading below, because isPending is false
                        // afterwards; it decides whether this completion releases one active
                        // download.
                        boolean wasActiveDownload = sourceIsCurrentCache || isPending(fromUri);

                        if ( intent.getBooleanExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY", false) ) {
                            final PendingIntent autoPlayIntent
                                    = intent.getParcelableExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY_INTENT");
                            if ( autoPlayIntent != null ) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as complete.
                                    autoPlayIntent.send();
                                } catch( PendingIntent.CanceledException ignored ) {}
                            }
                        }

                        removeDownloading(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if ( wasActiveDownload ) {
                            decrementActiveDownloads();
                        }
                    }
                    // Runs whether or not the event was applied above; when the source is missing,
                    // sendSetDownloaded drops it because it needs a non-empty cache file name, URI
                    // and path.
                    if ( !sourceIsCurrentCache ){
                        // File was not downloaded for the current cache file
                        final String toPath = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.TO_PATH");
                        sendSetDownloaded(sourceCacheFile, fromUri, toPath, intent);
                    }
                }
            }

            // Only the notification changes; no progress value is stored in the cache here.
            if ( "net.rendavo.dourous.alialqarni.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if ( sourceIsCurrentCache || cache.hasEntry(fromUri) ) {
                        final long progress
                            = intent.getLongExtra("net.rendavo.dourous.alialqarni.extra.PROGRESS_BYTES", 0);
                        final long total
                            = intent.getLongExtra("net.rendavo.dourous.alialqarni.extra.TOTAL_BYTES", 0);
                        final String toPath
                            = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.TO_PATH");

                        // Shows just the last path segment of the target, or nothing when TO_PATH
                        // is missing.
                        final String fileName;
                        if ( toPath != null ){
                            fileName = getFileName(toPath);
                        } else {
                            fileName = "";
                        }
                        // Uses the one shared builder, so the progress bar set here also stays on
                        // it for the next notification built from it.
                        final Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                        // Posted under the foreground notification's id, so it replaces that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // The status becomes CANCELLED whenever the event applies; pending bookkeeping is
            // undone only when the event names the current cache file or the URI was pending.
            if ( "net.rendavo.dourous.alialqarni.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if ( sourceIsCurrentCache || cache.hasEntry(fromUri) ){
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (sourceIsCurrentCache || isPending(fromUri)) {
                            removeDownloading(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }

            // Like CANCELLED, but clients are also told of the error before the pending
            // bookkeeping is undone.
            if ( "net.rendavo.dourous.alialqarni.FileDownloader.broadcast.ERROR".equals(action) ) {
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if ( sourceIsCurrentCache || cache.hasEntry(fromUri) ){
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        final String errorMessage
                            = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is passed on under ERROR_MESSAGE;
                        // otherwise the generic error broadcast with an empty FILE is sent.
                        if ( errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            errorIntent.putExtra("net.rendavo.dourous.alialqarni.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", fromUri);

                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if ( sourceIsCurrentCache || isPending(fromUri) ) {
                            removeDownloading(fromUri);
                            decrementActiveDownloads();
                        }
                    }
                }
            }
        }
    }

    /**
     * A non-null map is stored under the name, replacing any earlier one; a null map removes the
     * name. Null or empty names are ignored, and the registry is created on first use.
     */
    public static void registerCache(@Nullable final String fileName,
                                     @Nullable final AudioCacheMap cache){
        if ( fileName != null && fileName.length() > 0){
            if ( caches == null ) {
                caches = new ConcurrentHashMap<>();
            }
            if ( caches != null ) {
                if ( cache != null ){
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or for a name never
     * registered.
     */
    public static AudioCacheMap getRegisteredCache(@Nullable final String fileName){
        AudioCacheMap cache = null;
        if ( fileName != null && fileName.length() > 0) {
            if ( caches != null ) {
                cache = caches.get(fileName);
            }
        }
        return cache;
    }

    /**
     * Handles results for downloads handed to another cache file. The autoplay intent arrives
     * through the extras sendSetDownloaded copied, and DOWNLOADED is broadcast whether or not the
     * URI was pending here; only a pending URI releases an active download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ( "net.rendavo.dourous.alialqarni.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.PATH");
                    if ( intent.getBooleanExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY", false) ) {
                        final PendingIntent autoPlayIntent
                                = intent.getParcelableExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY_INTENT");
                        if ( autoPlayIntent != null ) {
                            try {
                                autoPlayIntent.send();
                            } catch( PendingIntent.CanceledException ignored ) {}
                        }
                    }
                    // Both branches broadcast; the pending branch also clears the URI and lowers
                    // activeDownloads.
                    if ( isPending(fromUri) ){
                        removeDownloading(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        decrementActiveDownloads();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ( "net.rendavo.dourous.alialqarni.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ){
                // Cancel and error of an update send no broadcast; they only release the URI if
                // this instance was tracking it.
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.KEY");
                if ( fromUri != null && fromUri.length() > 0 ) {
                    if (isPending(fromUri)) {
                        removeDownloading(fromUri);
                        decrementActiveDownloads();
                    }
                }
            } else if ( "net.rendavo.dourous.alialqarni.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                final String fromUri = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.KEY");
                if ( fromUri != null && fromUri.length() > 0 ) {
                    if (isPending(fromUri)) {
                        removeDownloading(fromUri);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Acts only on results whose FILENAME equals savingFileName, so results of an older save or of
     * a save started elsewhere are ignored. Each of the three outcomes clears savingFileName and
     * then starts any load waiting in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ( "net.rendavo.dourous.alialqarni.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                final String fileName = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FILENAME");
                // Success records the time this save started as lastSaveTime, so status changes
                // made while it ran still count in hasUnsavedChanges.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Success
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    // Cleared so the same name can be saved again.
                    savingFileName = "";
                    // loadFile clears pendingFileName itself when it starts the load; the reset on
                    // the next line matters when the load was skipped because that name is already
                    // loading.
                    if ( pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ( "net.rendavo.dourous.alialqarni.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                final String fileName = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ( pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            // A failed save sends the generic ERROR broadcast with an empty FILE rather than
            // naming the file.
            if ( "net.rendavo.dourous.alialqarni.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                final String fileName = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ( pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Separates merge loads, flagged MERGE_AND_DELETE by loadAndMerge, from ordinary loads started
     * by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ( "net.rendavo.dourous.alialqarni.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                final String fileName = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // A merge load folds the loaded file's map into the current cache and deletes
                    // the file; loadingFileName is left alone because loadAndMerge does not set
                    // it.
                    if ( intent.getBooleanExtra("net.rendavo.dourous.alialqarni.extra.MERGE_AND_DELETE", false) ){
                        if ( mergeAndDelete(fileName) ) {
                            // Success
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if ( fileName.equals(currentFileName) ) {
                        // With merge, the map registered for this name becomes current and the
                        // previous map is merged into it.
                        switchCache(fileName, true);
                        if ( fileName.equals(pendingFileName) ) {
                            pendingFileName = "";
                        }
                        // Success
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }

            if ( "net.rendavo.dourous.alialqarni.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                final String fileName = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FILENAME");
                // For a merge load the missing file is remembered in preferences so that
                // loadAndMerge skips it from then on.
                if ( intent.getBooleanExtra("net.rendavo.dourous.alialqarni.extra.MERGE_AND_DELETE", false) ){
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ( "net.rendavo.dourous.alialqarni.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                final String fileName = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ( "net.rendavo.dourous.alialqarni.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                final String fileName = intent.getStringExtra("net.rendavo.dourous.alialqarni.extra.FILENAME");
                // Errors of merge loads are dropped without a broadcast.
                if ( !intent.getBooleanExtra("net.rendavo.dourous.alialqarni.extra.MERGE_AND_DELETE", false) ){
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Changes and saves are compared by wall-clock millis; a status change within the same
     * millisecond as the start of a save does not count as unsaved.
     */
    private boolean hasUnsavedChanges(){
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFileName; startSaving ignores an empty name, so nothing is written before
     * a current file is set.
     */
    private void saveIfChanged(){
        if ( hasUnsavedChanges() ){
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Saves the cache directly when the service is known, otherwise asks the service to save it
     */
    static void saveCacheIfChanged(final Context context, @Nullable final AudioCacheService service){
        if ( service != null ) {
            service.saveIfChanged();
            return;
        }
        // Names this class explicitly and uses the application context; ONLY_IF_CHANGED makes
        // onStartCommand check hasUnsavedChanges, and with no FILENAME it saves under
        // currentFileName.
        final Intent saveIntent = new Intent("net.rendavo.dourous.alialqarni.AudioCache.action.SAVE_CACHE", null,
                context.getApplicationContext(), AudioCacheService.class);
        saveIntent.putExtra("net.rendavo.dourous.alialqarni.extra.ONLY_IF_CHANGED", true);
        context.startService(saveIntent);
    }

    private void saveFile(@Nullable final String fileName){
        startSaving(fileName, cache);
    }

    /**
     * A request for the name already being saved is skipped; a different name replaces
     * savingFileName, so only the latest save's result is acted on.
     */
    private void startSaving(final String fileName, final AudioCacheMap cache){
        if ( fileName != null && fileName.length() > 0 && cache != null ) {
            if ( !fileName.equals(savingFileName) ) {
                final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the file name, so the map to save is published in the
                // static registry under that name before the saver starts.
                registerCache(fileName, cache);
                saveIntent.putExtra("net.rendavo.dourous.alialqarni.extra.FILENAME", fileName);
                savingFileName = fileName;
                // Taken just before the save starts; any status change after this instant keeps
                // hasUnsavedChanges true even after SAVED arrives.
                saveStartTime = System.currentTimeMillis();
                // Started as a foreground service, so on Android O and later the started service
                // has to call startForeground shortly after it starts.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * With no registered cache for the name, a fresh cache is created and registered and the
     * file is loaded; its LOADED broadcast then calls back here and finds the registered cache.
     * With andMerge, entries of the previous cache are merged into the one switched to.
     */
    private void switchCache(final String fileName, final boolean andMerge){
        AudioCacheMap newCache = getRegisteredCache(fileName);
        if ( newCache == null ) {
            // No registered cache for this file yet
            final AudioCacheMap oldCache = cache;
            // The fresh map gets both listeners before it becomes the registered map for the name.
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            if ( andMerge && oldCache != null ) {
                cache.mergeFrom(oldCache);
            }
            registerCache(fileName, cache);
            // Load cache from its file
            loadFile(fileName);
        } else {
            // Listeners are reattached because an earlier onDestroy may have cleared them on a
            // registered map.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // Skipped when the registered map is already current, so a map is never merged into
            // itself.
            if ( andMerge && cache != null && newCache != cache ) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }

        // Set in both branches after the swap, so a LOADED result for this name passes the
        // currentFileName check in the loader receiver.
        currentFileName = fileName;
    }

    /**
     * A second call for the name held in loadingFileName is ignored until a matching loader result
     * clears it.
     */
    final void loadFile(@Nullable final String fileName){
        if ( fileName != null && fileName.length() > 0) {
            if ( !fileName.equals(loadingFileName) ) {
                // Not already loading the same file
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("net.rendavo.dourous.alialqarni.extra.FILENAME", fileName);
                loadingFileName = fileName;
                // A plain startService, whereas saves and updater requests are started as
                // foreground services.
                startService(loadIntent);
                if ( fileName.equals(pendingFileName) ) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Makes the map registered for the loaded file current, merging the old current map into it,
     * re-registers it under currentFileName, deletes the file, flags it not found and drops its
     * registry entry. Returns true only when the name differs from the current one and a map is
     * registered for it.
     */
    private boolean mergeAndDelete(@Nullable final String fileName){
        boolean merged = false;
        if ( fileName != null && fileName.length() > 0) {
            if ( !fileName.equals(currentFileName) ) {
                final AudioCacheMap newCache = getRegisteredCache(fileName);
                if ( newCache != null ) {
                    if ( newCache != null ) {
                        newCache.deleteListener = deleteListener;
                        newCache.statusListener = statusListener;
                        if ( newCache != cache && cache != null ) {
                            newCache.mergeFrom(cache);
                        }
                        cache = newCache;
                        // The merged map now belongs to the current file name; the loaded name is
                        // unregistered below.
                        registerCache(currentFileName, cache);
                    }

                    // The file is resolved by name in the app's private files directory through
                    // getFileStreamPath.
                    final File file = getFileStreamPath(fileName);
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                        final FileDeleteTask deleteTask
                                = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(final boolean success) {
                            }
                        });
                        deleteTask.execute(path);
                    }
                    // Flagged whether or not deletion succeeded, so loadAndMerge will not load
                    // this file again.
                    markNotFound(this, fileName);
                    registerCache(fileName, null);

                    merged = true;
                }
            }
        }

        return merged;
    }

    /**
     * Stores a not-found flag under the key notfound_ followed by the file name in this service's
     * private preferences; apply writes it in the background.
     */
    private static void markNotFound(final Context context, final String fileName){
        if ( fileName != null && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if ( prefs != null ) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();

                if ( prefsEditor != null ) {
                    prefsEditor.putBoolean("notfound_" + fileName, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Built once per instance on the audio_cache channel created in onCreate; later calls get the
     * same builder, so callers set the content text each time.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if ( notificationBuilder == null ){
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle( getString(R.string.status_downloading) )
                    .setCategory( Notification.CATEGORY_SERVICE )
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    public final String getCacheDirectory(){
        // Empty when no cache is set.
        String dir = "";
        if ( cache != null ) {
            dir = cache.getDirectory();
        }
        return dir;
    }

    /**
     * Returns the text after the last slash or, if there is none, after the last backslash.
     * Example: a/b/c.mp3 gives c.mp3; text with neither separator is returned whole, and null
     * gives an empty string.
     */
    final static String getFileName(final String fromUri){
        String filename = "";
        if ( fromUri != null ) {
            filename = fromUri;
            int index = filename.lastIndexOf('/');
            if (index < 0) {
                index = filename.lastIndexOf('\\');
            }
            if ( index >= 0 ) {
                filename = filename.substring(index + 1);
            }
        }
        return filename;
    }

    /**
     * Does nothing for the name already current. For the first file set, the existing map is
     * merged into it; when moving from another file, the old map is registered and saved under its
     * own name first, then the switch is made without merging.
     */
    public final void setCurrentFile(final String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if ( currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                } else {
                    // Registering before the save keeps the old map reachable by name after
                    // switchCache replaces the cache field.
                    registerCache(currentFileName, cache);
                    saveFile(currentFileName);
                }
            }
            // Also reached when cache is null, in which case nothing is saved and nothing is
            // merged.
            switchCache(fileName, false);
        }
    }

    /**
     * Skips files flagged not found and the current file; otherwise asks the loader to load the
     * file with MERGE_AND_DELETE, whose LOADED result mergeAndDelete handles. loadingFileName is
     * not set, so several merge loads can run at the same time.
     */
    public final void loadAndMerge(final String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if ( fileName.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService", MODE_PRIVATE);
                if ( prefs != null ) {
                    notFound = prefs.getBoolean("notfound_" + fileName,
                            false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("net.rendavo.dourous.alialqarni.extra.FILENAME", fileName);
                loadIntent.putExtra("net.rendavo.dourous.alialqarni.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    public final boolean hasEntry(String fromUri) {
        return (cache != null && cache.hasEntry(fromUri));
    }

    public final boolean isCached(String fromUri) {
        return (cache != null && cache.isCached(fromUri));
    }

    public final boolean download(String fromUri, boolean autoPlay) {
        // Same as downloadFile without overwrite and without an autoplay intent.
        return downloadFile(fromUri, false, autoPlay, null);
    }

    /**
     * Does nothing unless the cache file name, key and path are all non-empty. The downloader's
     * extras are copied first, so flags such as AUTOPLAY and AUTOPLAY_INTENT travel along, and the
     * three explicit extras then override any copies.
     */
    final void sendSetDownloaded(@Nullable final String audioCacheFilename,
                                 @Nullable final String key,
                                 @Nullable final String path,
                                 @Nullable final Intent intent){
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
            && key != null && !key.isEmpty()
            && path != null && !path.isEmpty()) {
            final Intent updaterIntent = new Intent( "net.rendavo.dourous.alialqarni.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
            if ( intent != null ) {
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("net.rendavo.dourous.alialqarni.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            updaterIntent.putExtra("net.rendavo.dourous.alialqarni.extra.KEY", key);
            updaterIntent.putExtra("net.rendavo.dourous.alialqarni.extra.PATH", path);
            // Started as a foreground service, with the same Android O rule as the saver.
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Returns true when the URI is already pending, when a download is queued, or when the file is
     * already cached and present; returns false for a null cache, a null or empty URI, or no
     * connection.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoPlay,
                                @Nullable final PendingIntent autoPlayIntent) {
        boolean success = false;
        if ( isPending(fromUri) ){
            // Already pending
            success = true;
        } else {
            // The foreground notification is shown before the URI, cache and connectivity checks;
            // when this call queues no download (false returned or the file already cached),
            // activeDownloads is lowered again at the end of this branch.
            final Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            showForegroundNotification(notification);

            if ( cache != null && fromUri != null && fromUri.length() > 0) {
                // A download is needed when overwrite is asked, the entry is not cached, it has no
                // path, or no file exists at its path; otherwise the entry is set READY and
                // ALREADY_IN_CACHE is broadcast with the path.
                if ( overwrite || !cache.isCached(fromUri)
                        || cache.getFilePath(fromUri).length() == 0
                        || !new File( cache.getFilePath(fromUri) ).exists() ) {
                    // With no connection nothing is queued and false is returned; the
                    // foreground count raised above is lowered again below.
                    if ( ConnectivityChecker.isConnected() ) {
                        // QUEUED goes through statusListener, so lastChangeTime moves and
                        // STATUS_CHANGE is broadcast.
                        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                        // The cache directory is created if it is missing, before the target path
                        // is chosen.
                        new File(cache.getDirectory()).mkdirs();
                        // A fresh path is created and stored even when overwriting, and the stored
                        // path is what TO_PATH carries.
                        String path = cache.createFilePath(fromUri);
                        cache.setFilePath(fromUri, path);
                        final Intent downloadService
                            = new Intent(this, FileDownloader.class);

                        downloadService.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", fromUri);
                        downloadService.putExtra("net.rendavo.dourous.alialqarni.extra.TO_PATH",
                            cache.getFilePath(fromUri));
                        downloadService.putExtra("net.rendavo.dourous.alialqarni.extra.ACCEPT_HEADER", "audio/*");
                        downloadService.putExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY", autoPlay);
                        // The current file name travels with the download, so its broadcasts can
                        // be matched to this cache file, or passed on through sendSetDownloaded if
                        // the current file has changed in the meantime.
                        downloadService.putExtra("net.rendavo.dourous.alialqarni.extra.AUDIO_CACHE_FILENAME",
                            currentFileName);
                        downloadService.putExtra("net.rendavo.dourous.alialqarni.extra.TIMESTAMP",
                            System.currentTimeMillis());
                        if ( autoPlayIntent != null ) {
                            downloadService.putExtra("net.rendavo.dourous.alialqarni.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                        }
                        downloadService.putExtra("net.rendavo.dourous.alialqarni.extra.OVERWRITE", false);
                        ArrayList<String> badTypes = new ArrayList<>();
                        badTypes.add("text/html");
                        downloadService.putStringArrayListExtra(
                            "net.rendavo.dourous.alialqarni.extra.UNACCEPTABLE_MIME_TYPES",
                            badTypes
                        );

                        startService(downloadService);

                        // Added after startService so that the isPending check below is true and
                        // the foreground count stays raised for this download.
                        addDownloading(fromUri);
                        success = true;
                    }
                } else {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, cache.getFilePath(fromUri));
                    success = true;
                }
            }
            // Balances showForegroundNotification on each path that queued nothing: already
            // cached, no connection, null cache, or null or empty URI.
            if ( !isPending(fromUri) ) {
                decrementActiveDownloads();
            }
        }

        return success;
    }

    /**
     * Sends a CANCEL to the downloader only for entries in QUEUED or DOWNLOADING state; the
     * outcome arrives later as a CANCELLED broadcast to the downloader receiver.
     */
    public final void cancelDownload(final String fromUri) {
        if ( cache != null && fromUri != null && fromUri.length() > 0 ) {
            final CacheItem.CacheState status = cache.getStatus(fromUri);
            if ( status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING ) {
                final Intent cancelIntent = new Intent("net.rendavo.dourous.alialqarni.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("net.rendavo.dourous.alialqarni.extra.TIMESTAMP",
                        System.currentTimeMillis());
                cancelIntent.putExtra("net.rendavo.dourous.alialqarni.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public final int getProgress(String fromUri) {
        // Returns -1 when no cache is set.
        int ret = -1;

        if ( cache != null ) {
            ret = cache.getProgress(fromUri);
        }

        return ret;
    }

    public final void setProgress(String fromUri, int value) {
        if ( cache != null ) {
            cache.setProgress(fromUri, value);
        }
    }

    public final void setProgressAndStatus(String fromUri, int value, CacheItem.CacheState status) {
        if ( cache != null ) {
            cache.setProgressAndStatus(fromUri, value, status);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if ( cache != null ) {
            cache.setStatus(fromUri, status);
        }
    }

    public final CacheItem getItem(String fromUri) {
        // Returns CacheItem.empty() when no cache is set.
        CacheItem item = CacheItem.empty();
        if ( cache != null ) {
            item = cache.getItem(fromUri);
        }

        return item;
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        // Returns NONE when no cache is set.
        CacheItem.CacheState status
                = CacheItem.CacheState.NONE;
        if ( cache != null ) {
            status = cache.getStatus(fromUri);
        }

        return status;
    }

    public final void setCached(String fromUri, boolean payloadCached){
        if ( cache != null ) {
            cache.setCached(fromUri, payloadCached);
        }
    }

    public final String getFilePath(String fromUri) {
        String path = "";
        if ( cache != null ) {
            path = cache.getFilePath(fromUri);
        }

        return path;
    }

    public final String getLocation(String fromUri) {
        String loc = "";

        if ( cache != null ) {
            loc = cache.getLocation(fromUri);
        }

        return loc;
    }

    /**
     * Returns false when there is no cache, URI or connection, or when the entry is not cached;
     * otherwise true, although deletion of an existing file runs asynchronously and reports
     * through a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(@Nullable final String fromUri) {
        boolean success = false;
        if ( cache == null || fromUri == null || fromUri.length() == 0) {
            return success;
        } else if ( !ConnectivityChecker.isConnected() ) {
            return success;
        } else if ( !cache.isCached(fromUri) ){
            return success;
        }
        final String path = cache.getFilePath(fromUri);
        if ( path != null && path.length() > 0) {
            // When the file is already gone, the entry is unmarked at once and no DELETED
            // broadcast is sent.
            if ( new File(path).exists() ) {
                final FileDeleteTask deleteTask
                        = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onComplete(final boolean success) {
                        // Runs when the delete task finishes; cache is checked again because
                        // onDestroy may have set it to null meanwhile.
                        if ( success ) {
                            if ( cache != null ) {
                                cache.setCached(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                            }
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });

                deleteTask.execute(path);
            } else {
                cache.setCached(fromUri, false);
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
            }
        }
        success = true;

        return success;
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no specific text is
     * available.
     */
    final void broadcastError(){
        final Intent intent = new Intent();
        intent.setAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("net.rendavo.dourous.alialqarni.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName){
        final Intent intent = new Intent();
        intent.setAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("net.rendavo.dourous.alialqarni.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String fromUri,
                                     final String errorMessage){
        final Intent intent = new Intent();
        intent.setAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("net.rendavo.dourous.alialqarni.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so receivers compare strings.
     */
    final void broadcastStatus(final String fromUri,
                               final CacheItem.CacheState status){
        final Intent intent = new Intent();
        intent.setAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("net.rendavo.dourous.alialqarni.extra.STATUS", status.name());
        intent.putExtra("net.rendavo.dourous.alialqarni.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(final String fromUri,
                                    final String toPath){
        final Intent intent = new Intent();
        intent.setAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", fromUri);
        intent.putExtra("net.rendavo.dourous.alialqarni.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri,
                                   final String toPath){
        final Intent intent = new Intent();
        intent.setAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", fromUri);
        intent.putExtra("net.rendavo.dourous.alialqarni.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final @Nullable String fileName){
        final Intent intent = new Intent();
        intent.setAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("net.rendavo.dourous.alialqarni.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(final @Nullable String fileName){
        final Intent intent = new Intent();
        intent.setAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("net.rendavo.dourous.alialqarni.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri,
                                final String toPath){
        final Intent intent = new Intent();
        intent.setAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", fromUri);
        intent.putExtra("net.rendavo.dourous.alialqarni.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(final String fromUri,
                                       final String toPath){
        final Intent intent = new Intent();
        intent.setAction("net.rendavo.dourous.alialqarni.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("net.rendavo.dourous.alialqarni.extra.FROM_URI", fromUri);
        intent.putExtra("net.rendavo.dourous.alialqarni.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }
}
