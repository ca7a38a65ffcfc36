/*
 * AudioService subclass for a soundboard. It maps soundboard intent actions to the base class's
 * playback commands, replays a sound from the start when asked to play it again, and handles audio
 * focus with a transient, duckable request. The action strings returned by the get*Action methods
 * match the ones onStartCommand checks, so intents built from them route back here. The playback
 * event hooks are empty, while onPrepared sets the playing state, shows a notification and starts
 * the timer.
 */
package com.mivorio.dev662530.app827090;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Built on first use by getFocusRequest and then reused, so requesting and abandoning focus
     * pass the same object.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        setPlaybackState(PlayerState.Playing);
        // Notification text is the source's display name followed by the localized playing label
        // in brackets.
        startNotification(getCurrentSourceDisplayName() + " (" + getString(R.string.audio_notification_playing) + ")");
        startTimer();
    } // end onPrepared method

    @Override
    protected void onPlaybackStarted() {
    }
    @Override
    protected void onPlaybackPaused() {
    }
    @Override
    protected void onPlaybackStopped() {
    }
    @Override
    protected void onPlaybackCompleted() {
    }
    @Override
    protected void onSourceChanged(final String a_source) {
    }
    @Override
    protected void onTrackProgress(final String a_source, final long a_position) {
    }

    @Override
    void startPlayback(Intent intent) {
        // restart the sound from the beginning if it is already playing
        if (playerState == PlayerState.Playing && player != null) {
            // Seeks only when the wrapper allows SEEK_TO in its current state; otherwise the base
            // startPlayback runs without a rewind.
            if (player.isActionAllowed(PlayerWrapper.Action.SEEK_TO)) player.seekTo(0);
        }
        super.startPlayback(intent);
    } // end startPlayback method


    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        // A null intent is ignored, as is any action not listed below.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app827090.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.mivorio.dev662530.app827090.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev662530.app827090.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev662530.app827090.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev662530.app827090.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev662530.app827090.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev662530.app827090.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev662530.app827090.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            } // end if/else if block
        }

        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new intents are waiting to be delivered.
        return START_NOT_STICKY;

    } // end onStartCommand method

    @Override
    int getAudioType() {
        return AudioAttributes.CONTENT_TYPE_SPEECH;
    }
    @Override
    int getStreamType() {
        // Playback uses the ring stream, so the ringer volume controls it.
        return AudioManager.STREAM_RING;
    }

    @Override
    public String getPlayAction() {
        return "com.mivorio.dev662530.app827090.soundboard.action.PLAY";
    }
    @Override
    public String getPauseAction() {
        return "com.mivorio.dev662530.app827090.soundboard.action.PAUSE";
    }
    @Override
    public String getStopAction() {
        return "com.mivorio.dev662530.app827090.soundboard.action.STOP";
    }
    @Override
    public String getSkipAction() {
        return "com.mivorio.dev662530.app827090.soundboard.action.SKIP";
    }
    @Override
    public String getRewindAction() {
        return "com.mivorio.dev662530.app827090.soundboard.action.REWIND";
    }

    @Override
    AudioFocusRequest getFocusRequest() {
        if(audioFocusRequest == null) {
            // Asks for transient focus that lets other apps duck, accepts a delayed grant, and
            // tells the system the app pauses itself instead of being ducked automatically.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    void abandonAudioFocus() {
        // AudioFocusRequest exists only from API 26 (O); older versions use the helper's calls
        // that take no request object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == AudioFocus.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocus(getFocusRequest())) {
                    // State drops to NoFocusNoDuck only when the helper reports success; a failed
                    // abandon leaves it Focused.
                    audioFocus = AudioFocus.NoFocusNoDuck;
                }
            }
        } else {
            if (audioFocus == AudioFocus.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocus()) audioFocus = AudioFocus.NoFocusNoDuck;
            }
        }
    }

    @Override
    void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Nothing happens when focus is already held or no helper exists.
            if (audioFocus != AudioFocus.Focused && audioFocusHelper != null) {
                // Request audio focus from the system
                if (audioFocusHelper.requestFocus(getFocusRequest())) {
                    audioFocus = AudioFocus.Focused;
                }
            }
        } else {
            if (audioFocus != AudioFocus.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) audioFocus = AudioFocus.Focused;
            }
        }
    }

} // end class SoundboardService
