/*
 * Handles the overwrite confirmation that RenameListener shows when the target already exists.
 * After a confirmed, successful rename it removes the list entry that held the target path, gives
 * the renamed entry its new name and path, and refreshes the list. A failed rename shows a toast.
 */
package com.prisanex.bookreader;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;

class OverwriteRenameListener implements DialogInterface.OnDismissListener
{
         final RenameListener parent;
         final MessageDialog dialog;
         final File source;
         final File target;
         final String targetPath;

         OverwriteRenameListener(final RenameListener p, final MessageDialog d, final File src,
         final File dst, final String path)
         {
            parent = p;
            dialog = d;
            source = src;
            target = dst;
            targetPath = path;
         }

	@Override
	public void onDismiss(final DialogInterface dialog_)
	{
           if (dialog.confirmed)
           {
              boolean res = source.renameTo(target);
              if (res)
              {
                 try
                 {
                    // drop the overwritten entry from the list
                    ListView list = parent.browser.getListView();
                    // Only the first item whose path equals targetPath exactly is removed. Any
                    // error here is ignored, so the renamed entry is still updated.
                    int count = list.getCount();
                    for (int i = 0; i < count; ++i)
                    {
                       FileEntry file = (FileEntry) list.getItemAtPosition(i); 
                       if (file.path == null)
                          continue;
                       if (file.path.compareTo(targetPath) != 0)
                          continue;
                       parent.browser.adapter.remove(file);
                       break;
                    }
                 }    
                 catch (Throwable err) {}
                 // parent.dialog.value already has "/" replaced by "_" in RenameListener, so it
                 // matches the last part of targetPath.
                 parent.entry.name = parent.dialog.value;
                 parent.entry.path = targetPath;
                 // The entry was changed in place, so the adapter must be told to redraw.
                 parent.browser.adapter.notifyDataSetChanged();
              }
              else
                 Toast.makeText(parent.browser.activity, "Can't rename.", Toast.LENGTH_SHORT).show();
           }
        }   
}
