/*
 * A non-persistent preference row, titled with a theme name, that shows a ThemePreviewView. Each
 * click flips a checked flag and reports the new value to the change listener.
 */
package com.prisanex.bookreader;

import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;

class ThemePreference extends Preference {

    private final ReaderActivity activity;
    private final String key;

    private ThemePreviewView preview;
    boolean checked;

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup container = ReaderUtils.addTextPairToView(activity, view, key);
        if(container == null)
            return;
        // Each bind gets a fresh preview, so the old one is removed first and any failure in doing
        // so is ignored.
        if(preview != null) {
            try {
                container.removeView(preview);
            } catch (Throwable e) {
                // do nothing
            }
        }
        preview = new ThemePreviewView(activity);
        preview.bindTheme(activity, this);
        container.addView(preview);
    }

    @Override
    protected void onClick() {
        checked = !checked;
        // The listener's return value is ignored, so checked flips even if the change is refused.
        callChangeListener(checked);
    }

    ThemePreference(ReaderActivity activity, String themeName) {
        super(activity);
        this.activity = activity;
        this.key = themeName;
        setPersistent(false);
        setTitle(key);
    }
}
