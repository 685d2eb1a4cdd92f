/*
 * Click handler that pops the loading screen and clears the reader stack. It then shows
 * BookSearchFragment for bookPath and saves the book's folder on a separate thread.
 */
package com.prisanex.bookreader;

import android.view.View;

class ReadClickListener implements View.OnClickListener
{
	final LoadingFragment fragment;

	ReadClickListener(LoadingFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view)
	{
		fragment.activity.settings.popFragment();
		fragment.activity.settings.clearReaderStack();
		fragment.activity.settings.replaceFragment(new BookSearchFragment(), fragment.bookPath,
			!fragment.activity.openedFromIntent);
		// Save last path
		Thread pathSaver = new Thread(new LastPathSaver(this));
		pathSaver.start();
	}
}
