package com.prisanex.bookreader;

import android.widget.TextView;

/**
 * Views and positions for one page; readPage sets lineIndex to -1.
 */
class PageInfo {
	TextView view = null;
	int lines = 1;
	boolean truncated = false;
	int pageIndex;
	int offset;
	int length;
	long time;
	int lineIndex;
}
