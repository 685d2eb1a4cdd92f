/*
 * Shows a dialog with a seek bar from 0 to 1000 that starts at the book's saved progress. The
 * user's drags update position, which SeekDialogOkListener reads to save the new position and
 * reopen the book. SeekDialogShowListener colors the label text when the dialog appears.
 */
package com.prisanex.bookreader;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class PositionDialog implements ReaderDialog, SeekBar.OnSeekBarChangeListener {
	final AlertDialog dialog;
	/**
	 * Starts at info.progress and changes only when the user drags, so OK can tell whether
	 * anything moved.
	 */
	int position;
	
	PositionDialog(ReaderActivity activity, BookInfo info) {
		activity.currentDialog = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		View layout = LayoutInflater.from(activity).inflate(R.layout.ab, (ViewGroup)activity.findViewById(R.id.aa), false);
		builder.setView(layout);
		
		// Cancel has no listener, so it only closes the dialog.
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton("OK", new SeekDialogOkListener(this, info, activity));
		
		SeekBar seekBar = (SeekBar)layout.findViewById(R.id.ac);
		seekBar.setOnSeekBarChangeListener(this);
		// The max is set before the progress because SeekBar clamps progress to the current max,
		// which defaults to 100.
		seekBar.setMax(1000);
		position = info.progress;
		seekBar.setProgress(position);
		
		TextView textView = (TextView)layout.findViewById(R.id.ab);
		
		dialog = builder.create();
		dialog.setOnShowListener(new SeekDialogShowListener(this, textView));
	}

	@Override
	public void refresh() {
	}
	
	public void show() {
		dialog.show();
	}
	
	@Override
	public void dismiss() {
		dialog.dismiss();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changes made in code, such as the initial setProgress, are ignored.
		if (fromUser)
			position = progress;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
