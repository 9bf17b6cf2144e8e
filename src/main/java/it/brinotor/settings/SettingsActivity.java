/*
 * Binds each control of the settings layout to a SettingsData field or to a raw preference,
 * storing every change at once. Units, overlay and wind go through saveSettings, which writes
 * SettingsData and sets result 9 right away. The screen-on and user-content boxes commit their
 * preference keys directly. The user-content box only marks changed, so onBackPressed sets 9 for
 * it. The area buttons replace the result with 15 or 16 and close the screen.
 */
package it.brinotor.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import it.brinotor.BrinotorApplication;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.resources.R;

/**
 * The Settings screen (menu → Settings, request 9): units, map overlay, wind forecast, screen kept
 * on and user content. It answers 9 when a setting changed (the map re-sends its parameters),
 * 15 to select an area to download and 16 to select an area to delete; the two area buttons are
 * off while a download runs (extra SETTINGS_DOWNLOAD_ACTIVE). Its About button opens AboutActivity.
 */
public class SettingsActivity extends Activity {

	/**
	 * This is the name SettingsData builds from its application name, so both classes read and
	 * write the same preferences file.
	 */
	private static final String PREFS = "BRINOTOR_SETTINGS_NavSkiEUFree";
	/**
	 * Set once the user touches the user-content box; after that resetUGCIfNeeded leaves UGC_ON as
	 * the user chose.
	 */
	private static final String UGC_SET_BY_USER = "UGC_SET_BY_USER";

	/**
	 * Index i holds the button for distanceUnits i + 1, matching SettingsData's 1 km, 2 NM, 3 mi.
	 */
	private static final int[] UNIT_IDS = { R.id.settingsUnitsKm, R.id.settingsUnitsNm, R.id.settingsUnitsMi };
	/**
	 * Indexed by MapOverlay ordinal, so its order and length must match MapOverlay.values().
	 */
	private static final int[] OVERLAY_IDS = { R.id.settingsOverlayNone, R.id.settingsOverlayGoogle,
			R.id.settingsOverlayBing, R.id.settingsOverlayTerrain };

	private SettingsData settings;
	private SharedPreferences prefs;
	/**
	 * True after any change made on this screen; onBackPressed reads it to answer 9.
	 */
	private boolean changed = false;

	/** Turns user content back on after a purchase or a download, unless the user switched it off here. */
	public static void resetUGCIfNeeded(SharedPreferences prefs) {
		// Writes true only when the user never chose and the stored value is off; a missing key
		// reads as false here and so is set on.
		if (!prefs.getBoolean(UGC_SET_BY_USER, false) && !prefs.getBoolean("UGC_ON", false))
			prefs.edit().putBoolean("UGC_ON", true).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		settings = SettingsData.getInstance(this);
		prefs = getSharedPreferences(PREFS, 0);

		RadioGroup units = (RadioGroup) findViewById(R.id.settingsUnits);
		// A stored value outside 1..3 falls back to km; for example, 0 or 4 checks the first
		// button.
		int unit = settings.distanceUnits >= 1 && settings.distanceUnits <= 3 ? settings.distanceUnits : 1;
		// The initial check happens before the listener is attached, so it neither saves nor sets
		// a result.
		units.check(UNIT_IDS[unit - 1]);
		units.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Finds the position of the checked id; picking the NM button gives i = 1, so
				// distanceUnits becomes 2.
				for (int i = 0; i < UNIT_IDS.length; i++) {
					if (UNIT_IDS[i] == checkedId)
						settings.distanceUnits = i + 1;
				}
				saveSettings();
			}
		});

		RadioGroup overlay = (RadioGroup) findViewById(R.id.settingsOverlay);
		final MapOptionsWorker.MapOverlay[] overlays = MapOptionsWorker.MapOverlay.values();
		// A null overlay is shown as NONE.
		MapOptionsWorker.MapOverlay current = settings.mapOverlayV2 == null ? MapOptionsWorker.MapOverlay.NONE
				: settings.mapOverlayV2;
		overlay.check(OVERLAY_IDS[current.ordinal()]);
		overlay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < OVERLAY_IDS.length; i++) {
					if (OVERLAY_IDS[i] == checkedId)
						settings.mapOverlayV2 = overlays[i];
				}
				saveSettings();
			}
		});

		CheckBox wind = (CheckBox) findViewById(R.id.settingsWindForecast);
		wind.setChecked(settings.windForecast);
		wind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton b, boolean isChecked) {
				settings.windForecast = isChecked;
				saveSettings();
			}
		});

		CheckBox screenOn = (CheckBox) findViewById(R.id.settingsScreenOn);
		// The box's checked state is stored under "SCREEN_OFF", and after the commit
		// setRightScreenSaverStatus applies it.
		screenOn.setChecked(prefs.getBoolean("SCREEN_OFF", false));
		screenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton b, boolean isChecked) {
				prefs.edit().putBoolean("SCREEN_OFF", isChecked).commit();
				BrinotorApplication.setRightScreenSaverStatus();
			}
		});

		CheckBox ugc = (CheckBox) findViewById(R.id.settingsUgc);
		// A missing key shows the box checked, unlike resetUGCIfNeeded, which reads a missing key
		// as false.
		ugc.setChecked(prefs.getBoolean("UGC_ON", true));
		ugc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton b, boolean isChecked) {
				// saveSettings is not called here, so result 9 comes only from onBackPressed.
				prefs.edit().putBoolean("UGC_ON", isChecked).putBoolean(UGC_SET_BY_USER, true).commit();
				changed = true;
			}
		});

		boolean downloadActive = getIntent().getBooleanExtra("SETTINGS_DOWNLOAD_ACTIVE", false);
		View download = findViewById(R.id.settingsDownloadArea);
		View delete = findViewById(R.id.settingsDeleteArea);
		// Both area buttons are disabled while a download is running.
		download.setEnabled(!downloadActive);
		delete.setEnabled(!downloadActive);
		download.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This replaces any 9 set earlier, so the caller sees only the area request.
				setResult(15);
				finish();
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(16);
				finish();
			}
		});
		findViewById(R.id.settingsAbout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
			}
		});
	}

	private void saveSettings() {
		settings.doSave();
		changed = true;
		// The result is set immediately, so leaving by any path other than the area buttons still
		// answers 9.
		setResult(9);
	}

	@Override
	public void onBackPressed() {
		// Needed for the user-content box, which sets changed without setting a result.
		if (changed)
			setResult(9);
		super.onBackPressed();
	}
}
