/*
 * Runs when the dialog closes. If it was confirmed, it pops the loading fragment, marks it paused
 * and drops its loader. Otherwise nothing changes.
 */
package com.prisanex.bookreader;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnDismissListener
{
	final LoadingFragment fragment;
	final MessageDialog dialog;

	DialogDismissListener(LoadingFragment loadingFragment, MessageDialog messageDialog)
	{
		this.fragment = loadingFragment;
		this.dialog = messageDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface)
	{
		if (dialog.confirmed)
		{
			fragment.activity.settings.popFragment();
			fragment.paused = true;
			fragment.loader = null;
		}
	}
}
