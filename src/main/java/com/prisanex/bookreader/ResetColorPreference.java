/*
 * Dialog preference that resets the colors of the active scheme: day when nightMode is 0, night
 * otherwise. On confirm it removes that scheme's stored color keys from the "profile"
 * SharedPreferences, writes the default colors, and has all four ColorPreference rows refresh.
 * setResetListener must be called before any click, because onClick reads settingsFragment through
 * it.
 */
package com.prisanex.bookreader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.view.View;

class ResetColorPreference extends DialogPreference
{
	private final ReaderActivity activity;
	private final String key;

	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		// Any other button resets nothing.
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			SharedPreferences.Editor editor = resetListener.settingsFragment.activity.getSharedPreferences
			("profile", Context.MODE_PRIVATE).edit();
			// A nightMode above 0 resets row 1 of settings.colors and the "night_" keys; otherwise
			// row 0 and the plain keys are reset.
			if (resetListener.settingsFragment.activity.settings.nightMode > 0)
			{
				editor.remove("night_color_text");
				editor.remove("night_color_gray");
				editor.remove("night_color_progress");
				editor.remove("night_color_background");
				resetListener.settingsFragment.activity.settings.colors[1][0] = 0x00BBBBBB;
				resetListener.settingsFragment.activity.settings.colors[1][1] = 0x00DDBBAA;
				resetListener.settingsFragment.activity.settings.colors[1][2] = 0x00DD0000;
				resetListener.settingsFragment.activity.settings.colors[1][3] = 0x00000000;
			}
			else
			{
				editor.remove("color_text");
				editor.remove("color_gray");
				editor.remove("color_progress");
				editor.remove("color_background");
				resetListener.settingsFragment.activity.settings.colors[0][0] = 0x00000000;
				resetListener.settingsFragment.activity.settings.colors[0][1] = 0x00775500;
				resetListener.settingsFragment.activity.settings.colors[0][2] = 0x00FF0000;
				resetListener.settingsFragment.activity.settings.colors[0][3] = 0x00FFFFEE;
			}
			editor.apply();
			// make the default colors opaque
			for (int n = 0; n < 4; ++n)
			{
				// For example, 0x00775500 becomes 0xFF775500. Colors that are already opaque stay
				// the same, so both rows can go through the loop.
				resetListener.settingsFragment.activity.settings.colors[0][n] |= 0xff000000;
				resetListener.settingsFragment.activity.settings.colors[1][n] |= 0xff000000;
                                resetListener.settingsFragment.activity.settings.colorLoaded[n] = false;
                         }
			for (int n = 0; n < 4; ++n)
			{
				// Each row refreshes its summary and its linked views, including the window
				// background for slot 3.
				resetListener.settingsFragment.colorPrefs[n].updateColors();
			}
         	}
                // Called for every button, not only the positive one.
                super.onClick(dialog, which);
	}

	ResetColorPreference(final ReaderActivity a, final String title)
	{
		super(a, null);
		activity = a;
		// Holds the title text that onBindView shows through addTextPairToView.
		key = title;
	}

	private SettingsHolder resetListener;

	void setResetListener(final SettingsHolder listener)
	{ resetListener = listener; }

	@Override
	protected void onBindView(final View view)
	{
		super.onBindView(view);
		ReaderUtils.addTextPairToView(activity, view, key);
	}
}
