package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Color;

import it.brinotor.common.WayPoint;

/**
 * A waypoint of a route of the navigation module. While the route is navigated (in the console)
 * the waypoints already passed are grey and the target of the active leg is orange; while the
 * route is edited in easy view the discs are drawn larger.
 */
public class WayPointViewModuleNavigation extends WayPointView {

	/** Index of the leg being navigated (leg i ends at waypoint i); -1 when none. */
	public static int activeLegIndex = -1;

	private static float wpScale = 1f;
	private static boolean routeInConsole;
	private static boolean routeInEditing;

	public WayPointViewModuleNavigation(Context context, WayPoint wayPoint) {
		super(context, wayPoint);
	}

	public static void increaseWPSize() {
		wpScale = 1.5f;
	}

	public static void resetWPSize() {
		wpScale = 1f;
	}

	public static void setRouteInConsole(boolean inConsole) {
		routeInConsole = inConsole;
	}

	public static void setRouteInEditing(boolean inEditing) {
		routeInEditing = inEditing;
	}

	@Override
	public int getSuggestedMinimumWidth() {
		return (int) (super.getSuggestedMinimumWidth() * (routeInEditing ? wpScale : 1f));
	}

	@Override
	public int getSuggestedMinimumHeight() {
		return getSuggestedMinimumWidth();
	}

	@Override
	protected int discColor() {
		if (routeInConsole && activeLegIndex >= 0) {
			int no = wayPoint().getNo();
			if (no < activeLegIndex || wayPoint().isOvershot()) {
				return Color.GRAY;
			}
			if (no == activeLegIndex) {
				return Color.rgb(0xff, 0x8c, 0x00);
			}
		}
		return super.discColor();
	}
}
