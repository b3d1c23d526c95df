package com.bravolin.rcontrol.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CoverHolder {
	/**
	 * Decode the Base64 image & cache it in local storage.
	 * @param base64Image Base64 encoded image
	 * @return Drawable image
	 */
	public static Drawable DecodeAndCache(Context context, String base64Image, String cacheFileName) {
		Drawable image = null;
		try {
			byte[] byteArray = Base64.decode(base64Image, Base64.DEFAULT);
			image = Drawable.createFromStream(new ByteArrayInputStream(byteArray), "movieCover");
			// MODE_PRIVATE replaces any existing file with this name.
			try (FileOutputStream fos = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE)) {
				fos.write(byteArray);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return image;
	}

	/*
	 * This method converts the image bytes to a drawable and caches them to local storage
	 */
	public static Drawable DirectCache(Context context, byte[] byteArray, String cacheFileName) {
		Drawable image = null;
		// A null array returns null and writes nothing.
		if (byteArray != null)
			try {
				image = Drawable.createFromStream(new ByteArrayInputStream(byteArray), "movieCover");
				try (FileOutputStream fos = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE)) {
					fos.write(byteArray);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


		return image;
	}

	/**
	 * Copies the stream in 8 KB chunks and always returns null. The input stream is left open for
	 * the caller to close. A copy that fails leaves no file.
	 */
	public static Drawable DirectCache(Context context, InputStream ins, String cacheFileName) {
		try (FileOutputStream fos = context.openFileOutput(cacheFileName,
					Context.MODE_PRIVATE)) {
			byte[] buffer = new byte[8192];
			int bytesRead = 0;
			while ((bytesRead = ins.read(buffer)) != -1) {
					fos.write(buffer, 0, bytesRead);

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			context.deleteFile(cacheFileName);
		}
		return null;
	}
}
