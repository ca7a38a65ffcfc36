package com.mivorio.dev662530.app827090;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that knows its state, so callers can ask whether an action is allowed before
 * making a call that the player would refuse in that state.
 */
public class PlayerWrapper {

    enum State {
        IDLE,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        COMPLETED,
        ERROR
    }

    public enum Action {
        START,
        PAUSE,
        STOP,
        SEEK_TO
    }

    final MediaPlayer mediaPlayer = new MediaPlayer();
    State state = State.IDLE;

    /**
     * The listeners hear of each event after the state has followed it.
     */
    PlayerWrapper(final MediaPlayer.OnPreparedListener a_preparedListener,
                  final MediaPlayer.OnCompletionListener a_completionListener,
                  final MediaPlayer.OnErrorListener a_errorListener) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer a_player) {
                state = State.PREPARED;
                a_preparedListener.onPrepared(a_player);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer a_player) {
                state = State.COMPLETED;
                a_completionListener.onCompletion(a_player);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer a_player, int a_what, int a_extra) {
                state = State.ERROR;
                return a_errorListener.onError(a_player, a_what, a_extra);
            }
        });
    }

    /**
     * The actions MediaPlayer accepts in each state.
     */
    public boolean isActionAllowed(Action a_action) {
        switch (a_action) {
            case START:
            case SEEK_TO:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
            case PAUSE:
                return state == State.STARTED || state == State.PAUSED;
            case STOP:
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                        || state == State.COMPLETED || state == State.STOPPED;
            default:
                return false;
        }
    }

    public void seekTo(int a_msec) {
        if (isActionAllowed(Action.SEEK_TO)) {
            mediaPlayer.seekTo(a_msec);
        }
    }

    void start() {
        if (isActionAllowed(Action.START)) {
            mediaPlayer.start();
            state = State.STARTED;
        }
    }

    void pause() {
        if (isActionAllowed(Action.PAUSE)) {
            mediaPlayer.pause();
            state = State.PAUSED;
        }
    }

    void stop() {
        if (isActionAllowed(Action.STOP)) {
            mediaPlayer.stop();
            state = State.STOPPED;
        }
    }

    /**
     * Back to IDLE, ready for a new data source.
     */
    void reset() {
        mediaPlayer.reset();
        state = State.IDLE;
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
        state = State.PREPARING;
    }

    /**
     * -1 when the player has no position in its state.
     */
    int getCurrentPosition() {
        return isActionAllowed(Action.SEEK_TO) ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * 0 when the player has no duration in its state.
     */
    int getDuration() {
        return isActionAllowed(Action.SEEK_TO) ? mediaPlayer.getDuration() : 0;
    }

    void release() {
        mediaPlayer.release();
    }
}
