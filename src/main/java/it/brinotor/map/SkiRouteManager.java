package it.brinotor.map;

import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navinterface.NavRouter;
import it.brinotor.BrinotorApplication;

/**
 * The two-point ski route (A to B over pistes and lifts), computed by the engine's router for a
 * difficulty level. States: 0 idle, 1 waiting for the first point, 2 waiting for a tapped second
 * point, 3 first point set (second input being chosen), 4 calculating, 5 route calculated.
 */
public class SkiRouteManager {

	public static final int STATE_IDLE = 0;
	public static final int STATE_SELECT_FIRST = 1;
	public static final int STATE_SELECT_SECOND = 2;
	public static final int STATE_FIRST_SELECTED = 3;
	public static final int STATE_CALCULATING = 4;
	public static final int STATE_CALCULATED = 5;

	/** What the screen hears about the route's progress. */
	public interface RouteStatesListener {
		void onRouteStart();

		void onRouteStop();

		void onFirstSelected();

		void onSecondSelectionError();

		void onCalculationError();

		void onRouteCalculated(Vector<Vector<NavGeoPoint>> points);
	}

	private static SkiRouteManager instance;

	private int currentState = STATE_IDLE;
	private int difficultyLevel = 0;
	private NavGeoPoint firstPoint;
	private NavGeoPoint secondPoint;
	private Vector<Vector<NavGeoPoint>> routePoints;
	private float routeLength;
	private NOverlayView overlay;
	private RouteStatesListener mListener;

	private SkiRouteManager() {
	}

	public static synchronized SkiRouteManager getInstance() {
		if (instance == null) {
			instance = new SkiRouteManager();
		}
		return instance;
	}

	public int getCurrentState() {
		return currentState;
	}

	public NavGeoPoint getFirstPoint() {
		return firstPoint;
	}

	public NavGeoPoint getSecondPoint() {
		return secondPoint;
	}

	public float getRouteLength() {
		return routeLength;
	}

	public int getDifficultyLevel() {
		return difficultyLevel;
	}

	public RouteStatesListener getmListener() {
		return mListener;
	}

	public void setmListener(RouteStatesListener listener) {
		mListener = listener;
	}

	public void setOverlay(NOverlayView overlay) {
		this.overlay = overlay;
	}

	/** Clears any previous route and waits for the first point. */
	public void startRoute(NOverlayView overlay) {
		if (overlay != null) {
			this.overlay = overlay;
		}
		clearRoute();
		currentState = STATE_SELECT_FIRST;
		if (mListener != null) {
			mListener.onRouteStart();
		}
	}

	public void stopRoute(NOverlayView overlay) {
		if (overlay != null) {
			this.overlay = overlay;
		}
		clearRoute();
		currentState = STATE_IDLE;
		if (mListener != null) {
			mListener.onRouteStop();
		}
	}

	private void clearRoute() {
		firstPoint = null;
		secondPoint = null;
		routePoints = null;
		routeLength = 0;
		if (overlay != null) {
			overlay.setActiveSkiRoute(null);
		}
	}

	/** True when the next point given is the second one. */
	public boolean isNextSecondPoint() {
		return firstPoint != null;
	}

	public void setNextPoint(NavGeoPoint point, NOverlayView overlay) {
		if (isNextSecondPoint()) {
			setSecondPoint(point, overlay);
		} else {
			setFirstPoint(point, overlay);
		}
	}

	/** A null point only forgets the first point; the route goes back to waiting for it. */
	public void setFirstPoint(NavGeoPoint point, NOverlayView overlay) {
		firstPoint = point;
		if (point == null) {
			routePoints = null;
			if (currentState != STATE_IDLE) {
				currentState = STATE_SELECT_FIRST;
			}
			return;
		}
		if (overlay != null) {
			this.overlay = overlay;
			overlay.setRoutePin1(point);
		}
		if (secondPoint != null) {
			calculate(difficultyLevel, false);
		} else {
			currentState = STATE_FIRST_SELECTED;
			if (mListener != null) {
				mListener.onFirstSelected();
			}
		}
	}

	/** A null point only forgets the second point. */
	public void setSecondPoint(NavGeoPoint point, NOverlayView overlay) {
		secondPoint = point;
		if (point == null) {
			routePoints = null;
			if (firstPoint != null) {
				currentState = STATE_FIRST_SELECTED;
			}
			return;
		}
		if (overlay != null) {
			this.overlay = overlay;
			overlay.setRoutePin2(point);
		}
		if (firstPoint != null) {
			calculate(difficultyLevel, false);
		}
	}

	/** With true, the next tap on the map gives the second point. */
	public void setSecondPointSelectable(boolean selectable) {
		if (selectable && firstPoint != null) {
			currentState = STATE_SELECT_SECOND;
		} else if (!selectable && currentState == STATE_SELECT_SECOND) {
			currentState = STATE_FIRST_SELECTED;
		}
	}

	/** 0 easy, 1 medium, 2 hard. With both points set the route is computed again. */
	public void setDifficultyLevel(int level, NOverlayView overlay) {
		if (overlay != null) {
			this.overlay = overlay;
		}
		if (firstPoint != null && secondPoint != null) {
			calculate(level, true);
		} else {
			difficultyLevel = level;
		}
	}

	/** Shows the current state again on a (new) overlay. */
	public void applyState(NOverlayView overlay) {
		if (overlay != null) {
			this.overlay = overlay;
		}
		if (this.overlay == null) {
			return;
		}
		if (firstPoint != null) {
			this.overlay.setRoutePin1(firstPoint);
		}
		if (secondPoint != null) {
			this.overlay.setRoutePin2(secondPoint);
		}
		if (currentState == STATE_CALCULATED) {
			this.overlay.setActiveSkiRoute(routePoints);
			if (mListener != null) {
				mListener.onRouteCalculated(routePoints);
			}
		}
	}

	/**
	 * Asks the engine for the route between the two points. A second point outside the charts is
	 * dropped; when no route is found for a new difficulty the previous route and difficulty stay,
	 * and for new points the second point is dropped.
	 */
	private void calculate(int level, boolean sameEnds) {
		boolean hadRoute = sameEnds && currentState == STATE_CALCULATED && routePoints != null;
		currentState = STATE_CALCULATING;
		Vector<Vector<NavGeoPoint>> route = new Vector<Vector<NavGeoPoint>>();
		NavRouter router = BrinotorApplication.getAppConfig().getNavManager().getNavRouter();
		int result = router.calculateRoute(firstPoint, secondPoint, level, route);
		if (result == NavRouter.ROUTE_OK && !route.isEmpty()) {
			difficultyLevel = level;
			routePoints = route;
			routeLength = router.getRouteLength();
			currentState = STATE_CALCULATED;
			if (overlay != null) {
				overlay.setActiveSkiRoute(route);
			}
			if (mListener != null) {
				mListener.onRouteCalculated(route);
			}
		} else if (result == NavRouter.ROUTE_POINT_OUT_OF_CHARTS) {
			secondPoint = null;
			routePoints = null;
			if (overlay != null) {
				// This hides both pins; the first point is kept, so its pin is shown again.
				overlay.setActiveSkiRoute(null);
				overlay.setRoutePin1(firstPoint);
			}
			currentState = STATE_FIRST_SELECTED;
			if (mListener != null) {
				mListener.onSecondSelectionError();
			}
		} else {
			if (hadRoute) {
				currentState = STATE_CALCULATED;
			} else {
				currentState = STATE_FIRST_SELECTED;
				secondPoint = null;
				routePoints = null;
				if (overlay != null) {
					// This hides both pins; the first point is kept, so its pin is shown again.
					overlay.setActiveSkiRoute(null);
					overlay.setRoutePin1(firstPoint);
				}
			}
			if (mListener != null) {
				mListener.onCalculationError();
			}
		}
	}
}
