// Stand-in for the Google licence library (LVL): no licence server is reachable, so every check
// is refused (dontAllow with Policy.NOT_LICENSED) and no network call is made.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }
}
