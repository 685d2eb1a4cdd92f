/*
 * When the message dialog appears, it uses ReaderUtils.findTextView with the message text to find
 * a text view in the dialog window. If one is found, the message view is given that view's text
 * color. Any error is swallowed, and the color stays as it was.
 */
package com.prisanex.bookreader;

import android.content.DialogInterface;
import android.view.Window;
import android.widget.TextView;

class TextColorOnShowListener implements DialogInterface.OnShowListener {
	final MessageDialog dialog;
	/**
	 * Fields of the listener class that follows.
	 */
	final String title;
	final TextView titleView;
	
	TextColorOnShowListener(MessageDialog dialog, String title, TextView titleView) {
		this.dialog = dialog;
		this.title = title;
		this.titleView = titleView;
	}
	
	@Override
	public void onShow(DialogInterface dialog) {
		try {
			TextView tv;
			Window w = this.dialog.dialog.getWindow();
			if (w != null) {
				tv = ReaderUtils.findTextView(w.getDecorView(), title, false);
				if (tv != null)
					titleView.setTextColor(tv.getCurrentTextColor());
			}
		} catch (Throwable th) {
		}
	}
}
