/*
 * Runs on the UI thread with ArchiveChecker's result. Folders and verified archives are shown in a
 * new FileBrowserFragment for the entry's path; any other entry is opened by a FileOpenRunnable on
 * a new thread.
 */
package com.prisanex.bookreader;

class ArchiveOpenCallback implements Runnable
{
       final ArchiveChecker checker;
       final boolean isArchive;

 	@Override
	public void run()
	{
           if (checker.entry.folder || isArchive)
           {       
              FileBrowserFragment f = new FileBrowserFragment();
              String currentPath = checker.entry.path;
              ReaderSettings settings = checker.browser.activity.settings;
              // A null path, as on the ".." entries that FileListLoader builds, pops back to the
              // previous screen instead of pushing a new browser.
              if (currentPath == null)
                 settings.popFragment();
              else
                 settings.replaceFragment(f, checker.entry.path, true);
              return;
           }
           final ReaderActivity activity = checker.browser.activity;
           new Thread(new FileOpenRunnable(activity, checker.entry.path, true, activity)).start();
	}

        ArchiveOpenCallback(final ArchiveChecker c, final boolean archive)
        {
           checker = c;
           isArchive = archive;
        }   
}
