/*
 * Opens the launcher activity and idles the main looper so the ad loads report back. It then
 * presses each button as a user would and checks the intent that each button starts. It also
 * checks the back key: back shows a rate dialog instead of leaving. OK records the rating and
 * opens the store page, so the next back finishes. The negative button stores a reminder time and
 * finishes at once.
 */
package com.quanotra.goldclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WinterlivewallpaperTest {
	private Winterlivewallpaper activity;

	@Before
	public void open() {
		activity = Robolectric.buildActivity(Winterlivewallpaper.class).setup().get();
		// Idling runs the posted ad loads, so their listeners have fired before each test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View shown(String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view must show the text, so a duplicated or missing label fails here by
		// name.
		assertEquals(text, 1, found.size());
		return found.get(0);
	}

	/** Clicks the layout's button that shows this text, as a user would. */
	private Intent click(String text) {
		assertTrue(shown(text).performClick());
		// This gives null if the click started no activity.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void opensWithTitleButtonsAndAds() {
		shown("Gold Clock");
		for (String button : new String[] {"Set wallpaper", "Settings", "Share", "Rate", "More apps",
				"Cars clock", "Bikes clock", "Privacy policy"})
			assertTrue(shown(button).isClickable());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Ad loaded", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.interstitialAds.isLoaded());
	}

	@Test
	public void setWallpaperOpensThisWallpapersPreviewAndShowsTheInterstitial() {
		Intent preview = click("Set wallpaper");
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.getAction());
		assertEquals(new ComponentName("com.quanotra.goldclock", "com.quanotra.goldclock.wallpaper"),
				preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		// The stub InterstitialAd clears loaded in show(), so false here proves the interstitial
		// was shown.
		assertFalse(activity.interstitialAds.isLoaded());
	}

	@Test
	public void settingsOpensWallpaperPreference() {
		assertEquals(WallpaperPreference.class.getName(), click("Settings").getComponent().getClassName());
	}

	@Test
	public void shareOffersTheAppsTextInAChooser() {
		Intent chooser = click("Share");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Bikes Clock live Wallpaper", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Only the end of the share text is fixed, and it must end with this app's package id.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.quanotra.goldclock"));
	}

	@Test
	public void storeAndPolicyButtonsViewTheirPages() {
		String[][] pages = {
				{"Rate", "market://details?id=com.quanotra.goldclock"},
				{"More apps", "market://search?q=pub:Sample+Publisher"},
				{"Cars clock", "market://details?id=com.clock.cars.wallpaper"},
				{"Bikes clock", "market://details?id=com.clock.bikes.wallpaper"},
				{"Privacy policy", "http://www.sample-publisher.example/policy.html"}};
		for (String[] page : pages) {
			Intent view = click(page[0]);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.parse(page[1]), view.getData());
		}
	}

	/** Presses back, then the rate dialog's button. */
	private void backThenPress(int button) {
		activity.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Back alone does not finish the activity while the dialog is showing.
		assertFalse(activity.isFinishing());
		dialog.getButton(button).performClick();
		// Idling lets the click handler and any work it posts run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void backAsksForARatingUntilOkThenLeaves() {
		backThenPress(DialogInterface.BUTTON_POSITIVE);
		// OK stores rate as false, and reading with a default of true makes an unset key fail.
		assertFalse(activity.getSharedPreferences(Renderer.SHARED_PREFS_NAME, 0).getBoolean("rate", true));
		assertEquals(Uri.parse("market://details?id=com.quanotra.goldclock"),
				shadowOf(activity).getNextStartedActivity().getData());
		activity.onBackPressed();
		// With rate false, the next back finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notNowRemembersTheTimeAndFinishes() {
		long before = Calendar.getInstance().getTimeInMillis();
		backThenPress(DialogInterface.BUTTON_NEGATIVE);
		// The reminder goes to the default preferences file, not Renderer's, and must fall between
		// the times read before and after the press.
		long reminder = PreferenceManager.getDefaultSharedPreferences(activity).getLong("PREF_REMINDER_TIME", 0);
		assertTrue(reminder >= before && reminder <= Calendar.getInstance().getTimeInMillis());
		// The negative button leaves rate true or unset.
		assertTrue(activity.getSharedPreferences(Renderer.SHARED_PREFS_NAME, 0).getBoolean("rate", true));
		assertTrue(activity.isFinishing());
	}
}
