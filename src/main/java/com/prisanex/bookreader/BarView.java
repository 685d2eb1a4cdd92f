/*
 * Abstract view that sizes itself from its parent and lets subclasses draw inside a square at its
 * right edge. After setup, the first draw reads the parent's size minus padding and uses it as its
 * own size. It takes a fifth of that height as segmentHeight, re-measures the parent and skips
 * drawing. Later draws call drawContent.
 */
package com.prisanex.bookreader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

abstract class BarView extends View
{
	private int parentWidth;
	int parentHeight;
	int segmentHeight;

	public BarView(Context context)
	{
		super(context);
	}

	protected abstract void drawContent(Canvas canvas, RectF rect);

	/**
	 * parentWidth -1 makes the next draw re-read the parent size. Until then the height is twice
	 * defaultTextSize.
	 */
	void setup(ReaderActivity activity)
	{
		parentWidth = -1;
		parentHeight = activity.settings.defaultTextSize * 2;
		segmentHeight = 2;
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		if (parentWidth == -1)
		{
			View vi = (View) getParent();
			parentWidth = vi.getWidth() - vi.getPaddingLeft() - vi.getPaddingRight();
			parentHeight = vi.getHeight() - vi.getPaddingTop() - vi.getPaddingBottom();
			segmentHeight = parentHeight / 5;
			setMinimumHeight(parentHeight);
			vi.measure(vi.getMeasuredWidth(), vi.getMeasuredHeight());
			return;
		}
		// The square's side is parentHeight, so a parent inner size of 400 by 50 gives the square
		// 350..400 across and 0..50 down.
		drawContent(canvas, new RectF(parentWidth - parentHeight, 0, parentWidth, parentHeight));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(parentWidth != -1 ? parentWidth : widthMeasureSpec, parentHeight);
	}
}
