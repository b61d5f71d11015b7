package com.jallenix.taquin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Static helpers for screen size, unit conversion, image cutting and random numbers.
 */
public class KgtUtils {
	/**
	 * Get device screen resolution in pixel units.
	 * @param context
	 * @return A Map with 'width' and 'height' as keys.
	 */
	public static Map<String, Integer> getResolutionInPixel(Context context) {
		
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(displayMetrics);
	    
	    int screenWidth = displayMetrics.widthPixels;
	    int screenHeight = displayMetrics.heightPixels;
	    
	    Map<String, Integer> map = new HashMap<String, Integer>();
	    map.put("width", screenWidth);
	    map.put("height", screenHeight);
	    
	    return map;
	}
	
	
	// -------------------------------------------------------------------------
	// Convert
	// -------------------------------------------------------------------------

	public static boolean intToBool(int i) {
		
		return i != 0;
	}
	
	public static int stringToInt(String s) {
		
		return Integer.valueOf(s);
	}

	public static String intToString(int i) {
		
		return String.valueOf(i);
	}
	
	/**
	 * Convert dp (density-independent pixels) to px (pixels)
	 * @param dp dimension in dp
	 * @return dimension in px
	 */
	public static int dpToPx(int dp) {
	    // The result is truncated. At density 1.5, 10dp gives 15px and 3dp gives 4px (4.5
	    // truncated).
	    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Convert px (pixels) to dp (density-independent pixels) 
	 * @param px dimension in px
	 * @return dimension in dp
	 */
	public static int pxToDp(int px) {
	    // The result is truncated. At density 1.5, 100px gives 66dp.
	    return (int) (px / Resources.getSystem().getDisplayMetrics().density);
	}
	
	
	// ------------------------
	// Image methods
	// ------------------------
	
    public static Bitmap CutBitmap(Bitmap myBitmap, float xCell, float yCell, int cellWidth, int cellHeight, int wGame, int hGame) {
    	
		int wBitmap = myBitmap.getWidth();
		int hBitmap = myBitmap.getHeight();
		Bitmap bmpResult;
		
		// Only the centred square of the source is used. For 800x600, the side is 600, xInit is
		// 100 and yInit is 0.
		int sizeBitmap = Math.min(wBitmap, hBitmap);
		float scale = (float)(wGame) / (float)(sizeBitmap);
		
		// scale is 0 only when wGame is 0, and then no bitmap is returned.
		if (scale == 0) {
	
			bmpResult = null;
		} else {

			int xInit = (wBitmap > hBitmap) ? (wBitmap - sizeBitmap) / 2 : 0;
			int yInit = (hBitmap > wBitmap) ? (hBitmap - sizeBitmap) / 2 : 0;
			
			// Game coordinates are mapped back to source pixels. With wGame 300 and side 600,
			// scale is 0.5, so xCell 100 gives 200 + xInit.
			int xStart = (int)(xCell / scale) + xInit;
			int yStart = (int)(yCell / scale) + yInit;
			
			// The source width is also used as the source height, so a cell is taken as a square
			// in the source.
			int wCellBitmap = (int)(cellWidth / scale);
			
			bmpResult = Bitmap.createBitmap(cellWidth, cellHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bmpResult);
			canvas.drawBitmap(myBitmap, new Rect(xStart, yStart, xStart +  wCellBitmap, yStart + wCellBitmap), new Rect(0, 0, cellWidth, cellHeight), new Paint());
		}
		
		return bmpResult;
    }
    
    /**
     * Generate a random number.
     * If an excluded number is given, return a different random number.
     * @param min
     * @param max
     * @param excludedNumber
     * @return a random number between min and max, both inclusive.
     */
    public static int randInt(int min, int max, int excludedNumber) {
    	
    	// Starting at excludedNumber forces at least one draw. The range must hold a value other
    	// than excludedNumber or the loop never ends. Pass a value outside the range to exclude
    	// nothing.
    	int value = excludedNumber;

	    // NOTE: Usually this should be a field rather than a method
	    // variable so that it is not re-seeded every call.
	    while (value == excludedNumber) {
		    Random rand = new Random();
		    // nextInt is normally exclusive of the top value,
		    // so add 1 to make it inclusive
		    value = rand.nextInt((max - min) + 1) + min;
	    }

	    return value;
	}
}
