/*
 * Builds a preference row that is not persisted. Its title is the app name plus the installed
 * version when one is found, and its summary is a fixed prompt. On binding, the row goes to
 * ReaderUtils.addTextPairToView, which gives the title and the first other text view the
 * activity's colors and sizes.
 */
package com.prisanex.bookreader;

import android.content.pm.PackageInfo;
import android.preference.Preference;
import android.view.View;

class AboutPreference extends Preference {

   private final ReaderActivity activity;
   private final String title;

   AboutPreference(ReaderActivity a) {
      super(a);
      activity = a;
      setPersistent(false);
      //add app version
      PackageInfo pInfo = null;
      // Any failure leaves pInfo null, so the title is only the app name.
      try {
         pInfo = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
      } catch (Throwable e) {
      }
      StringBuilder sb = new StringBuilder();
      sb.append("Book Reader");
      if ((pInfo != null) && (pInfo.versionName.length() > 0)) {
         sb.append(" version ");
         sb.append(pInfo.versionName);
      }  //if
      title = sb.toString();
      setTitle(title);
      setSummary("Visit the website");
   }  //constructor

   @Override
   protected void onBindView(View view) {
      super.onBindView(view);
      ReaderUtils.addTextPairToView(activity, view, title);
   }  //onBindView

}  //class AboutPreference
