// Stand-in for the native engine libnavnative: the ski-route engine. Both points must lie on a
// loaded chart (see EngineStandIn.Chart), and on one chart together; the route is then the
// straight leg between them, with a waypoint about every 50 m; its length is in nautical miles.
package galberio.navinterface;

import java.util.Vector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import galberio.EngineStandIn;
import galberio.NavGeoPoint;

@Implements(NavRouter.class)
public class ShadowNavRouter {
	static final double STEP = 50;
	private String chartDirectory;
	private float length;

	@Implementation
	protected boolean create(String chartDirectory) {
		this.chartDirectory = chartDirectory;
		return true;
	}

	@Implementation
	public int calculateRoute(NavGeoPoint start, NavGeoPoint end, int difficulty, Vector<Vector<NavGeoPoint>> route) {
		length = 0;
		if (start == null || end == null || !EngineStandIn.onAnyChart(start.getX(), start.getY())
				|| !EngineStandIn.onAnyChart(end.getX(), end.getY()))
			return NavRouter.ROUTE_POINT_OUT_OF_CHARTS;
		boolean together = false;
		for (EngineStandIn.Chart c : EngineStandIn.charts())
			together |= c.contains(start.getX(), start.getY()) && c.contains(end.getX(), end.getY());
		double d = EngineStandIn.distance(start.getX(), start.getY(), end.getX(), end.getY());
		if (!together || d == 0)
			return NavRouter.ROUTE_NOT_FOUND;
		int n = Math.max(1, (int) Math.ceil(d / STEP));
		Vector<NavGeoPoint> leg = new Vector<NavGeoPoint>();
		for (int i = 0; i <= n; i++)
			leg.add(new NavGeoPoint(start.getX() + (end.getX() - start.getX()) * i / n, start.getY() + (end.getY() - start.getY()) * i / n));
		route.add(leg);
		length = (float) (d / 1852);
		return NavRouter.ROUTE_OK;
	}

	@Implementation
	public float getRouteLength() {
		return length;
	}

	@Implementation
	protected void free() {
	}
}
