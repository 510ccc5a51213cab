/*
 * onHandleIntent reads the track, its asset folder and the sound type from the intent, then hands
 * them to setSound. setSound picks the public folder and MediaStore flag for the type, copies the
 * track's bytes there, registers the copy and sets it as the default. onHandleIntent always sends
 * exactly one local broadcast per request, and the outcome is decided only by whether setSound
 * returned or threw.
 */
package com.mivorio.dev722938.app819171;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as ringtone, notification or alarm sound: copies it to shared storage, adds it to
 * MediaStore and makes it the default of the type asked. Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev722938.app819171.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev722938.app819171.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        // ERROR stays the answer unless setSound returns normally, so a null item or any
        // IOException or RuntimeException all end as ERROR.
        String action = "com.mivorio.dev722938.app819171.SetRingtoneService.ERROR";
        try {
            if (item != null) {
                setSound(item, folder, type);
                action = "com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException ex) {
            Log.w("SetRingtoneService", ex);
        }
        Intent result = new Intent(action);
        // LocalBroadcastManager matches a receiver only if its IntentFilter lists every category
        // the intent carries, so receivers must include CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        ContentValues values = new ContentValues();
        // A missing type extra arrives as -1 and, like any other value, hits the default branch;
        // its IllegalArgumentException is caught in onHandleIntent and becomes an ERROR broadcast.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        InputStream in;
        // Asset uris are relative to the folder unless it is null or empty: folder "sounds" with
        // uri "bell.mp3" opens "sounds/bell.mp3". Remote items are read from their URL, and
        // anything else is taken as a local file path.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // The outer finally closes the source stream even when creating the output file fails.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(path);
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // The content uri is chosen by the path, so a file on external storage goes into the
        // external audio table.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy set before is replaced by this one
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // A null insert result is turned into an IOException, so the caller broadcasts ERROR and
        // the default sound is left unchanged.
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        // Only the default for the requested type changes; the other defaults keep their current
        // sounds.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }
}
