package com.prisanex.bookreader;

import android.content.DialogInterface;

class RenameDismissListener implements DialogInterface.OnDismissListener {

   final BookListFragment fragment;
   final InputDialog dialog;
   final BookInfo item;

   RenameDismissListener(BookListFragment listFragment,
         InputDialog inputDialog, BookInfo selectedItem) {
      fragment = listFragment;
      dialog = inputDialog;
      item = selectedItem;
   }

   @Override
   public void onDismiss(DialogInterface dialog) {
      //check if name has been changed
      String newName = this.dialog.value;
      // A null value or an unchanged name leaves the info file untouched.
      if ((newName == null) || (newName.compareTo(item.displayName) == 0))
         return;
      BookInfoFile infoFile = new BookInfoFile(item.path, "rw");
      infoFile.writeName(this.dialog.value);
      infoFile.close();
      item.displayName = this.dialog.value;
      // An empty name is still written; the shown name then falls back to what
      // readDisplayName(true) returns.
      if (item.displayName.isEmpty()) {
         //load empty name
         infoFile = new BookInfoFile(item.path, "r");
         item.displayName = infoFile.readDisplayName(true);
         infoFile.close();
      }
      // Refreshes the list so the new name appears.
      fragment.adapter.notifyDataSetChanged();
   }  //onDismiss

} //class RenameDismissListener
