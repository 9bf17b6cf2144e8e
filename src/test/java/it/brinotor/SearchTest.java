package it.brinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.app.ListActivity;

import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NavItem;
import it.brinotor.digitalSearch.FavouriteSearch;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.digitalSearch.SearchActivityGroup;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.nativelib.NavManager;
import it.brinotor.map.NMainView;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Vector;

/** The search container, category search, the archive and its markers, photos and tracks lists. */
@RunWith(AppTestRunner.class)
@Config(shadows = { SearchTest.ShadowSandboxAuthority.class, SearchTest.ShadowEmbeddedActivity.class,
		SearchTest.ShadowGroup.class })
public class SearchTest {

	/**
	 * The device's part that Robolectric lacks for embedded activities (ActivityGroup): launching one asks
	 * the package service whether the intent is for the SDK sandbox, which Robolectric's service refuses.
	 * No activity of this app is.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class ShadowSandboxAuthority {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(android.content.Context context, Intent intent) {
			return false;
		}
	}

	/** Robolectric's activity answers getParent from its own field; an embedded activity has its real parent. */
	@Implements(Activity.class)
	public static class ShadowEmbeddedActivity extends org.robolectric.shadows.ShadowActivity {
		@RealObject
		Activity real;

		@Override
		@Implementation
		protected Activity getParent() {
			Activity p = super.getParent();
			return p != null ? p : (Activity) ReflectionHelpers.getField(real, "mParent");
		}

		/** As on a device, an embedded activity that finishes asks its parent to finish. */
		@Override
		@Implementation
		protected void finish() {
			super.finish();
			if (getParent() != null)
				getParent().finishFromChild(real);
		}
	}

	/** The group itself: a real ActivityGroup with the activity behaviour above. */
	@Implements(android.app.ActivityGroup.class)
	public static class ShadowGroup extends ShadowEmbeddedActivity {
	}

	/** The billing stand-in answers unpaid: only here, in test code, is the store set to paid. */
	@SuppressWarnings("unchecked")
	static void setPaid(boolean paid) throws Exception {
		Field f = InAppProductsManager.class.getDeclaredField("purchased");
		f.setAccessible(true);
		Vector<InAppBillingProduct> v = (Vector<InAppBillingProduct>) f.get(null);
		v.clear();
		if (paid)
			v.add(new InAppBillingProduct("navski.test", "Test", "CHART", "1", "EU", null, true, false));
	}

	@After
	public void unpaid() throws Exception {
		setPaid(false);
	}

	/**
	 * A resort chart for the engine, written where the app loads its ski charts from; the app loads them once a
	 * process, so a chart written after that is added as the app adds one.
	 */
	static void chart() throws Exception {
		File chart = new File(ApplicationCommonPaths.skimapsPath, "testresort.nv2");
		chart.getParentFile().mkdirs();
		FileWriter w = new FileWriter(chart);
		w.write("name=Testresort\nwest=11.0\nsouth=46.0\neast=12.0\nnorth=47.0\n"
				+ "poi.1=Rifugio Alpha;Refuge;46.50;11.30\npoi.2=Rifugio Beta;Refuge;46.60;11.40\npoi.3=Seggiovia Gamma;Lift;46.55;11.35\n"
				+ "category.1=Lift;12;lift_blue\n");
		w.close();
		for (galberio.EngineStandIn.Chart c : galberio.EngineStandIn.charts())
			if (c.path.equals(chart.getAbsolutePath()))
				return;
		BrinotorApplication.getAppConfig().getNavManager().navAddChart(chart.getAbsolutePath());
	}

	/** Taps a view and opens the activity it asks for. */
	static Activity tap(Activity on, View v) {
		v.performClick();
		Intent i = shadowOf(on).getNextStartedActivity();
		assertNotNull(i);
		return Launch.start(i);
	}

	static android.location.Location location(double lat, double lon) {
		android.location.Location l = new android.location.Location("test");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	/** Lets the background search or load fill the list; its count then. */
	static int until(ListView list, int n) {
		for (int i = 0; i < 100 && list.getCount() < n; i++)
			Launch.idle(50);
		return list.getCount();
	}

	/** A list row's two texts. */
	static String text(View row) {
		return ((TextView) row.findViewById(android.R.id.text1)).getText() + " "
				+ ((TextView) row.findViewById(android.R.id.text2)).getText();
	}

	/** Hands the result a finished activity set to the one that started it, as the device does. */
	static void back(Activity done, Activity caller) {
		assertTrue(done.isFinishing());
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		Launch.idle(50);
	}

	@Test
	public void textSearchAndLatLongMoveTheMap() throws Exception {
		MainActivity main = Launch.until(MainActivity.class);
		chart();
		setPaid(true);
		RoutesTest.fix(46.50, 11.30); // the search measures from the GPS fix, at Rifugio Alpha
		SearchActivityGroup group = (SearchActivityGroup) tap(main, main.findViewById(R.id.searchButton));
		EditText field = (EditText) group.findViewById(R.id.searchText);
		field.requestFocus();
		field.setText("rifugio");
		ListView list = (ListView) group.getLocalActivityManager().getCurrentActivity().findViewById(android.R.id.list);
		assertEquals(2, until(list, 2));
		String rows = "";
		for (int i = 0; i < 2; i++)
			rows += text(list.getAdapter().getView(i, null, list)) + ";";
		assertTrue(rows, rows.contains("Rifugio Alpha Refuge  0  m;") && rows.contains("Rifugio Beta Refuge  13."));
		field.setText(""); // an empty field lists nothing
		assertEquals(0, list.getCount());
		// Cancel, then the field tapped again: the text search comes back
		group.findViewById(R.id.cancelSearchButton).performClick();
		field.requestFocus();
		assertTrue(group.getLocalActivityManager().getCurrentActivity() instanceof it.brinotor.digitalSearch.NewDigitalSearch);
		list = (ListView) group.getLocalActivityManager().getCurrentActivity().findViewById(android.R.id.list);
		field.setText("rifugio");
		until(list, 2);
		list.performItemClick(null, 1, 1);
		back(group, main);
		NMainView map = main.getBase().getMainView();
		assertEquals("Rifugio Alpha", map.getOverlayView().balloonItem.getName());
		assertEquals(map.getOverlayView().balloonItem.getX(), map.getMapInfos().getCenterX());

		// The title bar's right button opens the lat/long entry; a latitude out of range is refused.
		group = (SearchActivityGroup) tap(main, main.findViewById(R.id.searchButton));
		Activity latLong = tap(group, group.findViewById(R.id.titleRightButton));
		ViewGroup form = (ViewGroup) latLong.findViewById(android.R.id.content);
		form = (ViewGroup) form.getChildAt(0);
		((EditText) form.getChildAt(0)).setText("95");
		((EditText) form.getChildAt(1)).setText("11.5");
		form.getChildAt(2).performClick();
		assertFalse(latLong.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		((EditText) form.getChildAt(0)).setText("46.5");
		form.getChildAt(2).performClick();
		back(latLong, group);
		back(group, main);
		android.graphics.Point p = NavManager.latLongToMm(location(46.5, 11.5));
		assertEquals(p.x, map.getMapInfos().getCenterX());
		assertEquals(p.y, map.getMapInfos().getCenterY());
	}

	@Test
	public void categorySearchListsThePlacesOfACategory() throws Exception {
		MainActivity main = Launch.until(MainActivity.class);
		chart();
		setPaid(true);
		SearchActivityGroup group = (SearchActivityGroup) tap(main, main.findViewById(R.id.searchButton));
		Activity categories = group.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) categories.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		int lift = ((it.brinotor.digitalSearch.CategoryItems) list.getAdapter().getItem(0)).getName().equals("Lift") ? 0 : 1;
		View row = list.getAdapter().getView(lift, null, list);
		// the chart's number for lifts (the engine's 12) names the search, its image is the row's icon
		assertEquals(R.drawable.lift_blue, ((it.brinotor.digitalSearch.CategoryAdapter.CategoryCellView) row).iconId);
		list.performItemClick(row, lift, lift);
		Activity places = Launch.start(shadowOf((Activity) group).getNextStartedActivity());
		View bar = TitleBarHandler.createHandler(places).getTitleBar();
		assertTrue(bar.isShown());
		assertTrue(RoutesTest.texts(bar), RoutesTest.texts(bar).contains(places.getString(R.string.liftcategory) + "|"));
		ListView found = (ListView) places.findViewById(android.R.id.list);
		assertEquals(1, until(found, 1));
		found.performItemClick(null, 0, 0);
		back(places, categories);
		back(group, main);
		assertEquals("Seggiovia Gamma", main.getBase().getMainView().getOverlayView().balloonItem.getName());
	}

	@Test
	public void quickInfoNavigateSetsTheDistancePinsFromTheGpsToThePoint() throws Exception {
		MainActivity main = MapObjectsTest.map();
		RoutesTest.fix(MapObjectsTest.LAT - 0.01, MapObjectsTest.LON); // to the app's GPS listener, a process-wide singleton
		it.brinotor.quickInfo.QuickInfoActivity qi = MapObjectsTest.quickInfo(main);
		MapObjectsTest.row(qi, qi.getString(R.string.qi_navigate));
		back(qi, main);
		it.brinotor.map.NOverlayView overlay = main.getBase().getMainView().getOverlayView();
		int[] gps = NavManager.syncLatLongToMm(MapObjectsTest.LAT - 0.01, MapObjectsTest.LON);
		assertTrue(overlay.pinsEnabled() && ((CompoundButton) main.findViewById(R.id.distanceButton)).isChecked());
		assertEquals(gps[0], overlay.pin1.getPoint().x, 2);
		assertEquals(gps[1], overlay.pin1.getPoint().y, 2);
		assertEquals(qi.getIntent().getIntExtra("XCoord", 0), overlay.pin2.getPoint().x);
		assertEquals(qi.getIntent().getIntExtra("YCoord", 0), main.getBase().getMainView().getMapInfos().getCenterY());
	}

	@Test
	public void searchWithoutPurchaseShowsTheTutorial() {
		MainActivity main = Launch.until(MainActivity.class);
		main.findViewById(R.id.searchButton).performClick();
		assertEquals(it.brinotor.tutorial.TutorialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Opens the archive from the map's menu. */
	static FavouriteSearch openArchive(MainActivity main, Activity[] menu) {
		menu[0] = tap(main, main.findViewById(R.id.settingsButton));
		ViewGroup entries = (ViewGroup) menu[0].findViewById(R.id.menuEntriesList);
		for (int k = 0; k < entries.getChildCount(); k++) {
			View row = ((ViewGroup) entries.getChildAt(k)).getChildAt(0);
			TextView t = (TextView) row.findViewById(R.id.settingsName);
			if (t.getText().toString().equals(main.getString(R.string.archivemenu)))
				return (FavouriteSearch) tap(menu[0], row);
		}
		throw new AssertionError("no archive entry");
	}

	static int count(Activity a, String where) {
		android.database.Cursor c = a.getContentResolver().query(android.net.Uri.parse("content://" + GeoItems.AUTHORITY), null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Two markers, a photo (with its image files) and two favourite places, stored through the app's provider. */
	static void store(MainActivity main) throws Exception {
		new GeoIcon(1269000, 5877000, -1, R.drawable.pin_new2, "Marker One", null).commitOnDb(main);
		new GeoIcon(1270000, 5878000, -1, R.drawable.pin_new2, "Marker Two", null).commitOnDb(main);
		String photo = ApplicationCommonPaths.photosPath + "/p1";
		new File(photo + ".jpg").createNewFile();
		new File(photo + "_small.jpg").createNewFile();
		new GeoPhoto(1271000, 5879000, 1500, -1, R.drawable.pin_new2, "Photo One", null, photo, "view").commitOnDb(main);
		new NavItem(1272000, 5880000, -1, "Fav One", "Refuge", 48, "nav://Testresort/Fav One", 0).commitOnDb(main);
		new NavItem(1273000, 5881000, -1, "Fav Two", "Lift", 12, "nav://Testresort/Fav Two", 0).commitOnDb(main);
	}

	@Test
	public void archiveListsDeletesSeveralAndAsksToSignInForSync() throws Exception {
		MainActivity main = Launch.until(MainActivity.class);
		store(main);
		FavouriteSearch archive = openArchive(main, new Activity[1]);
		ListView list = archive.getListView();
		assertEquals(5, list.getAdapter().getCount() - list.getFooterViewsCount()); // tracks, markers, photos, 2 places

		for (int pos = 3; pos < 5; pos++)
			((CompoundButton) ((ViewGroup) list.getAdapter().getView(pos, null, list)).getChildAt(2)).setChecked(true);
		archive.findViewById(R.id.deleteFavoritesButton).performClick();
		assertEquals(0, count(main, "TYPE=4"));
		assertEquals(3, list.getAdapter().getCount() - list.getFooterViewsCount());

		// A tap on the sync footer's row opens nothing.
		int footer = list.getAdapter().getCount() - 1;
		list.performItemClick(list.getAdapter().getView(footer, null, list), footer, 0);
		assertNull(shadowOf(archive).getNextStartedActivity());

		// The sync switch asks a user without an account to sign in.
		((CheckBox) archive.findViewById(R.id.syncCheckBox)).performClick();
		Launch.idle(100);
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void markerAndPhotoPickedInTheArchiveShowOnTheMap() throws Exception {
		MainActivity main = Launch.until(MainActivity.class);
		store(main);
		Activity[] menu = new Activity[1];
		for (int row = 1; row <= 2; row++) { // markers, then photos
			FavouriteSearch archive = openArchive(main, menu);
			ListActivity items = (ListActivity) pick(archive, row);
			ListView l = items.getListView();
			assertEquals(row == 1 ? 2 : 1, l.getAdapter().getCount());
			l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
			back(items, archive);
			back(archive, menu[0]);
			back(menu[0], main);
			assertEquals(((GeoItems) l.getAdapter().getItem(0)).dbId, main.getBase().getMainView().getOverlayView().itemId);
		}
	}

	static Activity pick(FavouriteSearch archive, int pos) {
		ListView list = archive.getListView();
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		return Launch.start(shadowOf(archive).getNextStartedActivity());
	}

	@Test
	public void tracksListedByDayOpenTheirSummedStatistics() {
		MainActivity main = TracksTest.map();
		for (int t = 0; t < 2; t++) {
			TracksTest.record(main);
			main.findViewById(R.id.trackButton).performClick();
			Launch.idle(100);
			TracksTest.tapAction(R.string.save);
		}
		Activity[] menu = new Activity[1];
		Activity tracks = pick(openArchive(main, menu), 0);
		ListView list = ((ListActivity) tracks).getListView();
		assertEquals(3, until(list, 3)); // the current-track header and the two tracks
		((android.widget.RadioGroup) tracks.findViewById(R.id.sortController)).check(R.id.daySort);
		assertEquals(2, list.getCount()); // both on one day
		list.performItemClick(null, 1, 1);
		Activity day = Launch.start(shadowOf(tracks).getNextStartedActivity());
		assertEquals(new java.text.SimpleDateFormat("dd MMM yyyy").format(new java.util.Date()), day.getIntent().getStringExtra("title"));
		assertEquals("2", ((TextView) day.findViewById(R.id.summary_runs_ski).findViewById(R.id.number_of_runs)).getText().toString());

		// Both tracks deleted from the list: with none left the list closes.
		((android.widget.RadioGroup) tracks.findViewById(R.id.sortController)).check(R.id.listSort);
		for (int pos = 1; pos <= 2; pos++)
			((CompoundButton) ((ViewGroup) list.getAdapter().getView(pos, null, list)).getChildAt(2)).setChecked(true);
		tracks.findViewById(R.id.deleteFavoritesButton).performClick();
		Launch.idle(300);
		assertEquals(0, count(main, "TYPE=3"));
		assertTrue(tracks.isFinishing());
	}
}
