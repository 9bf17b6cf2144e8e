/*
 * Shows the route details as a panel at the right of the activity's content, holding a
 * RouteDetailsView, and acts as that view's container. startUI creates the view once and
 * afterwards only hands it the current route. Route and leg changes reach the view only after it
 * exists; before that they just update the controller's fields. Going back to the map hides the
 * panel, and share opens the AdvancedRouteDetails screen for the route.
 */
package it.brinotor.enm.routedetails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import it.brinotor.CommonBase;
import it.brinotor.common.Route;
import it.brinotor.map.NMainView;
import it.brinotor.quickInfo.AdvancedRouteDetails;
import it.brinotor.settings.SettingsData;

/**
 * The tablet variant: the route details stand as a panel at the right of the map, hosting a
 * RouteDetailsView for the route being edited or navigated.
 */
public class AdvancedRouteDetailsHdController extends RouteDetailsController implements RouteDetailsContainer {

	/**
	 * Preferences file holding the START_FROM_GPS flag read and written by getStartFromGpsStatus
	 * and setStartFromGpsStatus.
	 */
	private static final String PREFS = "BRINOTOR_SETTINGS_NavSkiEUFree";

	/**
	 * Null until startUI first runs with a route; every UI method checks it, so they do nothing
	 * before then.
	 */
	private RouteDetailsView view;

	public AdvancedRouteDetailsHdController(Activity activity, NMainView mainView, Route route) {
		super(activity, mainView, route);
	}

	@Override
	public boolean isNoOp() {
		return false;
	}

	@Override
	public void setRoute(Route route) {
		super.setRoute(route);
		// A null route is stored in the controller but not passed on, so the view keeps showing
		// the previous route.
		if (view != null && route != null) {
			view.setRoute(route);
		}
	}

	@Override
	public void setActiveLeg(int leg) {
		// The leg is stored first because the view reads it back through getActiveLeg to mark the
		// row. Only the leg list is refreshed here; onChangedTargetWP refreshes the footer after
		// this call.
		super.setActiveLeg(leg);
		if (view != null) {
			view.updateRouteInfo();
		}
	}

	@Override
	public void startUI() {
		if (route == null) {
			return;
		}
		if (view == null) {
			view = new RouteDetailsView(this, route);
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			// 320 dp wide, e.g. 640 px at density 2.0, full height and placed at the right over
			// the map.
			int width = (int) (320 * getDisplayMetrics().density);
			content.addView(view, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT,
					Gravity.RIGHT));
		} else {
			view.setRoute(route);
		}
		showUI();
	}

	@Override
	public void showUI() {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideUI() {
		if (view != null) {
			// Saves the edited name into the route before hiding, so the edit is not lost.
			view.updateRouteName();
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void updateRouteDetailsFooter() {
		if (view != null) {
			view.updateFooterInfo();
		}
	}

	@Override
	public void configurationChanged(Configuration newConfig) {
		if (view != null) {
			view.requestLayout();
		}
	}

	// RouteDetailsContainer

	@Override
	public DisplayMetrics getDisplayMetrics() {
		return activity.getResources().getDisplayMetrics();
	}

	@Override
	public String getResourceString(int stringId) {
		return activity.getString(stringId);
	}

	@Override
	public Intent getNewIntent(Class<?> target) {
		return new Intent(activity, target);
	}

	/** Back to the map closes the panel; other results have no screen to close. */
	@Override
	public void finishWithResult(int result) {
		// Only BACKTOMAP is handled; any other result leaves the panel as it is.
		if (result == AdvancedRouteDetails.BACKTOMAP) {
			hideUI();
		}
	}

	/** Opens the full details screen of the route, which shares it. */
	@Override
	public void share() {
		if (route == null) {
			return;
		}
		Intent i = getNewIntent(AdvancedRouteDetails.class);
		i.putExtra("dbId", route.dbId);
		// Passes the route's id and the active leg, so the screen opens on the same leg.
		i.putExtra("activeleg", activeLeg);
		activity.startActivityForResult(i, CommonBase.ADVANCED_ROUTE_DETAILS);
	}

	@Override
	public Context getContext() {
		return activity;
	}

	@Override
	public boolean getStartFromGpsStatus() {
		return activity.getSharedPreferences(PREFS, 0).getBoolean("START_FROM_GPS", false);
	}

	@Override
	public void setStartFromGpsStatus(boolean start) {
		activity.getSharedPreferences(PREFS, 0).edit().putBoolean("START_FROM_GPS", start).commit();
	}

	@Override
	public SettingsData getSettings() {
		return SettingsData.getInstance(activity);
	}

	@Override
	public void setEasyView(boolean isChecked) {
		if (mainView != null) {
			mainView.onEasyViewChange(isChecked);
		}
	}
}
