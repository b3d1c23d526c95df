/*
 * Recolors bitmap resources. Each is decoded, copied into a mutable ARGB_8888 bitmap, and every
 * pixel a private matcher accepts is overwritten with one new color. adjust replaces pixels close
 * to a chosen color, while adjustAllExceptBlackAndWhite replaces every pixel not close to black or
 * white. Both can wrap the result as a nine-patch using the decoded bitmap's chunk.
 */
package com.bravolin.rcontrol.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

public class ColorChanger {

	/**
	 * 
	 * @param res Resource
	 * @param resID (R.drawable.rounded)
	 * @param selectedColor Color to be changed
	 * @param newColor New Color to change
	 * 
	 * @param isNinePatch whether to return a nine-patch drawable
	 * 
	 * @return drawable
	 * 
	 */
	
    public static Drawable adjust(Resources res, int resID, int selectedColor, int newColor, boolean isNinePatch) {
    	int red = Color.red(selectedColor);
    	int green = Color.green(selectedColor);
    	int blue = Color.blue(selectedColor);

    	Bitmap bitmap = BitmapFactory.decodeResource(res, resID);
    	// The copy is mutable so setPixel is allowed, since decoded resource bitmaps may be
    	// immutable.
    	Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Pixels are read and written one at a time, so the cost grows with width times height.
        // Alpha is not compared and the replacement overwrites it, so a transparent pixel whose
        // RGB matches becomes newColor with newColor's alpha.
        for (int i=0; i<newBitmap.getWidth(); i++) {
            for (int j=0; j<newBitmap.getHeight(); j++) {
              final int pixelColor = newBitmap.getPixel(i, j);
              if (match(pixelColor, red, green, blue)) {
            	  newBitmap.setPixel(i, j, newColor);
              }
            }
        }
        if(isNinePatch) {
	        // The chunk is read from the decoded bitmap, and the empty Rect gives zero padding.
	        byte[] chunk = bitmap.getNinePatchChunk();
	        return new NinePatchDrawable(res, newBitmap, chunk, new  Rect(), null);
        }
        return new BitmapDrawable(res, newBitmap);
    }


	public static Drawable adjustAllExceptBlackAndWhite(Resources res, int resID, int newColor,
														boolean isNinePatch) {
		// Color.WHITE splits into 255,255,255 and Color.BLACK into 0,0,0.
		int sred = Color.red(Color.WHITE);
		int sgreen = Color.green(Color.WHITE);
		int sblue = Color.blue(Color.WHITE);

		int bred = Color.red(Color.BLACK);
		int bgreen = Color.green(Color.BLACK);
		int bblue = Color.blue(Color.BLACK);

		Bitmap bitmap = BitmapFactory.decodeResource(res, resID);
		Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

		for (int i=0; i<newBitmap.getWidth(); i++) {
			for (int j=0; j<newBitmap.getHeight(); j++) {
				final int pixelColor = newBitmap.getPixel(i, j);
				if (matchExceptBlackAndWhite(pixelColor, sred, sgreen, sblue, bred, bgreen, bblue)) {
					newBitmap.setPixel(i, j, newColor);
				}
			}
		}
		if(isNinePatch) {
			byte[] chunk = bitmap.getNinePatchChunk();
			return new NinePatchDrawable(res, newBitmap, chunk, new  Rect(), null);
		}
		return new BitmapDrawable(res, newBitmap);
	}

    private static boolean match (int color, int red, int green, int blue) {
        // Each channel must differ by less than 50. With selected red 255,0,0, pixel 210,30,40
        // differs by 45,30,40 and matches, while 200,0,0 differs by 55 and does not.
        if ((Math.abs(Color.red(color)-red)<50) &&
            (Math.abs(Color.green(color)-green)<50) &&
            (Math.abs(Color.blue(color)-blue)<50)) return true;
        return false;
    }

	private static boolean matchExceptBlackAndWhite
			(int color, int sred, int sgreen, int sblue, int bred, int bgreen, int bblue) {
		boolean b = true;
		boolean w = true;

		// b stays true only if every channel is within 9 of black, and w only if every channel is
		// within 9 of white.
		if (!(
				(Math.abs(Color.red(color)-bred)<10) &&
						(Math.abs(Color.green(color)-bgreen)<10) &&
						(Math.abs(Color.blue(color)-bblue)<10))) b = false;

		if (!(
				(Math.abs(Color.red(color)-sred)<10) &&
						(Math.abs(Color.green(color)-sgreen)<10) &&
						(Math.abs(Color.blue(color)-sblue)<10))) w = false;


		// Returns true, meaning recolor, when the pixel is near neither color. For example, 8,5,3
		// is near black and kept, 12,0,0 is 12 away from black and recolored, and 250,250,246 is
		// near white and kept.
		if (!(b) && !(w)) return true;
		return false;

	}

}
