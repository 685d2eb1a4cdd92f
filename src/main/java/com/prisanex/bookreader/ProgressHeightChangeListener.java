/*
 * Parses a new progress bar height, clamps it, stores it in the shared settings, shows it in
 * pixels and saves it to the profile preferences. LayoutChangeListener subtracts this height from
 * the frame height to get the text height.
 */
package com.prisanex.bookreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

class ProgressHeightChangeListener implements Preference.OnPreferenceChangeListener {

   final SettingsFragment settingsFragment; 

   ProgressHeightChangeListener(SettingsFragment fragment) {
      settingsFragment = fragment;
   }
 
   @Override
   public boolean onPreferenceChange(Preference preference, Object newValue) {
      // Starting at -1 means unparsable input ends up as 0 after the lower clamp.
      int progressHeight = -1;
      try {
         progressHeight = Integer.parseInt(newValue.toString());
      } catch (NumberFormatException e) {
      }
      if (progressHeight < 0)
         progressHeight = 0;
      // The upper limit is twice the current font size; e.g. fontSize 30 caps the height at 60 px.
      if (progressHeight > settingsFragment.activity.settings.fontSize * 2)
         progressHeight = settingsFragment.activity.settings.fontSize * 2;
      settingsFragment.activity.settings.progressHeight = progressHeight;
      //display value in preference
      preference.setSummary(settingsFragment.activity.settings.progressHeight + " px");
      try {
         //save progress height to shared preferences
         SharedPreferences sp = settingsFragment.activity.getSharedPreferences("profile", Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = sp.edit();
         editor.putInt("progress_height", settingsFragment.activity.settings.progressHeight);
         editor.apply();
      } catch (Exception e) {
      }
      return true;
   }  //onPreferenceChange

} //class ProgressHeightChangeListener
