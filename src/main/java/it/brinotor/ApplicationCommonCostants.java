package it.brinotor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;

/** Application-wide flags and small helpers. */
public class ApplicationCommonCostants {

	public static boolean isConnectionAlive = false;
	public static boolean DOWLOAD_SKI_RESORT = false;
	public static boolean SKI_CHART_ALERT_SHOWN = false;

	private static String deviceId = null;

	/** The version name of the package ("1.0.3", possibly followed by a space and a tag). */
	public static String getAppVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (info != null && info.versionName != null)
				return info.versionName;
		} catch (Exception e) {
		}
		return "1.0";
	}

	public static void setDeviceId(Context context) {
		deviceId = DeviceIdLoader.getDeviceId(context);
	}

	public static String getDeviceId() {
		return deviceId;
	}

	public static boolean hasXLargeDisplay(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/** This is the ski application, not the boating one. */
	public static boolean isBoating() {
		return false;
	}

	/** Bing tiles API key: none is shipped. */
	public static String getBingKey() {
		return "";
	}

	/** Name of the search category: 1 = tide stations, 2 = current stations. */
	public static String getLocalizedCategoryName(int category) {
		switch (category) {
		case 1: return "Tide Stations";
		case 2: return "Current Stations";
		default: return "";
		}
	}

	/** Server path (after BASE_URL) where anonymous shared tracks are uploaded. */
	public static String getAnonymousShareTrackServerPath() {
		return "/tracks/upload";
	}
}
