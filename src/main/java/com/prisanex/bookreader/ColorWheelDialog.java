/*
 * Shows a ColorWheelView alone in a transparent, cancelable dialog and makes itself the activity's
 * currentDialog. refresh only invalidates the wheel so it redraws. setCallback stores a
 * ColorPickerBinding in the wheel's binding field, so it has to be called after construction, once
 * the wheel exists.
 */
package com.prisanex.bookreader;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

public class ColorWheelDialog extends Dialog implements ReaderDialog {

    private final ColorWheelView wheelView;

    ColorWheelDialog(ReaderActivity activity, int color) {
        super(activity, R.style.aa);

        // The activity keeps this dialog as its currentDialog, so creating a second one replaces
        // the first.
        activity.currentDialog = this;
        Window window = getWindow();
        if(window != null) {
            // Fully transparent window background, so only the wheel view is drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Only the low 24 bits are kept, so any alpha byte in the incoming color is dropped.
        wheelView = new ColorWheelView(activity, 0xffffff & color);
        // The wheel is drawn in a software layer, which turns off hardware acceleration for this
        // one view.
        wheelView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setContentView(wheelView);
        setCancelable(true);
    }

    @Override
    public void refresh() {
        this.wheelView.invalidate();
    }

    void setCallback(ColorPickerBinding callback) {
        this.wheelView.binding = callback;
    }
}
