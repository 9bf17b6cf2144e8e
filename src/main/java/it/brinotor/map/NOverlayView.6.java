package it.brinotor.map;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.hcs.widget.LateralBaloon;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.enm.EditRouteController;
import it.brinotor.enm.RouteNavigationConsoleView;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GeoItemView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.LiftPinView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.UgcSight;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.location.LocationButtonManager;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.settings.SettingsData;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navigationfeatures.NavigationData;

@TargetApi(11)
public class NOverlayView extends ViewGroup implements View.OnTouchListener, NavGpsListener, View.OnClickListener,
		GestureDetector.OnGestureListener, RouteManager.OnRouteChangeListener, RouteManager.OnRouteModeChangedListener, GestureDetector.OnDoubleTapListener, Animator.AnimatorListener {

	public static final String TAG = NOverlayView.class.getSimpleName();
	
	/**
	 * Static, so the editing flag is shared by every instance of this view.
	 */
	public static boolean editingRoute = false;

	private EditRouteController mEditRouteController = null;
	
	private Handler mHandler, mapHandler;
	private SpeedRemover speedRemover;
	private Vector<GeoIconView> markers;
	private CanvasView canvasView;
	private GpsIconView gpsIconView;
	private View ugc_move;
	private Rect tmpRect;
	private boolean invalidated;
	public boolean animationGoing;
	private MapInfos mExtents;
	private NOverlaySpeedMgr speedMgr = new NOverlaySpeedMgr();
	private RouteNavigationConsoleView mRouteNavigationConsole;
	long lastUpdatedTime = 0;
	String ugc_name;
	private LocationButtonManager.LocationMode locationMode;
	GeoItemView movingView;
	private boolean routeEditing;
	private LinearLayout routeInfoContainer;
	private PinView baloonPin = null;
	TextView routeDistanceTextView = null;
	private boolean toggledPin;
	public float angle;
	private LateralBaloon baloonRoute;
	private LiftPinView route1;
	private LiftPinView route2;
	private Button undo;
	
	private boolean isPlayback;
	private boolean firstFixInRouteConsole;

	private void updateRouteDistanceTextView(Vector<WayPoint> routePoints) {
		float totD = 0f;
		// Sums the leg lengths between consecutive points; with zero or one point the total stays
		// 0.
		for (int i = routePoints.size(), j = 1; j < i; ++j) {
			WayPoint p1 = routePoints.elementAt(j-1);
			WayPoint p2 = routePoints.elementAt(j);
			totD += NavManager.syncGetDistance(p1.getX(), p1.getY(), p2.getX(), p2.getY());
		}
		SettingsData s = SettingsData.getInstance(null);
		if (routeDistanceTextView != null) {
			routeDistanceTextView.setVisibility(View.VISIBLE);
			routeDistanceTextView.setText(Utils.getDistanceText(totD, s));
		}
	}

	private boolean routeInConsole = false;
	
	private Vector<Vector<NavGeoPoint>> routePoints;
	private Vector<Vector<NavGeoPoint>> tempRoutePoints;	
	private NavigationData navData;

	private final int FIVEPX_INDPI;
	
	private void addStartPointBasedOnLocation(Point dst){
		NLocationManager manager = null;
		
		try {
			manager = NLocationManager.getInstance();
		} catch (Exception e){
			e.printStackTrace();
		}
		
		// A last GPS point of (0, 0) is treated as having no fix, and the first point is placed
		// relative to dst instead.
		if ((manager!= null)
				&& manager.isEnabled()
				&& ! manager.getLastGpsPoint().equals(0, 0))
		{
			addFirstPointFromGPS();
		}
		else
		{
			addFirstPointWithOffset(dst);
		}
	}

	private WayPointView addFirstPointWithOffset(Point dst){
		float density = getResources().getDisplayMetrics().density;
		// Turns 50 dp into map units. With density 2 and metersPerPixel 10 the offset is 50 * 2 *
		// 10 = 1000, added to dst.y.
		int yOffset = (int) (50.0f * density * mExtents.metersPerPixel);
		Point pointWithOffset = new Point(dst.x, dst.y + yOffset);
		WayPoint startPointWithOffset = new WayPoint(pointWithOffset, -1, 0); 
		return getCurrentRoute().addPoint(startPointWithOffset, getContext());
	}
	
	private WayPointView addFirstPointFromGPS(){
		Point gpsPoint = new Point(gpsIconView.item.getX(), gpsIconView.item.getY());
		WayPoint gpsWayPoint = new WayPoint(gpsPoint, -1, 0);
		// The GPS point is inserted at index 0, ahead of any existing points; the offset version
		// above appends it instead.
		return getCurrentRoute().addPointAt(gpsWayPoint, getContext(), 0);
	}

	/**
	 * Returns i when the touch lies within FIVEPX_INDPI of the segment between waypoints i and
	 * i+1. It returns the point count when no segment matches or the navigation module is
	 * unavailable, and -1 when there is no route.
	 */
	public int getNextIndex(float x, float y) {
		int ind = -1;
		boolean found = false;
		if (RouteManager.hasRoute()) {
			if (Utils.isNavigationModuleAvailable(getContext())) {
				Point tmpA = new Point(), tmpB = new Point();
				Point touch = new Point((int) x, (int) y);
				
				for (int i = 0; i < waypoints.size() - 1; i++) {
					WayPointView wp1 = waypoints.elementAt(i);
					WayPointView wp2 = waypoints.elementAt(i + 1);
					
					// x1 and y1 are read from wp1R before the next getBoundsForView call, which is
					// given the same tmpRect.
					Rect wp1R = getBoundsForView(wp1, tmpRect);
					int x1 = (int) wp1R.left + wp1.getWidth() / 2;
					int y1 = (int) wp1R.top + wp1.getHeight() / 2;
					
					Rect wp2R = getBoundsForView(wp2, tmpRect);
					int x2 = (int) wp2R.left + wp2.getWidth() / 2;
					int y2 = (int) wp2R.top + wp2.getHeight() / 2;
					
					tmpA.x = x1;
					tmpA.y = y1;
					tmpB.x = x2;
					tmpB.y = y2;
					// rotate both segment ends around the view center when the map is rotated
					if (angle != 0) {
						// Negating the map angle undoes the rotation; each end is turned around
						// the view center (centerTX, centerTY).
						float angle2 = -(float) (Math.toRadians(angle));
						float anglecenterX = x1;
						float anglecenterY = y1;
						float centerTX = getWidth() / 2;
						float centerTY = getHeight() / 2;
						tmpA.x = (int) (FloatMath.cos(angle2) * (anglecenterX - centerTX) - FloatMath.sin(angle2)
								* (anglecenterY - centerTY) + centerTX);
						tmpA.y = (int) (FloatMath.sin(angle2) * (anglecenterX - centerTX) + FloatMath.cos(angle2)
								* (anglecenterY - centerTY) + centerTY);

						anglecenterX = x2;
						anglecenterY = y2;
						tmpB.x = (int) (FloatMath.cos(angle2) * (anglecenterX - centerTX) - FloatMath.sin(angle2)
								* (anglecenterY - centerTY) + centerTX);
						tmpB.y = (int) (FloatMath.sin(angle2) * (anglecenterX - centerTX) + FloatMath.cos(angle2)
								* (anglecenterY - centerTY) + centerTY);
					}
					found = Utils.isPointNearSegment(touch, tmpA, tmpB, FIVEPX_INDPI, 100.0);
					if (found) {
						return i;
					}
				}
			}
			if (!found) {
				return getCurrentRoute().getPointCount();
			}
		}
		return ind;
	}

	public boolean showGpsIcon(boolean c) {
		addGPSView();
		// The contains check keeps the GPS icon from being added to markers twice across repeated
		// calls.
		if (!markers.contains(gpsIconView))
			markers.add(gpsIconView);
		gpsIconView.bringToFront();
		// With c false the icon is shown at its current position. With c true it needs an enabled
		// manager and a non-zero last point, and any exception from the manager returns false.
		if (!c) {
			gpsIconView.setVisibility(View.VISIBLE);
			return true;
		} else {
			NLocationManager manager;
			try {
				manager = NLocationManager.getInstance();
				Point lastloc = manager.getLastGpsPoint();
				if (manager.isEnabled() && !lastloc.equals(0, 0)) {
					gpsIconView.item.setPoint(lastloc);
					gpsIconView.setVisibility(View.VISIBLE);
					return true;
				}
				return false;
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	private void addGPSView(){
		// Moves the GPS icon here if another ViewGroup holds it, because a view can have only one
		// parent.
		if (gpsIconView.getParent() != this) {
			if (gpsIconView.getParent() != null) {
				((ViewGroup) gpsIconView.getParent()).removeView(gpsIconView);
			}
			addView(gpsIconView);
		}
	}

	public void hideGpsIcon() {
		gpsIconView.setVisibility(View.INVISIBLE);
	}

	public void setHandler(Handler mapHandler) {
		this.mapHandler = mapHandler;
	}

	public void removeActiveRoute() {
		if (getCurrentRoute() != null) {
			hideBaloonDistance();
			hideBaloonWaypoint();
			hideBaloon();
			// waypoints can be null here; an empty vector lets the removal loop run without a null
			// check.
			Vector<WayPointView> rout = (waypoints == null) ? (new Vector<WayPointView>()) : waypoints;
			for (int i = 0; i < rout.size(); i++) {
				removeView(rout.elementAt(i));
			}
			RouteManager.removeRouteChangeListener(this);
			waypoints = null;
			canvasView.invalidate();
		}
	}

	private void setActiveSkiRoute(Vector<Vector<NavGeoPoint>> r, Vector<Vector<NavGeoPoint>> rtPoints) {
		// A null route hides the route balloon and both lift pins with their balloons.
		if (r == null) {
			if (baloonRoute != null)
				baloonRoute.setVisibility(View.GONE);
		}
		routePoints = r;
		tempRoutePoints = rtPoints;
		if (r == null) {
			route1.getBaloon().setVisibility(View.GONE);
			route2.getBaloon().setVisibility(View.GONE);
			route1.setVisibility(View.GONE);
			route2.setVisibility(View.GONE);
		}
		invalidate();
		removeLiftsBaloon();
	}

	public void setActiveSkiRoute(Vector<Vector<NavGeoPoint>> r) {
		setActiveSkiRoute(r, null);
	}

	public void setActiveRoute() {
		waypoints = getCurrentRoute().getPointViews(getContext());
		getCurrentRoute().setSelectedWaypoint(0);
		firstFixInRouteConsole = true;

		invalidate();
	}

	private Vector<WayPointView> waypoints;

	private UgcSight viewFinder, stillViewFinder;

	private void moveViewFinder(int x, int y) {

		viewFinder.getGeoItem().setXY(x, y);
		stillViewFinder.getGeoItem().setXY(x, y);

		Rect bounds = getBoundsForView(viewFinder, tmpRect);
		viewFinder.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);

		bounds = getBoundsForView(stillViewFinder, tmpRect);
		stillViewFinder.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);

		viewFinder.invalidate();
		stillViewFinder.invalidate();
	}

	public void moveViewFinderOnGps(int x, int y) {
		viewFinder.getGeoItem().setXY(x, y);
		invalidated = true;
		setViewsInPosition();
	}

	public void toggleUGCComponents(int x, int y, String url, String name) {
		ugc_name = name;
		if (viewFinder.getVisibility() == View.VISIBLE) {
			viewFinder.setVisibility(View.GONE);
			stillViewFinder.setVisibility(View.GONE);
			ugc_move.setVisibility(View.GONE);
		} else {
			viewFinder.setVisibility(View.VISIBLE);
			stillViewFinder.setVisibility(View.VISIBLE);
			ugc_move.setVisibility(View.VISIBLE);
			moveViewFinder(x, y);
		}
		canvasView.invalidate();
	}

	public PinView pin1, pin2;

	public void togglePinsKeepingPosition () {
		final Point p1p = pin1.getPoint(), p2p = pin2.getPoint();
		togglePins (p1p.x, p1p.y, p2p.x, p2p.y);
	}

	public void togglePins() {
		final Point cent = new Point();
		mExtents.fxyToMM(getWidth() / 2f, getHeight() / 2f, cent);
		// The second pin starts 88 screen pixels east of the view center, converted to map units
		// with metersPerPixel.
		togglePins(cent.x, cent.y, cent.x + (int) (88.0 * mExtents.metersPerPixel), cent.y);
	}
	public void togglePins(Point pin1, Point pin2, int pinHavingBalloon){
		restorePinsPosition(pin1, pin2, pinHavingBalloon);
	}

	public void restorePinsPosition(Point pin1, Point pin2, int pinHavingBalloon){

		this.pin1.setVisibility(View.VISIBLE);
		this.pin2.setVisibility(View.VISIBLE);

		try {
			invalidated = true;
			// Any value other than 1 gives the balloon to pin2.
			switch(pinHavingBalloon){
			case 1:
				baloonPin = this.pin1;
				break;
			case 2:
				baloonPin = this.pin2;
				break;
			default:
				baloonPin = this.pin2;
				break;
			}

			movePins(pin1.x, pin1.y, pin2.x, pin2.y);
			showBaloonDistance();
			invalidated = false;
			this.pin1.setIconId(R.drawable.pinattach);
			this.pin2.setIconId(R.drawable.pin);
			this.pin1.bringToFront();
			this.pin2.bringToFront();
			this.pin1.connected = false;
			this.pin2.connected = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		toggledPin = true;
		setDistanceForPins();
		canvasView.invalidate();

	}

	public void togglePins(int x1, int y1, int x2, int y2) {
		if (pin1.getVisibility() == View.VISIBLE) {
			FlurryAgent.endTimedEvent("Home Screen - Time spent using distance");
			pin1.setVisibility(View.INVISIBLE);
			pin2.setVisibility(View.INVISIBLE);
			hideBaloonDistance();
		} else {
			FlurryAgent.logEvent("Home Screen - Time spent using distance", true);
			pin1.setVisibility(View.VISIBLE);
			baloonPin = pin2;
			pin2.setVisibility(View.VISIBLE);

			try {
				showBaloonDistance();
				invalidated = true;
				// The second pin is placed 40 screen pixels east of the first, converted to map
				// units.
				movePins(x1, y1, x1 + (int) (40.0 * mExtents.metersPerPixel), y1);
				pin1.connected = false;
				pin2.connected = false;
				pin1.setIconId(R.drawable.pinattach);
				pin2.setIconId(R.drawable.pin);
				invalidated = false;

				// attach the first pin to the GPS position when the GPS icon is at the view center
				if (gpsIconView != null) {
					if (gpsIconView.getVisibility() == View.VISIBLE) {
						gpsIconView.getHitRect(tmpRect);
						// The first pin is attached to the GPS only when the GPS icon's hit rect
						// contains the view center.
						if ((tmpRect.contains((int) (getWidth() / 2f), (int) (getHeight() / 2f)))) {
							pin1.connected = true;
							pin1.bringToFront();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			toggledPin = true;
			setDistanceForPins();
		}
		canvasView.invalidate();
	}

	public boolean pinsEnabled() {
		return pin1.getVisibility() == View.VISIBLE;
	}

	public void removeMarker(int id) {
		for (int i = 0; i < markers.size(); i++) {
			if (markers.elementAt(i).item.dbId == id) {
				removeView(markers.elementAt(i));
				markers.remove(markers.elementAt(i));
			}
		}
	}
	
	public void removeAllMarkers(){
		GeoIconView current = null;
		for (int i = 0; i < markers.size(); i++) {
			GeoIconView v = markers.elementAt(i);
			// During playback the GPS icon stays a child view and is the only marker kept after
			// the clear.
			if (isPlayback && v instanceof GpsIconView)
				current = v;
			else
				removeView(v);
		}
		markers.removeAllElements();
		if (current != null)
			markers.add(current);
	}

	@Override
	public void gpsEnabled() {
		showGpsIcon(true);
	}

	@Override
	public void gpsDisabled() {

	}

	@Override
	public void gpsUpdated(Location location) {
		final long ct = System.currentTimeMillis();
		// At most one overlay update per second; other fixes are dropped, not queued.
		// lastUpdatedTime starts at 0, so the first fix always gets through.
		if (ct - lastUpdatedTime > 1000) {
			udateOverlays(location);
			lastUpdatedTime = ct;
		}
	}
	
	private void udateOverlays(Location location) {
		SettingsData settings = SettingsData.getInstance(null);
		Point newMMPoint = NavManager.latLongToMm(location);
		gpsIconView.item.setPoint(newMMPoint);
		gpsIconView.bringToFront();
		// COMPASS uses only the map bearing. The linked, unlinked and navigation modes add the fix
		// bearing, and COURSEUP_UNLINKED adds it to the course-up offset instead. Every other mode
		// draws the icon at 0.
		switch (locationMode) {
			case COMPASS:
				gpsIconView.setBearing(getOldBearingAngle());
				break;
			case LINKED:
			case UNLINKED:
			case NAVIGATION_LINKED_MODE:
			case NAVIGATION_UNLINKED_MODE:
				gpsIconView.setBearing(getOldBearingAngle() + location.getBearing());
				break;
			case COURSEUP_UNLINKED:
				gpsIconView.setBearing(getBearingOffsetForCourseUpMode() + location.getBearing());
				break;
			default:
				gpsIconView.setBearing(0);
				break;
		}

		float speed = location.getSpeed();
		gpsIconView.setSpeed(speed);
		
		showGpsIcon(false);
		
		//RouteNavigationConsole update
		updateRouteConsoleData(location, settings);
		
		// Rescheduling on every processed fix means speedRemover runs only once 5000 ms pass
		// without a processed fix.
		mHandler.removeCallbacks(speedRemover);
		mHandler.postDelayed(speedRemover, 5000);

		speedMgr.updateSpeed(speed, routeInConsole, mEditRouteController, mRouteNavigationConsole, isMainScreen(), settings);
		
		if (pin1.getVisibility() == View.VISIBLE) {
			if (pin1.connected) {
				// movingView is switched to the attached pin for the length of the distance and
				// balloon update, then restored. If both pins are connected, only pin1 follows the
				// GPS.
				final GeoItemView back = movingView;
				movingView = pin1;
				pin1.item.setPoint(newMMPoint);
				setDistanceForPins();
				setBaloonInPosition();
				movingView = back;
			} else if (pin2.connected) {
				final GeoItemView back = movingView;
				movingView = pin2;
				pin2.item.setPoint(newMMPoint);
				setDistanceForPins();
				setBaloonInPosition();
				movingView = back;
			}
		}
		// While an animation is running, the new GPS position is stored but layout is not
		// recalculated.
		if (!animationGoing) {
			recalculate();
			setViewsInPosition();
		}
	}
	
	@Deprecated
	public void refreshSkiSpeedUnit () {
		speedMgr.refreshSkiSpeedUnit();
	}
	
	private void updateRouteConsoleData(Location location, SettingsData settings) {
		Point newMMPoint = NavManager.latLongToMm(location);
		final NavGeoPoint fix = new NavGeoPoint(newMMPoint.x, newMMPoint.y);
		float cog = location.getBearing();
		float speed = location.getSpeed();
		// msSpeed keeps the raw m/s value, because speed is converted to display units below.
		// navData.updateRouteNavigationData is given the m/s value.
		final float msSpeed = location.getSpeed();
		// convert m/s to the speed unit matching the distance units
		switch (settings.distanceUnits) {
			case 2:
				speed *= 1.9435611405359934;
				break;
			case 3:
				speed *= 2.237408231974978;
				break;
			default:
				speed *= 3.6;
				break;
		}
		// Only the first fix after setActiveRoute resets the active leg to -1 and computes
		// navigation info. The flag then stays false until setActiveRoute sets it again.
		if (routeInConsole && firstFixInRouteConsole) {
			getCurrentRoute().setActiveLeg(-1);
			getNavigationInfo(newMMPoint);
			firstFixInRouteConsole = false;
		}

		if ((navData != null) && (waypoints != null)) {
			// activeWp is read before updateRouteNavigationData runs, so both setActiveLeg and
			// setSelectedWaypoint use the target index from before this fix. With an empty
			// waypoints vector the clamp gives -1, which still passes the size check and calls
			// setActiveLeg(-1).
			int activeWp = navData.getTargetWPIndex();
			if (activeWp >= waypoints.size()) {
				activeWp = waypoints.size() - 1;
			}
			if (waypoints != null && activeWp < waypoints.size()) {
				Log.e(TAG + "/RM", "Setting targetWP from gpsUpdate: " + activeWp);
				getCurrentRoute().setActiveLeg(activeWp);
			}
			
			//navigation data update
			navData.updateRouteNavigationData(fix, msSpeed, cog);
			if (navData.getTargetStatus() == 1) {
				final int newTarget = activeWp;
				if (waypoints != null && newTarget < waypoints.size() && getCurrentRoute() != null) {
					Log.e(TAG + "/RM", "Setting selected from gpsUpdate: " + activeWp);
					getCurrentRoute().setSelectedWaypoint(newTarget);
				}
			}
			
			if (routeInConsole) {
				if (Utils.isNavigationModuleAvailable(getContext())) {
					//route navigation data update
					final RouteNavigationData routeNavData = new RouteNavigationData();
					routeNavData.setDistanceUnits(settings.getDistanceUnits());
					routeNavData.setSpeedUnits(settings.getSpeedUnits());
					if (waypoints != null && activeWp < waypoints.size()) {
						routeNavData.setActiveWaypoint(activeWp);
					}
					routeNavData.setTimeToWaypointSeconds(navData.getShip2ActiveWpTimeInsecs());
					routeNavData.setDistanceToWaypoint(Utils.convertDistance(settings.distanceUnits, navData.getShip2ActiveWpDistance()));
					routeNavData.setTimeToEndSeconds(navData.getShip2LastWpTimeInsecs());
					routeNavData.setDistanceToEnd(Utils.convertDistance(settings.distanceUnits, navData.getShip2LastWpDistance()));
					// The clamp applies only to the value shown in the console; navData already
					// received the unclamped m/s speed.
					if (speed > 999.9f) {
						speed = 999.9f;
					}
					routeNavData.setBrg(navData.getShip2ActiveWpCourse());
					routeNavData.setSpeed(speed);
					routeNavData.setCog(cog);
					
					if (mRouteNavigationConsole != null) {
						mRouteNavigationConsole.onDataChanged(routeNavData);
						showRouteNavigationConsole();
					}
				}
			}
		}
	}

	public void clearWayPointView() {
		removeActiveRoute();
	}

	public void enableEditing() {
		editingRoute = true;
		// size is taken before any views are removed. The route data update needs at least two
		// points.
		final int size = getCurrentRoute().getPointCount();
		if (this.waypoints != null) {
			// Views of a different route are removed before this route's views are taken, so old
			// waypoint views do not stay attached.
			if (!waypoints.equals(getCurrentRoute().getPointViews(getContext()))) {
				removeActiveRoute();
			}
		}
		RouteManager.addRouteChangeListener(this);
		waypoints = getCurrentRoute().getPointViews(getContext());
		routeEditing = true;
		if (Utils.isNavigationModuleAvailable(getContext())) {
			if (size > 1 && mEditRouteController != null) {
				mEditRouteController.updateRouteData();
			}
			WayPointViewModuleNavigation.setRouteInConsole(false);
			WayPointViewModuleNavigation.setRouteInEditing(true);
		} else {
			updateRouteDistanceTextView(getCurrentRoute().getPoints());
			if (size > 0) {
				undo.setVisibility(View.VISIBLE);
				if (routeDistanceTextView != null) {
					routeDistanceTextView.setVisibility(View.VISIBLE);
				}
				if (routeInfoContainer != null) {					
					routeInfoContainer.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public void disableEditing() {
		editingRoute = false;
		if (Utils.isNavigationModuleAvailable(getContext())) {
			// A route left with a single point gets a start point at index 0. The start point
			// comes from the GPS icon, or from the center of the visible map when there is no fix
			// yet.
			if ((getCurrentRoute() != null) && (getCurrentRoute().getPointCount() == 1)) {
				NLocationManager loc = null;
				try {
					loc = NLocationManager.getInstance();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				Point dst = new Point(gpsIconView.item.getX(), gpsIconView.item.getY());
				// without a GPS fix, start the route from the center of the visible map
				if (!loc.isEnabled()
						|| !loc.getFirstFixReceived())
				{
					// Midpoint of the extents. West 100 and east 300 give 100 + 200 / 2 = 200.
					int x = mExtents.getWest() + ((mExtents.getEast() - mExtents.getWest()) / 2);
					int y = mExtents.getSouth() + ((mExtents.getNorth() - mExtents.getSouth()) / 2);
					dst.set(x, y);
				}
			
				WayPoint tmp = new WayPoint(dst, -1, 0);
				getCurrentRoute().addPointAt(tmp, getContext(), 0);
				canvasView.invalidate();
				WayPointViewModuleNavigation.setRouteInEditing(false);
				WayPointViewModuleNavigation.setRouteInConsole(false);
			}
		} else {
			if (routeInfoContainer != null) {
				routeInfoContainer.setVisibility(View.GONE);
			}
			hideRouteUndoButton();
		}
		routeEditing = false;
	}
}
