package it.brinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.maps.MapView;

import it.brinotor.geoViews.GpsIconView;
import it.brinotor.map.GoogleMapsMainView;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.mapoptions.GoogleMapsMapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsWorker.MapOverlay;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.stubserver.TestServer;
import it.brinotor.tutorial.TutorialActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/** The map screen's overlays, zoom, location button and compass, distance pins and notices. */
@RunWith(AppTestRunner.class)
public class MapControlsTest {

	/** Map Options (opened as the map-options trial starts) opens the Google-overlay screen on the Maps stand-in. */
	@Test
	public void googleOverlayOpensFromMapOptions() {
		Activity options = mapOptions();
		Activity google = Launch.start(pick(options, MapOverlay.GOOGLE));
		assertTrue(google instanceof GoogleMapsMapOptionsActivity);
		NMainView view = ((GoogleMapsMainActivity) google).getBase().getMainView();
		assertTrue(view instanceof GoogleMapsMainView);
		assertTrue(find(view, MapView.class).isShown());
		// back to no overlay: the Google screen hands over to the plain map options
		assertTrue(Launch.start(pick(google, MapOverlay.NONE)) instanceof MapOptionsActivity);
	}

	/** A picked OSM overlay (Bing) is stored in SettingsData.mapOverlayV2 and shown; picking none removes it. */
	@Test
	public void overlaySwitchFollowsTheSetting() {
		MapOptionsActivity options = (MapOptionsActivity) mapOptions();
		NMainView view = options.getBase().getMainView();
		assertFalse(view.isOSMEnalbed());
		pick(options, MapOverlay.BING);
		assertEquals(MapOverlay.BING, SettingsData.getInstance(options).mapOverlayV2);
		assertTrue(view.isOSMEnalbed(MapOverlay.BING.getOverlayCode()));
		pick(options, MapOverlay.NONE);
		assertFalse(view.isOSMEnalbed());
	}

	/** + and - halve and double the map scale; zooming in stops at the zoom table's finest level. */
	@Test
	public void zoomButtonsChangeTheScale() {
		MainActivity main = Launch.until(MainActivity.class);
		NMapView map = main.getBase().getMapView();
		double mpp = map.getMetersPerPixel();
		tap(main, R.id.zoomup);
		assertEquals(mpp / 2, map.getMetersPerPixel(), mpp * 1e-3);
		tap(main, R.id.zoomdown);
		assertEquals(mpp, map.getMetersPerPixel(), mpp * 1e-3);
		for (int i = 0; i < 32; i++)
			tap(main, R.id.zoomup);
		double finest = map.getMetersPerPixel();
		assertEquals(ZoomLevelHandling.getMinMPU(SettingsData.getInstance(main).easyView), finest, finest * 0.01);
		tap(main, R.id.zoomup);
		assertEquals(finest, map.getMetersPerPixel(), 1e-9);
	}

	/** The location button links the map to the GPS fix, then the compass turns it, then back. */
	@Test
	public void locationButtonCentresOnTheFixAndTurnsWithTheCompass() {
		MainActivity main = Launch.until(MainActivity.class);
		SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(46.55);
		fix.setLongitude(11.89);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(gps()).simulateLocation(fix);
		Launch.idle(0);
		CheckBox button = (CheckBox) main.findViewById(R.id.locationButton);
		NMainView view = main.getBase().getMainView();
		NMapView map = main.getBase().getMapView();

		tap(main, R.id.locationButton);
		assertTrue(button.isChecked());
		Point at = NavManager.latLongToMm(fix);
		assertEquals(at.x, map.getTmpExtents().getCenterX(), 4 * map.getMetersPerPixel());
		assertFalse(view.isCompass());

		tap(main, R.id.locationButton);
		assertTrue(view.isCompass());
		// lying flat, the magnetic field pointing east: the device faces west
		SensorEvent gravity = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				new float[] { 0, 0, 9.81f }).build();
		SensorEvent magnetic = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				new float[] { 20, 0, -40 }).build();
		shadowOf(sensors).sendSensorEventToListeners(gravity);
		shadowOf(sensors).sendSensorEventToListeners(magnetic);
		assertEquals(-90f, view.getOverlayView().angle, 1f);

		tap(main, R.id.locationButton);
		assertFalse(view.isCompass());
		assertEquals(0f, view.getOverlayView().angle, 0f);
		// leaving the map (e.g. for the menu) unlinks it
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("disable_location_button"));
		Launch.idle(0);
		assertFalse(button.isChecked());
	}

	/** Course-up (which the button's cycle never enters) turns the map by the GPS bearing; leaving it turns it back north. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void courseUpTurnsTheMapByTheBearing() {
		MainActivity main = Launch.until(MainActivity.class);
		NMainView view = main.getBase().getMainView();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(46.55);
		fix.setLongitude(11.89);
		fix.setTime(System.currentTimeMillis());
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(gps()).simulateLocation(fix);
		Launch.idle(0);
		view.registerCourseUp(); // as the button's course-up mode does, with a fix
		fix.setBearing(90);
		fix.setSpeed(5);
		shadowOf(gps()).simulateLocation(fix);
		Launch.idle(0);
		assertEquals(-90f, view.getOverlayView().getBearingOffsetForCourseUpMode(), 0f);
		// moving (the overlay takes a fix a second): the heading arrow, a w/3 by h/4 triangle, shows over the GPS icon
		GpsIconView gpsIcon = MapObjectsTest.firstOf(view.getOverlayView(), GpsIconView.class);
		int arrow = 0;
		for (int i = 0; i < 100 && arrow < gpsIcon.getWidth() * gpsIcon.getHeight() / 48; i++) {
			shadowOf(gps()).simulateLocation(fix);
			Launch.idle(50);
			Bitmap drawn = Bitmap.createBitmap(gpsIcon.getWidth(), gpsIcon.getHeight(), Bitmap.Config.ARGB_8888);
			gpsIcon.draw(new Canvas(drawn));
			arrow = 0;
			for (int x = 0; x < drawn.getWidth(); x++)
				for (int y = 0; y < drawn.getHeight(); y++)
					if (drawn.getPixel(x, y) == Color.rgb(0xd9, 0x1e, 0x1e))
						arrow++;
		}
		assertTrue(arrow >= gpsIcon.getWidth() * gpsIcon.getHeight() / 48);
		view.unregisterCourseUp(true);
		assertEquals(0f, view.getOverlayView().getBearingOffsetForCourseUpMode(), 0f);
	}

	/** The distance button shows two pins and the distance between them; tapped again it hides them. */
	@Test
	public void distancePinsShowTheDistance() {
		MainActivity main = Launch.until(MainActivity.class);
		NOverlayView overlay = main.getBase().getMainView().getOverlayView();
		tap(main, R.id.distanceButton);
		assertTrue(overlay.pin1.isShown() && overlay.pin2.isShown());
		Point a = overlay.pin1.getPoint(), b = overlay.pin2.getPoint();
		double metres = Math.hypot(b.x - a.x, b.y - a.y) * Math.cos(Math.atan(Math.sinh(a.y / 6378137.0)));
		String shown = null;
		for (View t : all(overlay, TextView.class))
			if (t.getId() == R.id.baloon_title && t.isShown())
				shown = ((TextView) t).getText().toString().trim();
		double km = Double.parseDouble(shown.replaceAll("[^0-9.]", "")) / (shown.endsWith("km") ? 1 : 1000);
		assertEquals(metres / 1000, km, metres / 1000 * 0.05 + 0.001);
		tap(main, R.id.distanceButton);
		assertFalse(overlay.pin1.isShown());
	}

	/** The gift check runs once the map shows; search without a purchase shows the tutorial; a water level pops up the attention notice, its button closes it. */
	@Test
	public void noticesShowWhenTheirConditionsHold() {
		MainActivity main = Launch.until(MainActivity.class);
		assertTrue(main.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0).getBoolean("gift_show_flag", false));

		tap(main, R.id.searchButton);
		Intent tutorial = shadowOf(main).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		assertTrue(tutorial.getIntExtra("WIDTH", 0) > 0 && tutorial.getIntExtra("HEIGHT", 0) > 0);
		assertTrue(Launch.start(tutorial).getWindow().getDecorView().isShown());

		SettingsData settings = SettingsData.getInstance(main);
		int level = settings.waterLevel;
		settings.waterLevel = 3;
		try {
			// as the menu asks when it opens Map Options, then the check itself: the notice pops up on its own
			LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(main);
			broadcasts.sendBroadcast(new Intent("handle_attention").putExtra(CommonBase.ATTENTION_SHOW_KEY, true));
			broadcasts.sendBroadcast(new Intent("handle_attention"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			assertTrue(main.findViewById(R.id.attentionButton).isShown());
			PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
			assertSame(main, popup.getContentView().getContext());
			assertTrue(popup.isShowing());
			assertTrue(((TextView) popup.getContentView().findViewById(R.id.popup_attention_text)).getText().toString().contains(" 3 "));
			tap(main, R.id.attentionButton);
			assertFalse(popup.isShowing());
		} finally {
			settings.waterLevel = level;
		}
	}

	/** Once the tile server publishes tiles newer than those installed, an update notice offers them; taken, it updates them. */
	@Test
	public void updateNoticeOffersNewerTiles() {
		MainActivity main = Launch.until(MainActivity.class);
		NMapView map = main.getBase().getMapView();
		while (map.getMetersPerPixel() > 61)
			tap(main, R.id.zoomup); // the map fetches the tiles it shows
		tap(main, R.id.zoomup); // and fetches them again
		showUpdates(main);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog()); // the tiles are current
		int held = BrinotorApplication.getAppConfig().getNavManager().getTileManager().coverage(galberio.navinterface.NavTile.TilesType.BOTH,
				new galberio.NavGeoPoint(-3e7f, -3e7f), new galberio.NavGeoPoint(3e7f, 3e7f)).size();
		assertTrue(held > 0);

		TestServer.SERVER.publishTiles();
		showUpdates(main);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.ski_update_chart_title), shadowOf(notice).getTitle().toString());
		String size = String.format(java.util.Locale.getDefault(), "%.1f", held / 4.0); // 256 KiB a tile, each held once
		assertTrue(shadowOf(notice).getMessage().toString(), shadowOf(notice).getMessage().toString().contains(size + main.getString(R.string.ski_update_chart_text2)));
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launch.idle(500);
		ShadowAlertDialog.reset();
		showUpdates(main);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Sends the update notice's broadcast and waits out its delay and the engine's answer. */
	private static void showUpdates(Activity main) {
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("update_show"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		Launch.idle(500);
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
	}

	/** The map screen as the app reopens it once the map-options trial starts, and the Map Options screen it starts. */
	private static Activity mapOptions() {
		MainActivity main = Launch.until(MainActivity.class);
		Activity map = Launch.start(new Intent(main, MainActivity.class).putExtra("MO_TRIAL_STARTED", true));
		return Launch.start(shadowOf(map).getNextStartedActivity());
	}

	/** Taps an overlay in the screen's picker; returns the activity it starts, if any. */
	private static Intent pick(Activity options, MapOverlay overlay) {
		options.findViewById(overlay.ordinal() + 1).performClick();
		Launch.idle(0);
		return shadowOf(options).getNextStartedActivity();
	}

	private static <T extends View> T find(View v, Class<T> cls) {
		ArrayList<T> found = all(v, cls);
		return found.isEmpty() ? null : found.get(0);
	}

	private static <T extends View> ArrayList<T> all(View v, Class<T> cls) {
		ArrayList<T> out = new ArrayList<T>();
		if (cls.isInstance(v))
			out.add(cls.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(all(((ViewGroup) v).getChildAt(i), cls));
		return out;
	}

	/** The system location service the app's location manager listens to (the first app's, in a test run). */
	private static LocationManager gps() {
		try {
			Field f = it.brinotor.location.LocationManager.class.getDeclaredField("manager");
			f.setAccessible(true);
			return (LocationManager) f.get(BrinotorApplication.getLocationManager());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
