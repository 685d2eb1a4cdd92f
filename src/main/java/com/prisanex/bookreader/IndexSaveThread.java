/*
 * Runs the book's content loading on its own thread and then moves the result into place. If
 * fragment.loadContent fails, the temporary directory is deleted and nothing else happens. On
 * success, the reading state saved at bookPath is carried into the new info file along with
 * bytesRead. The temporary directory then replaces bookPath, and the handler gets message -3.
 */
package com.prisanex.bookreader;

import java.io.File;

class IndexSaveThread extends Thread {
	private final LoadingFragment fragment;
	
	IndexSaveThread(LoadingFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public synchronized void run() {
		boolean ok = fragment.loadContent();
		File oldPath, newPath = new File(fragment.tempPath);
		if (!ok) {
			ReaderUtils.deleteRecursively(newPath);
			return;
		}
		
		// The state stays null when there is no earlier book directory, and writeState receives
		// that null.
		PageState pageState = null;
		oldPath = new File(fragment.bookPath);
		if (oldPath.exists()) {
			BookInfoFile infoFile = new BookInfoFile(fragment.bookPath, "r");
			pageState = infoFile.readState();
			infoFile.close();
		}
		BookInfoFile infoFile = new BookInfoFile(fragment.tempPath, "rw");
		infoFile.writeState(pageState, fragment.bytesRead);
		infoFile.close();
		
		// The old directory is deleted first so that renameTo has a free target path.
		ReaderUtils.deleteRecursively(oldPath);
		newPath.renameTo(oldPath);
		
		fragment.handler.sendEmptyMessage(-3);
	}
}
