/*
 * Checks that the settings screen stores each preference with the type Renderer reads it as, and
 * that a Renderer built on the screen picks up changes through its listener. The defaults are
 * checked right after setup. Then each choice is made through setValue, as a dialog would make it.
 */
package com.quanotra.goldclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperPreferenceTest {
	/** Makes a choice that the list offers, as its dialog does. */
	private static void choose(PreferenceActivity screen, String key, String value) {
		ListPreference list = (ListPreference) screen.findPreference(key);
		// The test fails if the value is not one of the list's entry values, so it never stores
		// something the dialog could not offer.
		assertTrue(key + " offers " + value, list.findIndexOfValue(value) >= 0);
		list.setValue(value);
	}

	@Test
	public void choicesAreStoredWithTheTypesAndDefaultsThatRendererReads() {
		WallpaperPreference screen = Robolectric.buildActivity(WallpaperPreference.class).setup().get();
		SharedPreferences prefs = screen.getSharedPreferences(Renderer.SHARED_PREFS_NAME, 0);
		// BackgroundPref stays a string, while the IntListPreference keys come back through
		// getInt.
		assertEquals("38", prefs.getString("BackgroundPref", null));
		assertEquals(1, prefs.getInt("TimeStrokePref", 0));
		assertEquals(190, prefs.getInt("TimeTextOpacityPref", 0));
		assertEquals(0xFFFFFF, prefs.getInt("tmColorPref", 0));

		// A live Renderer's listener reads every change: a wrong type would throw here.
		new Renderer(screen, 320, 470, false);
		choose(screen, "BackgroundPref", "49");
		((CheckBoxPreference) screen.findPreference("DustOnOffPref")).setChecked(true);
		choose(screen, "DustPref", "3");
		((CheckBoxPreference) screen.findPreference("ClockOnOffPref")).setChecked(false);
		choose(screen, "FontPref", "5");
		choose(screen, "TimeStrokePref", "3");
		choose(screen, "TimeTextOpacityPref", "255");
		choose(screen, "tmColorPref", "-65536");
		choose(screen, "tmStrokeColorPref", "-16776961");

		assertEquals("49", prefs.getString("BackgroundPref", null));
		assertTrue(prefs.getBoolean("DustOnOffPref", false));
		assertEquals("3", prefs.getString("DustPref", null));
		assertFalse(prefs.getBoolean("ClockOnOffPref", true));
		// These read Renderer's static fields rather than the file, and the Renderer was built
		// before the changes were made.
		assertEquals(5, Renderer.mFont);
		assertEquals(3, prefs.getInt("TimeStrokePref", 0));
		assertEquals(255, Renderer.timetextopacity);
		// The list value -65536 is 0xFFFF0000 as a 32-bit int, which is opaque red, and -16776961
		// is 0xFF0000FF, which is opaque blue.
		assertEquals(0xFFFF0000, Renderer.TimeText_COLOR);
		assertEquals(0xFF0000FF, Renderer.TimeStroke_COLOR);
	}
}
