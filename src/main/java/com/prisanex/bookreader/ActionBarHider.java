package com.prisanex.bookreader;

import android.app.ActionBar;

class ActionBarHider implements Runnable
{
	final PageView fShell;
	final ActionBar bar;

	ActionBarHider(PageView wrapper, ActionBar bar1)
	{
		fShell = wrapper;
		bar = bar1;
	}

	@Override
	public void run()
	{
		if (fShell.reader.settings.currentFragment instanceof BookSearchFragment)
		{
			// Hides the bar only on the search screen and only if hideBarPending is set. The flag
			// is cleared either way.
			if (fShell.reader.hideBarPending)
			bar.hide();
			fShell.reader.hideBarPending = false;
		}
	}
}
