package com.prisanex.bookreader;

class LoadPageRunnable implements Runnable {

   final StartDirLoader loader;
   final String path;

   LoadPageRunnable(StartDirLoader dirLoader, String  p) {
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

}  //class LoadPageRunnable
