/*
 * Keeps a map of audio cache entries for one named cache file and coordinates downloading, saving,
 * loading and merging those entries by starting helper services and listening for their local
 * broadcasts. Requests arrive either as start-command actions or as direct calls through the bound
 * service, and both act on the current map, which is also kept in a static table keyed by cache
 * file name because the saver and loader intents carry only that name. Four receivers take the
 * helpers' results, update item states, track pending downloads and a running count that keeps the
 * service in the foreground, and rebroadcast each outcome under the service's own actions. A save
 * is due whenever the last status change is newer than the start of the last confirmed save.
 */
package com.mivorio.dev722938.app819171;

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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev722938.app819171.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements InfoLoader {
    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates, here
     * in the constructor, in onCreate and in setCurrent.
     */
    static int getLruSize() { return 1024; }

    // cache file name -> AudioCacheMap
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate; every outgoing broadcast and all four receivers go through it, so the
     * traffic stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Map for the file named by currentFile; setCurrent and a merge-mode load replace it, and
     * onDestroy detaches its listeners before setting it to null.
     */
    private AudioCacheMap currentMap;
    /**
     * currentFile and pendingFile start empty, while savingFile and loadingFile are set empty in
     * onCreate when their receivers register. Each of the last two names the file whose save or
     * load is running, so a second request for it is skipped and results for any other name are
     * ignored. A non-empty pendingFile is loaded once the running save ends.
     */
    private String currentFile = "", savingFile, loadingFile, pendingFile = "";

    /**
     * Each receiver is registered in onCreate only while its field is null, and onDestroy
     * unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set on every status change and after each load; hasChanged compares it with lastSaveTime.
     * For example, a change at 5000 ms after a save confirmed as started at 4000 ms means a save
     * is due.
     */
    private long lastChangeTime;
    /**
     * Assigned only in the saver receiver, to saveStartTime, so it marks the start of the last
     * save confirmed for savingFile.
     */
    private long lastSaveTime;
    // When the running save started; a change after it is not in that save
    private long saveStartTime;
    /**
     * URIs whose downloads this service is following; addPending creates the set on first use and
     * every removal site sets it back to null once it empties, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented only when a download is really started, and decremented on completion, cancel or
     * error. It is clamped at zero, and reaching zero triggers saveIfChanged and drops the
     * foreground notification.
     */
    private int activeDownloads;

    /**
     * Counts the new download and promotes the service to the foreground under the notification id
     * that progress updates reuse, so progress replaces this notification in place instead of
     * adding another one.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Given to every map the service creates or adopts, so a deletion the map reports becomes a
     * DELETED broadcast, or an error broadcast that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean successful) {
            if( successful )
                broadcastDeleted(key, path);
            else
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Optional extra observer; the status listener calls it after broadcasting and checks it for
     * null first.
     */
    private AudioCacheStatusListener listener;

    /**
     * Attached to each map the service adopts. Every state change first stamps lastChangeTime,
     * which is what makes hasChanged true, and then broadcasts the state's enum name together with
     * the key.
     */
    private AudioCacheStatusListener statusListener = new AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev722938.app819171.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev722938.app819171.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev722938.app819171.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    };

    /**
     * Creates the table on first use and ignores a null or empty name. A null map removes the
     * entry, and the branch is needed because ConcurrentHashMap rejects null values and put would
     * throw.
     */
    public static void setCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (map != null)
                cacheMaps.put(file, map);
            else
                cacheMaps.remove(file);
        }
    }

    /**
     * Returns null for a null or empty name, and before any map has been stored.
     */
    public static AudioCacheMap getCacheMap(String file) {
        return (file != null && file.length() > 0 && cacheMaps != null) ? cacheMaps.get(file) : null;
    }

    /**
     * Reads a per-file flag from the service's private preferences under the key notfound_
     * followed by the file name; the result is false when the flag is unset or the name is null or
     * empty.
     */
    private static boolean isNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                return prefs.getBoolean("notfound_" + file, false);
        }
        return false;
    }

    /**
     * Sets that flag with apply, which writes in the background; once it is set, mergeAndDelete
     * skips the file.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFile only when a change is newer than the last confirmed
     * save start; startSaver refuses the save if currentFile is empty.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, currentMap);
        }
    }

    /**
     * Skips a null or empty key, a null map, or the key already being saved, so at most one save
     * runs per file name at a time. The map goes into the shared table before the intent is sent
     * because the intent carries only the name. saveStartTime is taken before the save starts, so
     * any change made during the save stays newer than it.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0 && map != null && !key.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            setCacheMap(key, map);
            intent.putExtra("com.mivorio.dev722938.app819171.extra.FILENAME", key);
            savingFile = key;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes key the current file. If the table already holds a map for key, that map is adopted,
     * and with addPending set the entries of the previous current map are merged into it.
     * Otherwise a fresh empty map is registered under key and a load is started; when that load
     * reports back, the loader receiver calls this method again with addPending true.
     */
    private void setCurrent(String key, boolean addPending) {
        // Check if map already exists - could have been loaded from file earlier
        AudioCacheMap map = getCacheMap(key);
        if (map == null) {
            // If not, create new empty one
            currentMap = new AudioCacheMap(getLruSize(), deleteListener);
            currentMap.statusListener = statusListener;
            setCacheMap(key, currentMap);
            // Load existing cache file (if any)
            loadFile(key);
        }
        else {
            // Listeners are reattached so that changes on the adopted map still stamp
            // lastChangeTime and reach the broadcasts and delete handling.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // Merge the current map into the found one
            if (addPending && currentMap != null && map != currentMap)
                map.merge(currentMap);
            currentMap = map;
        }
        currentFile = key;
    }

    /**
     * Starts the loader for key unless key is empty or that file is already loading. loadingFile
     * holds the name until a loaded, cancelled or error result for it clears it. A pendingFile
     * equal to key is cleared here because this load covers it.
     */
    final void loadFile(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev722938.app819171.extra.FILENAME", key);
            loadingFile = key;
            startService(intent);
            if (key.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Strictly greater: when the change time equals the save start, the map counts as unchanged.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and then reused, so each progress update only swaps the text and progress on the
     * same builder. Its channel id is the one onCreate registers on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A map exists from construction with the delete listener already set; onCreate attaches the
     * status listener to it.
     */
    public AudioCacheService() {
        super();
        currentMap = new AudioCacheMap(getLruSize(), deleteListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.setContext(this);
        // Points AudioCacheMap's directory, set through a static call, at an audio folder inside
        // the app's cache directory.
        AudioCacheMap.setDirectory(new File(getCacheDir(), "audio").getPath());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. This one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration. Its id has to match the id the
        // notification builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // EMPTY is compared by identity; a missing or shared empty map is replaced so the status
        // listener is never attached to it.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(getLruSize(), deleteListener);
        currentMap.statusListener = statusListener;

        if( downloaderReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app819171.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev722938.app819171.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev722938.app819171.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev722938.app819171.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev722938.app819171.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if( saverReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app819171.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev722938.app819171.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev722938.app819171.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // With the receiver newly registered, no save counts as running.
            savingFile = "";
        }

        if( loaderReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app819171.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev722938.app819171.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev722938.app819171.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev722938.app819171.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Likewise, no load counts as running.
            loadingFile = "";
        }

        if( updaterReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app819171.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev722938.app819171.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev722938.app819171.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new binder that wraps this service, which is how bound callers
        // reach the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because the action is compared without a null
        // check.
        String action = intent.getAction();

        // START only needs the service to be running, so it does nothing further.
        if (action.equals("com.mivorio.dev722938.app819171.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev722938.app819171.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FILENAME");
            // A missing or empty file name falls back to currentFile; when both are empty,
            // startSaver refuses the empty key and nothing is saved.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
                file = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev722938.app819171.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED absent or false, the save runs even without changes, though
            // startSaver still skips a file that is already being saved.
            if (!onlyIfChanged || hasChanged())
                saveFile(file);
        }
        else if (action.equals("com.mivorio.dev722938.app819171.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
                file = currentFile;
            // loadFile also drops an empty name, or a name that is already loading.
            loadFile(file);
        }
        else if (action.equals("com.mivorio.dev722938.app819171.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev722938.app819171.AudioCache.action.DOWNLOAD")) {
            // Absent extras mean no overwrite and no autoplay; startDownload rejects a null URI
            // and returns false.
            String fromUri = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev722938.app819171.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev722938.app819171.AudioCache.action.DELETE")) {
            // A null or unknown URI makes delete return false and change nothing.
            delete(intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FROM_URI"));
        }
        // If the process is killed, the system does not restart the service to redeliver commands.
        return START_NOT_STICKY;
    }

    private void saveFile(String file) {
        // Always saves the current map, under whatever name is given; setCacheFile relies on this
        // to save the old map under the old name before switching.
        startSaver(file, currentMap);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers are removed before the final save below, so that save's result is never
     * handled here, and clearing savingFile first lets the save start even if one was already
     * running.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache if changed
        saveIfChanged();

        // Listeners are detached because the map may still be held in the static table, and its
        // callbacks would otherwise reach this destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles downloader broadcasts. An event applies to the current map when its cache file name
     * matches currentFile or its URI is already in the current map. A finished download for
     * another cache file is also forwarded to the updater so that file's cache records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.AUDIO_CACHE_FILENAME");
            // filename differs if the download was started for another cache file
            boolean fileMatch = filename != null && filename.equals(currentFile);

            if ("com.mivorio.dev722938.app819171.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FROM_URI");
                // Marking the URI pending lets a download that started elsewhere but belongs to
                // the current file be counted down later, and the state change reaches listeners
                // before the DOWNLOADING rebroadcast.
                if (fromUri != null && fromUri.length() > 0 && (fileMatch || currentMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.TO_PATH");
                    currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev722938.app819171.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev722938.app819171.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.mivorio.dev722938.app819171.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // also allow update in background
                    if (fileMatch || currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.TO_PATH");
                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent was sent along with the download request and
                        // comes back in this broadcast; if its sender has cancelled it, the
                        // resulting exception is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This has to be computed before the URI is removed from pendingDownloads
                        // below, since isPending would be false afterwards. A completion for the
                        // current file counts down even when the URI was not pending here.
                        boolean countdown = fileMatch || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // The last download to finish saves any changes and removes the foreground
                        // notification. The clamp keeps the count at zero, for example when a
                        // completion arrives with the count already at 0.
                        if (countdown) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // If background download then have to update file cache
                    if (!fileMatch) {
                        String toPath = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.TO_PATH");
                        // All four values must be non-empty. The downloader's extras are copied
                        // first and the file, key and path are then set explicitly, so the updater
                        // sees the original extras, such as the autoplay ones, under these names
                        // as well.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.mivorio.dev722938.app819171.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if( intent != null )
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.mivorio.dev722938.app819171.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.mivorio.dev722938.app819171.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev722938.app819171.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on Android O and later,
                            // and startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev722938.app819171.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileMatch || currentMap.contains(fromUri))) {
                    long bytes = intent.getLongExtra("com.mivorio.dev722938.app819171.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev722938.app819171.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.TO_PATH");
                    // Only the last path segment is shown, split at the final slash or, if there
                    // is none, at the final backslash; for example, /x/audio/a.mp3 becomes a.mp3,
                    // and a null path shows as empty text.
                    if (path != null) {
                        int slash = path.lastIndexOf('/');
                        if (slash < 0)
                            slash = path.lastIndexOf('\\');
                        if (slash >= 0)
                            path = path.substring(slash + 1);
                    }
                    else
                        path = "";
                    // The byte counts are cast to int for setProgress, and a total of 0 comes from
                    // an absent extra.
                    final NotificationCompat.Builder builder = getNotificationBuilder();
                    final Notification notification = builder.setContentText(path)
                            .setProgress((int) total, (int) bytes, false)
                            .build();
                    // Posting under the foreground notification's id updates that same
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancel always sets the state, but it changes the count only for the current file
            // or a pending URI, so a cancel for another file that was not pending here leaves the
            // foreground state alone.
            if ("com.mivorio.dev722938.app819171.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileMatch || currentMap.contains(fromUri))) {
                    currentMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (fileMatch || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // An error with a message is rebroadcast with the URI under the FILE extra, and one
            // without a message becomes the generic error with an empty FILE. The countdown rules
            // are the same as for CANCELLED.
            if ("com.mivorio.dev722938.app819171.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileMatch || currentMap.contains(fromUri))) {
                    currentMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev722938.app819171.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev722938.app819171.extra.ERROR_MESSAGE", error);
                        broadcastIntent.putExtra("com.mivorio.dev722938.app819171.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                        broadcastGenericError();
                    if (fileMatch || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for savingFile; each outcome frees savingFile and starts any load that
     * was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app819171.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FILENAME");
                // Only the result for the save this service started counts; lastSaveTime moves
                // forward only then, to the save's start, so hasChanged stays true for unconfirmed
                // saves and for changes made while the save ran.
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = saveStartTime;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev722938.app819171.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev722938.app819171.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // savingFile is cleared before pendingFile loads, so a later save of the same
                    // file is not refused.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            // A cancelled or failed save leaves lastSaveTime unchanged, so hasChanged stays true
            // and the next saveIfChanged tries again.
            if ("com.mivorio.dev722938.app819171.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev722938.app819171.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastGenericError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in one of two modes chosen by MERGE_AND_DELETE: an ordinary load of
     * currentFile, or a merge of another cache file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app819171.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FILENAME");
                // Merge mode looks up the other file's map in the shared table, merges the current
                // map's entries into it, and makes it current under currentFile. The other file is
                // then deleted from app storage, flagged as not found so it is not merged again,
                // and dropped from the table.
                if (intent.getBooleanExtra("com.mivorio.dev722938.app819171.extra.MERGE_AND_DELETE", false)) {
                    boolean success = false;
                    // A merge of the current file into itself is refused, and LOADED is broadcast
                    // only when a merge actually happened.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                        AudioCacheMap fileMap = AudioCacheService.getCacheMap(filename);
                        if( fileMap != null ) {
                            fileMap.deleteListener = deleteListener;
                            fileMap.statusListener = statusListener;
                            if (fileMap != currentMap && currentMap != null) {
                                fileMap.merge(currentMap);
                            }
                            currentMap = fileMap;
                            setCacheMap(currentFile, currentMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the delete runs asynchronously and its outcome is
                            // ignored.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public final void onFileDeleted(boolean successful) {
                                    }
                                }).execute(path);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(filename);
                            success = true;
                        }
                    }
                    if (success) {
                        // Stamping the change time makes hasChanged true, so the merged cache is
                        // written under currentFile at the next save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else if (filename != null && filename.length() > 0 && filename.equals(currentFile)) {
                    // With addPending true, setCurrent adopts the loaded map from the table and
                    // merges in the entries the current map gained while the load ran.
                    setCurrent(filename, true);
                    if (filename.equals(pendingFile))
                        pendingFile = "";

                    // The stamp makes the next saveIfChanged write the merged result.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev722938.app819171.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev722938.app819171.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FILENAME");
                // In merge mode a missing file is only flagged, so later mergeAndDelete calls skip
                // it; in an ordinary load only the file being loaded raises an error.
                if (intent.getBooleanExtra("com.mivorio.dev722938.app819171.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastGenericError();
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev722938.app819171.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FILENAME");
                // Loader errors in merge mode are ignored entirely.
                if (!intent.getBooleanExtra("com.mivorio.dev722938.app819171.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of recording a background download in another file's cache. Only a URI
     * still pending here changes the count and the foreground state, and SAVED is always
     * rebroadcast as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app819171.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.PATH");
                    // Autoplay is honoured here for downloads finished on behalf of another cache
                    // file, and a cancelled PendingIntent is ignored.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev722938.app819171.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev722938.app819171.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the URI is already pending, already on disk, or a download was started.
     * Returns false when there is no map, the URI is null or empty, or no network is available. A
     * cache hit needs both the downloaded flag and an existing file; a flag without a file falls
     * through to a new download at a freshly created path.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        else {
            if (currentMap != null && fromUri != null && fromUri.length() > 0) {
                if (!overwrite && currentMap.isDownloaded(fromUri)) {
                    String toUri = currentMap.getPath(fromUri);
                    File file = new File(toUri);
                    if (file.exists()) {
                        currentMap.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, toUri);
                        return true;
                    }
                }
                if (NetworkUtils.isAvailable()) {
                    // The state becomes QUEUED and a new target path is created and stored before
                    // the request is built, so the request carries the path the map now holds.
                    currentMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                    new File(currentMap.getDirectory()).mkdirs();
                    String toPath = currentMap.createPath(fromUri);
                    currentMap.setPath(fromUri, toPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev722938.app819171.extra.TO_PATH", currentMap.getPath(fromUri));
                    intent.putExtra("com.mivorio.dev722938.app819171.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY", autoplay);
                    // currentFile travels with the request so the downloader's broadcasts can be
                    // matched to this cache file, or sent to the updater if the current file has
                    // changed by then.
                    intent.putExtra("com.mivorio.dev722938.app819171.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.mivorio.dev722938.app819171.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.mivorio.dev722938.app819171.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The request always says no overwrite; the overwrite argument only decides
                    // whether an existing cached copy may be reused.
                    intent.putExtra("com.mivorio.dev722938.app819171.extra.OVERWRITE", false);
                    // HTML responses are listed as unacceptable, alongside the audio Accept header
                    // set above.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev722938.app819171.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // Only a download really started is counted, so the paths that return early
                    // above leave the count and the foreground state alone.
                    startForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    startService(intent);
                    // Once added, repeated calls for this URI return true at the top without
                    // starting a second download.
                    addPending(fromUri);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Duplicates collapse, so a URI is tracked once however often it is added.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe: false when no set exists or the URI is null.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Shorthand for a download that reuses a cached copy and has no autoplay.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Acts only on a URI flagged as downloaded, and only while the network is available. It
     * returns true as soon as those hold, before the asynchronous delete finishes. A file already
     * gone just clears the flag and resets the state to READY, and an empty path changes nothing
     * but still returns true.
     */
    public final boolean delete(final String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable() && currentMap.isDownloaded(fromUri)) {
            final String path = currentMap.getPath(fromUri);

            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // On success, the flag is cleared and the state reset before DELETED is
                    // broadcast; on failure, the error names the path.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public final void onFileDeleted(boolean successful) {
                            if (successful) {
                                currentMap.setDownloaded(fromUri, false);
                                currentMap.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else
                                broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else {
                    currentMap.setDownloaded(fromUri, false);
                    currentMap.setState(fromUri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Returns an empty string once onDestroy has cleared the map.
     */
    public final String getCacheDirectory() {
        if (currentMap != null)
            return currentMap.getDirectory();
        else
            return "";
    }

    /**
     * DOWNLOADED carries both the source URI and the local file path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app819171.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev722938.app819171.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The cancel is sent as an action to the
     * downloader, whose later CANCELLED broadcast updates the state and the count.
     */
    public final void cancelDownload(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = currentMap.getState(fromUri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev722938.app819171.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev722938.app819171.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev722938.app819171.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * file must not be null, and an empty name or the name already current is ignored. On the
     * first switch, with no current file yet, the entries gathered so far are merged into a map
     * already in the table for the target. Otherwise the old map is re-registered and saved under
     * the old name, and the new file starts from its own map without merging.
     */
    public final void setCacheFile(String file) {
        if (file.length() > 0) {
            if (currentMap != null) {
                if (file.equals(currentFile))
                    return;

                if (currentFile == null || currentFile.length() <= 0)
                    setCurrent(file, true);
                else {
                    setCacheMap(currentFile, currentMap);
                    saveFile(currentFile);
                    setCurrent(file, false);
                }
            } else
                setCurrent(file, false);
        }
    }

    /**
     * file must not be null. The call is skipped for an empty name, for a file already flagged as
     * not found, and for the current file.
     */
    public final void mergeAndDelete(String file) {
        if (file.length() > 0) {
            if (!isNotFound(this, file)) {
                if (!file.equals(currentFile)) {
                    // The loader merges the file into the current cache, which then deletes it
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev722938.app819171.extra.FILENAME", file);
                    intent.putExtra("com.mivorio.dev722938.app819171.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * These setters delegate to the current map and do nothing after onDestroy has cleared it.
     */
    public final void setDownloaded(String key, boolean downloaded) {
        if (currentMap != null)
            currentMap.setDownloaded(key, downloaded);
    }

    public final void setPositionAndState(String key, int playPosition, CacheState state) {
        if (currentMap != null)
            currentMap.setPositionAndState(key, playPosition, state);
    }

    public final void setPosition(String key, int playPosition) {
        if (currentMap != null)
            currentMap.setPosition(key, playPosition);
    }

    public final void setState(String key, CacheState state) {
        if (currentMap != null)
            currentMap.setState(key, state);
    }
    /**
     * The queries fall back to false, an empty item or an empty string when there is no current
     * map.
     */
    public final boolean contains(String key) {
        if (currentMap != null)
            return currentMap.contains(key);

        return false;
    }

    public final boolean isDownloaded(String key) {
        if (currentMap != null)
            return currentMap.isDownloaded(key);

        return false;
    }

    public final CacheItem getItem(String key) {
        if (currentMap != null)
            return currentMap.getItem(key);
        else
            return CacheItem.empty();
    }

    public final String getPath(String key) {
        if (currentMap != null)
            return currentMap.getPath(key);

        return "";
    }

    public final String getFileUri(String key) {
        if (currentMap != null)
            return currentMap.getFileUri(key);

        return "";
    }

    /**
     * DELETED carries the URI and the path of the removed file.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app819171.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev722938.app819171.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastGenericError; this one sets a message and puts the URI
     * in FILE.
     */
    final void broadcastError(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app819171.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app819171.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev722938.app819171.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the file is already on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app819171.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev722938.app819171.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED carries the cache file name, not a URI.
     */
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app819171.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app819171.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * No message extra, and FILE is empty.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app819171.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app819171.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, so the file name alone does not say which
     * one was cancelled.
     */
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app819171.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app819171.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }
}
