package com.prisanex.bookreader;

/**
 * Shared by dialogs the activity holds as currentDialog.
 */
interface ReaderDialog {
	void refresh();
	void dismiss();
}
