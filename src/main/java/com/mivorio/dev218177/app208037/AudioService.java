package com.mivorio.dev218177.app208037;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. Clients bind it with the START action and drive it with the PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS actions; it reports through broadcasts.
 */
public class AudioService extends Service implements PlaybackControl {

	public enum PlaybackState { Playing, Paused, Stopped, Preparing }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void release() {
	}

	@Override
	public boolean isActive() {
		return false;
	}
}
