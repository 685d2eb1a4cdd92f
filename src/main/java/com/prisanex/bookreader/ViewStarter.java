/*
 * Background task that gets a renderer from reader.loadPages with the view's handler and starts it
 * when it is not null, then updates the title on the UI thread.
 */
package com.prisanex.bookreader;

class ViewStarter implements Runnable
{
           final PageView view;

           ViewStarter(final PageView parent)
           { view = parent; }

	@Override
	public void run()
	{
		view.renderer = view.reader.loadPages(view.handler);
		if (view.renderer != null)
			view.renderer.start();
		view.reader.runOnUiThread(new TitleUpdater(view.reader));
	}
}
