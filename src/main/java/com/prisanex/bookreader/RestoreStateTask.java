/*
 * Second half of the startup pair. It holds the LoadSettingsRunnable that posted it and passes
 * that runnable's activity and saved Bundle to ReaderActivity.initWindow.
 */
package com.prisanex.bookreader;

//runs in UI thread
class RestoreStateTask implements Runnable {

   final LoadSettingsRunnable task;

   RestoreStateTask(LoadSettingsRunnable loader) {
      task = loader;
   }

   /**
    * Runs after LoadSettingsRunnable loaded preferences, so restoring state sees the loaded
    * settings.
    */
   @Override
   public void run() {
      //restore state after loading settings
      ReaderActivity.initWindow(task.activity, task.state);
   }  //run

}  //class RestoreStateTask
