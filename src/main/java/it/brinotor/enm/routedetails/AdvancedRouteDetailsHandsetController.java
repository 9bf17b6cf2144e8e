package it.brinotor.enm.routedetails;

import android.app.Activity;
import android.content.res.Configuration;

import it.brinotor.common.Route;
import it.brinotor.map.NMainView;

/**
 * The handset variant: the map keeps the edit console, and the route details open as the
 * AdvancedRouteDetails screen on request, so this controller only keeps the route and leg.
 */
public class AdvancedRouteDetailsHandsetController extends RouteDetailsController {

	public AdvancedRouteDetailsHandsetController(Activity activity, NMainView mainView, Route route) {
		super(activity, mainView, route);
	}

	@Override
	public boolean isNoOp() {
		return true;
	}

	@Override
	public void startUI() {
	}

	@Override
	public void showUI() {
	}

	@Override
	public void hideUI() {
	}

	@Override
	public void updateRouteDetailsFooter() {
	}

	@Override
	public void configurationChanged(Configuration newConfig) {
	}
}
