/*
 * List screen that browses local directories and the contents of zip archives. Inside an archive,
 * a path is the archive path, then "///", then the inner path. onActivityCreated fills
 * activity.storageRoots once, then either starts a FileListLoader for the path taken from the
 * fragment tag or reuses entries already loaded. A tap is checked by ArchiveChecker on a
 * background thread. A long-press offers rename, through InputDialog and RenameListener, and
 * delete, through MessageDialog and DeleteListener.
 */
package com.prisanex.bookreader;

import android.app.ListFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserFragment extends ListFragment implements ReaderScreen
{
        /**
         * Null until onActivityCreated, so the other callbacks depend on that running first.
         */
        ReaderActivity activity = null;
	/**
	 * Null on the first onActivityCreated. After that it holds the browsed path, so a recreated
	 * view reuses entries instead of reloading them.
	 */
	String currentPath = null;
	FileListAdapter adapter;
        /**
         * Written by FileListLoader on its worker thread. ListAdapterUpdater then shows it on the
         * UI thread.
         */
        List entries;

	@Override
	public boolean onBackPressed()
	{ 
           // Clears the reader stack and drops storageRoots so the next browser collects them
           // again. Always returns true.
           activity.settings.clearReaderStack();
           activity.storageRoots = null;
           return true;
        }

	@Override
	public void onLayoutChanged()
	{}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		activity = (ReaderActivity) getActivity();
		activity.configureWindow(this, false);
                // The roots are collected once, while storageRoots is null. Each group has its
                // own try, so one failure keeps the others.
                if (activity.storageRoots == null)
                {
                   // Roots are added in this order: system, data, cache, external storage,
                   // Downloads, Documents, then the storage volumes.
                   activity.storageRoots = new ArrayList();
                   try
                   {
                      activity.storageRoots.add(Environment.getRootDirectory().getAbsolutePath());
                      activity.storageRoots.add(Environment.getDataDirectory().getAbsolutePath());
                      activity.storageRoots.add(Environment.getDownloadCacheDirectory().getAbsolutePath());
                   }
                   catch (Throwable err) {}
                   try
                   { activity.storageRoots.add(Environment.getExternalStorageDirectory().getAbsolutePath()); }
                   catch (Throwable err) {}
                   try
                   { 
                      activity.storageRoots.add(Environment.getExternalStoragePublicDirectory(
                      Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                      // DIRECTORY_DOCUMENTS exists only from API 19.
                      if (Build.VERSION.SDK_INT > 18)
                         activity.storageRoots.add(Environment.getExternalStoragePublicDirectory(
                         Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
                   }
                   catch (Throwable err) {}
                   // StorageManager.getStorageVolumes exists only from API 24.
                   if (Build.VERSION.SDK_INT > 23)
                   {
                      try
                      {
                         // StorageVolume.getPathFile is hidden, so it is called through reflection
                         Method getPathFile = StorageVolume.class.getDeclaredMethod("getPathFile");
                         StorageManager sm = (StorageManager) activity.getSystemService(
                         Context.STORAGE_SERVICE);
                         for (StorageVolume sv: sm.getStorageVolumes())
                         {
                            String volume = ((File) getPathFile.invoke(sv)).getAbsolutePath();
                            // A volume that repeats an earlier root, such as the primary external
                            // storage, is not added twice.
                            if (!activity.storageRoots.contains(volume))
                               activity.storageRoots.add(volume);
                         }
                      }
                      catch (Throwable err) {}
                   }
                }
                // On the first creation the path comes from the tag and the list loads in the
                // background. When the view is created again, the entries loaded earlier get a new
                // adapter.
                if (currentPath == null)
                {
                   currentPath = getTag();
                   (new Thread(new FileListLoader(this))).start();
                }
                else
                   setListAdapter(adapter = new FileListAdapter(activity, entries));
		registerForContextMenu(getListView());
		super.onActivityCreated(savedInstanceState);
	}

        @Override
        public boolean onContextItemSelected(final MenuItem item)
        {
          switch(item.getItemId())
          {
             // Ids 1 and 2 match the Rename and Delete items added in onCreateContextMenu.
             case 1:
                AdapterView.AdapterContextMenuInfo r = (AdapterView.AdapterContextMenuInfo)
                item.getMenuInfo();
                final FileEntry fileItem = (FileEntry) getListView().getItemAtPosition(r.position);
                InputDialog nextDialog = new InputDialog(activity, fileItem.name);
                nextDialog.setDismissListener(new RenameListener(this, nextDialog, fileItem));
                nextDialog.show();
                return true;
             case 2:
                r = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                final FileEntry item_ = (FileEntry) getListView().getItemAtPosition(r.position);
                String lMessage = "This file will be deleted. Are you sure?";
                if (item_.folder)
                   lMessage = "Are you sure you want to delete this directory entirely?";
                final MessageDialog dialog = new MessageDialog(activity, lMessage, false, true);
                dialog.setDismissListener(new DeleteListener(this, dialog, item_)); 
                dialog.show();
                return true;
          }
          return super.onContextItemSelected(item);
        }   

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
		final ContextMenu.ContextMenuInfo menuInfo)
	{
		final ListView list = (ListView) view;
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)
		menuInfo;
		FileEntry fileItem = (FileEntry) list.getItemAtPosition(info.position);
		// No menu is shown for the ".." entry (null path), for entries inside an archive ("///"),
		// or for paths checkWritable rejects.
		if (fileItem.path == null)
			return;
		if (fileItem.path.contains("///"))
			return;
		if (!activity.checkWritable(fileItem.path))
			return;
		menu.setHeaderTitle(fileItem.name);
		menu.add(0, 1, 1, "Rename\u2026");
		menu.add(0, 2, 2, "Delete");
	}

	@Override
	public void onListItemClick(final ListView listView, final View view, final int position,
	final long id)
	{
		final FileEntry fileItem = (FileEntry) getListAdapter().getItem(position);
                // The archive check opens the file, so it runs off the UI thread.
                new Thread(new ArchiveChecker(this, fileItem)).start();
               
	}

	@Override
	public void onResume()
	{
		// Marks this browser as the current screen each time it resumes.
		activity.settings.currentFragment = this;
		String title = currentPath;
		// An archive path becomes a readable title. For example, "/sdcard/a.zip///books/" becomes
		// "/sdcard/a.zip/books/", and the trailing slash is cut to give "/sdcard/a.zip/books".
		if (currentPath.contains("///"))
		{
			title = currentPath.replace("///", "/");
			if (title.endsWith("/"))
				title = title.substring(0, title.length() - 1);
		}
		activity.setTitleWithEllipsis(title, true);
		super.onResume();
	}
}
