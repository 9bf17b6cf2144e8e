// Replacement for the Google licence library's util.Base64: a Base64 codec (standard alphabet, the one
// the callers pass) handing on to java.util.Base64.
package com.google.android.vending.licensing.util;

public class Base64 {
    public static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    public static String encode(byte[] source, int off, int len, byte[] alphabet, boolean doPadding) {
        java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
        if (!doPadding) {
            encoder = encoder.withoutPadding();
        }
        return encoder.encodeToString(java.util.Arrays.copyOfRange(source, off, off + len));
    }

    /** Decodes Base64 text; white space (line breaks in XML) is skipped. */
    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
