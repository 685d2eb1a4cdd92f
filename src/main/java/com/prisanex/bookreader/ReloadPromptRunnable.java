package com.prisanex.bookreader;

class ReloadPromptRunnable implements Runnable {

   final FileOpenRunnable loader;
   final String path;

   ReloadPromptRunnable(FileOpenRunnable fileLoader, String loadedPath) {
      loader = fileLoader;
      path = loadedPath;
   }
 
   @Override
   public void run() {
      //show confirmation dialog in UI thread
      String message = "This file has already been loaded. Do you want to reload it?";
      MessageDialog dialog = new MessageDialog(loader.context, message, false, true);
      dialog.setDismissListener(new ReloadDismissListener(this, dialog));
      // The book list is put back whatever the answer; a confirmed reload is started later by
      // ReloadDismissListener.
      dialog.show();
      ReaderActivity activity = loader.activity;
      // openedFromIntent is false when the file came from the browser, and then the current
      // fragment stays.
      if (activity.openedFromIntent) {
         //show book list fragment again - no file is opened as a book
         activity.settings.replaceFragment(new BookListFragment(), null, false);
      }
   }  //run

} //class ReloadPromptRunnable
