/*
 * Settings row for one color slot of the active scheme, indexed as
 * settings.colors[nightMode][colorIndex]. Binding shows the title and a ColorSwatchView, then
 * calls updateColors. updateColors puts the hex value in the summary and pushes the color to the
 * views that use that slot. A click opens a ColorWheelDialog seeded with the current color, with a
 * ColorPickerBinding as its callback.
 */
package com.prisanex.bookreader;

import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class ColorPreference extends Preference
{
        /**
         * Selects which slot of settings.colors[nightMode] this row edits and which views
         * updateColors recolors: 0 recolors textColorViews, 1 recolors grayColorViews and 3
         * recolors the window background.
         */
        final int colorIndex;
        final ReaderActivity activity;

        ColorPreference(final ReaderActivity a, final String title, final int index)
        {
           super(a);
           activity = a;
           this.title = title;
           colorIndex = index;
           // The preference framework stores no value of its own for this row.
           setPersistent(false);
           setTitle(title);
        }

        void updateColors()
        {
           final ReaderSettings settings = activity.settings;
           setSummary(ReaderUtils.toHexColor(settings.colors[settings.nightMode][colorIndex]));
           // For slot 2, and for any index not listed, only the summary changes.
           switch(colorIndex)
           {
              case 0:
                 for (int i = 0, count = activity.textColorViews.size(); i < count; ++i)
                 {
                    TextView text = (TextView) activity.textColorViews.get(i);
                    text.setTextColor(settings.colors[settings.nightMode][0]);
                 }
                 break;
              case 1:
                 for (int i = 0, count = activity.grayColorViews.size(); i < count; ++i)
                 {
                    TextView text = (TextView) activity.grayColorViews.get(i);
                    text.setTextColor(settings.colors[settings.nightMode][1]);
                 }
                 break;
              case 3:
                 activity.getWindow().setBackgroundDrawable(new ColorDrawable(
                 settings.colors[settings.nightMode][3]));
                 break;
           }
        }

        private ColorSwatchView swatch = null;
	private final String title;

	@Override
	protected void onBindView(final View view)
	{
		super.onBindView(view);
		final ViewGroup content = ReaderUtils.addTextPairToView(activity, view, title);
		if (content == null)
			return;
		// A swatch from an earlier bind is removed before the new one is added, so one content
		// group never holds two swatches. An error from removeView is ignored.
		if (swatch != null)
		{
			try
			{
				content.removeView(swatch);
			}
			catch (final Throwable e)
			{}
		}
		swatch = new ColorSwatchView(activity).bind(activity, colorIndex);
		content.addView(swatch);
		// Called after the swatch is added, so the summary and the linked views match the color
		// stored now.
		updateColors();
	}

	/**
	 * Lets ColorWheelView report a chosen color to ColorSaveListener.
	 */
	@Override
	protected boolean callChangeListener(final Object newValue)
	{ return super.callChangeListener(newValue); }

	@Override
	protected void onClick()
	{
                 final ReaderSettings settings = activity.settings;
		 final ColorWheelDialog dialog = new ColorWheelDialog(activity,
                 settings.colors[settings.nightMode][colorIndex]);
		 dialog.setCallback(new ColorPickerBinding(this, dialog));
		 dialog.show();
	}
}
