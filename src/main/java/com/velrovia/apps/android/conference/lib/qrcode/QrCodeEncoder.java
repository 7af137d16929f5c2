/*
 * Renders a string as a square QR code bitmap with ZXing. The constructor fixes the side length
 * and content, and toBitmap encodes the content and paints black modules on a white background.
 */
package com.velrovia.apps.android.conference.lib.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.velrovia.apps.android.conference.lib.logging.AppLogger;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;

public final class QrCodeEncoder {

	// Only text beyond ISO-8859-1 needs an explicit UTF-8 hint
	private static String detectCharset(CharSequence text) {
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) > 255) {
				return "UTF-8";
			}
		}
		return null;
	}

	private static final String LOG_TAG = "QrCodeEncoder";
	private final int size;
	private BarcodeFormat format;
	private String content;

	public QrCodeEncoder(int size, String content) {
		this.size = size;
		this.format = BarcodeFormat.QR_CODE;
		this.content = content;
	}

	/**
	 * Returns null for null content, or when ZXing rejects the input with
	 * IllegalArgumentException; a WriterException reaches the caller. Hints stay null unless a
	 * character above 255 forces UTF-8.
	 */
	public Bitmap toBitmap() throws WriterException {
		if (content == null) {
			return null;
		}
		
		String charset = detectCharset(content);
		EnumMap<EncodeHintType, Object> hints = null;
		if (charset != null) {
		    hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		    hints.put(EncodeHintType.CHARACTER_SET, charset);
		}
		
		BitMatrix result;
		try {
			result = new MultiFormatWriter().encode(content, format, size,
					size, hints);
		} catch (IllegalArgumentException e) {
			AppLogger.logCaughtException(LOG_TAG, e);
			return null;
		}

		int width = result.getWidth();
		int height = result.getHeight();
		int[] pixels = new int[width * height];
		// Pixels are stored row by row: with width 200, module (3, 2) lands at index 2*200+3 =
		// 403. Width and height are read back from the matrix rather than assumed equal to size.
		for (int y = 0; y < height; y++) {
			int offset = y * width;
			for (int x = 0; x < width; x++) {
				pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}

		// RGB_565 is enough because only black and white are drawn.
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
