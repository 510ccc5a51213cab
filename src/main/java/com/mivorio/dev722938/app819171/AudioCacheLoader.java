package com.mivorio.dev722938.app819171;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map file FILENAME from the app's files folder on a worker thread. A loaded map is put
 * into AudioCacheService.setCacheMap(FILENAME, map) before LOADED is broadcast; otherwise
 * FILE_NOT_FOUND, CANCELLED or ERROR is. Each broadcast carries FILENAME and MERGE_AND_DELETE as
 * they came in.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    private volatile CacheCancelHandle cancelHandle;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap();
        String result;
        // A fresh handle for each intent. It is volatile because onDestroy runs on the main thread
        // while the load runs on the worker.
        cancelHandle = new CacheCancelFlag();
        try {
            map.load(this, file, cancelHandle);
            // A cancelled load is never published, since its map may hold only part of the file.
            if (cancelHandle.isCancelled())
                result = "CANCELLED";
            else {
                AudioCacheService.setCacheMap(file, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the fixed prefix plus the result, for example the prefix followed by
        // LOADED.
        Intent broadcastIntent = new Intent("com.mivorio.dev722938.app819171.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev722938.app819171.extra.FILENAME", file);
        // Passed on unchanged, and false when the request did not carry it.
        broadcastIntent.putExtra("com.mivorio.dev722938.app819171.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev722938.app819171.extra.MERGE_AND_DELETE", false));
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // A load still running when the service is torn down is stopped.
        if (cancelHandle != null)
            cancelHandle.cancel();
        super.onDestroy();
    }
}
