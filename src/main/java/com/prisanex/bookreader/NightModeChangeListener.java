/*
 * Stores the night mode switch as 0 or 1 in the shared settings, shows it as the summary, saves it
 * to the profile preferences and recolors the color preferences.
 */
package com.prisanex.bookreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

class NightModeChangeListener implements Preference.OnPreferenceChangeListener {

   final SettingsFragment settingsFragment; 

   NightModeChangeListener(SettingsFragment fragment) {
      settingsFragment = fragment;
   }
 
   @Override
   public boolean onPreferenceChange(Preference preference, Object newValue) {
      // The stored 0 or 1 serves elsewhere as the row index into settings.colors.
      settingsFragment.activity.settings.nightMode = (Boolean) newValue ? 1 : 0;
      String value = settingsFragment.activity.settings.nightMode > 0 ? "Enabled" : "Disabled";
      preference.setSummary(value);
      try {
         //save night mode value to shared preferences
         SharedPreferences sp = settingsFragment.activity.getSharedPreferences("profile", Context.MODE_PRIVATE);
         SharedPreferences.Editor editor = sp.edit();
         editor.putBoolean("night_mode", settingsFragment.activity.settings.nightMode > 0);
         editor.apply();
      } catch (Exception e) {
      }
      // Exactly four color preferences are refreshed, so colorPrefs needs at least four entries.
      for (int i = 0; i < 4; i++)
         settingsFragment.colorPrefs[i].updateColors();
      return true;
   }  //onPreferenceChange

} //class NightModeChangeListener
