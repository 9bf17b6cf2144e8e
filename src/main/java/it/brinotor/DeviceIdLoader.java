package it.brinotor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.UUID;

/**
 * Class that encapsulates device id generation.
 *
 */
public class DeviceIdLoader {

    /** Preferences key for storing self-made device id */
    private static final String PREFS_DEVICE_ID = "device_id";

    /** Hardcoded ID string of some faulty test devices */
    private static final String FAULTY_DEVICE_ID = "00000000000000000000";

    /**
     * Get the device id.
     * @param context of the Application
     * @return device id string
     */
    public static String getDeviceId(Context context) {
        // Sources are tried in order: telephony id, then Android id, then a generated id kept in
        // preferences. A null result or one equal to FAULTY_DEVICE_ID moves on to the next source.
        String devId = getTelephonyId(context);
        if (devId == null || FAULTY_DEVICE_ID.equals(devId)) {
            devId = getAndroidId(context);
        }
        if (devId == null || FAULTY_DEVICE_ID.equals(devId)) {
            devId = getOrGenerateSelfMadeId(context);
        }
        return devId;
    }

    /**
     * Gets id from the TelephonyId
     * @param context of the Application
     * @return TelephonyId
     */
    private static String getTelephonyId(Context context) {
        TelephonyManager telman = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String devId = telman != null ?  telman.getDeviceId() : null;
        return formatId(devId);
    }

    /**
     * Gets id from the AndroidId
     * @param context of the Application
     * @return AndroidId
     */
    private static String getAndroidId(Context context) {
        String devId = null;
        if (Integer.valueOf(Build.VERSION.SDK_INT) > Build.VERSION_CODES.FROYO) {
            devId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // This specific Android id value counts as absent, so the generated id is used instead.
        if ("9774d56d682e549c".equals(devId)) {
            devId = null;
        }
        return formatId(devId);
    }

    /**
     * Generate user self-made id or retrives it from the preferences
     * @param context of the Application
     * @return self-made id
     */
    private static String getOrGenerateSelfMadeId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0);
        String devId = prefs.getString(PREFS_DEVICE_ID, null);
        // The id is generated once and stored, so later calls return the same value until the
        // preference is cleared.
        if (devId == null) {
            devId = formatId(UUID.randomUUID().toString());
            prefs.edit().putString(PREFS_DEVICE_ID, devId).commit();
        }
        return devId;
    }

    /**
     * Formats the id into a valid form
     * @param devId raw id, may be null
     * @return id padded to 20 characters with non-word characters replaced by '0', or null
     */
    private static String formatId(String devId) {
        // Pads on the left to at least 20 characters and turns spaces and other non-word
        // characters into '0'. Longer ids are not cut: "abc" becomes seventeen '0's then "abc",
        // and a 36-character UUID keeps its length with its hyphens as '0'.
        return devId != null ?  String.format(Locale.US, "%20s", devId).replaceAll("\\W", "0") : null;
    }
}
