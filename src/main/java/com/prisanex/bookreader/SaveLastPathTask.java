package com.prisanex.bookreader;

import android.content.Context;
import android.content.SharedPreferences;

class SaveLastPathTask implements Runnable {
	final ReaderActivity activity;
	final BookInfo bi;
	SaveLastPathTask(ReaderActivity activity, BookInfo bi) {
		this.activity = activity;
		this.bi = bi;
	}
	@Override
	public void run() {
		// Uses archivePath, or sourceFolder when archivePath is null, as the path. If that is not a
		// directory, the part before the last '/' is tried.
		String s = bi.archivePath == null ? bi.sourceFolder : bi.archivePath;
		boolean res = ReaderUtils.isExistingDirectory(s);
		if (!res) {
			int pos = s.lastIndexOf('/');
			if (pos != -1)
				s = s.substring(0, pos);
			res = ReaderUtils.isExistingDirectory(s);
		}
		if (res) {
			// Nothing is saved when neither candidate is an existing directory.
			activity.settings.lastPath = s;
			try {
				SharedPreferences.Editor editor = activity.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
				editor.putString("last_path", activity.settings.lastPath);
				editor.apply();
			} catch (Exception e) {}
		}
	}
}
