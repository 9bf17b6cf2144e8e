package it.brinotor.enm.routedetails;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;

import it.brinotor.settings.SettingsData;

/**
 * What a RouteDetailsView needs from the screen that hosts it (the AdvancedRouteDetails activity
 * on a handset, a panel of the map on a tablet).
 */
public interface RouteDetailsContainer {

	DisplayMetrics getDisplayMetrics();

	String getResourceString(int stringId);

	Intent getNewIntent(Class<?> target);

	/** Closes the details with the given result code. */
	void finishWithResult(int result);

	/** Shares the route shown. */
	void share();

	Context getContext();

	boolean getStartFromGpsStatus();

	void setStartFromGpsStatus(boolean start);

	SettingsData getSettings();

	void setEasyView(boolean isChecked);

	/** The leg (target waypoint index) being navigated. */
	int getActiveLeg();
}
