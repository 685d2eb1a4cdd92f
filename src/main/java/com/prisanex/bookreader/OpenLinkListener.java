/*
 * Opens a fixed web address in a viewing app when its preference is clicked; a failed launch is
 * ignored, and the click still counts as handled.
 */
package com.prisanex.bookreader;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

class OpenLinkListener implements Preference.OnPreferenceClickListener {
	final SettingsFragment fragment;
	OpenLinkListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}
	@Override
	public boolean onPreferenceClick(Preference preference) {
		final Intent intent = (new Intent()).setAction(Intent.ACTION_VIEW).setData(Uri.parse("http://software.example"));
		try {
			fragment.startActivity(intent);
		} catch (Exception e) {}
		return true;
	}
}
