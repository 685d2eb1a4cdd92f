/*
 * Moves the view's renderer to the given PageState and resets scrollOffset to 0 when
 * updatePosition returns true. It then sends message 0 so the view's handler redraws.
 */
package com.prisanex.bookreader;

class PageUpdater implements Runnable
{
           final PageView view;
           final PageState item;

           PageUpdater(PageView view, PageState item)
           { 
              this.view = view;
              this.item = item;
           }
           
	@Override
	public void run()
	{
            if (view.renderer.updatePosition(item))
               view.scrollOffset = 0;
            view.handler.sendEmptyMessage(0);
        }
}
