package com.prisanex.bookreader;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnDismissListener
{
	final LoadingFragment fragment;
	final MessageDialog flags;

	DialogDismissListener(LoadingFragment loadingFragment, MessageDialog messageDialog)
	{
		this.fragment = loadingFragment;
		this.flags = messageDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Only a confirmed dialog leaves the loading screen, marking it paused and dropping its
		// loader reference.
		if (flags.confirmed)
		{
			fragment.activity.settings.popFragment();
			fragment.paused = true;
			fragment.loader = null;
		}
	}
}
