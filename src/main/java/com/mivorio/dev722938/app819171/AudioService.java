/*
 * Plays a playlist's tracks with one MediaPlayer on the main thread and keeps listeners and a
 * notification in step. Started intents carry the commands. play resumes a paused, prepared track;
 * otherwise load builds a new player, which prepares asynchronously and starts in onPrepared.
 * Every state change goes through setState, which mirrors it into the playlist, broadcasts it and
 * rebuilds the notification, whose buttons send the same intents back. When a track ends, the
 * playlist picks the next one, and a PLAY request for a playlist not yet held is parked until its
 * manager reports it loaded.
 */
package com.mivorio.dev722938.app819171;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist. Screens bind it (action START) and drive it with started intents
 * (the get*Action() actions, extra TRACK_INDEX); it answers with local broadcasts that their
 * AudioServiceReceiver handles.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.mivorio.dev722938.app819171.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev722938.app819171.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev722938.app819171.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev722938.app819171.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev722938.app819171.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev722938.app819171.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev722938.app819171.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app819171.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev722938.app819171.extra.PLAYLIST_LOAD_INTENT";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_player";

    // The running instance, for the static hooks the playlist managers call from their threads
    private static volatile AudioService instance;

    /** 0 = the current track is loaded again on the next play, 1 = preparing, 2 = prepared. */
    public int loadState;
    /**
     * Set by every play and cleared only by setAutoAdvance. While it is false, a finished track
     * stops the service instead of moving on.
     */
    private boolean autoAdvance;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    // A play request waiting for its playlist to be loaded by a playlist manager
    private String pendingPlaylistId;
    /**
     * The track index for the parked request; -1 means the loaded playlist's own current index.
     */
    private int pendingIndex;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private Handler handler;

    /** Called by the playlist managers on their worker thread after a playlist was loaded. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so an onDestroy that clears instance cannot null it between the
        // check and the post.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posted to the main-looper handler so playPending runs on the same thread as the
            // player callbacks and commands. Those share these fields without locks.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    /**
     * Called by the playlist managers on their worker thread with the playlist they expanded. The
     * screens hand it over to the service on PLAYLIST_EXPANDED.
     */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        handler = new Handler(Looper.getMainLooper());
        // Channels exist from Android O on; before that, NotificationCompat ignores the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Published last, after the handler exists, because onPlaylistLoaded uses the handler as
        // soon as instance is non-null.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is absent, which means the playlist's current index.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The load intent is used only when no playlist is held yet or the request names a
            // different one; otherwise the held playlist plays at once.
            if (loadIntent != null && (playlist == null ||
                    (playlistId != null && !playlistId.equals(playlist.id)))) {
                // Another playlist is needed: its manager loads it and calls onPlaylistLoaded
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException ex) {
                    // A cancelled load intent will never answer, so the request is dropped rather
                    // than parked.
                    pendingPlaylistId = null;
                }
            } else if (playlist != null) {
                // Example: paused at index 3, PLAY with index 3 resumes. PLAY with index 4, or
                // with no prepared track, loads that track from its start.
                play(index != -1 ? index : playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // Cleared so that play cannot take the resume path when previous() leaves the
                // index unchanged; the track restarts instead.
                loadState = 0;
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false, the command is ignored.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                loadState = 0;
                play(playlist.getCurrentIndex());
            }
        }
        // Not restarted after the process is killed, because the playlist and the pending request
        // live only in memory.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        notificationManager.cancel(NOTIFICATION_ID);
        // Cleared only if no newer instance has replaced this one, so a late destroy cannot hide a
        // running service from the static hooks.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void playPending(Playlist loaded) {
        // Only the playlist the latest PLAY asked for is taken. Another loaded playlist, or one
        // arriving after the request was dropped, is ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            // Forces a fresh load, so a paused track from the old playlist cannot resume at a
            // matching index.
            loadState = 0;
            play(pendingIndex != -1 ? pendingIndex : loaded.getCurrentIndex());
        }
    }

    // A paused, loaded track at the same index resumes; anything else is loaded from the start
    private void play(int index) {
        // An index the playlist rejects leaves playback as it is.
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // Each play re-enables moving on at the end of the track, undoing an earlier
        // setAutoAdvance(false).
        autoAdvance = true;
        if (loadState == 2 && state == PlaybackState.Paused && index == playlist.getCurrentIndex()) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        load(playlist.getItem(index));
    }

    private void load(AudioItem item) {
        // The old player is released before the new one is made, so only one MediaPlayer exists at
        // a time.
        releasePlayer();
        currentItem = item;
        // Falls back to the uri when the title is null or empty, so the notification shows the uri
        // for an untitled track.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    // Asset uris are relative to the playlist folder: folder "music" and uri
                    // "a.mp3" open "music/a.mp3".
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                // The offset and length select the track inside the packed asset file. The
                // descriptor can be closed once it has been handed to the player.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A cached or local file by its path, or a remote stream by its URL
                player.setDataSource(item.uri);
            }
            // This marks preparing, not prepared: position, duration and seek stay disabled until
            // onPrepared sets 2.
            loadState = 1;
            broadcast(new Intent("com.mivorio.dev722938.app819171.broadcast.TRACK_CHANGED"));
            Intent text = new Intent("com.mivorio.dev722938.app819171.broadcast.NOW_PLAYING_TEXT_CHANGED");
            text.putExtra("com.mivorio.dev722938.app819171.extra.NOW_PLAYING_TEXT", nowPlayingText);
            broadcast(text);
            setState(PlaybackState.Preparing);
            // Returns at once; onPrepared or onError follows later on the main thread.
            player.prepareAsync();
        } catch (IOException ex) {
            // A missing asset or a bad path ends here: the error is broadcast and the service
            // stops.
            onError(ex.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // From here on, getPosition, getDuration, seekTo and the resume path in play work.
        loadState = 2;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Where the playlist's repeat and shuffle modes lead, or stop at its end
        if (autoAdvance && playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            // Reset so that play reloads even when advance leaves the index unchanged.
            loadState = 0;
            play(playlist.getCurrentIndex());
        } else {
            // The playlist is kept; only the player is released and the service stopped.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onError("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the playlist.
        return true;
    }

    private void onError(String message) {
        Intent intent = new Intent("com.mivorio.dev722938.app819171.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev722938.app819171.extra.ERROR_MESSAGE", message);
        broadcast(intent);
        // Every error ends playback, with no retry and no skip to the next track.
        stop();
    }

    private void pause() {
        // Ignored while preparing, paused or stopped, so a PAUSE sent before onPrepared has no
        // effect and the track still starts.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Ends the started service; while screens are still bound, it lasts until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        loadState = 0;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the shared playlist so that screens holding it can read the state
            // without asking the service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.mivorio.dev722938.app819171.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev722938.app819171.extra.STATE", newState.name());
        // Always reports the STREAM player type, whatever track source is playing.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcast(intent);
        updateNotification();
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // Ongoing while a track plays or is paused, gone when stopped
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // Leaving the foreground with true also removes its notification; cancel covers one
            // posted while paused.
            stopForeground(true);
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_notification_play),
                    getServiceIntent(getPlayAction()));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_pause),
                    getServiceIntent(getPauseAction()));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_notification_next),
                getServiceIntent(getNextAction()));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_stop),
                getServiceIntent(getStopAction()));
        Notification notification = builder.build();
        // While paused, the notification stays but the service leaves the foreground, so the
        // system may stop it. Playing or preparing keeps the service in the foreground.
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private PendingIntent getServiceIntent(String action) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        // Request code 0 is used for all of them; the distinct actions keep the PendingIntents
        // apart.
        return PendingIntent.getService(this, 0, intent, 0);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isTrackLoaded() {
        return loadState == 2;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in ms, -1 when no track is loaded. */
    public int getPosition() {
        // Only a prepared player is asked. Before onPrepared or after release, the answer is -1.
        return loadState == 2 ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when no track is loaded. */
    public int getDuration() {
        return loadState == 2 ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Seeks before preparation are dropped. POSITION_CHANGED carries the requested position,
        // not the one the player reaches.
        if (loadState == 2) {
            player.seekTo(position);
            Intent intent = new Intent("com.mivorio.dev722938.app819171.broadcast.POSITION_CHANGED");
            intent.putExtra("com.mivorio.dev722938.app819171.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // True only while a REMOTE or STREAM track is playing; a paused remote track counts as not
        // streaming.
        return isPlaying() && currentItem != null && currentItem.isRemote();
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Defaults stand in for a missing playlist, and setRepeatMode does nothing without one.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }
}
