package galberio.navinterface;

import java.util.Vector;

import galberio.NativeObject;
import galberio.NavGeoPoint;

/**
 * Java side of the native ski-route engine, working on the charts under chartDirectory.
 */
public class NavRouter extends NativeObject {
	/** Route found: the legs were written into the route vector. */
	public static final int ROUTE_OK = 0;
	/** A point lies outside every loaded chart. */
	public static final int ROUTE_POINT_OUT_OF_CHARTS = 1;
	/** Both points are on charts but no route joins them. */
	public static final int ROUTE_NOT_FOUND = 2;

	public NavRouter(String chartDirectory) {
		create(chartDirectory);
	}

	/**
	 * Computes the route from start to end for a difficulty level (0 easy, 1 medium, 2 hard) and
	 * fills route with its legs, each a vector of map-space points.
	 */
	public native int calculateRoute(NavGeoPoint start, NavGeoPoint end, int difficulty, Vector<Vector<NavGeoPoint>> route);

	/** Length in nautical miles of the last computed route, the unit the app's distance texts take. */
	public native float getRouteLength();

	private native boolean create(String chartDirectory);
	@Override
	protected native void free();
}
