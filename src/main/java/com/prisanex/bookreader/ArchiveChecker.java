/*
 * Checks on a background thread whether a tapped browser entry is a zip archive that really opens,
 * then posts the answer to the UI thread as an ArchiveOpenCallback.
 */
package com.prisanex.bookreader;

import java.util.Locale;
import java.util.zip.ZipFile;

class ArchiveChecker implements Runnable
{
         final FileBrowserFragment browser;
         final FileEntry entry;

         ArchiveChecker(FileBrowserFragment browser, FileEntry entry)
         {
            this.browser = browser;
            this.entry = entry;
         }

	@Override
	public void run()
	{
                 boolean isArchive = false;
                 // A ".zip" name alone is not enough: the archive must also open through openZip.
                 // Any failure there, or a folder or null path, leaves isArchive false.
                 if ((entry.path != null) && !entry.folder && 
                 entry.path.toLowerCase(Locale.getDefault()).endsWith(".zip"))
                 {
                    try
                    {
                       ZipFile zip = browser.activity.openZip(entry.path); 
                       zip.close();
                       isArchive = true;
                    }
                    catch (Throwable err) {}
                 }
		 browser.activity.runOnUiThread(new ArchiveOpenCallback(this, isArchive));
	}
}
