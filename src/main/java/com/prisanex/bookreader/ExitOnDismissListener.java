package com.prisanex.bookreader;

import android.content.DialogInterface;

/**
 * Leaves the loading screen after a load error, but only if no progress was made.
 */
class ExitOnDismissListener implements DialogInterface.OnDismissListener
{
         final LoadProgressHandler owner;

         ExitOnDismissListener(LoadProgressHandler owner)
         { this.owner = owner; }

	@Override
	public void onDismiss(final DialogInterface dialog)
	{
            if (owner.fragment.progress > 0)
               return;
            owner.fragment.activity.settings.popFragment();
        }
}
