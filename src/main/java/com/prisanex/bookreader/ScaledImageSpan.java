/*
 * Inline image span that draws a bitmap from the book's images folder with its bottom on the text
 * baseline. loadImage must succeed before drawing, since draw and getDrawable use the drawable it
 * builds. It returns false when the file is missing or cannot be decoded.
 */
package com.prisanex.bookreader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import java.io.File;

class ScaledImageSpan extends DynamicDrawableSpan
{
	private final String imageName;
	private final ReaderActivity reader;
	private Drawable drawable;
	private int imageHeight = 0;

	ScaledImageSpan(ReaderActivity activity, String src)
	{
		super(ALIGN_BASELINE);
		reader = activity;
		imageName = src;
	}

	boolean loadImage()
	{
		File imageFile = new File(reader.bookPath + "/images/" + imageName);
		if (!imageFile.exists()) return false;
		Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
		if (bitmap == null) return false;
		int imageWidth = bitmap.getWidth();
		imageHeight = bitmap.getHeight();
		// Images wider than textWidth are scaled down.
		if (imageWidth > reader.textWidth)
		{
			// snap the scale to a simple fraction when it is close to one
			float scale = reader.textWidth / (float) imageWidth;
			// A scale just above a simple fraction is rounded down to it. textWidth 520 over width
			// 1000 gives 0.52, snapped to 0.5, so the image becomes 500 wide.
			if (scale > 0.50f && scale < 0.55f) scale = 0.50f;
			else if (scale > 1 / 3f && scale < 11 / 30f) scale = 1 / 3f;
			else if (scale > 0.25f && scale < 0.275f) scale = 0.25f;
			else if (scale > 0.20f && scale < 0.22000001f) scale = 0.20f;
			else if (scale > 1 / 6f && scale < 11 / 60f) scale = 1 / 6f;
			imageWidth *= scale;
			imageHeight *= scale;
			// If scaling throws, the unscaled bitmap is kept while its bounds still use the scaled
			// size.
			try
			{
				bitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, false);
			}
			catch (Exception e)
			{ // ignore
			}
		}
		drawable = new BitmapDrawable(reader.getResources(), bitmap);
		drawable.setBounds(0, 0, imageWidth, imageHeight);
		return true;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end,
			float x, int top, int y, int bottom, Paint paint)
	{
		canvas.save();
		// y is the baseline, so shifting up by imageHeight puts the image's bottom on it.
		canvas.translate(x, y - imageHeight);
		drawable.draw(canvas);
		canvas.restore();
	}

	@Override
	public Drawable getDrawable()
	{
		return drawable;
	}
}
