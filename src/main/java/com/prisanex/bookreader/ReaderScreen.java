/*
 * Both methods have no default body, so every implementer must supply the layout callback and the
 * Back answer.
 */
package com.prisanex.bookreader;

/**
 * A screen that follows layout changes and may consume Back.
 */
interface ReaderScreen {
	void onLayoutChanged();
	boolean onBackPressed();
}
