/*
 * Bar that fills its area with a rounded rectangle in one scheme color. bind must run before
 * drawing, because the paint is created only there.
 */
package com.prisanex.bookreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

class ColorSwatchView extends BarView
{
	public ColorSwatchView(final Context context)
	{ super(context); }

	private Paint paint;

	ColorSwatchView bind(final ReaderActivity activity, final int colorIndex)
	{
		setup(activity);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                final ReaderSettings settings = activity.settings;
		paint.setColor(settings.colors[settings.nightMode][colorIndex]);
		return this;
	}

	@Override
	public void drawContent(final Canvas canvas, final RectF rect)
	{ canvas.drawRoundRect(rect, segmentHeight, segmentHeight, paint); }
}
