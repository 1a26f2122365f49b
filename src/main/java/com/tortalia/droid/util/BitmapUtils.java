package com.tortalia.droid.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Converts between encoded image bytes and bitmaps.
 */
public final class BitmapUtils {

	private BitmapUtils() {
	}

	/**
	 * Null when the bytes are null, empty or not an image.
	 */
	public static Bitmap toBitmap(byte[] imageBytes) {
		if (imageBytes == null || imageBytes.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
	}

	/**
	 * Encodes the bitmap as JPEG at the given quality (0 to 100). With a width and height above 0
	 * that differ from the bitmap's, it is first scaled to exactly that size; 0 and 0 keep its own.
	 */
	public static byte[] toJpegImageBytes(Bitmap bitmap, int width, int height, int quality) {
		Bitmap source = bitmap;
		if (width > 0 && height > 0 && (width != bitmap.getWidth() || height != bitmap.getHeight())) {
			source = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		source.compress(Bitmap.CompressFormat.JPEG, quality, output);
		if (source != bitmap) {
			source.recycle();
		}
		return output.toByteArray();
	}
}
