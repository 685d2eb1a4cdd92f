/*
 * Preference category header whose title is set in upper case, drawn bold without a shadow or
 * background, padded, and colored with color slot 1 of the current day or night scheme.
 */
package com.prisanex.bookreader;

import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceCategory;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

class ColorHeaderCategory extends PreferenceCategory
{
	private final ReaderActivity activity;

	@Override
	protected void onBindView(final View view)
	{
		super.onBindView(view);
		// If no text view is found, the header keeps its default look.
		final TextView textView = ReaderUtils.findTextView(view, "", false);
		if (textView == null)
			return;
		final SpannableStringBuilder builder = new SpannableStringBuilder(textView.getText());
		// The span covers the whole title, so all of it is bold.
		builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), 0);
		textView.setShadowLayer(0, 0, 0, 0);
		textView.setText(builder);
		// One unit is 5 dp in pixels. The top padding is five of these units and the bottom
		// padding is one. For example, at density 2.0 the unit is 10 px, so the top padding is 50
		// px and the bottom padding is 10 px.
		final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
		activity.getResources().getDisplayMetrics());
		textView.setPadding(textView.getPaddingLeft(), padding * 5, textView.getPaddingRight(),
		padding);
                textView.setTextColor(activity.settings.colors[activity.settings.nightMode][1]);
                // Registered in grayColorViews, so a change to color slot 1 recolors this header
                // too.
                activity.grayColorViews.add(textView);
                try
                {
        		// View.setBackground exists only from API 16, so older versions use
        		// setBackgroundDrawable. A failure is ignored so that binding still completes.
        		if (Build.VERSION.SDK_INT > 15)
                           textView.setBackground(null);
			else
				textView.setBackgroundDrawable(null);
                }
                catch (Throwable err) {}
	}

	ColorHeaderCategory(final ReaderActivity a, final String text)
	{
		super(a);
		activity = a;
		// Upper-casing with Locale.ENGLISH keeps the title the same on any device locale.
		setTitle(text.toUpperCase(Locale.ENGLISH));
	}
}
