package it.brinotor.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import it.brinotor.resources.R;

/**
 * Loads once the Helvetica typeface of the Helvetica* widgets from the font resource
 * (res/font/helvetica.ttf). Without it the widgets keep the default typeface.
 */
final class HelveticaFont {

	private static Typeface typeface;
	private static boolean tried;

	private HelveticaFont() {
	}

	static synchronized Typeface get(Context context) {
		if (!tried) {
			tried = true;
			try {
				typeface = context.getResources().getFont(R.font.helvetica);
			} catch (RuntimeException e) {
				Log.w("HelveticaFont", "No helvetica font resource, default typeface kept");
			}
		}
		return typeface;
	}
}
