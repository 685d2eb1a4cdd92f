/*
 * Runs when the delete confirmation dialog closes. If the user confirmed, it removes the entry's
 * file or whole directory tree, then takes the entry off the list, or shows a toast if the
 * deletion fails.
 */
package com.prisanex.bookreader;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

class DeleteListener implements DialogInterface.OnDismissListener
{
        final FileBrowserFragment browser;
        final MessageDialog dialog;
        final FileEntry entry;

        DeleteListener(FileBrowserFragment browser, MessageDialog dialog, FileEntry entry)
        {
           this.browser = browser;
           this.dialog = dialog;
           this.entry = entry;
        }

	@Override
	public void onDismiss(final DialogInterface dialog_)
	{
           // A dialog closed without confirmation deletes nothing.
           if (!dialog.confirmed)
              return;
              final boolean res = ReaderUtils.deleteRecursively(new File(entry.path));
              if (res)
                 browser.adapter.remove(entry);
              else
                 Toast.makeText(browser.activity, "Can't delete.", Toast.LENGTH_SHORT).show();
	}
}
