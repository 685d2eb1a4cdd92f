/*
 * Runnable that calls navigateDirs on the loader's activity with the stored path and 0 as the
 * second argument, so a directory listing update can be posted to another thread.
 */
package com.prisanex.bookreader;

class NavigateDirsRunnable implements Runnable {

   final StartDirLoader loader;
   final String path;

   NavigateDirsRunnable(StartDirLoader dirLoader, String  p) {
      loader = dirLoader;
      path = p;
   }

   /**
    * The loader only supplies the activity; navigation uses the stored path.
    */
   @Override
   public void run() {
      //update directory listing
      loader.activity.navigateDirs(path, 0);
   }  //run

}  //class NavigateDirsRunnable
