/*
 * On every layout change, reads the window's visible frame and stores its size on the activity,
 * then derives the text area from it. It then lets a ReaderScreen fragment lay itself out again,
 * refreshes any open dialog and repaints the window background for the current night mode.
 */
package com.prisanex.bookreader;

import android.app.Fragment;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

class LayoutChangeListener implements View.OnLayoutChangeListener {

   final ReaderActivity activity;

   LayoutChangeListener(ReaderActivity a) {
      activity = a;
   }

   @Override
   public void onLayoutChange(View v, int left, int top, int right, int bottom, 
                              int oldLeft, int oldTop, int oldRight, int oldBottom) {
      Rect rect = new Rect();
      activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
      activity.frameWidth = rect.width();
      activity.frameHeight = rect.height();
      // Page fields are subtracted on both sides; e.g. a 1080 px frame with 40 px fields gives
      // 1000 px of text width.
      activity.textWidth = activity.frameWidth - activity.settings.pageFields * 2;
      activity.textHeight = activity.frameHeight - activity.settings.progressHeight;
      Fragment fragment = activity.settings.currentFragment;
      // Only fragments implementing ReaderScreen react to the new dimensions.
      if (fragment instanceof ReaderScreen)
         ((ReaderScreen) fragment).onLayoutChanged();
      //forces refresh if progress dialog is open
      if (activity.currentDialog != null)
         activity.currentDialog.refresh();
      //set colors
      activity.getWindow().setBackgroundDrawable(
         new ColorDrawable(activity.settings.colors[activity.settings.nightMode][3]));
   }  //onLayoutChange

}  //class LayoutChangeListener
