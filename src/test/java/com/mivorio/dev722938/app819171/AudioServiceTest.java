/*
 * Tests AudioService playback control and SetRingtoneService under Robolectric. The shadow
 * MediaPlayer reports every data source as lasting 1000 ms, so idling the main looper for 1100 ms
 * runs past a track's end. A local receiver logs each STATE_CHANGED broadcast by its state extra
 * and each ringtone broadcast by its action, in arrival order, and tests compare that list as a
 * string. Playlists are built from the shipped resource arrays with Playlist.PlaylistExpander.
 */
package com.mivorio.dev722938.app819171;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * States or actions in the order the receiver got them.
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        // Host setup: Robolectric's MediaPlayer plays every data source for 1 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app819171.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.mivorio.dev722938.app819171.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ringtone broadcasts carry no STATE extra, so they are logged by their action
                // instead.
                String state = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.STATE");
                received.add(state != null ? state : intent.getAction());
            }
        }, filter);
    }

    /**
     * Four parallel arrays give each track's file, title, description and type. The name matches
     * the PLAYLIST_ID used in the play intent below, and repeat-all makes the end of the last
     * track wrap to the first.
     */
    private Playlist shippedPlaylist() {
        Playlist.PlaylistExpander be = new Playlist.PlaylistExpander(app);
        be.name = "Audio361016/playlist_0";
        be.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return be.fromResources(app, R.array.Audio361016_track_files, R.array.Audio361016_track_titles,
                R.array.Audio361016_track_descriptions, R.array.Audio361016_track_types).build();
    }

    /**
     * Every command carries TRACK_INDEX; the tests pass -1 for commands that pick no track. The
     * looper is idled afterwards so posted work and broadcasts finish before the asserts.
     */
    private void send(ServiceController<AudioService> controller, String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesSkipsStopsAndAdvancesAtTrackEnd() {
        Intent bind = new Intent("com.mivorio.dev722938.app819171.audio.action.START", null, app, AudioService.class);
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class, bind).create().bind();
        // The service instance is taken through the binder's serviceRef, and the test then drives
        // it directly.
        AudioService service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).serviceRef.get();
        Playlist playlist = shippedPlaylist();
        service.setPlaylist(playlist);
        service.loadState = 0;
        service.setAutoAdvance(false);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Playing index 0 sends Preparing and then Playing, shows the track title as the
        // now-playing text, and posts one notification.
        send(controller, service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(playlist.getItem(0).title, service.getNowPlayingText());
        assertEquals("[Preparing, Playing]", received.toString());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        send(controller, service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // Next from a paused track moves to index 1 and plays it.
        send(controller, service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.getCurrentItem() == playlist.getItem(1) && service.isPlaying());
        // Stop also removes the notification.
        send(controller, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // The last track ends: repeat-all starts the list over by itself
        int last = playlist.size() - 1;
        send(controller, service.getPlayAction(), last);
        // 1100 ms passes the 1000 ms track. Under repeat-all the index wraps from the last track
        // to 0 and playback continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.getCurrentItem() == playlist.getItem(0) && service.isPlaying());
        // Under repeat off the end of the last track stops playback
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(controller, service.getPlayAction(), last);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
        controller.unbind().destroy();
    }

    @Test
    public void downloadAndPlayIntentLoadsItsPlaylistFirst() {
        // Created but neither bound nor started, and with no playlist set.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        Intent play = new Intent("com.mivorio.dev722938.app819171.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.mivorio.dev722938.app819171.extra.TRACK_INDEX", 1);
        play.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_ID", "Audio361016/playlist_0");
        // The load request for the JSON file goes in as a PendingIntent. The service fires it
        // because it has no playlist with the requested id.
        Intent load = Audio361016_PlaylistManager.createLoadIntent(app, "Audio361016_playlist.json");
        play.putExtra("com.mivorio.dev722938.app819171.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 0, load, 0));
        controller.withIntent(play).startCommand(0, 1);
        // The first thing the service starts is the load intent, and it stays stopped rather than
        // playing.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(controller.get().isStopped());

        // The manager's worker thread hands over the loaded playlist
        Playlist playlist = shippedPlaylist();
        // The static onPlaylistLoaded reaches the created service. After idling it plays index 1,
        // which the original play intent asked for.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().getPlaylist() == playlist && controller.get().isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        controller.destroy();
    }

    @Test
    public void setsShippedTrackAsRingtoneAndReportsBadRequest() {
        // Host setup: the device's media provider, which takes the inserted sound
        final List<String> inserted = new ArrayList<>();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri uri) { return "audio/x-wav"; }
            @Override public Uri insert(Uri uri, ContentValues values) {
                inserted.add(values.getAsString(MediaStore.MediaColumns.DATA));
                return ContentUris.withAppendedId(uri, 7);
            }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        Intent intent = new Intent(app, SetRingtoneService.class);
        // Shipped item 0 as the phone ringtone. The test expects a copy ending in
        // /Ringtones/tone_a.wav to be inserted, and the default ringtone to become that content
        // URI with id 7.
        intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.AUDIO_ITEM", shippedPlaylist().getItem(0));
        intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Called directly, so the work runs on the test thread rather than a worker.
        service.onHandleIntent(intent);
        // The same intent with the item replaced by an asset that is not shipped.
        intent.putExtra("com.mivorio.dev722938.app819171.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("no_such_track.ogg", "", "", AudioItem.TrackType.ASSET));
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        String copy = inserted.get(0);
        assertTrue(copy.endsWith("/Ringtones/tone_a.wav") && new File(copy).length() > 0);
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy), 7),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // One RINGTONE_SET for the good request, then one ERROR for the missing asset.
        assertEquals("[com.mivorio.dev722938.app819171.SetRingtoneService.RINGTONE_SET, "
                + "com.mivorio.dev722938.app819171.SetRingtoneService.ERROR]", received.toString());
    }
}
