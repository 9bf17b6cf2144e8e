// Stand-in for the Google licence library (LVL): the obfuscator handed to ServerManagedPolicy.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
