/*
 * Names the five book formats the reader distinguishes.
 */
package com.prisanex.bookreader;

enum FormatType {
	FB2, HTML, MHTML, EPUB, TXT;
}
