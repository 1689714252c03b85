/*
 * Single-playlist player service. Start commands and bound calls drive one MediaPlayer at a time:
 * startTrack releases the old player, broadcasts the new track, then prepares asynchronously and
 * starts playing in onPrepared. Completion asks the playlist for the next index, and errors stop
 * playback and broadcast a message. Every state change is also written to the playlist's
 * playerState and broadcast, so the service, the playlist and the screens agree on what is
 * playing.
 */
package com.syribex.ben.atik;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with {@link MediaPlayer}.
 *
 * <br/><h3>Usage</h3>
 *
 * Bind with <code>Context.bindService()</code> to reach the service through its
 * {@link ServiceBinder}, and start it with the actions its getters return. The play action plays
 * the track at {@link #EXTRA_TRACK_INDEX}. Every change is broadcast with the category DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Stopped, Preparing, Playing, Paused
    }

    public static final String ACTION_PLAY = "com.syribex.ben.atik.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.syribex.ben.atik.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.syribex.ben.atik.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.syribex.ben.atik.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.syribex.ben.atik.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "com.syribex.ben.atik.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.syribex.ben.atik.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.syribex.ben.atik.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.syribex.ben.atik.extra.CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION = "com.syribex.ben.atik.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.syribex.ben.atik.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.syribex.ben.atik.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.syribex.ben.atik.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.syribex.ben.atik.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.syribex.ben.atik.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.syribex.ben.atik.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.syribex.ben.atik.broadcast.ERROR";

    /**
     * Reset by the clients whenever they hand over a playlist or a track.
     */
    public int retryCount;

    /**
     * Hands this service to clients that bind, so they can call the public methods directly.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean resumePending;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            // Without the extra the index is -1, which play turns into the current track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing only works while playing; during Preparing the request is ignored.
            if (player != null && state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // -1 from the playlist means there is no earlier track, and playback is left as it
                // is.
                int index = playlist.previous();
                if (index != -1) {
                    startTrack(index);
                }
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                advance(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /**
     * A paused track resumes when it is asked for again, and the track being played carries on.
     * Any other index starts that track; -1 means the playlist's current track.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // A playlist with no current track yet (-1) starts from index 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Example: when the track at index 2 is paused and play(2) arrives, it resumes; when it is
        // already playing, nothing changes; when it is stopped, the track is prepared from the
        // start.
        if (player != null && state != State.Stopped
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        // Released first, so callbacks from the old player no longer match player and are ignored.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            // An index the playlist has no item for ends playback.
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;

        // Screens hear about the new title and track before preparation starts, so they can update
        // while the track loads.
        sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT));
        setState(State.Preparing);

        // A fresh player per track; the callbacks check mp == player, so late events from released
        // players do nothing.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // an asset is a file in the playlist's folder of the app's assets
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closed once setDataSource returns, since the player no longer needs this
                // descriptor.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; playback starts in onPrepared, and load errors arrive in onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    // -1 from the playlist means there is nothing left to play
    private void advance(int index) {
        if (index == -1) {
            stop();
        } else {
            startTrack(index);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
    }

    private void fail(AudioItem item) {
        // Stops first, so receivers get the Stopped state before the error message.
        stop();
        sendBroadcast(new Intent(BROADCAST_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, item.title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Cleared so later checks see that no player exists.
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored on the playlist so other holders of it can read the player state.
            playlist.playerState = newState;
        }
        sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal())
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // Without a playlist -1 is passed, which stops playback.
            advance(playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player && currentItem != null) {
            fail(currentItem);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A new playlist takes on the service's current state straight away.
            playlist.playerState = state;
        }
    }

    public State getState() {
        return state;
    }

    public String getNowPlayingText() {
        return (currentItem != null && currentItem.title != null ? currentItem.title : "");
    }

    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    /**
     * -1 while no track is playing or paused.
     */
    public int getCurrentPosition() {
        // A player exists in both states, because stop releases it and sets Stopped.
        return (isPlaying() || isPaused() ? player.getCurrentPosition() : -1);
    }

    /**
     * -1 while no track is playing or paused.
     */
    public int getDuration() {
        return (isPlaying() || isPaused() ? player.getDuration() : -1);
    }

    public void seekTo(int millis) {
        if (isPlaying() || isPaused()) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not one read back from the player.
            sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    // remote files and live streams are played from their URL
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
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

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL.
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

}
