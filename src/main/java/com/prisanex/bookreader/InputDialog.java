/*
 * Builds an alert dialog with one text field prefilled with the given string, a Cancel button and
 * an OK button handled by TextSaveClickListener, and registers itself as the activity's current
 * dialog. show and dismiss pass straight to the wrapped AlertDialog, and refresh does nothing.
 */
package com.prisanex.bookreader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

public class InputDialog implements ReaderDialog {
	
	final EditText input;
	String value = null;
	private final AlertDialog dialog;
	
	InputDialog(ReaderActivity activity, String currentBook) {
		// Registration happens before the dialog is built.
		activity.currentDialog = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.ag, (ViewGroup) activity.findViewById(R.id.aa), false);
		builder.setView(view);
		builder.setNegativeButton(android.R.string.cancel, null);
		DialogInterface.OnClickListener onClickListener = new TextSaveClickListener(this);
		builder.setPositiveButton("OK", onClickListener);
		input = (EditText) view.findViewById(R.id.as);
		input.setText(currentBook);
		Editable editText = input.getText();
		// The cursor goes to the end of the prefilled text.
		Selection.setSelection(editText, editText.length());
		dialog = builder.create();
		// getWindow can return null, so the keyboard mode is set only when a window exists; it
		// keeps the soft keyboard visible.
		Window window = dialog.getWindow();
		if (window != null) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}

	void setDismissListener(DialogInterface.OnDismissListener listener) {
		dialog.setOnDismissListener(listener);
	}

	public void show() {
		dialog.show();
	}

	@Override
	public void refresh() {}

	@Override
	public void dismiss() {
		dialog.dismiss();
	}
	
}
