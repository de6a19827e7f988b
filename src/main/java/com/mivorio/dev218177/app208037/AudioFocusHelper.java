/*
 * Requests and abandons music-stream audio focus with itself as the platform listener. It turns
 * each focus change into a call on an AudioFocusCallback.
 */
package com.mivorio.dev218177.app208037;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {	
	AudioManager audioManager;
	AudioFocusCallback callback;
	
	public AudioFocusHelper(Context context, AudioFocusCallback callback) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.callback = callback;
	}
	
	public boolean requestFocus(int durationHint) {
		// True only when focus is granted at once; any other result gives false. durationHint is
		// passed to the platform unchanged.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
	}
	
	public boolean abandonFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == this.audioManager.abandonAudioFocus(this);
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		if(this.callback != null) {
			// Transient loss that allows ducking gives onLoss(true). Permanent and plain transient
			// loss both give onLoss(false). Other codes, such as transient gains, are ignored, as
			// is every change when callback is null.
			switch(focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					this.callback.onGain();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					this.callback.onLoss(true);
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					this.callback.onLoss(false);
					break;
			}
		}
	}

}
