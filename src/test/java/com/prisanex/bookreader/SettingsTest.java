/*
 * Drives the SettingsFragment opened from menu item R.id.ac, and checks that entered values are
 * clamped, shown as summaries, applied to activity.settings, stored in the "profile" preferences
 * and read back by a new activity. Colour rows are tested through their ColorWheelView dialog,
 * with touches at points computed from the wheel's radius and padding. Night mode changes which
 * palette row and which preference keys the colour edits reach.
 */
package com.prisanex.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private ReaderActivity activity;
    private SettingsFragment settings;

    private void openSettings() {
        activity = Screens.start(null);
        shadowOf(activity).clickMenuItem(R.id.ac);
        // The menu click switches the fragment asynchronously, so the test waits for
        // SettingsFragment.
        Screens.waitFor(() -> activity.settings.currentFragment instanceof SettingsFragment);
        settings = (SettingsFragment) activity.settings.currentFragment;
    }

    private SharedPreferences profile() {
        // The file the app stores its settings in, read directly to check what was written.
        return activity.getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    private void click(Preference preference) {
        // Idles so that the dialog or change the click starts is shown before the test goes on.
        preference.performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a value into a number field's dialog and taps OK. */
    private Preference enter(String key, String value) {
        EditTextPreference field = (EditTextPreference) settings.findPreference(key);
        click(field);
        // The value goes into the dialog's field and is only taken when OK is tapped.
        field.getEditText().setText(value);
        ((AlertDialog) field.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return field;
    }

    @Test
    public void geometryReachesTheReaderAndStorage() {
        openSettings();
        assertEquals(activity.settings.fontSize + " px", settings.findPreference("font_size").getSummary().toString());
        // 500 is capped at 100 px, and both the settings and the profile hold 100.
        assertEquals("100 px", enter("font_size", "500").getSummary().toString());
        assertEquals(100, activity.settings.fontSize);
        assertEquals(100, profile().getInt("font_size", 0));
        // A value that is not a number becomes 1 px.
        assertEquals("1 px", enter("font_size", "x").getSummary().toString());
        // 30 is kept for the restart check.
        enter("font_size", "30");
        // Line spacing is held between 80% and 250%.
        assertEquals("250%", enter("line_spacing", "900").getSummary().toString());
        assertEquals("80%", enter("line_spacing", "10").getSummary().toString());
        enter("line_spacing", "150");
        // Page fields are capped at a third of frameWidth; a 480 px frame gives 160 px.
        assertEquals(activity.frameWidth / 3 + " px", enter("page_fields", "5000").getSummary().toString());
        enter("page_fields", "12");
        // The progress bar is capped at 60 px.
        assertEquals("60 px", enter("progress_height", "500").getSummary().toString());
        enter("progress_height", "7");

        // a restart reads every value back, and the reader measures its lines with them
        activity = Screens.start(null);
        assertEquals(30, activity.settings.fontSize);
        assertEquals(150, activity.settings.lineSpacing);
        assertEquals(12, activity.settings.pageFields);
        assertEquals(7, activity.settings.progressHeight);
        // textHeight is frameHeight less the 7 px progress bar.
        assertEquals(activity.frameHeight - 7, activity.textHeight);
        // textWidth is frameWidth less 12 px of field on each side, 24 in all.
        assertEquals(activity.frameWidth - 24, activity.textWidth);
    }

    @Test
    public void nightModeSwitchesThePalette() {
        openSettings();
        ThemePreference night = (ThemePreference) settings.findPreference("night_mode");
        assertEquals("Disabled", night.getSummary().toString());
        click(night);
        assertEquals("Enabled", night.getSummary().toString());
        assertEquals(1, activity.settings.nightMode);
        assertTrue(profile().getBoolean("night_mode", false));
        assertEquals("#000000", settings.colorPrefs[3].getSummary().toString());
        // The window background is black as well.
        assertEquals(0xFF000000, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(1, Screens.start(null).settings.nightMode);
    }

    /** Opens a colour row's wheel, picks a full red on the ring and slider, and taps OK in its centre. */
    private void pickRed(ColorPreference row, boolean change) {
        click(row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ColorWheelView wheel = (ColorWheelView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The wheel's centre lies radius + padding from the view's left and top edges.
        float center = wheel.radius + wheel.padding;
        if (change) {
            // 10 px inside the ring's outer edge, level with the centre.
            Screens.touch(wheel, MotionEvent.ACTION_DOWN, center + wheel.radius - 10, center);
            Screens.touch(wheel, MotionEvent.ACTION_UP, center + wheel.radius - 10, center);
            // Below the ring, at x = centre + radius and y = centre + radius + padding.
            Screens.touch(wheel, MotionEvent.ACTION_DOWN, center + wheel.radius, center + wheel.radius + wheel.padding);
            Screens.touch(wheel, MotionEvent.ACTION_UP, center + wheel.radius, center + wheel.radius + wheel.padding);
        }
        // The centre tap closes the dialog, which must then no longer show.
        Screens.touch(wheel, MotionEvent.ACTION_DOWN, center, center);
        Screens.touch(wheel, MotionEvent.ACTION_UP, center, center);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aColourChosenOnTheWheelIsStored() {
        openSettings();
        pickRed(settings.colorPrefs[1], false);
        // Closing without a change writes nothing for the row.
        assertFalse(profile().contains("color_gray"));

        pickRed(settings.colorPrefs[0], true);
        int red = activity.settings.colors[0][0];
        assertEquals(0xFFFF0000, red);
        // Stored without alpha: 0xFFFF0000 & 0xFFFFFF is 0xFF0000.
        assertEquals(red & 0xFFFFFF, profile().getInt("color_text", 0));
        assertEquals("#ff0000", settings.colorPrefs[0].getSummary().toString());

        // With night mode on, the same row edits the night palette under a "night_" key.
        click(settings.findPreference("night_mode"));
        pickRed(settings.colorPrefs[0], true);
        assertEquals(0xFF0000, profile().getInt("night_color_text", 0));
        // A new activity reads the night colour back with full alpha.
        assertEquals(0xFFFF0000, Screens.start(null).settings.colors[1][0]);
    }

    @Test
    public void resetRestoresTheDefaultColours() {
        openSettings();
        pickRed(settings.colorPrefs[0], true);
        click(settings.findPreference("reset_colors"));
        Screens.answer(AlertDialog.BUTTON_POSITIVE);
        // Reset removes the key instead of writing the default value.
        assertFalse(profile().contains("color_text"));
        assertEquals(0xFF000000, activity.settings.colors[0][0]);
        assertEquals("#000000", settings.colorPrefs[0].getSummary().toString());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheWebsite() {
        openSettings();
        Preference about = settings.getPreferenceScreen().getPreference(2);
        // The third top-level entry is a group, and its first child is the about row.
        about = ((android.preference.PreferenceGroup) about).getPreference(0);
        assertEquals("Book Reader version 1.0", about.getTitle().toString());
        click(about);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the scheme of the site's address is checked.
        assertEquals("http", intent.getData().getScheme());
    }
}
