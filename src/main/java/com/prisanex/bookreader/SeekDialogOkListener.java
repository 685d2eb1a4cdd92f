/*
 * Handles OK in PositionDialog. It closes the dialog, writes the chosen position to the book's
 * info file only if it changed, and then reloads the book. On API levels above 22, the reload
 * waits for checkStoragePermission to return true.
 */
package com.prisanex.bookreader;

import android.content.DialogInterface;
import android.os.Build;

class SeekDialogOkListener implements DialogInterface.OnClickListener {
	final PositionDialog dialog;
	final BookInfo info;
	final ReaderActivity activity;
	
	SeekDialogOkListener(PositionDialog dialog, BookInfo info, ReaderActivity activity) {
		this.dialog = dialog;
		this.info = info;
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.dismiss();
		// Skipping the write when nothing moved leaves the info file untouched.
		if (this.dialog.position != info.progress) {
			BookInfoFile infoFile = new BookInfoFile(info.path, "rw");
			infoFile.writePosition(this.dialog.position);
			infoFile.close();
		}
		boolean ok = true;
		if (Build.VERSION.SDK_INT > 22)
			ok = activity.checkStoragePermission(info);
		if (ok)
			activity.loadBook(info);
	}
}
