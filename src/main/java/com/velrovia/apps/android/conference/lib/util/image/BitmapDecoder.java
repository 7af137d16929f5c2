/*
 * Decodes bitmaps from files, byte arrays and resources in RGB_565 without density scaling, and
 * draws small solid-colour bitmaps. Only the resource decoder shrinks images: it first reads the
 * bounds, picks a power-of-two sample size from them, then decodes at that reduced size.
 */
package com.velrovia.apps.android.conference.lib.util.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class BitmapDecoder
{
	/**
	 * Two bytes per pixel and no alpha channel, so transparent areas lose their transparency.
	 */
	private static final Bitmap.Config PREFERRED_CONFIG = Bitmap.Config.RGB_565;

	/**
	 * Doubles the sample size while both halved dimensions, divided by it, still exceed the
	 * request. For 2000x1500 with 400x400 requested, the halves are 1000x750: 1 becomes 2, then
	 * 500x375 fails the test, so the image decodes at 1000x750. Images within the request keep 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth)
			{
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public static Bitmap createColorBitmap(int color) {
		// Fixed 48x48 with an alpha channel, filled entirely with the colour.
		Bitmap colorBitmap   = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(colorBitmap);
		Paint paint   = new Paint();
		paint.setColor(color);
		canvas.drawRect(0F, 0F, (float) colorBitmap.getWidth(), (float) colorBitmap.getHeight(), paint);
		return colorBitmap;
	}

	public static Bitmap decodeFile(String path) throws OutOfMemoryError
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = PREFERRED_CONFIG;
		options.inScaled = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap decodeByteArray(byte[] data)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = PREFERRED_CONFIG;
		options.inScaled = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	public static Bitmap decodeResource(Resources resources, int id, int reqSize) throws OutOfMemoryError
	{
		// First decode bounds only to determine samplesize
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode allocates no pixels; it only fills outWidth and outHeight for
		// calculateInSampleSize.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, id, options);
		// Apply samplesize and decode normally
		options.inSampleSize      = calculateInSampleSize(options, reqSize, reqSize);
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = PREFERRED_CONFIG;
		options.inScaled = false;
		return BitmapFactory.decodeResource(resources, id, options);
	}
}
