package com.prisanex.bookreader;

class UnsupportedFormatRunnable implements Runnable {

   final FileOpenRunnable loader;

   UnsupportedFormatRunnable(FileOpenRunnable fileLoader) {
      loader = fileLoader;
   }
 
   @Override
   public void run() {
      //show confirmation dialog in UI thread
      String message = "This file format is not supported. Do you want to open it as text?";
      MessageDialog dialog = new MessageDialog(loader.context, message, true, true);
      dialog.setDismissListener(new OpenAsTextDismissListener(this, dialog));
      // The book list is put back whatever the answer; opening as text happens later in
      // OpenAsTextDismissListener.
      dialog.show();
      ReaderActivity activity = loader.activity;
      // openedFromIntent is false when the file came from the browser, and then the current
      // fragment stays.
      if (activity.openedFromIntent) {
         //show book list fragment again - no file is opened as a book
         activity.settings.replaceFragment(new BookListFragment(), null, false);
      }
   }  //run

} //class UnsupportedFormatRunnable
