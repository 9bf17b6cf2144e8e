package it.brinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import galberio.EngineStandIn;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.enm.RouteNavigationConsoleView;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.SkiRouteManager;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.quickInfo.AdvancedRouteDetails;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the map screen: the two-tap ski route, archived routes navigated with GPS fixes,
 * edited, reversed, their details, and the route picked in the archive.
 */
@RunWith(AppTestRunner.class)
public class RoutesTest {

	/** Writes a ski chart for the engine stand-in where the app looks for charts, then starts the app. */
	static MainActivity startAtResort() throws Exception {
		File f = new File(ApplicationCommonPaths.skimapsPath, "testresort.nv2");
		try (FileWriter w = new FileWriter(f)) {
			w.write("name=Testresort\nwest=10.0\nsouth=46.0\neast=10.1\nnorth=46.1\n");
		}
		return Launch.until(MainActivity.class);
	}

	/** Centres the map on a place at 10 m a pixel, as a pan and zoom of the user would. */
	static NOverlayView showAt(MainActivity main, double lat, double lon) {
		int[] mm = EngineStandIn.latLongToMm(lat, lon);
		main.mBase.getMainView().setCenter(new Point(mm[0], mm[1]), 10f);
		Launch.idle(100);
		return main.mBase.getMainView().getOverlayView();
	}

	/** A tap on the map at a screen offset from its centre. */
	static void tap(View v, float dx, float dy) {
		float x = v.getWidth() / 2f + dx, y = v.getHeight() / 2f + dy;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** Taps the action of that title in the action sheet on screen. */
	static void act(MainActivity main, int title) {
		View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ArrayList<View> found = new ArrayList<View>();
		sheet.findViewsWithText(found, main.getString(title), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** A finger held on the map's centre, as to add a waypoint. */
	static void hold(View v) {
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** A finger pressed on the map's centre, moved down by dy and lifted. */
	static void drag(View v, float dy) {
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int k = 1; k <= 5; k++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, x, y + dy * k / 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** Route button (and New route when a route is on), the first point tapped, "other location", the second. */
	static SkiRouteManager tapRoute(MainActivity main, NOverlayView map, float dy) {
		main.findViewById(R.id.routeButton).performClick();
		if (SkiRouteManager.getInstance().getCurrentState() != SkiRouteManager.STATE_SELECT_FIRST)
			act(main, R.string.new_route);
		tap(map, 0, 0);
		main.findViewById(R.id.otherLoc).performClick();
		tap(map, 0, dy);
		return SkiRouteManager.getInstance();
	}

	@Test
	public void newRouteFromTwoTapsIsDrawnWithItsConsole() throws Exception {
		MainActivity main = startAtResort();
		NOverlayView map = showAt(main, 46.05, 10.05);
		SkiRouteManager m = tapRoute(main, map, 100);
		assertEquals(SkiRouteManager.STATE_CALCULATED, m.getCurrentState());
		assertTrue(main.findViewById(R.id.skiroute_ll).isShown());
		assertFalse(main.findViewById(R.id.selectsecondinputlayout).isShown());
		TextView shown = (TextView) map.findViewById(R.id.distanceValue);
		assertTrue(shown.isShown());
		float km = m.getRouteLength() * 1.8522700032f;
		assertTrue(km > 0.2 && km < 2);
		assertEquals(km, Float.parseFloat(shown.getText().toString().replace("km", "")), 0.05);
	}

	@Test
	public void routeErrorsKeepTheFirstPoint() throws Exception {
		MainActivity main = startAtResort();
		SkiRouteManager m = tapRoute(main, showAt(main, 30, 0), 100);
		assertEquals(SkiRouteManager.STATE_FIRST_SELECTED, m.getCurrentState());
		assertNull(m.getSecondPoint());
		assertTrue(main.findViewById(R.id.selectsecondinputlayout).isShown());
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown == null || !shadowOf(shown).getMessage().equals(main.getString(R.string.norouteavailable)));

		tapRoute(main, showAt(main, 46.05, 10.05), 0);
		assertEquals(SkiRouteManager.STATE_FIRST_SELECTED, m.getCurrentState());
		assertEquals(main.getString(R.string.norouteavailable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** A new route from the menu: Go stays hidden until the route has a waypoint. */
	@Test
	public void newRouteShowsGoOnceItHasAWaypoint() throws Exception {
		payNavigationModule();
		MainActivity main = startAtResort();
		RouteManager.setRoute(RouteManager.createRoute(main.getApplicationContext()));
		RouteManager.enableEditMode();
		View go = main.findViewById(R.id.editRouteGoButton);
		assertFalse(go.isShown());
		hold(showAt(main, 46.02, 10.02));
		assertEquals(1, RouteManager.getRoute().getPointCount());
		assertTrue(go.isShown());
	}

	/** A touch inside a leg's box but 42 px from the leg is not on it (20 px is the limit). */
	@Test
	public void touchFarFromALegIsNotOnIt() {
		assertFalse(Utils.isPointNearSegment(new Point(80, 20), new Point(0, 0), new Point(100, 100)));
		assertTrue(Utils.isPointNearSegment(new Point(60, 50), new Point(0, 0), new Point(100, 100)));
	}

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** What the store reports bought; test code alone may set the navigation module paid. */
	@SuppressWarnings("unchecked")
	static Vector<InAppBillingProduct> purchased() throws Exception {
		return (Vector<InAppBillingProduct>) field(InAppProductsManager.class, "purchased").get(null);
	}

	static void payNavigationModule() throws Exception {
		purchased().add(new InAppBillingProduct(InAppProductsManager.getNavModuleStoreID(), "nav", "npl", "1", "", null, true, false));
	}

	/**
	 * As at a new start of the process: the store unpaid, no route, and no listeners of this test's
	 * screens left in the app's process-wide route and GPS managers.
	 */
	@After
	public void reset() throws Exception {
		purchased().clear();
		if (RouteManager.hasRoute()) {
			if (RouteManager.getRoute().isInNavigationMode())
				RouteManager.disableNavigationMode();
			if (RouteManager.getRoute().isInEditMode())
				RouteManager.disableEditMode();
			RouteManager.clearRoute();
		}
		for (String list : new String[] { "routeChangeListeners", "routeAvailabilityListeners", "routeModeListeners" })
			((java.util.List<?>) field(RouteManager.class, list).get(null)).clear();
		((java.util.List<?>) field(NLocationManager.class, "listeners").get(NLocationManager.getInstance())).clear();
	}

	/** Stores a route through the app's provider, its waypoints at the given lat/lon pairs. */
	static int storeRoute(Context c, double... latLon) {
		Route r = RouteManager.createRoute(c);
		for (int i = 0; i < latLon.length; i += 2) {
			int[] mm = EngineStandIn.latLongToMm(latLon[i], latLon[i + 1]);
			r.addPoint(new WayPoint(mm[0], mm[1], -1, i / 2 + 1), c);
		}
		r.temp = false;
		assertTrue(r.commitOnDb(c));
		return r.dbId;
	}

	/** Opens the routes archive as the route menu does and picks its first route. */
	static void pickArchivedRoute(MainActivity main) {
		main.mBase.openRoutesArchive();
		Intent open = shadowOf(main).getNextStartedActivity();
		android.app.ListActivity archive = (android.app.ListActivity) Launch.start(open);
		ListView list = archive.getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		shadowOf(main).receiveResult(open, shadowOf(archive).getResultCode(), shadowOf(archive).getResultIntent());
		Launch.idle(100);
	}

	/** The device's location service the app's GPS listener (a process-wide singleton) took. */
	static LocationManager gps() throws Exception {
		try {
			Object app = field(NLocationManager.class, "manager").get(NLocationManager.getInstance());
			return (LocationManager) field(app.getClass(), "manager").get(app);
		} catch (IllegalStateException notYet) {
			return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		}
	}

	static void fix(double lat, double lon) throws Exception {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(5);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf(gps()).simulateLocation(l);
		Launch.idle(1100);
	}

	/** The texts of the route navigation console on screen. */
	static String console(View v) {
		if (v instanceof RouteNavigationConsoleView)
			return v.isShown() ? texts(v) : "hidden";
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				String s = console(((ViewGroup) v).getChildAt(k));
				if (s != null)
					return s;
			}
		return null;
	}

	static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		String s = "";
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
				s += texts(((ViewGroup) v).getChildAt(k));
		return s;
	}

	@Test
	public void archivedRouteIsNavigatedEditedAndReversed() throws Exception {
		payNavigationModule();
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity main = startAtResort();
		fix(46.01, 10.01);
		int id = storeRoute(main, 46.01, 10.01, 46.02, 10.02, 46.03, 10.01);
		pickArchivedRoute(main);
		Route r = RouteManager.getRoute();
		assertEquals(id, r.dbId);
		View root = main.getWindow().getDecorView();
		NOverlayView map = main.mBase.getMainView().getOverlayView();
		fix(46.015, 10.015);
		assertTrue(console(root), console(root).startsWith("WP 1|0.70 km"));
		fix(46.02, 10.02);
		assertEquals(2, map.getTargetIndex());
		assertTrue(console(root), console(root).contains("|1.40 km\n0:04:31|"));
		fix(46.03, 10.01);
		assertTrue(console(root), console(root).startsWith("WP 2|0.00 km"));

		// Edit while navigating, as the route menu's Edit does: a held finger adds a waypoint, a drag
		// moves it, Go saves; Reverse saves the reversed route.
		RouteManager.disableNavigationMode(RouteManager.RouteStateFlag.EDIT_WHILE_NAV);
		RouteManager.enableEditMode(RouteManager.RouteStateFlag.EDIT_WHILE_NAV);
		NOverlayView edited = showAt(main, 46.04, 10.0);
		hold(edited);
		drag(edited, 100);
		double movedLat = EngineStandIn.mmToLatLong(0, RouteManager.getRoute().getPoints().lastElement().getY())[0];
		assertTrue(movedLat < 46.039 && movedLat > 46.03);
		main.findViewById(R.id.editRouteGoButton).performClick();
		assertTrue(RouteManager.getRoute().isInNavigationMode());
		assertEquals(4, RouteManager.loadRoute(id, main).getPointCount());
		main.mBase.getMainView().reverseRoute();
		WayPoint first = RouteManager.loadRoute(id, main).getPoints().get(0);
		assertEquals(movedLat, EngineStandIn.mmToLatLong(first.getX(), first.getY())[0], 1e-6);
	}

	@Test
	public void tappedWaypointOfAnEditedRouteIsDeletedFromItsBalloon() throws Exception {
		payNavigationModule();
		MainActivity main = startAtResort();
		storeRoute(main, 46.01, 10.01, 46.02, 10.02, 46.03, 10.01);
		pickArchivedRoute(main);
		RouteManager.disableNavigationMode(RouteManager.RouteStateFlag.EDIT_WHILE_NAV);
		RouteManager.enableEditMode(RouteManager.RouteStateFlag.EDIT_WHILE_NAV);
		NOverlayView map = showAt(main, 46.02, 10.02);
		ArrayList<View> del = new ArrayList<View>(); // searched in shown balloons only
		for (int i = 0; i < 10 && del.isEmpty(); i++) { // until the map's zoom animation no longer hides it
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			tap(map, 0, 0);
			map.findViewsWithText(del, main.getString(R.string.del), View.FIND_VIEWS_WITH_TEXT);
		}
		del.get(0).performClick();
		Vector<WayPoint> left = RouteManager.getRoute().getPoints();
		assertEquals(2, left.size());
		assertEquals(46.03, EngineStandIn.mmToLatLong(left.get(1).getX(), left.get(1).getY())[0], 1e-6);
	}

	@Test
	public void routeDetailsListLegsAndSaveANewName() throws Exception {
		payNavigationModule();
		MainActivity main = startAtResort();
		int id = storeRoute(main, 46.01, 10.01, 46.02, 10.02, 46.03, 10.01);
		pickArchivedRoute(main);
		RouteManager.disableNavigationMode(RouteManager.RouteStateFlag.EDIT_WHILE_NAV);
		RouteManager.enableEditMode(RouteManager.RouteStateFlag.EDIT_WHILE_NAV);
		main.findViewById(R.id.center).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		Activity details = Launch.start(open);
		View shown = details.getWindow().getDecorView();
		assertTrue(texts(shown), texts(shown).contains("|WP 1   1.4  km|WP 2   1.4  km|"));
		findEdit(shown).setText("Black run");
		ArrayList<View> share = new ArrayList<View>();
		shown.findViewsWithText(share, main.getString(R.string.share), View.FIND_VIEWS_WITH_TEXT);
		share.get(0).performClick();
		assertEquals(AdvancedRouteDetails.ROUTEMODIFIED, shadowOf(details).getResultCode());
		shadowOf(main).receiveResult(open, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		assertEquals("Black run", RouteManager.getRoute().getName());
		assertEquals("Black run", RouteManager.loadRoute(id, main).getName());
	}

	static EditText findEdit(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
				EditText e = findEdit(((ViewGroup) v).getChildAt(k));
				if (e != null)
					return e;
			}
		return null;
	}

	@Test
	public void routePickedInTheArchiveIsLoadedAndShown() throws Exception {
		MainActivity main = startAtResort();
		int id = storeRoute(main, 46.01, 10.01, 46.02, 10.02);
		showAt(main, 30, 0);
		pickArchivedRoute(main);
		Launch.idle(1000);
		assertEquals(id, RouteManager.getRoute().dbId);
		assertTrue(RouteManager.getRoute().isInNavigationMode());
		MapInfos shown = main.mBase.getMainView().getMapInfos();
		assertEquals(RouteManager.getRoute().getPoint().x, shown.getCenterX(), 2);
		assertEquals(RouteManager.getRoute().getPoint().y, shown.getCenterY(), 2);
	}
}
