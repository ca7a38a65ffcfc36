/*
 * Wraps the AudioManager focus calls for AudioService and also serves as the focus-change
 * listener: the pre-API-26 request registers this object directly, while the service's
 * AudioFocusRequest names it as listener. Each result is reduced to a granted or not-granted
 * boolean. Focus changes write straight into the service's audioFocus field and then pause it.
 */
package com.mivorio.dev662530.app827090;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the AudioManager for audio focus on behalf of a service, and pauses that service when
 * another app takes the focus away.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioService service;

    public AudioFocusHelper(Context a_context, AudioService a_service) {
        audioManager = (AudioManager) a_context.getSystemService(Context.AUDIO_SERVICE);
        service = a_service;
    }

    /**
     * API 26 and later. True when the focus was granted.
     */
    public boolean requestFocus(AudioFocusRequest a_request) {
        return audioManager.requestAudioFocus(a_request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Before API 26: permanent focus on the given stream. True when the focus was granted.
     */
    public boolean requestFocus(int a_streamType) {
        return audioManager.requestAudioFocus(this, a_streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus(AudioFocusRequest a_request) {
        // Returns true when the request was removed; AudioService keeps its focus state when it
        // was not.
        return audioManager.abandonAudioFocusRequest(a_request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Any loss, ducking included, pauses the player; the focus is then already gone, so the pause
     * does not give it back.
     */
    @Override
    public void onAudioFocusChange(int a_focusChange) {
        // Any value other than AUDIOFOCUS_GAIN takes the else branch and pauses.
        if (a_focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.audioFocus = AudioService.AudioFocus.Focused;
        } else {
            // Telling can-duck apart from no-duck changes only the stored value; both cases pause.
            service.audioFocus = a_focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                    ? AudioService.AudioFocus.NoFocusCanDuck
                    : AudioService.AudioFocus.NoFocusNoDuck;
            service.pause(false);
        }
    }
}
