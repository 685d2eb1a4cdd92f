/*
 * When the seek dialog appears, it uses ReaderUtils.findTextView with the label's own text to find
 * a text view in the dialog window. If one is found, the label is given that view's current text
 * color. Any error leaves the color as it was.
 */
package com.prisanex.bookreader;

import android.content.DialogInterface;
import android.view.Window;
import android.widget.TextView;

class SeekDialogShowListener implements DialogInterface.OnShowListener {
	final PositionDialog dialog;
	final TextView titleView;
	
	SeekDialogShowListener(PositionDialog dialog, TextView titleView) {
		this.dialog = dialog;
		this.titleView = titleView;
	}
	
	@Override
	public void onShow(DialogInterface dialog) {
		try {
			TextView tv;
			Window w = this.dialog.dialog.getWindow();
			if (w != null) {
				tv = ReaderUtils.findTextView(w.getDecorView(), titleView.getText().toString(), false);
				if (tv != null)
					titleView.setTextColor(tv.getCurrentTextColor());
			}
		} catch (Throwable th) {
		}
	}
}
