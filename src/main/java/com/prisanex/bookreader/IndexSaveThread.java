package com.prisanex.bookreader;

import java.io.File;

class IndexSaveThread extends Thread {
	private final LoadingFragment state;
	
	IndexSaveThread(LoadingFragment state) {
		this.state = state;
	}
	
	@Override
	public synchronized void run() {
		// On failure the new folder is deleted. On success the old page state is carried over, the
		// old folder is replaced by the new one, and -3 is sent.
		boolean ok = state.loadContent();
		File oldPath, newPath = new File(state.encoding);
		if (!ok) {
			ReaderUtils.deleteRecursively(newPath);
			return;
		}
		
		PageState pageState = null;
		oldPath = new File(state.fileName);
		if (oldPath.exists()) {
			BookInfoFile infoFile = new BookInfoFile(state.fileName, "r");
			pageState = infoFile.readState();
			infoFile.close();
		}
		BookInfoFile infoFile = new BookInfoFile(state.encoding, "rw");
		infoFile.writeState(pageState, state.bytesRead);
		infoFile.close();
		
		ReaderUtils.deleteRecursively(oldPath);
		newPath.renameTo(oldPath);
		
		state.handler.sendEmptyMessage(-3);
	}
}
