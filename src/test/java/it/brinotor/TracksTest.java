package it.brinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.stubserver.TestServer;
import it.brinotor.track.TrackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Ski tracks recorded on the map screen from GPS fixes (a run down a slope, the lift back up), saved and uploaded. */
@RunWith(AppTestRunner.class)
public class TracksTest {

	/** The system location manager the app listens on (made once a process: it may be an earlier test's). */
	private static LocationManager gps() {
		try {
			Field f = it.brinotor.location.LocationManager.class.getDeclaredField("manager");
			f.setAccessible(true);
			return (LocationManager) f.get(BrinotorApplication.getLocationManager());
		} catch (ReflectiveOperationException | RuntimeException e) {
			return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		}
	}

	/** Map screen with the GPS on and a first fix at the top of the slope. */
	static MainActivity map() {
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity main = Launch.until(MainActivity.class);
		fix(46.0, 7.0, 2500, 0);
		return main;
	}

	static void fix(double lat, double lon, double alt, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setSpeed(speed);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf(gps()).simulateLocation(l);
		Launch.idle(20);
	}

	/** A run down the slope (8 fixes, 5 s apart, 20 m lower each), then the lift back up. */
	static void runAndLift() {
		double lat = 46.0;
		int alt = 2500;
		for (int i = 0; i < 8; i++) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
			fix(lat -= 0.0005, 7.0, alt -= 20, 11);
		}
		for (int i = 0; i < 8; i++) {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
			fix(lat += 0.0005, 7.0, alt += 20, 4);
		}
	}

	/** Taps the action of that title in the action sheet shown last. */
	static void tapAction(int title) {
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		String text = RuntimeEnvironment.getApplication().getString(title);
		ViewGroup rows = (ViewGroup) sheet.findViewById(android.R.id.content);
		assertTrue(find(rows, text).performClick());
		Launch.idle(50);
	}

	private static View find(View v, String text) {
		if (v instanceof Button && text.contentEquals(((Button) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** A fresh local broadcast manager, as in a new process: receivers of earlier tests' screens hear nothing. */
	@Before
	public void freshProcess() throws ReflectiveOperationException {
		Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Stops what a test left recording, so that its service takes no fixes of the next test. */
	@After
	public void stopRecording() {
		TrackService service = Launch.service(TrackService.class);
		if (service != null && service.getSkiTrack() != null)
			service.deleteSkiTrack();
	}

	@Test
	public void trackButtonStartsPausesResumesSavesAndDeletes() {
		MainActivity main = map();
		View button = main.findViewById(R.id.trackButton);
		TrackService service = record(main);
		button.performClick();
		tapAction(R.string.ski_pause);
		assertTrue(service.getPauseStatus());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		fix(46.0, 7.0, 2500, 0);
		button.performClick();
		Launch.idle(50);
		assertFalse(service.getPauseStatus());
		TrackItem item = service.getSkiTrack().getTrack();
		save(main);
		assertNull(service.getSkiTrack());
		TrackItem stored = (TrackItem) Utils.buildGenericItemFromId(main, item.dbId);
		assertEquals(item.getTrack().getPointCount(), stored.getTrack().getPointCount());

		record(main);
		button.performClick();
		tapAction(R.string.del);
		tapAction(R.string.confirmroutedelete);
		assertNull(service.getSkiTrack());
	}

	/**
	 * With the GPS off a tap only asks to turn it on; a second tap with no fix recorded since the start deletes the
	 * empty track instead of offering to save it.
	 */
	@Test
	public void trackButtonNeedsGpsAndDropsATrackWithoutFixes() {
		MainActivity main = map();
		View button = main.findViewById(R.id.trackButton);
		TrackService service = Launch.service(TrackService.class);
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Launch.idle(20);
		button.performClick();
		Launch.idle(50);
		assertEquals(main.getString(R.string.alert_gps_not_enabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(service.getSkiTrack());

		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Launch.idle(20);
		button.performClick();
		Launch.idle(50);
		String file = service.getSkiTrack().getTrack().getTrack().getFilename();
		int dialogs = ShadowDialog.getShownDialogs().size();
		button.performClick();
		Launch.idle(50);
		assertNull(service.getSkiTrack());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertFalse(new File(file).exists());
	}

	@Test
	public void serviceRecordsTheFixesAndAutosaves() {
		MainActivity main = map();
		TrackService service = record(main);
		TrackItem item = service.getSkiTrack().getTrack();
		for (int i = 0; i < 40 && item.dbId <= 0; i++)
			Launch.idle(50);
		TrackItem stored = (TrackItem) Utils.buildGenericItemFromId(main, item.dbId);
		assertEquals(item.getTrack().getPointCount(), stored.getTrack().getPointCount());
	}

	@Test
	public void savedTrackIsZippedAndUploaded() {
		MainActivity main = map();
		TrackService service = record(main);
		TrackItem item = service.getSkiTrack().getTrack();
		int uploads = TestServer.SERVER.trackUploads().size();
		save(main);
		int points = item.getTrack().getPointCount();
		String zipped = unzip(TestServer.SERVER.trackUploads().get(uploads));
		assertEquals(points + 1, zipped.split("\nP ").length);
		Launch.idle(200);
		assertFalse(new File(ApplicationCommonPaths.anonymousTrack, item.getUuid() + ".zip_ntf").exists()); // the queue moved on
	}

	/** Uploads left queued by an earlier run go out one after the other when the service starts, each file then removed. */
	@Test
	public void queuedUploadsGoOutInTurn() throws IOException {
		File dir = new File(ApplicationCommonPaths.anonymousTrack);
		dir.mkdirs();
		File first = new File(dir, "first.zip_ntf"), second = new File(dir, "second.zip_ntf");
		Files.write(first.toPath(), "first".getBytes(StandardCharsets.UTF_8));
		Files.write(second.toPath(), "second".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "TrackToUpload.txt").toPath(), (first + "\n" + second + "\n").getBytes(StandardCharsets.UTF_8));
		int uploads = TestServer.SERVER.trackUploads().size();
		map();
		for (int i = 0; i < 100 && TestServer.SERVER.trackUploads().size() < uploads + 2; i++)
			Launch.idle(50);
		List<byte[]> got = TestServer.SERVER.trackUploads();
		assertEquals("first second", new String(got.get(uploads), StandardCharsets.UTF_8) + " " + new String(got.get(uploads + 1), StandardCharsets.UTF_8));
		Launch.idle(100);
		assertFalse(first.exists() || second.exists());
		new File(dir, "TrackToUpload.txt").delete(); // as the map's saveTrackQueue leaves it: empty
	}

	@Test
	public void liveStatisticsShowTheRideInTheUsersUnits() {
		SettingsData settings = SettingsData.getInstance(RuntimeEnvironment.getApplication());
		settings.distanceUnits = 3;
		try {
			MainActivity main = map();
			record(main);
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // the service's next refresh
			Launch.idle(100);
			assertEquals("1", text(main, R.id.number_of_runs));
			assertEquals("24 mph", text(main, R.id.max_speed_value) + " " + text(main, R.id.max_speed_unit)); // 11 m/s
			assertEquals("8202 ft", text(main, R.id.elevation_text) + " " + text(main, R.id.elevation_unit)); // 2500 m
			assertEquals("525 ft", text(main, R.id.ski_vertical_val) + " " + text(main, R.id.ski_vertical_unit)); // 160 m down
			assertEquals("0.28 mi", text(main, R.id.ski_distance_val) + text(main, R.id.ski_distance_val_dec) + " "
					+ text(main, R.id.ski_distance_unit)); // 8 x 55.6 m
			assertEquals("00:40", text(main, R.id.ski_time_val1) + ":" + text(main, R.id.ski_time_val2)); // 8 x 5 s
		} finally {
			settings.distanceUnits = 1;
		}
	}

	/** Starts a track from the map's track button and rides the run and the lift. */
	static TrackService record(MainActivity main) {
		main.findViewById(R.id.trackButton).performClick();
		Launch.idle(50);
		runAndLift();
		return Launch.service(TrackService.class);
	}

	/** Taps Save in the track button's sheet and waits until the saved track has gone to the server. */
	static void save(MainActivity main) {
		int uploads = TestServer.SERVER.trackUploads().size();
		main.findViewById(R.id.trackButton).performClick();
		Launch.idle(100);
		tapAction(R.string.save);
		for (int i = 0; i < 100 && TestServer.SERVER.trackUploads().size() == uploads; i++)
			Launch.idle(50);
	}

	static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(R.id.completeskitrack).findViewById(id)).getText().toString();
	}

	static String unzip(byte[] zip) {
		StringBuilder b = new StringBuilder();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				b.append(e.getName()).append('\n').append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return b.toString();
	}
}
