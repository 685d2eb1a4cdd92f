/*
 * Loads preferences on whatever thread runs it, then queues RestoreStateTask on the UI thread.
 * That task reads activity and state back from this object and calls ReaderActivity.initWindow.
 */
package com.prisanex.bookreader;

import android.os.Bundle;

class LoadSettingsRunnable implements Runnable {

   final ReaderActivity activity;
   /**
    * Passed to loadPreferences, while activity supplies both the settings object and
    * runOnUiThread.
    */
   final ReaderActivity target;
   final Bundle state;

   LoadSettingsRunnable(ReaderActivity a, ReaderActivity t, Bundle s) {
      activity = a;
      target = t;
      state = s;
   }

   /**
    * Preferences load in the calling thread first; state restoring is posted to the UI thread only
    * afterwards.
    */
   @Override
   public void run() {
      //load settings
      activity.settings.loadPreferences(target);
      //restore state in UI thread
      activity.runOnUiThread(new RestoreStateTask(this));
   }  //run

}  //class LoadSettingsRunnable
