/*
 * Builds the settings screen in code on top of a base XML layout. It has geometry fields for font
 * size, line spacing, page fields and progress height, then night mode, four color pickers and a
 * reset, then an about entry. Each preference gets a listener object that is handed this fragment,
 * and the values shown come from the activity's shared ReaderSettings. The color view lists on the
 * activity are emptied when the screen is built and again when it is destroyed.
 */
package com.prisanex.bookreader;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.Menu;
import android.view.MenuInflater;

public class SettingsFragment extends PreferenceFragment {
    ReaderActivity activity;
    /**
     * Indexed like the color roles: text, gray, progress, background.
     */
    final ColorPreference[] colorPrefs = new ColorPreference[4];

    @Override
    public void onActivityCreated(Bundle savedState) {
        // The host must be a ReaderActivity; the cast throws otherwise.
        activity = (ReaderActivity) getActivity();
        activity.configureWindow(this, true);
        activity.textColorViews.clear();
        activity.grayColorViews.clear();
        // The base XML is loaded first, so the categories below are appended after its contents.
        addPreferencesFromResource(R.xml.aa);
        PreferenceScreen root = getPreferenceScreen();
        PreferenceCategory screenSection = new ColorHeaderCategory(activity, "Screen geometry");
        root.addPreference(screenSection);
        EditTextPreference textPref = new TitleEditPreference(activity, "Font size");
        // The field starts with the current value and the summary shows units; the change listener
        // is attached after setup.
        textPref.setText("" + activity.settings.fontSize);
        textPref.setKey("font_size");
        textPref.setSummary(activity.settings.fontSize + " px");
        // Limits the edit box to digits.
        textPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        screenSection.addPreference(textPref);
        textPref.setOnPreferenceChangeListener(new FontSizeChangeListener(this));
        textPref = new TitleEditPreference(activity, "Line spacing");
        textPref.setText("" + activity.settings.lineSpacing);
        textPref.setKey("line_spacing");
        textPref.setSummary(activity.settings.lineSpacing + "%");
        textPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        screenSection.addPreference(textPref);
        textPref.setOnPreferenceChangeListener(new LineSpacingChangeListener(this));
        textPref = new TitleEditPreference(activity, "Page fields");
        textPref.setText("" + activity.settings.pageFields);
        textPref.setKey("page_fields");
        textPref.setSummary(activity.settings.pageFields + " px");
        textPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        screenSection.addPreference(textPref);
        textPref.setOnPreferenceChangeListener(new PageFieldsChangeListener(this));
        textPref = new TitleEditPreference(activity, "Progress height");
        textPref.setText("" + activity.settings.progressHeight);
        textPref.setKey("progress_height");
        textPref.setSummary(activity.settings.progressHeight + " px");
        textPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        screenSection.addPreference(textPref);
        textPref.setOnPreferenceChangeListener(new ProgressHeightChangeListener(this));
        PreferenceCategory colorSection = new ColorHeaderCategory(activity, "Color theme");
        root.addPreference(colorSection);
        ThemePreference nightPref = new ThemePreference(activity, "Night mode");
        nightPref.setSummary(activity.settings.nightMode > 0 ? "Enabled" : "Disabled");
        // The checkbox state mirrors nightMode, where any value above 0 counts as enabled.
        nightPref.checked = (activity.settings.nightMode > 0);
        nightPref.setKey("night_mode");
        colorSection.addPreference(nightPref);
        nightPref.setOnPreferenceChangeListener(new NightModeChangeListener(this));
        // Each picker's index matches its role in the colors table and its preference key.
        colorPrefs[0] = createColorPreference(0, "color_text", "Text");
        colorPrefs[1] = createColorPreference(1, "color_gray", "Gray Text");
        colorPrefs[2] = createColorPreference(2, "color_progress", "Progress");
        colorPrefs[3] = createColorPreference(3, "color_background", "Background");
        for (int i = 0; i < 4; i++) {
            colorSection.addPreference(colorPrefs[i]);
        }
        ResetColorPreference resetPref = new ResetColorPreference(activity, "Reset color theme");
        // The reset entry stores nothing itself; its work goes through the SettingsHolder
        // listener.
        resetPref.setPersistent(false);
        resetPref.setKey("reset_colors");
        resetPref.setTitle("Reset color theme");
        resetPref.setSummary("Use default colors");
        resetPref.setDialogTitle("Reset color theme");
        colorSection.addPreference(resetPref);
        resetPref.setResetListener(new SettingsHolder(this));
        PreferenceCategory aboutSection = new ColorHeaderCategory(activity, "About the program");
        root.addPreference(aboutSection);
        Preference aboutPref = new AboutPreference(activity);
        aboutSection.addPreference(aboutPref);
        aboutPref.setOnPreferenceClickListener(new OpenLinkListener(this));
        // The superclass call comes after every preference has been added.
        super.onActivityCreated(savedState);
    }

    private ColorPreference createColorPreference(int category, String key, String title) {
        ColorPreference pref = new ColorPreference(activity, title, category);
        // The summary shows the color for the current mode as hex text.
        pref.setSummary(ReaderUtils.toHexColor(activity.settings.colors[activity.settings.nightMode][category]));
        pref.setOnPreferenceChangeListener(new ColorSaveListener(this, key, category));
        return pref;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inf) {
        // Clears the menu so the activity's options do not appear on this screen.
        menu.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // activity is only assigned in onActivityCreated, so any failure here is swallowed.
        try {
            activity.textColorViews.clear();
            activity.grayColorViews.clear();
        } catch (Throwable e) {
            // ignore
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);
        // The clicked preference is looked up again by its key on this screen.
        Preference screenPref = findPreference(preference.getKey());
        if (screenPref instanceof EditTextPreference) {
            Editable text = ((EditTextPreference) screenPref).getEditText().getText();
            // Puts the cursor at the end of the current text, and true marks the click as handled.
            Selection.setSelection(text, text.length());
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        // Marks settings as the current fragment, which also stops the clearReaderStack loop.
        activity.settings.currentFragment = this;
        activity.setTitleWithEllipsis("Settings", false);
        super.onResume();
    }
}
