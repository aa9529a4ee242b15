/*
 * Converts between the list's string values and a stored int: a write parses the chosen value, and
 * a read turns the stored int back into text so the list can match it to an entry.
 */
package com.quanotra.goldclock;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A ListPreference that stores its chosen value as an int, since Renderer reads it with getInt.
 */
public class IntListPreference extends ListPreference {
	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		// A value that is not a decimal int throws NumberFormatException.
		return persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		return shouldPersist() && getSharedPreferences().contains(getKey())
				? String.valueOf(getPersistedInt(0)) : defaultReturnValue;
	}
}
