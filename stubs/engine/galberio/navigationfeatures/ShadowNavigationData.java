// Stand-in for the native engine libnavnative: waypoint navigation along a route. From each fix
// it computes distance, time and bearing to the target waypoint and to the last one, and moves the
// target on when the fix comes within ARRIVAL metres of it.
package galberio.navigationfeatures;

import java.util.Vector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import galberio.EngineStandIn;
import galberio.NavGeoPoint;

@Implements(NavigationData.class)
public class ShadowNavigationData {
	static final double ARRIVAL = 30;
	private final Vector<float[]> points = new Vector<float[]>();
	private int target;
	private boolean activeLeg;
	private int status;
	private float toActive, toLast, course;
	private int timeToActive, timeToLast;

	@Implementation
	protected void create() {
	}

	@Implementation
	public void setRoutePoints(Vector<NavGeoPoint> routePoints) {
		points.clear();
		for (NavGeoPoint p : routePoints)
			points.add(new float[] { p.getX(), p.getY() });
		target = Math.min(target, Math.max(0, points.size() - 1));
	}

	@Implementation
	public void setTargetWPIndex(int index, boolean activeLeg) {
		target = Math.max(0, Math.min(index, points.size() - 1));
		this.activeLeg = activeLeg;
	}

	@Implementation
	public int getTargetWPIndex() {
		return target;
	}

	private double dist(float x, float y, int i) {
		return EngineStandIn.distance(x, y, points.get(i)[0], points.get(i)[1]);
	}

	private void compute(float x, float y, float speed) {
		toActive = (float) dist(x, y, target);
		double rest = 0;
		for (int i = target; i + 1 < points.size(); i++)
			rest += EngineStandIn.distance(points.get(i)[0], points.get(i)[1], points.get(i + 1)[0], points.get(i + 1)[1]);
		toLast = (float) (toActive + rest);
		course = (float) EngineStandIn.bearing(x, y, points.get(target)[0], points.get(target)[1]);
		timeToActive = speed > 0 ? Math.round(toActive / speed) : 0;
		timeToLast = speed > 0 ? Math.round(toLast / speed) : 0;
	}

	@Implementation
	public boolean updateRouteNavigationData(NavGeoPoint fix, float speed, float course) {
		if (points.isEmpty() || fix == null)
			return false;
		status = 0;
		if (dist(fix.getX(), fix.getY(), target) <= ARRIVAL) {
			if (target < points.size() - 1) {
				target++;
				status = NavigationData.TARGET_ADVANCED;
			} else {
				status = NavigationData.TARGET_REACHED;
			}
		}
		compute(fix.getX(), fix.getY(), speed);
		return true;
	}

	/** The target becomes the waypoint nearest the fix, from startIndex on. */
	@Implementation
	public void setNearestTargetWP(NavGeoPoint fix, float speed, float course, int startIndex) {
		if (points.isEmpty() || fix == null)
			return;
		int best = Math.min(Math.max(startIndex, 0), points.size() - 1);
		for (int i = best; i < points.size(); i++)
			if (dist(fix.getX(), fix.getY(), i) < dist(fix.getX(), fix.getY(), best))
				best = i;
		target = best;
		activeLeg = true;
		compute(fix.getX(), fix.getY(), speed);
	}

	@Implementation
	public int getTargetStatus() {
		return status;
	}

	@Implementation
	public int getShip2ActiveWpTimeInsecs() {
		return timeToActive;
	}

	@Implementation
	public int getShip2LastWpTimeInsecs() {
		return timeToLast;
	}

	@Implementation
	public float getShip2ActiveWpDistance() {
		return toActive;
	}

	@Implementation
	public float getShip2LastWpDistance() {
		return toLast;
	}

	@Implementation
	public float getShip2ActiveWpCourse() {
		return course;
	}

	@Implementation
	protected void free() {
	}
}
