/*
 * Handler callback that turns the integer codes a search posts into updates of
 * BookSearchFragment's page view and activity fields, choosing the action by message.what.
 */
package com.prisanex.bookreader;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class SearchMessageHandler implements Handler.Callback {
	final BookSearchFragment controller;
	
	SearchMessageHandler(BookSearchFragment controller) {
		this.controller = controller;
	}
	
	@Override
	public boolean handleMessage(Message message) {
		try {
			// Negative codes clear searchStartX and searchTask; non-negative codes become the page
			// view state. Exceptions are swallowed, and it always returns true.
			if (message.what < 0) {
				controller.activity.searchStartX = -1;
				controller.searchTask = null;
				switch (message.what) {
					// -3 resets the search progress to -1 and shows no message.
					case -3:
						controller.pageView.setSearchProgress(-1);
						break;
					// -2 first shows a short "Not found." toast, then resets the progress like -3.
					case -2:
						Toast.makeText(controller.activity, "Not found.", Toast.LENGTH_SHORT).show();
						controller.pageView.setSearchProgress(-1);
						break;
					// -1 leaves the view's progress alone, clears searchProgressX and resets
					// scrolling. Other negative codes match no case and only clear the search
					// state set above.
					case -1:
						controller.activity.searchProgressX = -1;
						controller.pageView.resetScroll();
						break;
				}
			} else {
				controller.pageView.setSearchProgress(message.what);
			}
		} catch (Exception ex) {
		}
		
		return true;
	}
}
