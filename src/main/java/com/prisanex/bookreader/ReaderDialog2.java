package com.prisanex.bookreader;

/**
 * Shared by dialogs the activity holds as currentDialog.
 */
interface ReaderDialog2 {
	void refresh();
	void dismiss();
}
