package com.prisanex.bookreader;

import android.os.Handler;
import android.os.Message;

/**
 * Message 1 redraws only the area below reader.textHeight. Other messages redraw everything and
 * advance the scroller.
 */
class ReaderViewCallback implements Handler.Callback
{
           final PageView view;

           ReaderViewCallback(final PageView parent)
           { view = parent; }
           
	@Override
	public boolean handleMessage(final Message m)
	{
		if (m.what == 1)
		{
			view.invalidate(0, view.reader.textHeight, view.cachedWidth, view.cachedHeight);
			return true;
		}
		view.invalidate();
		if (view.scroller.isFinished())
		{
			// When a fling ends, its final Y is added to scrollOffset once.
			if (view.flinging)
			{
				view.scrollOffset += view.scroller.getCurrY();
				view.flinging = false;
			}
		}
		else
			view.scroller.computeScrollOffset();
		return true;
	}
}
