/*
 * Serves as the launcher screen for a clock live wallpaper, with buttons that open the wallpaper
 * picker, the settings screen, store pages, a share sheet and a policy page. onCreate sets up the
 * window and loads a banner ad and an interstitial ad, which setwallpaper shows once it is loaded.
 * Pressing back opens a rate prompt until the user accepts it. Accepting writes a "rate" flag to
 * the named preference file, while "Not now" writes a reminder timestamp to the default
 * preferences and closes the screen.
 */
package com.quanotra.goldclock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;

public class Winterlivewallpaper extends Activity {
	/**
	 * Named preference file read in onCreate; it holds only the "rate" flag that decides whether
	 * back opens the rating dialog.
	 */
	public static final String SHARED_PREFS_NAME = "wallpaperpreference";
	private SharedPreferences sharedPref;

	private AlertDialogButtonListener listener;

	Drawable icon;
	InterstitialAd interstitialAds;
	ProgressDialog mProgress;
	private static final String TAG = "DialogActivity";
	Boolean ad = true;

	/**
	 * Releases the banner ad's resources before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		ad = false;
		mAdView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		ad = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		ad = false;
		super.onPause();
	}

	@Override
	protected void onStart() {
		ad = true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		ad = false;
		super.onStop();
	}

	private AdView mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and the header layout
		// can only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.snowfall_winter_lwp);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
		sharedPref = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		// Look up the AdView as a resource and load a request.
		mAdView = findViewById(R.id.adView);
		mAdView.setAdListener(new ToastAdListener(this));
		mAdView.loadAd(new AdRequest.Builder().build());

		// The interstitial is requested once per activity creation, so setwallpaper can show it at
		// most when this load has finished.
		interstitialAds = new InterstitialAd(this);
		interstitialAds.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		interstitialAds.loadAd(new AdRequest.Builder().build());
		interstitialAds.setAdListener(new ToastAdListener(this) {
			@Override
			public void onAdLoaded() {
				interstitialAds.isLoaded();
				super.onAdLoaded();
			}

			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}
		});
		// A single listener serves both dialog buttons, which are told apart by the button
		// constant passed to onClick.
		listener = new AlertDialogButtonListener();

	}

	public void policy(View v) {
		Uri uri = Uri
				.parse("http://www.sample-publisher.example/policy.html");
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	public void pro(View v) {
		Uri uri = Uri.parse("market://details?id=com.clock.cars.wallpaper");
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	public void pro1(View v) {
		Uri uri = Uri.parse("market://details?id=com.clock.bikes.wallpaper");
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	public void moreapp(View v) {
		Uri uri = Uri.parse("market://search?q=pub:Sample+Publisher");
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * TargetApi keeps lint quiet about the Jelly Bean constants, which run only behind the SDK_INT
	 * check below.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setwallpaper(View v) {
		Intent i = new Intent();
		// From Jelly Bean on, the system opens a preview of this app's wallpaper service directly,
		// built from the service class's package and canonical name. Older versions get the
		// general chooser, and a toast tells the user which entry to pick.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			i.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			String p = wallpaper.class.getPackage().getName();
			String c = wallpaper.class.getCanonicalName();
			i.putExtra(
					WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
					new ComponentName(p,
							c));
			startActivityForResult(i, 0);

			// The interstitial is shown only if its load has completed, and it appears over the
			// wallpaper preview that was just started.
			if (interstitialAds.isLoaded()) {
				interstitialAds.show();

			}
		}

		else {
			i.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
			Toast.makeText(getApplicationContext(),
					"Choose Clock live wallpaper", Toast.LENGTH_LONG).show();
			startActivityForResult(i, 0);

		}

	}

	public void onBackPressed() {
		// The flag defaults to true, so the prompt appears on every back press until OK stores
		// false. Dismissing the dialog by cancelling stores nothing, so the next back press asks
		// again.
		if (sharedPref.getBoolean("rate", true)) {
			showDialog();
		} else {
			super.onBackPressed();
		}
	}

	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Winterlivewallpaper.this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle("Rate this app");
		builder.setMessage(Html.fromHtml(
				"If you like our wallpaper please rate us!", null, null));
		builder.setPositiveButton("OK", listener);
		builder.setNegativeButton("Not now", listener);
		builder.setCancelable(true);

		AlertDialog dialog = builder.create();
		// The dialog is not shown while the activity is finishing, because its window would be
		// gone.
		if (!isFinishing()) {
			dialog.show();
		}
	}

	public void setting(View v) {
		Intent i = new Intent(Winterlivewallpaper.this, WallpaperPreference.class);
		startActivity(i);

	}

	public void share(View v) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = "The  most customizable and realistic Bikes Clock live  Wallpaper.Enjoy different views of  backgrounds hd and clock i.e. . Customize the wallpaper according to setting given in wallpaper preferences.Get app https://play.google.com/store/apps/details?id=com.quanotra.goldclock";
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
				"Bikes Clock live Wallpaper");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, "Share via"));

	}

	public void rate(View v) {
		Uri uri = Uri.parse("market://details?id=com.quanotra.goldclock");
		startActivity(new Intent(Intent.ACTION_VIEW, uri));

	}

	private class AlertDialogButtonListener implements
			DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// commit writes synchronously, so the flag is saved before the store page takes
				// over.
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean("rate", false);
				editor.commit();
				Uri uri = Uri
						.parse("market://details?id=com.quanotra.goldclock");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));

				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// The stored time is reset to 0 and read straight back. remindMeLater therefore
				// adds 0 minutes and stores the current time in milliseconds.
				setReminderTime(0);
				remindMeLater(getReminderTime());
				finish();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				finish();
				break;
			}
		}
	}

	/**
	 * Falls back to the application's icon from the package manager whenever the field is null.
	 */
	public Drawable getIcon() {
		return icon != null ? icon : getDefaultAppIcon();
	}

	private Drawable getDefaultAppIcon() {
		return getApplicationInfo().loadIcon(getPackageManager());
	}

	/**
	 * Treats the argument as minutes, narrowed to int. For example, 30 stores the current time
	 * plus 1,800,000 ms.
	 */
	public void remindMeLater(long reminderTimer) {
		Calendar c = Calendar.getInstance();
		c.getTimeInMillis();

		c.add(Calendar.MINUTE, (int) reminderTimer);

		long reminderTimeStamp = c.getTimeInMillis();
		setReminderTime(reminderTimeStamp);
	}

	private void setReminderTime(long reminderTimeStamp) {

		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putLong("PREF_REMINDER_TIME", reminderTimeStamp).commit();
	}

	/**
	 * Returns 0 when no reminder has been stored. This value lives in the default preferences, not
	 * the named file.
	 */
	public long getReminderTime() {
		return PreferenceManager.getDefaultSharedPreferences(this).getLong(
				"PREF_REMINDER_TIME", 0l);
	}
}
