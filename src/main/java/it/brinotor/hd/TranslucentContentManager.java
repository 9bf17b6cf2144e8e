package it.brinotor.hd;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Missing class, written from its callers: computes the size of the translucent panel in which
 * secondary screens and dialogs are shown on tablets (four fifths of the screen's shorter side wide,
 * four fifths of the screen high). The size is kept in statics, 0 until an instance has been built.
 * With measureOnly false the size is also applied to the activity's window.
 */
public class TranslucentContentManager {

    private static int translucentWidth;
    private static int translucentHeight;

    public TranslucentContentManager(Activity activity, boolean measureOnly) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        translucentWidth = Math.min(dm.widthPixels, dm.heightPixels) * 4 / 5;
        translucentHeight = dm.heightPixels * 4 / 5;
        if (!measureOnly)
            activity.getWindow().setLayout(translucentWidth, translucentHeight);
    }

    public static int getTranslucentWidth() {
        return translucentWidth;
    }

    public static int getTranslucentHeight() {
        return translucentHeight;
    }
}
