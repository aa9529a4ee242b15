/*
 * Builds the settings screen from R.xml.preferences and saves every change to Renderer's shared
 * preferences file.
 */
package com.quanotra.goldclock;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. It keeps its preferences in Renderer's file, so Renderer's listener sees
 * each change.
 */
public class WallpaperPreference extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before addPreferencesFromResource, or the values and defaults go to the
		// default preferences file instead.
		getPreferenceManager().setSharedPreferencesName(Renderer.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.preferences);
	}
}
