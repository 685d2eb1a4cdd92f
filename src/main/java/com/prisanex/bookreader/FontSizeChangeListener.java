package com.prisanex.bookreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

class FontSizeChangeListener implements Preference.OnPreferenceChangeListener {

   final SettingsFragment settingsFragment; 

   FontSizeChangeListener(SettingsFragment fragment) {
      settingsFragment = fragment;
   }
 
   @Override
   public boolean onPreferenceChange(Preference preference, Object newValue) {
      // Unparsable input stays -1 and is clamped to 1, so the size is always 1..100 px.
      int fontSize = -1;
      try {
         fontSize = Integer.parseInt(newValue.toString());
      } catch (NumberFormatException e) {
      }
      if (fontSize < 1)
         fontSize = 1;
      if (fontSize > 100)
         fontSize = 100;
      settingsFragment.activity.settings.fontSize = fontSize;
      //measure again with new size
      String text = "a";
      // The old lineHeight feeds the spacing term of the measurement before the measured line
      // height replaces it.
      settingsFragment.activity.settings.lineHeight = 
            ReaderUtils.measureTextLineHeight(settingsFragment.activity, text, true);
      //display value in preference
      preference.setSummary(settingsFragment.activity.settings.fontSize + " px");
      // Save errors are ignored; the new value still applies for this session.
      try {
         //save font size to shared preferences
         SharedPreferences sp = settingsFragment.activity.getSharedPreferences("profile", Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = sp.edit();
         editor.putInt("font_size", settingsFragment.activity.settings.fontSize);
         editor.apply();
      } catch (Exception e) {
      }
      // Returning true lets the preference keep the entered value.
      return true;
   }  //onPreferenceChange

} //class FontSizeChangeListener
