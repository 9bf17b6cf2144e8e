/*
 * Works out, in pixels, the map tile side and the map view side for the current screen, stores
 * them in the static BrinotorApplication.chartSide and viewSide fields and returns them as
 * (mapSide, maxSide). The longer screen edge becomes maxSide. mapSide comes from the mapsize
 * dimension resource or, failing that, from a size and density table. Both values can optionally
 * be widened to the screen diagonal.
 */
package it.brinotor.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import it.brinotor.BrinotorApplication;
import it.brinotor.resources.R;

import java.lang.reflect.Method;

public class DisplayUtils {
	private static final String TAG = DisplayUtils.class.getSimpleName();
    private DisplayUtils () {};
    
    /**
     * Reads the screen size and sets the map tile side (mapSide) and view side (maxSide), storing
     * both in BrinotorApplication as well as returning them.
     */
    public static Pair<Integer, Integer> calculateMapSize(Context context, boolean isCurrentMapSize)
    {
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        DisplayMetrics m = new DisplayMetrics();
        d.getMetrics(m);
        int mapSide;
        int height = 0, width = 0;
        try {
            // getRawWidth and getRawHeight are looked up by reflection. If a lookup or call fails,
            // the affected side stays 0, and the finally block then falls back to getWidth and
            // getHeight for both sides.
            Method rawHeight = Display.class.getMethod("getRawHeight");
            Method rawWidth = Display.class.getMethod("getRawWidth");
            width = (Integer) rawWidth.invoke(d);
            height = (Integer) rawHeight.invoke(d);
        } catch (Exception ignored) {
        }
        finally {
        	if ((width == 0) ||  (height == 0)) {
            	width = d.getWidth();
            	height = d.getHeight();
            }
        }
        int maxSide = 0;
        if (width > height) 
        	maxSide = width;
        else 
        	maxSide = height;
        try {
	        mapSide = (int) context.getResources().getDimensionPixelSize(R.dimen.mapsize);
        }
        catch (Resources.NotFoundException e) {
        	// Fallback table examples: maxSide 300 gives 256, 960 at 240 dpi gives 768, and 1280
        	// at 160 dpi gives 1024. 1920 at 320 dpi gives 512 because the density is above 240.
        	if (maxSide < 400)
	        	mapSide = 256;
		    else {
		    	if ((maxSide >= 900) && m.densityDpi <= 240) {
		    		if (maxSide <= 1024)
		    			mapSide = 768;
		    		else
		    			mapSide = 1024;
		    	}
		    	else
		    		mapSide = 512;
		    }
	    }
        if (isCurrentMapSize) {
        	// scale the map side to the screen diagonal, rounded down to a multiple of 4
        	int diagonalSide = (int) Math.sqrt(maxSide * 2 * maxSide);
        	// Worked example: maxSide 800 and mapSide 512 give diagonalSide 1131, then 1131 * 512
        	// / 800 = 723, which rounds down to 720. Multiplying before dividing keeps the
        	// fraction from being lost to integer division.
        	mapSide = diagonalSide * mapSide / maxSide;
            mapSide = (mapSide >> 2) << 2;
            maxSide = diagonalSide;
        }
        Log.i(TAG, "SCREEN DENSITY: " + String.valueOf(m.density) + ", dpi " + String.valueOf(m.densityDpi));
        Log.i(TAG, "Height: " + String.valueOf(height));
        Log.i(TAG, "Width: " + String.valueOf(width));
        Log.i(TAG, "MAPSIDE: " + String.valueOf(mapSide));
        Log.i(TAG, "MAXSIDE: " + String.valueOf(maxSide));
        BrinotorApplication.chartSide = mapSide;
        BrinotorApplication.viewSide = maxSide;
        return new Pair<Integer, Integer> (mapSide, maxSide);
    }
}
