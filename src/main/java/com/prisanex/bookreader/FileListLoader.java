/*
 * Builds the entry list for a FileBrowserFragment on a worker thread. If the path, or its part
 * before "///", ends in ".zip" and opens, the entries come from the archive. Otherwise they come
 * from the directory listing plus links to known storage roots. The list is sorted with
 * FileEntryComparator and stored in fragment.entries, and ListAdapterUpdater then shows it on the
 * UI thread.
 */
package com.prisanex.bookreader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class FileListLoader implements Runnable
{
        final FileBrowserFragment fragment;

	FileListLoader(final FileBrowserFragment f)
	{ fragment = f; }

	@Override
	public void run()
	{
              ZipFile zip = null;
              if (fragment.currentPath != null)
              {
                 String zipName = fragment.currentPath;
                 // For "/sdcard/a.zip///books/" the archive opened is "/sdcard/a.zip".
                 if (fragment.currentPath.contains("///"))
                    zipName = fragment.currentPath.split("///")[0];
                 if (zipName.toLowerCase(Locale.getDefault()).endsWith(".zip"))
                 {
                    // If the archive cannot be opened, the path is listed as a plain directory
                    // instead.
                    try
                    { zip = fragment.activity.openZip(zipName); }
                    catch (Throwable e)
                    { zip = null; }
                 }
              }
              if (zip == null)
                 fragment.entries = listDirectory(fragment);
              else
              {
                 fragment.entries = listZipEntries(fragment, zip);
                 try
                 { zip.close(); }
                 catch (Throwable err) {}
              }
              // Sorting happens here, off the UI thread, before the list is handed over.
              Collections.sort(fragment.entries, new FileEntryComparator());
              fragment.activity.runOnUiThread(new ListAdapterUpdater(this));
	}

        /**
         * Keeps only the archive entries that sit directly under the inner prefix. level is the
         * number of "/"-separated parts such an entry name has. For "/s/a.zip///books/", prefix is
         * "books/" and level is 1 + 1 = 2. "books/x.txt" and "books/sub/" each split into 2 parts,
         * so they are listed as "x.txt" and "sub". "books/sub/y.txt" has 3 parts and is skipped.
         * At the archive root, level 1 and the empty prefix match every top-level name.
         */
        private static List listZipEntries(final FileBrowserFragment g, final ZipFile zip)
        {
           // "///" separates the archive path from the path inside the archive
           String nested = g.currentPath;
           String prefix = "";
           int level = 1;
           if (g.currentPath.contains("///"))
           {
              final String[] parts = g.currentPath.split("///");
              nested = parts[0];
              prefix = parts[1];
              level += prefix.split("/").length;
           }
           List items = new ArrayList();
           // The ".." entry has a null path, so ArchiveOpenCallback takes it as going back.
           items.add(new FileEntry("..", null));
           for (final Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
           {
              ZipEntry z = null;
              try
              { z = e.nextElement(); }
              catch (Throwable err) {}
              // If the enumeration fails, listing stops and keeps the entries read so far.
              if (z == null)
              { break; }
              String fileName = z.getName();
              String[] parts = fileName.split("/");
              if ((parts.length == level) && fileName.startsWith(prefix))
              {
                 // The entry path is the archive path, then "///", then the full inner name, so
                 // opening it lists or reads inside the same archive.
                 FileEntry entry = new FileEntry(parts[level - 1], nested + "///" + fileName);
                 // Only files get a size and folder set to false. Directory entries keep what the
                 // FileEntry constructor set.
                 if (!z.isDirectory())
                 {
                    entry.size = z.getSize();
                    entry.folder = false;
                 }
                 items.add(entry);
              }
           }
           return items;
        }

	private static List listDirectory(final FileBrowserFragment g)
	{
		// A path that does not exist gives an empty listing. If exists() itself throws, listing is
		// still tried.
		File dir = null;
		try
		{
			final File current = new File(g.currentPath);
			try
			{
				if (current.exists())
					dir = current;
			}
			catch (final Throwable e)
			{ dir = current; }
		}
		catch (final Throwable e)
		{ dir = null; }
		File[] content = null;
		if (dir != null)
			content = dir.listFiles();
		else
			content = new File[0];
		final List items = new ArrayList();
		// The root "/" (length 1) gets no ".." entry.
		if (g.currentPath.length() > 1)
			items.add(new FileEntry("..", null));
		try
		{
			for (final File f : content)
			{
				final FileEntry entry  = new FileEntry(f.getName(), f.getAbsolutePath());
				if (!f.isDirectory())
				{
					entry.size = f.length();
					entry.folder = false;
				}
				items.add(entry);
			}
		}
		catch (final Exception err) {}
                // add directories leading to known storage roots that are not listed
                if (g.activity.storageRoots != null)
                {
                   for (final String entry : (List<String>) g.activity.storageRoots)
                   {
                      if (entry.startsWith(g.currentPath))
                      {
                         String tail = entry.substring(g.currentPath.length());
                         if (tail.startsWith("/"))
                            tail = tail.substring(1);
                         else if (!g.currentPath.endsWith("/"))
                            continue;
                         // A root equal to the current path leaves an empty tail and adds nothing.
                         if (tail.isEmpty())
                            continue;
                         String newEntry = tail.split("/")[0];
                         String parentDir = g.currentPath;
                         if (!parentDir.endsWith("/"))
                            parentDir = parentDir + "/";
                         parentDir = parentDir + newEntry;
                         // found stays true only when no listed folder already has parentDir as
                         // its path. Only then is the link added.
                         boolean found = true;
                         for (final Iterator iter = items.iterator(); iter.hasNext();)
                         {
                            FileEntry item = (FileEntry) iter.next();
                            if (!item.folder)
                               continue;
                            if (item.path == null)
                               continue;
                            if (item.path.compareTo(parentDir) == 0)
                            {
                               found = false;
                               break;
                            }
                         }
                         if (found)
                            items.add(new FileEntry(newEntry, parentDir));
                      }
                   }
                }
		return items;
	}
}
