/*
 * Records one audio cache entry as downloaded. For each intent it checks the filename, key and
 * path extras, loads the AudioCacheMap from that file, sets the entry's path, downloaded flag and
 * state, and saves the map back. It reports the outcome by local broadcast (SAVED, CANCELLED or
 * ERROR), copying the request's extras into each broadcast. onStartCommand runs on the main thread
 * and on Android 8.0+ shows a foreground notification. A CANCEL action there trips the current
 * cancel handle, which the worker thread in onHandleIntent checks after each load or save.
 */
package com.mivorio.dev722938.app819171;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} that marks audio cache entries as downloaded and saves
 * the audio cache map on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set to true only when onStartCommand calls startForeground. Each exit from onHandleIntent,
     * and onDestroy, checks it so that stopForeground runs only when the service is actually in
     * the foreground.
     */
    private boolean isForeground;
    /**
     * The same ID creates the channel in onCreate and builds the notification in onStartCommand,
     * so the two always match.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the handle for the load or save in progress, or null when neither is running. It is
     * volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile CacheCancelHandle cancelHandle;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies every extra of the request so receivers can tell which key and file were cancelled. A
     * null intent yields a broadcast with no extras.
     */
    private void broadcastCancelled(Intent intent) {
        // Broadcast the cancellation.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev722938.app819171.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for a missing filename, key or path, or for an IOException during load or save. It
     * carries the request's extras in the same way as the other broadcasts.
     */
    private void broadcastError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev722938.app819171.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper sends through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Create notification channel for Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, a secret lockscreen entry, and no badge, lights or vibration keep
            // the saving notice unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Trips any load or save still running so the worker can finish early when the service is
        // torn down.
        if (cancelHandle != null) {
            cancelHandle.cancel();
            cancelHandle = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }


    /**
     * Runs on the IntentService worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev722938.app819171.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                // Check the filename
                String cacheFile = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.AUDIO_CACHE_FILENAME");
                // Each of the three extras must be non-empty. If any one is missing, ERROR is sent
                // and the cache file is never opened.
                if (cacheFile == null || cacheFile.length() == 0) {
                    broadcastError(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }

                // Check the key and path
                String cacheKey = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.KEY");
                if (cacheKey == null || cacheKey.length() == 0) {
                    broadcastError(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }
                String cachePath = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.PATH");
                if (cachePath == null || cachePath.length() == 0) {
                    broadcastError(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }

                // A fresh map is built for each intent, so no cache state carries over between
                // requests.
                AudioCacheMap acm = new AudioCacheMap();

                // Load the existing cache map.
                CacheCancelHandle loadHandle = cancelHandle = new CacheCancelFlag();
                try {
                    acm.load(this, cacheFile, loadHandle);
                    // Cancellation is checked only after load returns. A cancelled load leaves the
                    // stored map unchanged and sends CANCELLED instead of saving.
                    if (loadHandle.isCancelled()) {
                        broadcastCancelled(intent);
                        cancelHandle = null;
                        if (isForeground) {
                            stopForeground(true);
                            isForeground = false;
                        }
                        return;
                    }
                    cancelHandle = null;
                }
                catch (FileNotFoundException fe) {
                    // A missing cache map file is not an error; carry on with an empty map.
                } catch (IOException e) {
                    // Reached only for IOExceptions other than FileNotFoundException, because the
                    // narrower catch is listed first. Nothing is saved.
                    e.printStackTrace();
                    broadcastError(intent);
                    cancelHandle = null;
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }

                // Mark the entry as downloaded.
                acm.setPath(cacheKey, cachePath);
                // Together with the path set just above, these changes live only in memory until
                // save writes the map.
                acm.setDownloaded(cacheKey, true);
                acm.setState(cacheKey, CacheItem.CacheState.DOWNLOADED);
                if (cacheFile == null || cacheFile.length() == 0) {
                    broadcastError(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }
                // Save the updated cache map.
                CacheCancelHandle saveHandle = cancelHandle = new CacheCancelFlag();
                try {
                    acm.save(this, cacheFile, saveHandle);
                    if (saveHandle.isCancelled()) {
                        broadcastCancelled(intent);
                        if (isForeground) {
                            stopForeground(true);
                            isForeground = false;
                        }
                        return;
                    } else {
                        cancelHandle = null;
                        // SAVED is sent only when the save completes without being cancelled.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev722938.app819171.AudioCacheUpdater.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            broadcastIntent.putExtras(intent);
                        }
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (isForeground) {
                            stopForeground(true);
                            isForeground = false;
                        }
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(intent);
                    if (isForeground) {
                        stopForeground(true);
                        isForeground = false;
                    }
                    return;
                }
            }
            if ("com.mivorio.dev722938.app819171.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
        // Reached for a null intent, a CANCEL or any other action, and drops the notification that
        // onStartCommand raised.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    /**
     * Runs on the main thread for every start, before the intent is queued. This lets a CANCEL
     * reach a load or save that the worker is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Every non-null intent on 8.0+, CANCEL included, first puts the service in the
            // foreground with the saving notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0+
                Notification note = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(notificationId, note);
            }
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev722938.app819171.AudioCacheUpdater.action.CANCEL")) {
                    // The handle is null when no load or save is running; in that case the service
                    // is only stopped.
                    if (cancelHandle != null) {
                        cancelHandle.cancel();
                    }
                    stopForeground(true);
                    isForeground = false;
                    stopSelf();
                }
            }
        }
        // The super call queues the intent for onHandleIntent, so a CANCEL also reaches the
        // worker, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
