package galberio.navigationfeatures;

import java.util.Vector;

import galberio.NativeObject;
import galberio.NavGeoPoint;

/**
 * Java side of the native waypoint navigation of a route: the target waypoint and the distance,
 * time and bearing from the ship (GPS) position to the active and to the last waypoint.
 */
public class NavigationData extends NativeObject {
	/** getTargetStatus: the target moved on to the next waypoint. */
	public static final int TARGET_ADVANCED = 1;
	/** getTargetStatus: the last waypoint was reached. */
	public static final int TARGET_REACHED = 3;

	public NavigationData() {
		create();
	}

	private native void create();
	public native void setRoutePoints(Vector<NavGeoPoint> routePoints);
	public native void setTargetWPIndex(int index, boolean activeLeg);
	public native int getTargetWPIndex();
	/** Updates the data for a new fix; speed in m/s, course in degrees. False when there is no route. */
	public native boolean updateRouteNavigationData(NavGeoPoint fix, float speed, float course);
	public native void setNearestTargetWP(NavGeoPoint fix, float speed, float course, int startIndex);
	public native int getTargetStatus();
	public native int getShip2ActiveWpTimeInsecs();
	public native int getShip2LastWpTimeInsecs();
	public native float getShip2ActiveWpDistance();
	public native float getShip2LastWpDistance();
	public native float getShip2ActiveWpCourse();
	@Override
	protected native void free();
}
