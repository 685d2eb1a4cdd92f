/*
 * Handles loader messages for a LoadingFragment on the UI thread. A non-negative what is progress
 * in tenths of a percent. Negative codes mean: -1 a text chunk to fit, -2 a view refresh, -3
 * loading finished, and any other negative value an error.
 */
package com.prisanex.bookreader;

import android.os.Handler;
import android.os.Message;

class LoadProgressHandler implements Handler.Callback
{
        final LoadingFragment fragment;

        LoadProgressHandler(final LoadingFragment fragment)
        { this.fragment = fragment; }

	@Override
	public boolean handleMessage(final Message msg)
	{
		if (msg.what < 0)
		{
			switch (msg.what)
			{
				// -2 only refreshes the fragment's views.
				case -2:
					fragment.updateViews();
					break;
				// -3 sets progress to 1000, shown as 100%. It closes an open MessageDialog, then
				// reports any images that failed to load, with a separate message when space ran
				// out.
				case -3:
					fragment.progress = 1000;
					fragment.finished = true;
					fragment.updateViews();
					if (fragment.activity.currentDialog != null)
					{
						if (fragment.activity.currentDialog instanceof MessageDialog)
							fragment.activity.currentDialog.dismiss();
					}
					if (fragment.imagesFailed)
					{
						final String message = fragment.outOfSpace ? "Some images were not loaded due to insufficient of free space\u2026"
						: "Some images are not loaded correctly\u2026";
						final MessageDialog dialog = new MessageDialog(fragment.activity, message, false, false);
						dialog.show();
					}
					break;
				case -1:
					// Once setTextAndCheckFit returns true, accepting turns false.
					if (fragment.contentView.setTextAndCheckFit(fragment.text))
						fragment.accepting = false;
					break;
				// Any other negative code shows an error dialog whose ExitOnDismissListener leaves
				// the screen. It also pauses the fragment and drops the loader.
				default:
					fragment.updateViews();
					final String text = fragment.errorMessage == null ? "Error loading file\u2026"
					: "Error loading file: " + fragment.errorMessage;
					final MessageDialog dialog = new MessageDialog(fragment.activity, text, true, false);
					dialog.setDismissListener(new ExitOnDismissListener(this));
					dialog.show();
					fragment.paused = true;
					fragment.loader = null;
					break;
			}
		}
		else
		{
			// For example, 455 shows "45.5%".
			String percents = (float) msg.what / 10 + "%";
			fragment.progress = msg.what;
			fragment.progressBar.setProgress(fragment.progress);
			fragment.percentView.setText(percents);
			// bytesRead 5000 gives 5000 / 1666 + 1 = 4 pages once text has been collected.
			percents = "Loaded pages: " + (fragment.bytesRead / 1666 + (fragment.text.length() > 0 ? 1 : 0));
			fragment.pagesView.setText(percents);
		}
		return true;
	}
}
