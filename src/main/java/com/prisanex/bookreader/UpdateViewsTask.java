/*
 * Runnable that calls updateViews on the fragment of its owning BookOpenTask.
 */
package com.prisanex.bookreader;

class UpdateViewsTask implements Runnable
{
	final BookOpenTask owner;

	UpdateViewsTask(BookOpenTask host)
	{
		this.owner = host;
	}

	@Override
	public void run()
	{
		// Posted to the UI thread by BookOpenTask, after the parser is chosen.
		owner.fragment.updateViews();
	}
}
