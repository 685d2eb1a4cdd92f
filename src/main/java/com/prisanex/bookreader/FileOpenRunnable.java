package com.prisanex.bookreader;

class FileOpenRunnable implements Runnable {

   final ReaderActivity activity;
   final String path;
   final boolean backStack;
   final ReaderActivity context;

   FileOpenRunnable(ReaderActivity a, String p, boolean r, ReaderActivity c) {
      activity = a;
      path = p;
      backStack = r;
      context = c;
   }
 
   @Override
   public void run() {
      //check if there is already a book with same path and ask to reload it
      String reloadPath = ReaderActivity.findCachedBook(activity, path);
      // Cleared for the browser's back stack, so the prompt runnables then leave the current
      // fragment alone.
      activity.openedFromIntent = !backStack;
      // Exactly one of three runnables is posted to the UI thread: reload prompt, open, or
      // open-as-text prompt.
      if (reloadPath != null)
         activity.runOnUiThread(new ReloadPromptRunnable(this, reloadPath));
      else {
         //Not loading the same - trying to detect format
         FormatDetector detector = new FormatDetector(context, path);
         if (detector.detect()) {
            //show book in UI thread
            activity.runOnUiThread(new OpenAsBookRunnable(this));
         } else {
            activity.runOnUiThread(new UnsupportedFormatRunnable(this));
         }
      }  //if nothing to reload
   }  //run

}  //class FileOpenRunnable
