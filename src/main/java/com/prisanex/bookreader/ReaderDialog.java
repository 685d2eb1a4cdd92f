package com.prisanex.bookreader;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

public class ReaderDialog extends Dialog implements ReaderDialog2 {

    private final ColorWheelView pageView;

    ReaderDialog(ReaderActivity activity, int color) {
        super(activity, R.style.aa);

        // The activity keeps this dialog as its currentDialog, so creating a second one replaces
        // the first.
        activity.currentDialog = this;
        Window window = getWindow();
        if(window != null) {
            // Fully transparent window background, so only the wheel view is drawn.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }

        // Only the low 24 bits are kept, so any alpha byte in the incoming color is dropped.
        pageView = new ColorWheelView(activity, 0xffffff & color);
        pageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setContentView(pageView);
        setCancelable(true);
    }

    @Override
    public void refresh() {
        this.pageView.invalidate();
    }

    void setCallback(ColorPickerBinding callback) {
        this.pageView.pickerDialog = callback;
    }
}
