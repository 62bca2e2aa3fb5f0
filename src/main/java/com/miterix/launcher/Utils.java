package com.miterix.launcher;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class Utils {

	public static final int DENSITY_LDPI = 120;
	public static final int DENSITY_MDPI = 160;
	public static final int DENSITY_HDPI = 240;
	public static final int DENSITY_XHDPI = 320;

	public static final int ICONSIZE_LDPI = 36;
	public static final int ICONSIZE_MDPI = 48;
	public static final int ICONSIZE_HDPI = 72;
	/**
	 * Launcher icon sizes in pixels per density bucket: 48 at 160 dpi scales by density / 160,
	 * e.g. 72 at 240.
	 */
	public static final int ICONSIZE_XHDPI = 96;

	/*
	 * Compress a bitmap drawable into PNG bytes; returns null for anything
	 * else or on failure.
	 */
	public static byte[] serializeBitmap(Object bitmapObject) {
		byte[] bytes = null;

		if (bitmapObject == null) {
			return bytes;
		}

		// Is this type of file supported?
		if (bitmapObject instanceof BitmapDrawable) {
			try {
				// Create a streamer to get the data and build the bitmap
				Bitmap bitmap = ((BitmapDrawable) bitmapObject)
						.getBitmap();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				bytes = baos.toByteArray();
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bytes;
	}

	/*
	 * Convert an incoming byte array into a Java Object
	 */
	public static Object unserializeObject(byte[] encodedObject) {
		Object retVal = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(encodedObject);
			ObjectInputStream in = new ObjectInputStream(bis);
			retVal = in.readObject();
		} catch (Exception e) {
		}

		return retVal;
	}
}
