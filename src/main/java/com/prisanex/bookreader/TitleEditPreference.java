/*
 * Text-entry preference that uses one title for both its row and its dialog. The framework stores
 * no value for it, and onBindView also shows the title through ReaderUtils.addTextPairToView.
 */
package com.prisanex.bookreader;

import android.preference.EditTextPreference;
import android.view.View;

class TitleEditPreference extends EditTextPreference
{
	private final ReaderActivity activity;
	private final String title;

	TitleEditPreference(final ReaderActivity a, final String title)
	{
		super(a);
		activity = a;
		this.title = title;
		setTitle(title);
		setDialogTitle(title);
		setPersistent(false);
	}

	@Override
	protected void onBindView(final View view)
	{
		super.onBindView(view);
		ReaderUtils.addTextPairToView(activity, view, title);
	}
}
