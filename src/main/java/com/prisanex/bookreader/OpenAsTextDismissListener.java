package com.prisanex.bookreader;

import android.content.DialogInterface;

class OpenAsTextDismissListener implements DialogInterface.OnDismissListener {

   final UnsupportedFormatRunnable outer;
   final MessageDialog dialog;

   OpenAsTextDismissListener(UnsupportedFormatRunnable prompt, MessageDialog messageDialog) {
      outer = prompt;
      dialog = messageDialog;
   }
 
   @Override
   public void onDismiss(DialogInterface dialogInterface) {
      // Only a confirmed dialog opens the file, using the same path and back stack flag as a
      // supported format.
      if (dialog.confirmed) {
         ReaderSettings settings = outer.loader.activity.settings;
         settings.replaceFragment(new LoadingFragment(), outer.loader.path, outer.loader.backStack);
       }  //if
   }  //onDismiss

} //class OpenAsTextDismissListener
