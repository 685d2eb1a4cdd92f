package com.prisanex.bookreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

class PageFieldsChangeListener implements Preference.OnPreferenceChangeListener {

   final SettingsFragment settingsFragment; 

   PageFieldsChangeListener(SettingsFragment fragment) {
      settingsFragment = fragment;
   }
 
   @Override
   public boolean onPreferenceChange(Preference preference, Object newValue) {
      int pageFields = -1;
      try {
         pageFields = Integer.parseInt(newValue.toString());
      } catch (NumberFormatException e) {
      }
      // Clamped to 0..a third of frameWidth, so both fields leave at least a third of that width;
      // e.g. 1080 allows up to 360. Unparsable input becomes 0.
      if (pageFields < 0)
         pageFields = 0;
      if (pageFields > settingsFragment.activity.frameWidth / 3)
         pageFields = settingsFragment.activity.frameWidth / 3;
      settingsFragment.activity.settings.pageFields = pageFields;
      //display value in preference
      preference.setSummary(settingsFragment.activity.settings.pageFields + " px");
      // Save errors are ignored; the value still applies for this session.
      try {
         //save page fields size to shared preferences
         SharedPreferences sp = settingsFragment.activity.getSharedPreferences("profile", Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = sp.edit();
         editor.putInt("page_fields", settingsFragment.activity.settings.pageFields);
         editor.apply();
      } catch (Exception e) {
      }
      return true;
   }  //onPreferenceChange

} //class PageFieldsChangeListener
