// Replacement for the Resonos core library's NetworkUtils (written from its callers): opens an address in
// the browser.
package com.resonos.core.network;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** Returns false when no activity can show the address. */
    public static boolean launchUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
