package com.prisanex.bookreader;

import android.widget.TextView;

/**
 * Views and positions for one page; readPage sets height to -1.
 */
class PageInfo {
	TextView view = null;
	int lines = 1;
	boolean imageOnly = false;
	int pageIndex;
	int offset;
	int length;
	long top;
	int height;
}
