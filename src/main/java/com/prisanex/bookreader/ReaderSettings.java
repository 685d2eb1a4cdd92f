/*
 * Holds the reader's display settings and the fragment navigation helpers. The constructor sets
 * built-in defaults. loadPreferences then replaces them with the stored profile values, derives
 * sizes from measured text, and keeps the FragmentManager. The fragment methods do nothing until
 * loadPreferences has run. The colors table is indexed by nightMode and is shared with both
 * adapters and the settings screen.
 */
package com.prisanex.bookreader;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;

class ReaderSettings {
    /**
     * First index is the mode (0 day, 1 night). Second index is the role: 0 text, 1 gray, 2
     * progress, 3 background.
     */
    final int[][] colors = new int[2][4];
    /**
     * Cleared for every color role each time preferences are loaded.
     */
    final boolean[] colorLoaded = new boolean[4];
    /**
     * Fragments set this in onResume, and clearReaderStack tests it.
     */
    Fragment currentFragment = null;
    int fontSize;
    int pageFields;
    int lineHeight;
    int lineSpacing;
    int progressHeight;
    int defaultTextSize;
    /**
     * Either 0 or 1, used directly as the first index into colors.
     */
    int nightMode;
    String lastPath = null;
    private FragmentManager fragments = null;

    ReaderSettings() {
        // These defaults have zero alpha; only loadPreferences makes them opaque.
        colors[0][0] = 0x00000000;
        colors[0][1] = 0x00775500;
        colors[0][2] = 0x00FF0000;
        colors[0][3] = 0x00FFFFEE;

        colors[1][0] = 0x00BBBBBB;
        colors[1][1] = 0x00DDBBAA;
        colors[1][2] = 0x00DD0000;
        colors[1][3] = 0x00000000;

        fontSize = 28;
        pageFields = 9;
        lineHeight = 33;
        lineSpacing = 120;
        progressHeight = 4;
        defaultTextSize = 28;
        nightMode = 0;
    }

    void clearReaderStack() {
        if (fragments != null) {
            try {
                // The loop ends when a resumed fragment replaces currentFragment, when nothing is
                // left to pop, or when a pop throws.
                while (currentFragment instanceof FileBrowserFragment) {
                    if (!fragments.popBackStackImmediate())
                        break;
                }
            } catch (Exception ex) {
                // ignored
            }
        }
    }

    void replaceFragment(Fragment f, String tag, boolean backStack) {
        if (fragments == null) {
            return;
        }
        FragmentTransaction transaction = fragments.beginTransaction();
        // The new fragment replaces whatever is shown in the container view R.id.aa.
        transaction.replace(R.id.aa, f, tag);
        if (backStack) {
            transaction.addToBackStack(null);
        }
        try {
            // Committing after the activity's state is saved throws IllegalStateException; the
            // replacement is then dropped.
            transaction.commit();
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    void loadPreferences(ReaderActivity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("profile", Context.MODE_PRIVATE);
        // The stored boolean becomes the 0 or 1 row index.
        nightMode = preferences.getBoolean("night_mode", false) ? 1 : 0;
        colors[0][0] = preferences.getInt("color_text", 0x00000000);
        colors[0][1] = preferences.getInt("color_gray", 0x00775500);
        colors[0][2] = preferences.getInt("color_progress", 0x00FF0000);
        colors[0][3] = preferences.getInt("color_background", 0x00FFFFEE);
        colors[1][0] = preferences.getInt("night_color_text", 0x00BBBBBB);
        colors[1][1] = preferences.getInt("night_color_gray", 0x00DDBBAA);
        colors[1][2] = preferences.getInt("night_color_progress", 0x00DD0000);
        colors[1][3] = preferences.getInt("night_color_background", 0x00000000);

        for (int i = 0; i < 4; i++) {
            // Forces full alpha, so a stored 0x00775500 is used as 0xFF775500.
            colors[0][i] |= 0xFF000000;
            colors[1][i] |= 0xFF000000;
            colorLoaded[i] = false;
        }

        lastPath = preferences.getString("last_path", null);
        int height = ReaderUtils.measureTextLineHeight(activity, "a", false);
        // The gap between two single lines and one two-line text is subtracted twice. Height 30
        // with a two-line height of 56 gives 30 - (60 - 56) * 2 = 22.
        defaultTextSize = height - (height * 2 - ReaderUtils.measureTextLineHeight(activity, "a\na", false)) * 2;
        fontSize = preferences.getInt("font_size", defaultTextSize);
        lineSpacing = preferences.getInt("line_spacing", 120);
        lineHeight = ReaderUtils.measureTextLineHeight(activity, "a", true);

        // defaultTextSize 22 gives 7 for fields, and 22 / 7 = 3 raised to the minimum 4 for
        // progress.
        int fields = defaultTextSize / 3;
        if (fields < 2) {
            fields = 2;
        }
        // A stored value overrides the derived default of one third of the text size, which is at
        // least 2.
        pageFields = preferences.getInt("page_fields", fields);

        int progress = defaultTextSize / 7;
        if (progress < 4) {
            progress = 4;
        }
        progressHeight = preferences.getInt("progress_height", progress);
        // Setting the manager last turns on the fragment methods.
        fragments = activity.getFragmentManager();
    }

    /**
     * Returns true only when an entry was popped; with no manager or on an error it gives false.
     */
    boolean popFragment() {
        if (fragments == null) {
            return false;
        }
        try {
            return fragments.popBackStackImmediate();
        } catch (Exception ex) {
            return false;
        }
    }
}
