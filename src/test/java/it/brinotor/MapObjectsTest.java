/*
 * Drives the map screen end to end under Robolectric. map() writes a small chart with a refuge and
 * two panoramic-photo points, enables GPS, feeds a location at the refuge and centres the map
 * there. Each test then reaches quick info through quickInfo(), picks a row with row(), and
 * follows each screen change with start() and back(). Started activities are only recorded as
 * intents, so every screen opened needs start() and every finished one needs back(), in that
 * order, or the caller never gets the result. Outcomes are checked in the geo-items content
 * provider through query() and count(), and for user content in the objects held by
 * TestServer.SERVER.
 */
package it.brinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.map.NMainView;
import it.brinotor.map.NOverlayView;
import it.brinotor.nativelib.NavManager;
import it.brinotor.photoManagement.PhotoActivity;
import it.brinotor.quickInfo.AddMarkerActivity;
import it.brinotor.quickInfo.PanPhotoActivity;
import it.brinotor.quickInfo.QuickInfoActivity;
import it.brinotor.quickInfo.QuickInfoDetails;
import it.brinotor.resources.R;
import it.brinotor.stubserver.StubServer;
import it.brinotor.stubserver.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;

/** Quick info, markers, geo-photos, panoramic photos and user content on the map. */
@RunWith(AppTestRunner.class)
public class MapObjectsTest {

	/**
	 * The refuge and the simulated GPS position share this point; the two panorama points lie
	 * 0.001 and 0.002 degrees north of it, all inside the chart's 46.0–46.5 by 8.0–8.5 bounds.
	 */
	static final double LAT = 46.2, LON = 8.2;
	/**
	 * Content URI read by query(); its rows carry _id, NAME, X, Y and a TYPE column that tests
	 * filter on.
	 */
	static final Uri ITEMS = Uri.parse("content://it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider");

	/** A chart with a refuge and two panoramic photos, the GPS on at the refuge, the map centred there. */
	static MainActivity map() throws Exception {
		File dir = new File(ApplicationCommonPaths.skimapsPath);
		dir.mkdirs();
		// The chart is key=value text; each poi line is name;type;lat;lon, and the panorama points
		// take QuickInfoActivity.PANORAMIC_PHOTO as their type, which is what opens the panoramic
		// screen for them.
		FileWriter w = new FileWriter(new File(dir, "w4resort.nv2"));
		w.write("name=W4resort\nwest=8.0\nsouth=46.0\neast=8.5\nnorth=46.5\npoi.1=Rifugio W4;Refuge;" + LAT + ";" + LON
				+ "\npoi.2=panorama1;" + QuickInfoActivity.PANORAMIC_PHOTO + ";" + (LAT + 0.001) + ";" + LON + "\npoi.3=panorama9;"
				+ QuickInfoActivity.PANORAMIC_PHOTO + ";" + (LAT + 0.002) + ";" + LON + "\n");
		w.close();
		LocationManager gps = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// The provider is enabled before launch so the map starts with GPS available; the location
		// is fed only after launch, so the running activity receives it.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity main = Launch.until(MainActivity.class);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(LAT);
		l.setLongitude(LON);
		l.setAltitude(1800);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf(gps).simulateLocation(l);
		Launch.idle(20);
		// The location button centres the map on the GPS position; the long idle lets the map
		// settle before tests read its centre.
		main.findViewById(R.id.locationButton).performClick();
		Launch.idle(300);
		return main;
	}

	/** Rests a finger on the map until the crosshair shows, then taps its "?" button. */
	static QuickInfoActivity quickInfo(MainActivity main) {
		NMainView map = main.getBase().getMainView();
		long t = SystemClock.uptimeMillis();
		// A balloon left open by an earlier step would take the next touch. It is closed first by
		// a tap near the bottom-right corner, and the checks confirm it closed and that the tap
		// started no screen.
		if (map.getOverlayView().isBallonVisible()) {
			// a tap away from the balloon closes it
			int cx = map.getWidth() - 5, cy = map.getHeight() - 5;
			map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
			map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cx, cy, 0));
			// Advances the main looper 2.5 simulated seconds so delayed work from the tap runs
			// before the balloon is checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
			assertFalse(map.getOverlayView().isBallonVisible());
			assertEquals(null, shadowOf(main).peekNextStartedActivity());
			// The touch clock restarts so the next down/up pair carries fresh event times.
			t = SystemClock.uptimeMillis();
		}
		// the crosshair shows at the centre wherever the finger rests (away from the objects there)
		int x = map.getWidth() / 4, y = map.getHeight() * 3 / 4;
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// 400 ms of looper time lets the map react to the tap before the quick info button is
		// clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		main.findViewById(R.id.quickInfoButton).performClick();
		return (QuickInfoActivity) start(main);
	}

	static Activity start(Activity from) {
		// Takes the next queued intent the activity asked to start, fails if there is none, and
		// launches that activity through Launch.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull(i);
		return Launch.start(i);
	}

	/** Taps the list row of that text. */
	static void row(QuickInfoActivity qi, String text) {
		ListView list = qi.getListView();
		// Rows are matched by their toString(), so text must equal a label exactly, such as
		// "Rifugio W4 (Refuge)"; the first match is clicked with position and id both set to its
		// index.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().equals(text)) {
				list.performItemClick(null, i, i);
				return;
			}
		// With no match, the failure message lists every row and the intent's extras to show what
		// quick info offered.
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.append(list.getAdapter().getItem(i)).append(" / ");
		throw new AssertionError("no row " + text + " in " + rows + qi.getIntent().getExtras());
	}

	/** Hands the result a finished activity set to the one that started it, as the device does. */
	static void back(Activity done, Activity caller) {
		assertTrue(done.isFinishing());
		// Fails unless the screen has called finish(); the intent, result code and data then reach
		// the caller's onActivityResult, and the idle lets the caller act on them.
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		Launch.idle(50);
	}

	/** Shows the quick info row of that text on the map and taps its balloon: returns the screen it opens. */
	static Activity balloon(MainActivity main, String row, int balloonView) {
		QuickInfoActivity qi = quickInfo(main);
		row(qi, row);
		// Choosing a row finishes quick info; handing that result to the map puts up the item's
		// balloon, whose view balloonView is then clicked.
		back(qi, main);
		main.findViewById(balloonView).performClick();
		return start(main);
	}

	/**
	 * Depth-first search, root included, for a Button whose text equals text; returns the first
	 * one found or null, and callers click the result directly.
	 */
	static View button(View v, String text) {
		if (v instanceof Button && text.contentEquals(((Button) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = button(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	static int count(String name) {
		// Counts stored items whose NAME equals name exactly.
		return query("NAME=?", name).length;
	}

	/** The stored items that match: each its _id, NAME, X and Y. */
	static String[][] query(String where, String... args) {
		// Sorting by _id makes the last row of any result the one with the highest id.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ITEMS, new String[] { "_id", "NAME", "X", "Y" },
				where, args, "_id");
		// The array is sized from the count and filled as the cursor advances; no match gives a
		// zero-length array.
		String[][] rows = new String[c.getCount()][];
		for (int i = 0; c.moveToNext(); i++)
			rows[i] = new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) };
		c.close();
		return rows;
	}

	@Test
	public void tapOnMapShowsQuickInfoWhoseButtonsMoveAddAndNavigate() throws Exception {
		MainActivity main = map();
		NMainView map = main.getBase().getMainView();
		QuickInfoDetails details = (QuickInfoDetails) balloon(main, "Rifugio W4 (Refuge)", R.id.baloon_button);
		// syncLatLongToMm turns degrees into the map's integer X/Y units, the same units as the
		// map centre, the overlay pins and the stored X and Y.
		int[] poi = NavManager.syncLatLongToMm(LAT, LON);
		// Opening the refuge's balloon recentres the map on it; its X centre must be within 50
		// units of the refuge.
		assertEquals(poi[0], map.getMapInfos().getCenterX(), 50);
		assertEquals("Rifugio W4", details.getIntent().getStringExtra("name"));
		assertTrue(details.getIntent().getStringArrayExtra("detInfos")[0].startsWith("Rifugio W4:::Refuge"));
		// Adding a favourite stores one more item under the refuge's name, so the count rises by
		// exactly one.
		int before = count("Rifugio W4");
		button(details.getWindow().getDecorView(), details.getString(R.string.qi_add_favourite)).performClick();
		back(details, main);
		assertEquals(before + 1, count("Rifugio W4"));
		details = (QuickInfoDetails) balloon(main, "Rifugio W4 (Refuge)", R.id.baloon_button);
		// Navigate puts the overlay's destination pin on the refuge: X must match exactly, Y
		// within 100 units.
		button(details.getWindow().getDecorView(), details.getString(R.string.qi_navigate)).performClick();
		back(details, main);
		NOverlayView overlay = map.getOverlayView();
		assertEquals(poi[0], overlay.pin2.getPoint().x);
		assertEquals(poi[1], overlay.pin2.getPoint().y, 100);
	}

	@Test
	public void markerIsAddedRenamedRefusedAndDeleted() throws Exception {
		MainActivity main = map();
		QuickInfoActivity qi = quickInfo(main);
		// The add-marker row is picked by its localised label, since row() compares text.
		row(qi, qi.getString(R.string.qi_add_marker));
		AddMarkerActivity add = (AddMarkerActivity) start(qi);
		((EditText) add.findViewById(R.id.EditText01)).setText("Camp W4");
		add.findViewById(R.id.saveButton).performClick();
		// Two hand-backs: the marker screen returns to quick info, which then finishes and returns
		// to the map.
		back(add, qi);
		back(qi, main);
		assertEquals(1, count("Camp W4"));
		// the stored marker, found again by quick info, is renamed
		AddMarkerActivity edit = (AddMarkerActivity) balloon(main, "Camp W4", R.id.baloon_button);
		((EditText) edit.findViewById(R.id.EditText01)).setText("Hut W4");
		edit.findViewById(R.id.saveButton).performClick();
		back(edit, main);
		// A rename replaces the stored name rather than adding a second item.
		assertEquals(0, count("Camp W4"));
		assertEquals(1, count("Hut W4"));
		// a second marker may not take a name in use
		qi = quickInfo(main);
		row(qi, qi.getString(R.string.qi_add_marker));
		add = (AddMarkerActivity) start(qi);
		((EditText) add.findViewById(R.id.EditText01)).setText("Hut W4");
		add.findViewById(R.id.saveButton).performClick();
		// A name already in use keeps the screen open, shows the alert and stores nothing.
		assertFalse(add.isFinishing());
		assertEquals(add.getString(R.string.alert_marker_already_exist), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, count("Hut W4"));
		// the marker is deleted
		edit = (AddMarkerActivity) balloon(main, "Hut W4", R.id.baloon_button);
		edit.findViewById(R.id.deleteButton).performClick();
		// The screen finishes only once the confirm dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.idle(20);
		back(edit, main);
		assertEquals(0, count("Hut W4"));
	}

	/** Native graphics: storing the photo decodes it for the gallery. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cameraStoresGeoPhotoOnTheTrackAndPhotoActivityShowsIt() throws Exception {
		MainActivity main = map();
		// A track is started first so the new photo can be tied to the active track, checked
		// further down.
		main.findViewById(R.id.trackButton).performClick();
		Launch.idle(50);
		// The number of TYPE=1 items before the shot, so exactly one new row is expected after it.
		int photos = query("TYPE=1").length;
		main.findViewById(R.id.camera).performClick();
		Intent capture = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the camera app writes the picture where it is asked to
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A small solid red JPEG is written to the requested path so the app has a real image to
		// decode.
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		FileOutputStream f = new FileOutputStream(out.getPath());
		picture.compress(Bitmap.CompressFormat.JPEG, 90, f);
		f.close();
		// An empty result intent with RESULT_OK is enough, since the picture is read from the
		// EXTRA_OUTPUT path.
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent());
		Launch.idle(50);
		String[][] stored = query("TYPE=1");
		assertEquals(photos + 1, stored.length);
		// Rows come sorted by _id, so the last is the new photo; its X and Y must equal the GPS
		// position in map units.
		String[] photo = stored[stored.length - 1];
		int[] gps = NavManager.syncLatLongToMm(LAT, LON);
		assertEquals(gps[0], Integer.parseInt(photo[2]));
		assertEquals(gps[1], Integer.parseInt(photo[3]));
		assertTrue(main.getBase().getActiveTrack().getPhotosId().contains(Integer.valueOf(photo[0])));
		// quick info at the refuge, where the photo was taken, finds it; its balloon opens the photo
		QuickInfoActivity qi = quickInfo(main);
		row(qi, "Rifugio W4 (Refuge)");
		back(qi, main);
		// The photo's balloon is opened by its image view, and the photo screen gets the stored
		// name.
		PhotoActivity shown = (PhotoActivity) balloon(main, photo[1], R.id.baloon_img);
		assertEquals(photo[1], shown.getIntent().getStringExtra("Name"));
		// The first ImageView in the photo screen must hold a drawable, which shows the JPEG was
		// decoded.
		assertNotNull(firstOf(shown.getWindow().getDecorView(), ImageView.class).getDrawable());
	}

	/**
	 * Depth-first search, root included, returning the first view that is an instance of kind, or
	 * null.
	 */
	static <T extends View> T firstOf(View v, Class<T> kind) {
		if (kind.isInstance(v))
			return kind.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = firstOf(((ViewGroup) v).getChildAt(i), kind);
				if (f != null)
					return f;
			}
		return null;
	}

	@Test
	public void panoramicPhotoIsFetchedFromTheServerAndDrawn() throws Exception {
		// The cached copy is removed first so the image has to come from the server.
		new File(ApplicationCommonPaths.rootPath, "panorama1.g1").delete();
		MainActivity main = map();
		QuickInfoActivity qi = quickInfo(main);
		row(qi, "panorama1");
		PanPhotoActivity pan = (PanPhotoActivity) start(qi);
		ImageView image = (ImageView) pan.findViewById(R.id.panphotoimage);
		// Polls up to 100 rounds of 50 ms until the download sets the image.
		for (int i = 0; i < 100 && image.getDrawable() == null; i++)
			Launch.idle(50);
		// Afterwards the panorama is cached under rootPath as its name plus .g1, the image is 128
		// pixels wide and the progress bar is gone.
		assertTrue(new File(ApplicationCommonPaths.rootPath, "panorama1.g1").isFile());
		assertEquals(128, image.getDrawable().getIntrinsicWidth());
		assertEquals(View.GONE, pan.findViewById(R.id.progressBar).getVisibility());
		// one the server does not hold: an error, and nothing stored
		row(qi, "panorama9");
		pan = (PanPhotoActivity) start(qi);
		// Polls for an alert instead of an image, up to 100 rounds.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++)
			Launch.idle(50);
		assertEquals(pan.getString(R.string.alert_server_not_respond), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(new File(ApplicationCommonPaths.rootPath, "panorama9.g1").exists());
	}


	static StubServer.UgcObject lastUgc() {
		// Returns the last value in the server map's iteration order, or null when it is empty;
		// the tests treat it as the newest object.
		StubServer.UgcObject last = null;
		for (StubServer.UgcObject o : TestServer.SERVER.ugcObjects().values())
			last = o;
		return last;
	}

	@Test
	public void userContentIsAddedMovedEditedDeletedAndUploaded() throws Exception {
		MainActivity main = map();
		// Logs in synchronously against the test server before any user content is posted.
		new AccountRequests(main, "test").doLoginSync("skier@example.com", "snowfall1", true);
		NMainView map = main.getBase().getMainView();
		// Zooms in at most 20 times until a username is set and the scale is at most 13 metres per
		// pixel; each round advances the looper 500 ms and idles.
		for (int i = 0; i < 20 && (AccountConstants.getUsername() == null || map.getMapInfos().metersPerPixel > 13); i++) {
			main.findViewById(R.id.zoomup).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Launch.idle(50);
		}
		// Server count before adding, so the poll below can wait for one more object.
		int before = TestServer.SERVER.ugcObjects().size();
		QuickInfoActivity qi = quickInfo(main);
		// Quick info carries the map point in XCoord and YCoord; the new object must be stored at
		// that point.
		int x = qi.getIntent().getIntExtra("XCoord", 0), y = qi.getIntent().getIntExtra("YCoord", 0);
		row(qi, qi.getString(R.string.qi_add_ugc));
		back(qi, main);
		for (int i = 0; i < 100 && TestServer.SERVER.ugcObjects().size() == before; i++)
			Launch.idle(50);
		StubServer.UgcObject added = lastUgc();
		assertEquals(x, added.x);
		assertEquals(y, added.y);
		// A new object's data equals what syncUgcGetEmptyInfos(0, 0) returns.
		assertEquals(NavManager.syncUgcGetEmptyInfos(0, 0), added.data);
		// once the user leaves quick info, the next refresh of the map brings the object from the server
		qi = quickInfo(main);
		// Quick info is closed with no choice, so back() hands the map a cancelled result.
		qi.finish();
		back(qi, main);
		main.findViewById(R.id.zoomup).performClick();
		NavManager engine = BrinotorApplication.getAppConfig().getNavManager();
		// Polls until the engine reports status 1 for the object's url, advancing the looper 500
		// ms per round for up to 100 rounds.
		for (int i = 0; i < 100 && engine.ugcStatus(added.url) != 1; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Launch.idle(50);
		}
		// moved to the GPS position
		String row = added.url + " (User content)";
		QuickInfoDetails d = (QuickInfoDetails) balloon(main, row, R.id.baloon_button);
		button(d.getWindow().getDecorView(), d.getString(R.string.ugc_move)).performClick();
		back(d, main);
		// After Move, the gps and apply buttons place the object at the GPS position; the poll
		// waits for the server's X to change.
		main.findViewById(R.id.gps).performClick();
		main.findViewById(R.id.apply).performClick();
		int[] gps = NavManager.syncLatLongToMm(LAT, LON);
		for (int i = 0; i < 100 && lastUgc().x != gps[0]; i++)
			Launch.idle(50);
		assertEquals(gps[1], lastUgc().y);
		// edited
		d = (QuickInfoDetails) balloon(main, row, R.id.baloon_button);
		// The first edit field takes the object's data as JSON text, which Edit sends to the
		// server.
		firstOf(d.getWindow().getDecorView(), EditText.class).setText("{\"name\":\"Snow park\"}");
		button(d.getWindow().getDecorView(), d.getString(R.string.ugc_edit)).performClick();
		back(d, main);
		for (int i = 0; i < 100 && !lastUgc().data.contains("Snow park"); i++)
			Launch.idle(50);
		assertEquals("{\"name\":\"Snow park\"}", lastUgc().data);
		// deleted
		d = (QuickInfoDetails) balloon(main, row, R.id.baloon_button);
		button(d.getWindow().getDecorView(), d.getString(R.string.del)).performClick();
		back(d, main);
		// The server keeps a deleted object with its deleted flag set, so lastUgc() still finds
		// it.
		for (int i = 0; i < 100 && !lastUgc().deleted; i++)
			Launch.idle(50);
		assertTrue(lastUgc().deleted);
	}
}
