package it.brinotor.enm.routedetails;

import android.app.Activity;
import android.content.res.Configuration;

import it.brinotor.common.Route;
import it.brinotor.map.NMainView;
import it.brinotor.map.NOverlayView;

/**
 * Drives the route details of the map screen while a route is edited or navigated. It follows
 * the navigated leg through OnChangedTargetWPListener. A no-op controller (isNoOp) shows
 * nothing: the edit console of EditRouteController stands in for it.
 */
public abstract class RouteDetailsController implements NOverlayView.OnChangedTargetWPListener {

	protected final Activity activity;
	protected final NMainView mainView;
	protected Route route;
	protected int activeLeg = 1;

	protected RouteDetailsController(Activity activity, NMainView mainView, Route route) {
		this.activity = activity;
		this.mainView = mainView;
		this.route = route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Route getRoute() {
		return route;
	}

	public void setActiveLeg(int leg) {
		activeLeg = leg;
	}

	public int getActiveLeg() {
		return activeLeg;
	}

	@Override
	public void onChangedTargetWP(int targetWayPoint) {
		setActiveLeg(targetWayPoint);
		updateRouteDetailsFooter();
	}

	/** true when this controller shows nothing. */
	public abstract boolean isNoOp();

	/** Builds and shows the details for the current route. */
	public abstract void startUI();

	public abstract void showUI();

	public abstract void hideUI();

	/** Refreshes the totals, e.g. after the speed settings changed. */
	public abstract void updateRouteDetailsFooter();

	public abstract void configurationChanged(Configuration newConfig);
}
