package com.prisanex.bookreader;

import android.app.ActionBar;

class ActionBarHider implements Runnable
{
	final PageView owner;
	final ActionBar bar;

	ActionBarHider(PageView wrapper, ActionBar bar1)
	{
		owner = wrapper;
		bar = bar1;
	}

	@Override
	public void run()
	{
		if (owner.reader.settings.currentFragment instanceof BookSearchFragment)
		{
			// Hides the bar only on the search screen and only if hideBarPending is set. The flag
			// is cleared either way.
			if (owner.reader.hideBarPending)
			bar.hide();
			owner.reader.hideBarPending = false;
		}
	}
}
