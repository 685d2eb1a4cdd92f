package com.prisanex.bookreader;

import android.content.DialogInterface;

class ReloadDismissListener implements DialogInterface.OnDismissListener {

   final ReloadPromptRunnable outer;
   final MessageDialog dialog;

   ReloadDismissListener(ReloadPromptRunnable prompt, MessageDialog messageDialog) {
      outer = prompt;
      dialog = messageDialog;
   }
 
   @Override
   public void onDismiss(DialogInterface dialogInterface) {
      // Only a confirmed dialog reloads. initialPath takes the already-loaded path, while the
      // fragment opens loader.path with the original back stack flag.
      if (dialog.confirmed) {
         ReaderActivity activity = outer.loader.activity;
         activity.initialPath = outer.path;
         //open existing file as book
         ReaderSettings settings = activity.settings;
         settings.replaceFragment(new LoadingFragment(),
               outer.loader.path, outer.loader.backStack);
       }  //if
   }  //onDismiss

} //class ReloadDismissListener
