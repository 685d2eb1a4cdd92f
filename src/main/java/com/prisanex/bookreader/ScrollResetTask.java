package com.prisanex.bookreader;

class ScrollResetTask implements Runnable
{
	final BookOpenTask fShell;

	ScrollResetTask(BookOpenTask host)
	{
		this.fShell = host;
	}

	@Override
	public void run()
	{
		// Posted to the UI thread by BookOpenTask, after the parser is chosen.
		fShell.fragment.updateViews();
	}
}
