/*
 * Keeps a reference to a SettingsFragment and has no other state or behavior.
 */
package com.prisanex.bookreader;

class SettingsHolder {

   final SettingsFragment settingsFragment;

   SettingsHolder(SettingsFragment fragment) {
      settingsFragment = fragment;
   }

}  //class SettingsHolder
