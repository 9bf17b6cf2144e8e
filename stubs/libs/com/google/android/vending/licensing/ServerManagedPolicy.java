// Stand-in for the Google licence library (LVL): the policy handed to LicenseChecker; it holds no licence.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
