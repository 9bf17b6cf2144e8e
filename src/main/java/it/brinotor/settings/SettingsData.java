package it.brinotor.settings;

import android.content.Context;
import android.content.SharedPreferences;

import it.brinotor.BrinotorApplication;
import it.brinotor.map.MapType;
import it.brinotor.mapoptions.MapOptionsWorker;

/**
 * The user's settings, one shared copy with public fields that the screens read and change.
 * The values are kept in the SharedPreferences "BRINOTOR_SETTINGS_" + application name whenever a
 * context is known (the one given, else the application's).
 */
public class SettingsData {

	private static final String APP_NAME = "NavSkiEUFree";
	private static SettingsData instance;

	/** 1 = km (km/h), 2 = NM (kts), 3 = mi (mph). */
	public int distanceUnits = 1;
	/** 1 = m, 2 = ft, 3 = fathoms. */
	public int depthUnits = 1;
	public MapOptionsWorker.MapOverlay mapOverlayV2 = MapOptionsWorker.MapOverlay.NONE;
	public MapType selectedMap = MapType.GOV;
	public boolean windForecast = false;
	public boolean easyView = false;
	/** 0 = max speed, 1 = last descent max, 2 = average, 3 = current speed. */
	public int consoleDisplayedSpeed = 0;
	/** 0 = current, 1 = descents vertical, 2 = ascents vertical, 3 = min, 4 = max. */
	public int consoleDisplayedAltitude = 0;
	/** 0 = motion duration, 1 = total duration. */
	public int consoleDisplayedTime = 0;
	/** 0 = descents, 1 = ascents, other = total. */
	public int consoleDisplayedDistance = 0;
	public int waterLevel = 0;
	public float safetyDepthsV2 = 2f;
	public float shallowArea = 0f;
	public float depthContours = 255f;
	public float fishingRangeLow = 0f;
	public float fishingRangeHigh = 0f;
	public boolean fishingMode = false;
	public boolean seabedAreas = false;
	/** Speed used to estimate route times, in the distance unit per hour. */
	public float cruisingSpeedReal = 20f;

	private final String prefsName;
	private Context context;

	/** Settings of the given application, read from its preferences when the app context is known. */
	public SettingsData(String appName) {
		prefsName = "BRINOTOR_SETTINGS_" + appName;
		context = BrinotorApplication.getAppContext();
		load();
	}

	private SettingsData(String appName, boolean defaultsOnly) {
		prefsName = "BRINOTOR_SETTINGS_" + appName;
	}

	/** The shared copy; the context may be null once the application has started. */
	public static synchronized SettingsData getInstance(Context ctx) {
		if (instance == null) {
			instance = new SettingsData(APP_NAME, true);
		}
		if (instance.context == null) {
			Context c = ctx != null ? ctx.getApplicationContext() : BrinotorApplication.getAppContext();
			if (c != null) {
				instance.context = c;
				instance.load();
			}
		}
		return instance;
	}

	/** A copy holding the defaults only, not the shared settings. */
	public static SettingsData buildDefault(String packageName) {
		return new SettingsData(APP_NAME, true);
	}

	private SharedPreferences prefs() {
		return context == null ? null : context.getSharedPreferences(prefsName, 0);
	}

	private void load() {
		SharedPreferences p = prefs();
		if (p == null)
			return;
		distanceUnits = p.getInt("distanceUnits", distanceUnits);
		depthUnits = p.getInt("depthUnits", depthUnits);
		try {
			mapOverlayV2 = MapOptionsWorker.MapOverlay.valueOf(p.getString("mapOverlayV2", mapOverlayV2.name()));
		} catch (IllegalArgumentException e) {
			mapOverlayV2 = MapOptionsWorker.MapOverlay.NONE;
		}
		windForecast = p.getBoolean("windForecast", windForecast);
		easyView = p.getBoolean("easyView", easyView);
		consoleDisplayedSpeed = p.getInt("consoleDisplayedSpeed", consoleDisplayedSpeed);
		consoleDisplayedAltitude = p.getInt("consoleDisplayedAltitude", consoleDisplayedAltitude);
		consoleDisplayedTime = p.getInt("consoleDisplayedTime", consoleDisplayedTime);
		consoleDisplayedDistance = p.getInt("consoleDisplayedDistance", consoleDisplayedDistance);
		waterLevel = p.getInt("waterLevel", waterLevel);
		safetyDepthsV2 = p.getFloat("safetyDepthsV2", safetyDepthsV2);
		shallowArea = p.getFloat("shallowArea", shallowArea);
		depthContours = p.getFloat("depthContours", depthContours);
		fishingRangeLow = p.getFloat("fishingRangeLow", fishingRangeLow);
		fishingRangeHigh = p.getFloat("fishingRangeHigh", fishingRangeHigh);
		fishingMode = p.getBoolean("fishingMode", fishingMode);
		seabedAreas = p.getBoolean("seabedAreas", seabedAreas);
		cruisingSpeedReal = p.getFloat("cruisingSpeedReal", cruisingSpeedReal);
	}

	/** Writes the settings to the preferences; without a known context nothing is written. */
	public void doSave() {
		if (context == null)
			context = BrinotorApplication.getAppContext();
		SharedPreferences p = prefs();
		if (p == null)
			return;
		p.edit().putInt("distanceUnits", distanceUnits).putInt("depthUnits", depthUnits)
				.putString("mapOverlayV2", (mapOverlayV2 == null ? MapOptionsWorker.MapOverlay.NONE : mapOverlayV2).name())
				.putBoolean("windForecast", windForecast).putBoolean("easyView", easyView)
				.putInt("consoleDisplayedSpeed", consoleDisplayedSpeed)
				.putInt("consoleDisplayedAltitude", consoleDisplayedAltitude)
				.putInt("consoleDisplayedTime", consoleDisplayedTime)
				.putInt("consoleDisplayedDistance", consoleDisplayedDistance)
				.putInt("waterLevel", waterLevel).putFloat("safetyDepthsV2", safetyDepthsV2)
				.putFloat("shallowArea", shallowArea).putFloat("depthContours", depthContours)
				.putFloat("fishingRangeLow", fishingRangeLow).putFloat("fishingRangeHigh", fishingRangeHigh)
				.putBoolean("fishingMode", fishingMode).putBoolean("seabedAreas", seabedAreas)
				.putFloat("cruisingSpeedReal", cruisingSpeedReal).commit();
	}

	public String getDistanceUnits() {
		switch (distanceUnits) {
		case 2: return "NM";
		case 3: return "mi";
		default: return "km";
		}
	}

	public String getSpeedUnits() {
		switch (distanceUnits) {
		case 2: return "kts";
		case 3: return "mph";
		default: return "km/h";
		}
	}

	public static String getShortDepthUnits(int depthUnits) {
		switch (depthUnits) {
		case 2: return "ft";
		case 3: return "fm";
		default: return "m";
		}
	}

	/** Converts a depth between units (1 = m, 2 = ft, 3 = fathoms). */
	public static float doDepthConversion(float value, int fromUnits, int toUnits) {
		if (fromUnits == toUnits)
			return value;
		double meters = value * metersPerUnit(fromUnits);
		return (float) (meters / metersPerUnit(toUnits));
	}

	private static double metersPerUnit(int units) {
		switch (units) {
		case 2: return 0.3048;
		case 3: return 1.8288;
		default: return 1.0;
		}
	}
}
