package com.mivorio.dev218177.app208037;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The preferences screen: the play mode that both screens read, and the analytics checkbox.
 */
@SuppressWarnings("deprecation")
public class PodcastPreferences extends SherlockPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_preferences);
		AnalyticsHelper.setupPreferences(this);
	}

	/**
	 * STREAM until the user picks another mode.
	 */
	static PlayMode getPlayMode(Context context) {
		String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAY_MODE", PlayMode.STREAM.name());
		return PlayMode.valueOf(mode);
	}
}
