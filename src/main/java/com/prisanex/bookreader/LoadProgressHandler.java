package com.prisanex.bookreader;

import android.os.Handler;
import android.os.Message;

/**
 * A negative what is an event code. Otherwise what is progress in tenths of a percent, from 0 to
 * 1000.
 */
class LoadProgressHandler implements Handler.Callback
{
        final LoadingFragment reader;

        LoadProgressHandler(final LoadingFragment reader)
        { this.reader = reader; }

	@Override
	public boolean handleMessage(final Message msg)
	{
		if (msg.what < 0)
		{
			switch (msg.what)
			{
				case -2:
					reader.updateViews();
					break;
				case -3:
					// 1000 is shown as 100%.
					reader.progress = 1000;
					reader.finished = true;
					reader.updateViews();
					if (reader.activity.currentDialog != null)
					{
						if (reader.activity.currentDialog instanceof MessageDialog)
							reader.activity.currentDialog.dismiss();
					}
					if (reader.imagesFailed)
					{
						final String message = reader.outOfSpace ? "Some images were not loaded due to insufficient of free space\u2026"
						: "Some images are not loaded correctly\u2026";
						final MessageDialog dialog = new MessageDialog(reader.activity, message, false, false);
						dialog.show();
					}
					break;
				case -1:
					// The content view returning true stops further text from being accepted.
					if (reader.contentView.setTextAndCheckFit(reader.text))
						reader.accepting = false;
					break;
				// Every other negative code is a load error. Loading is paused and the loader is
				// dropped.
				default:
					reader.updateViews();
					final String text = reader.errorMessage == null ? "Error loading file\u2026"
					: "Error loading file: " + reader.errorMessage;
					final MessageDialog dialog = new MessageDialog(reader.activity, text, true, false);
					dialog.setDismissListener(new ExitOnDismissListener(this));
					dialog.show();
					reader.paused = true;
					reader.loader = null;
					break;
			}
		}
		else
		{
			// For example, 455 shows "45.5%".
			String percents = (float) msg.what / 10 + "%";
			reader.progress = msg.what;
			reader.progressBar.setProgress(reader.progress);
			reader.percentView.setText(percents);
			// bytesRead 5000 gives 5000 / 1666 + 1 = 4 pages once text has been collected.
			percents = "Loaded pages: " + (reader.bytesRead / 1666 + (reader.text.length() > 0 ? 1 : 0));
			reader.pagesView.setText(percents);
		}
		return true;
	}
}
