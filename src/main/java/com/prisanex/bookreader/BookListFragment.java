/*
 * Shows the book list as the default screen. onActivityCreated seeds the row list with one entry
 * whose path is null, hands it to the adapter and starts a BookScanner thread on that same list.
 * Long-pressing a real file opens a menu whose item ids 1 to 3 lead to the position dialog, the
 * rename dialog and a background delete. Tapping a row loads the book once storage access is
 * allowed.
 */
package com.prisanex.bookreader;

import android.app.ListFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

//Main fragment opened by default
public class BookListFragment extends ListFragment {

   ReaderActivity activity = null;
   BookListAdapter adapter;

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      activity = (ReaderActivity) getActivity();
      activity.configureWindow(this, false);
      ArrayList<BookInfo> rows = new ArrayList<BookInfo>();
      // This seed row has a null path, so onCreateContextMenu shows no menu for it.
      rows.add(new BookInfo(null));
      adapter = new BookListAdapter(activity, rows);
      setListAdapter(adapter);
      //start directory scanner thread
      Thread thread = new Thread(new BookScanner(this, rows));
      thread.start();
      registerForContextMenu(getListView());
      super.onActivityCreated(savedInstanceState);
   }  //onActivityCreated

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      AdapterView.AdapterContextMenuInfo info;
      BookInfo selectedItem;
      switch (item.getItemId()) {
         case 1:
            //display position info
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            selectedItem = (BookInfo) getListView().getItemAtPosition(info.position);
            PositionDialog dialog = new PositionDialog(activity, selectedItem);
            dialog.show();
            return true;
         case 2:
            //rename selected file
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            selectedItem = (BookInfo) getListView().getItemAtPosition(info.position);
            InputDialog inputDialog = new InputDialog(activity, selectedItem.displayName);
            inputDialog.setDismissListener(new RenameDismissListener(this, inputDialog, selectedItem));
            inputDialog.show();
            return true;
         case 3:
            //delete selected file
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            selectedItem = (BookInfo) getListView().getItemAtPosition(info.position);
            // The row leaves the list first, and the file itself is deleted afterwards on a
            // separate thread.
            adapter.remove(selectedItem);
            Thread thread = new Thread(new DeleteFileRunnable(this, selectedItem));
            thread.start();
            return true;
      }  //switch
      return super.onContextItemSelected(item);
   }  //onContextItemSelected

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      ListView listView = (ListView) v;
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      BookInfo item = (BookInfo) listView.getItemAtPosition(info.position);
      // Rows without a path, such as the seed row, get no context menu, so the three cases in
      // onContextItemSelected only see real files.
      if (item.path == null)
         return;
      //show context menu for a real file
      String itemName = item.displayName;
      if (itemName != null)
         menu.setHeaderTitle(itemName);
      // The ids 1, 2 and 3 given here are the cases handled in onContextItemSelected, and the
      // appended character is an ellipsis.
      menu.add(Menu.NONE, 1, 1, "Position" + "\u2026");
      menu.add(Menu.NONE, 2, 2, "Rename" + "\u2026");
      menu.add(Menu.NONE, 3, 3, "Delete");
   }  //onCreateContextMenu

   @Override
   public void onListItemClick(ListView listView, View view, int position, long id) {
      //open selected file
      BookInfo item = (BookInfo) getListAdapter().getItem(position);
      boolean storageAccessAllowed = true;
      // API levels above 22 grant storage access at run time, so the activity checks it first;
      // when it is refused, nothing is loaded here.
      if (Build.VERSION.SDK_INT > 22)
         storageAccessAllowed = activity.checkStoragePermission(item);      
      if (storageAccessAllowed)
         activity.loadBook(item);
   }  //onListItemClick

   @Override
   public void onResume() {
      // LayoutChangeListener reads currentFragment on every layout change, although only
      // ReaderScreen fragments react there.
      activity.settings.currentFragment = this;
      activity.setTitleWithEllipsis("Book Reader", false);
      super.onResume();
   }  //onResume

}  //class BookListFragment
