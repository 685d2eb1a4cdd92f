/*
 * Applies the name typed into the rename InputDialog once the dialog closes. A null or unchanged
 * name does nothing. Slashes become "_" so the file stays in its directory. If the target exists,
 * the user is asked through OverwriteRenameListener; otherwise the file is renamed and the list
 * entry is updated in place.
 */
package com.prisanex.bookreader;

import android.content.DialogInterface;
import android.widget.Toast;

import java.io.File;

class RenameListener implements DialogInterface.OnDismissListener
{
        final FileBrowserFragment browser;
        final InputDialog dialog;
        final FileEntry entry;

        RenameListener(FileBrowserFragment browser, InputDialog dialog, FileEntry entry)
        {
           this.browser = browser;
           this.dialog = dialog;
           this.entry = entry;
        }

	@Override
	public void onDismiss(final DialogInterface dialog_)
	{
           if ((dialog.value == null) || (dialog.value.compareTo(entry.name) == 0))
              return;
           // The cleaned name is stored back into dialog.value, so OverwriteRenameListener uses
           // the same name.
           dialog.value = dialog.value.replaceAll("/", "_");
           // The new path is the entry path with its last name.length characters replaced. For
           // example, "/sdcard/old.txt" with name "old.txt" and value "new.txt" gives
           // "/sdcard/new.txt".
           String newPath = entry.path.substring(0, entry.path.length() - entry.name.length())
           + dialog.value;
           File src = new File(entry.path);
           File dst = new File(newPath);
           if (dst.exists())
           {
                    final MessageDialog nextDialog = new MessageDialog(browser.activity,
                    "The destination already exists. Do you want to overwrite it?", false, true);
                    nextDialog.setDismissListener(new OverwriteRenameListener(this,
                    nextDialog, src, dst, newPath));
                    nextDialog.show();
              return;
           }
           if (!src.renameTo(dst))
           {
              Toast.makeText(browser.activity, "Can't rename.", Toast.LENGTH_SHORT).show();
              return;
           }
           entry.name = dialog.value;
           entry.path = newPath;
           browser.adapter.notifyDataSetChanged();
	}
}
