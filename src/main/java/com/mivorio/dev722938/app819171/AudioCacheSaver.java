package com.mivorio.dev722938.app819171;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService registered under FILENAME (getCacheMap) to that file in
 * the app's files folder on a worker thread, and broadcasts SAVED, CANCELLED or ERROR with
 * FILENAME. It is started with startForegroundService, so it goes to the foreground at once, on
 * the channel AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent sets it on the worker thread while onDestroy reads it on the
     * main thread.
     */
    private volatile CacheCancelHandle cancelHandle;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later a service started with startForegroundService must call
            // startForeground soon after, or the system stops it. The "audio_cache" channel has to
            // exist already.
            startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        // Stays ERROR when no map is registered under the file name or when save throws.
        String result = "ERROR";
        if (map != null) {
            cancelHandle = new CacheCancelFlag();
            try {
                map.save(this, file, cancelHandle);
                // A save that returns after being cancelled reports CANCELLED, not SAVED.
                result = cancelHandle.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action ends in the result: SAVED, CANCELLED or ERROR.
        Intent broadcastIntent = new Intent("com.mivorio.dev722938.app819171.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev722938.app819171.extra.FILENAME", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // A save still running when the service is torn down is stopped.
        if (cancelHandle != null)
            cancelHandle.cancel();
        // true also removes the saving notification.
        stopForeground(true);
        super.onDestroy();
    }
}
