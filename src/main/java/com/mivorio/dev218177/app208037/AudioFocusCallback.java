package com.mivorio.dev218177.app208037;

/**
 * Receives audio focus changes; onLoss tells whether playback may go on at lower volume.
 */
public interface AudioFocusCallback {
	void onGain();
	void onLoss(boolean canDuck);
}
