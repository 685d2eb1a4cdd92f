package com.prisanex.bookreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

class LineSpacingChangeListener implements Preference.OnPreferenceChangeListener {

   final SettingsFragment settingsFragment; 

   LineSpacingChangeListener(SettingsFragment fragment) {
      settingsFragment = fragment;
   }
 
   @Override
   public boolean onPreferenceChange(Preference preference, Object newValue) {
      int lineSpacing = -1;
      try {
         lineSpacing = Integer.parseInt(newValue.toString());
      } catch (NumberFormatException e) {
      }
      // Clamped to 80..250 percent; unparsable input becomes 80.
      if (lineSpacing < 80)
         lineSpacing = 80;
      if (lineSpacing > 250)
         lineSpacing = 250;
      settingsFragment.activity.settings.lineSpacing = lineSpacing;
      //measure again with new spacing
      String text = "a";
      // The previous lineHeight enters the extra-spacing term, then the measured line height
      // replaces it.
      settingsFragment.activity.settings.lineHeight = 
            ReaderUtils.measureTextLineHeight(settingsFragment.activity, text, true);
      //display value in preference
      preference.setSummary(settingsFragment.activity.settings.lineSpacing + "%");
      // Save errors are ignored; the new spacing still applies for this session.
      try {
         //save line spacing to shared preferences
         SharedPreferences sp = settingsFragment.activity.getSharedPreferences("profile", Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = sp.edit();
         editor.putInt("line_spacing", settingsFragment.activity.settings.lineSpacing);
         editor.apply();
      } catch (Exception e) {
      }
      return true;
   }  //onPreferenceChange

} //class LineSpacingChangeListener
