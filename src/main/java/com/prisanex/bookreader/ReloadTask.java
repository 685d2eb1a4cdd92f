package com.prisanex.bookreader;

//runs in UI thread
class ReloadTask implements Runnable {

   final LoadBookRunnable task;

   ReloadTask(LoadBookRunnable loader) {
      task = loader;
   }

   /**
    * Runs after LoadBookRunnable loaded preferences, so restoring state sees the loaded settings.
    */
   @Override
   public void run() {
      //restore state after loading settings
      ReaderActivity.initWindow(task.activity, task.state);
   }  //run

}  //class ReloadTask
