/*
 * Writes one palette color to the "profile" shared preferences each time the preference it listens
 * to changes. It ignores newValue and instead reads the color already held in
 * fragment.activity.settings.colors, picking the row for the current nightMode and the column
 * given by index.
 */
package com.prisanex.bookreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

class ColorSaveListener implements Preference.OnPreferenceChangeListener {
	final SettingsFragment fragment;
	final String key;
	/**
	 * Column into colors[nightMode]. The same index serves both the day and night rows, and only
	 * the stored key differs between them.
	 */
	final int index;
	ColorSaveListener(SettingsFragment settingsFragment, String key, int index) {
		this.fragment = settingsFragment;
		this.key = key;
		this.index = index;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		try {
			SharedPreferences.Editor editor = fragment.activity.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
			// Night mode uses keys prefixed "night_". Alpha is masked off, so only the low 24 RGB
			// bits are stored.
			editor.putInt(fragment.activity.settings.nightMode > 0 ? ("night_" + key) : key, fragment.activity.settings.colors[fragment.activity.settings.nightMode][index] & 0x00FFFFFF);
			editor.apply();
		} catch (Exception e) {}
		// Returns true even if saving failed, so the preference change still applies.
		return true;
	}
}
