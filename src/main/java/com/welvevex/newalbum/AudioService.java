/*
 * Plays one playlist at a time with a single MediaPlayer, driven by start intents and by bound
 * clients calling its package methods. play builds a fresh player for a track, opening an asset
 * from the playlist folder or a URI, and prepares it asynchronously. onPrepared starts the player,
 * onCompletion asks the playlist for the next track, and errors stop playback. A PLAY for a
 * playlist that is not loaded is parked in pendingTrack. It waits there until the playlist manager
 * hands the playlist back through playlistLoaded or playlistExpanded, which post to the main
 * thread.
 */
package com.welvevex.newalbum;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer. Clients bind through ServiceBinder and send the
 * actions below with startService; every change of state, track, text and position goes out as a
 * local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The state goes out as name() in EXTRA_STATE, so renaming a constant changes the broadcast
     * text that receivers compare.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.welvevex.newalbum.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.welvevex.newalbum.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.welvevex.newalbum.broadcast.";
    static final String STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The running instance, so the playlist manager can hand it a reloaded playlist. Set in
     * onCreate and cleared in onDestroy.
     */
    private static AudioService instance;

    /**
     * Position to seek to when the next track is prepared; used only while resume is enabled.
     */
    public int startPosition;
    private boolean resumeEnabled;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private String nowPlayingText = "";
    /**
     * Track waiting for its playlist to be loaded, or -1 when none.
     */
    private int pendingTrack = -1;
    /**
     * The playlist id the pending track belongs to; null accepts whichever playlist arrives first.
     */
    private String pendingPlaylistId;

    static void playlistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    static void playlistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    /**
     * Called from the playlist manager's worker thread; the track waiting for this playlist is
     * played on the main thread.
     */
    private static void deliverPlaylist(final Playlist list) {
        final AudioService service = instance;
        // With no running service or no playlist there is nobody to hand it to, and the delivery
        // is dropped.
        if (service == null || list == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (service.pendingTrack < 0) return;
                // A playlist with another id leaves the wait in place for the right one.
                if (service.pendingPlaylistId != null && !service.pendingPlaylistId.equals(list.playlistId)) return;
                int track = service.pendingTrack;
                // Cleared before play, so a second delivery cannot replay the same track.
                service.pendingTrack = -1;
                service.pendingPlaylistId = null;
                service.setPlaylist(list);
                service.play(track);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The static reference is cleared only if it still points here, so a newer instance is
        // kept.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int track = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // With playlist "A" loaded, a PLAY for "B" makes the track wait, while a PLAY with no
            // id uses "A".
            if (playlist == null || (playlistId != null && !playlistId.equals(playlist.playlistId))) {
                // Without its playlist the track waits until the load intent brings it back
                // through playlistLoaded.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the request is ignored, and any earlier pending track
                // stays as it was.
                if (loadIntent != null) {
                    // A missing or negative index waits as track 0, because -1 marks that nothing
                    // is pending.
                    pendingTrack = Math.max(track, 0);
                    pendingPlaylistId = playlistId;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException ex) {
                        // A cancelled load intent drops the wait at once.
                        pendingTrack = -1;
                        pendingPlaylistId = null;
                    }
                }
            } else {
                // A missing index falls back to the playlist's current track, then to the first.
                if (track < 0) track = playlist.getCurrentIndex();
                if (track < 0) track = 0;
                // The paused track resumes where it was; any other track starts anew.
                if (state == PlaybackState.Paused && AudioItem.sameTrack(currentItem, playlist.getItem(track))) {
                    resume();
                } else {
                    play(track);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only on Playing; a track still Preparing starts playing once it is
            // prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous and next give -1 when there is no track to move to, and playback then
                // stays as it is.
                int track = playlist.previous();
                if (track >= 0) play(track);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int track = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (track >= 0) play(track);
            }
        }
        // After killing the service, the system does not recreate it unless start intents are
        // pending.
        return START_NOT_STICKY;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    void seekTo(int position) {
        // The player cannot seek before onPrepared, so the call is ignored until then; the
        // position is in milliseconds and goes out in POSITION_CHANGED.
        if (!prepared) return;
        player.seekTo(position);
        Intent intent = new Intent(POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    int getCurrentPosition() {
        // -1 stands for unknown while no prepared player exists.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    /**
     * A track not bundled in the assets is streamed from its URI.
     */
    boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    PlaybackState getState() {
        return state;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    Playlist.PlayOrder getPlayOrder() {
        return (playlist != null) ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    private void play(int track) {
        AudioItem item = playlist.getItem(track);
        // A null item leaves the current playback untouched.
        if (item == null) return;
        // The old player is released before the new one is made, so only one player exists at a
        // time.
        releasePlayer();
        playlist.setCurrentIndex(track);
        currentItem = item;
        // Falls back to the uri when the title is null or empty.
        nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource does not need the descriptor after it returns, so it is closed at
                // once.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException ex) {
            // A data-source error ends here, without the Preparing state or track broadcasts.
            fail();
            return;
        }
        // The order is Preparing, then TRACK_CHANGED, then the new text, and only then
        // prepareAsync, so listeners know the track before onPrepared reports Playing.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(TRACK_CHANGED));
        Intent textIntent = new Intent(NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(textIntent);
        player.prepareAsync();
    }

    private void resume() {
        // Called from onPrepared and from a Paused state, and both have a player.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // prepared is cleared even when there is no player, so the getters report -1 until the
        // next onPrepared.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Stops first, so the Stopped broadcast that blanks the title arrives before the message.
     */
    private void fail() {
        stop();
        Intent intent = new Intent(ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, nowPlayingText));
        broadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Copies the state into the playlist too, so it matches the service's state while that
        // playlist is set.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = new Intent(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category or it will not match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Seeks before starting, so playback begins at startPosition, such as 30000 ms in.
        // startPosition is not reset here, so it applies to every later track while resume stays
        // enabled.
        if (resumeEnabled && startPosition > 0) mp.seekTo(startPosition);
        resume();
    }

    /**
     * Goes on by the playlist's repeat and shuffle modes; next returns -1 after the last track
     * when repeat is off.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist, playback just stops.
        int track = (playlist != null) ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (track >= 0) play(track);
        else stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }
}
