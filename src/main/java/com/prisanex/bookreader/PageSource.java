package com.prisanex.bookreader;

/**
 * A sequence stepped with next while hasNext is true.
 */
interface PageSource {
	void next();
	boolean hasNext();
}
