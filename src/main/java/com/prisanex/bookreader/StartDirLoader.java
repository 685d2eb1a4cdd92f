/*
 * Picks the starting directory off the UI thread: the saved last path if it still exists,
 * otherwise the external storage root, then posts navigation to the UI thread.
 */
package com.prisanex.bookreader;

import android.os.Environment;

class StartDirLoader implements Runnable {
	final ReaderActivity activity;
	StartDirLoader(ReaderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		String path = activity.settings.lastPath;
		if (path != null && !ReaderUtils.isExistingDirectory(path))
			path = null;
		if (path == null)
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		activity.runOnUiThread(new NavigateDirsRunnable(this, path));
	}	
}
