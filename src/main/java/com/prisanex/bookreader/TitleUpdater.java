/*
 * When run, passes bookTitle to setTitleWithEllipsis with false as the second argument. It does
 * this only while BookSearchFragment is the current fragment and bookTitle is set, and otherwise
 * leaves the title unchanged.
 */
package com.prisanex.bookreader;

/**
 * ViewStarter posts this to the UI thread once restore has read the book's name into lastPath,
 * since the reader's onResume usually runs before that.
 */
class TitleUpdater implements Runnable
{
	final ReaderActivity reader;

	TitleUpdater(final ReaderActivity reader)
	{ this.reader = reader; }

	@Override
	public void run()
	{
		// The reader may have been left while its pages loaded.
		if (reader.settings.currentFragment instanceof BookSearchFragment && reader.bookTitle != null)
			reader.setTitleWithEllipsis(reader.bookTitle, false);
	}
}
