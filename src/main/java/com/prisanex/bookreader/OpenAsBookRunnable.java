package com.prisanex.bookreader;

class OpenAsBookRunnable implements Runnable {

   final FileOpenRunnable loader;

   OpenAsBookRunnable(FileOpenRunnable fileLoader) {
      loader = fileLoader;
   }
 
   /**
    * Opens the file with the loader's path and back stack flag.
    */
   @Override
   public void run() {
      ReaderSettings settings = loader.activity.settings;
      settings.replaceFragment(new LoadingFragment(), loader.path, loader.backStack);
   }  //run

} //class OpenAsBookRunnable
