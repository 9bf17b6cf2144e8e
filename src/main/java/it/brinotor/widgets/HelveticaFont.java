package it.brinotor.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

/**
 * Loads once the Helvetica typeface of the Helvetica* widgets from the assets
 * (fonts/Helvetica.ttf). Without that file the widgets keep the default typeface.
 */
final class HelveticaFont {

	static final String ASSET_PATH = "fonts/Helvetica.ttf";

	private static Typeface typeface;
	private static boolean tried;

	private HelveticaFont() {
	}

	static synchronized Typeface get(Context context) {
		if (!tried) {
			tried = true;
			try {
				typeface = Typeface.createFromAsset(context.getAssets(), ASSET_PATH);
			} catch (RuntimeException e) {
				Log.w("HelveticaFont", "No " + ASSET_PATH + " in the assets, default typeface kept");
			}
		}
		return typeface;
	}
}
