/*
 * Deletes the selected book's path, including any directory contents, when run on its own thread.
 */
package com.prisanex.bookreader;

import java.io.File;

class DeleteFileRunnable implements Runnable {

   final BookInfo item;

   DeleteFileRunnable(BookListFragment listFragment, BookInfo selectedItem) {
      item = selectedItem;
   }

   @Override
   public void run() {
      ReaderUtils.deleteRecursively(new File(item.path));
   }  //run

}  //class DeleteFileRunnable
