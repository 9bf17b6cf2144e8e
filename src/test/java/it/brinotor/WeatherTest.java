package it.brinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.geoViews.PinView;
import it.brinotor.infos.InfoActivity;
import it.brinotor.myinfo.EmptyWidget;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.myinfo.MyInfoEditActivity;
import it.brinotor.myinfo.MyInfoItem;
import it.brinotor.myinfo.SkiMyInfoManager;
import it.brinotor.myinfo.WidgetFrameLayout;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.myinfo.skiweather.SkiWeatherObject;
import it.brinotor.myinfo.skiweather.WeatherDetailsActivity;
import it.brinotor.myinfo.skiweather.WeatherSaxParser;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import it.brinotor.stubserver.TestServer;
import it.brinotor.target.TargetCostants;
import it.brinotor.weather.WindViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/** The snow report (sight mode), the ski weather, its details, my-info editing and the wind overlay. */
@RunWith(AppTestRunner.class)
@Config(shadows = { SearchTest.ShadowSandboxAuthority.class, SearchTest.ShadowEmbeddedActivity.class,
		SearchTest.ShadowGroup.class })
public class WeatherTest {

	/**
	 * The user stands between Val Bianca and Monte Lago (the stand-in's resorts), zooms in, centres the map
	 * on the GPS fix and opens the menu, which pauses the map screen (it saves its place).
	 */
	private static Activity menu() {
		LocationManager gps = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity main = Launch.until(MainActivity.class);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(46.46);
		l.setLongitude(10.43);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf(gps).simulateLocation(l);
		Launch.idle(20);
		for (int i = 0; i < 6; i++)
			click(main.findViewById(R.id.zoomup));
		click(main.findViewById(R.id.locationButton));
		main.findViewById(R.id.settingsButton).performClick();
		Intent menuIntent = Launch.next(main, 2000);
		// the device's part: the map screen pauses (and keeps its place) under the menu
		ReflectionHelpers.<Instrumentation>getField(main, "mInstrumentation").callActivityOnPause(main);
		return Launch.start(menuIntent);
	}

	/** Menu -> Snow report: the map it hosts, in sight mode, with the pins of the resorts around. */
	private static MainActivity snowReport() {
		Activity menu = menu();
		menu.findViewById(R.id.menuEntriesList).findViewWithTag(MenuActivity.WEATHER_ID).performClick();
		Intent info = Launch.next(menu, 2000);
		InfoActivity group = (InfoActivity) Launch.start(info);
		MainActivity map = (MainActivity) group.getLocalActivityManager().getActivity("map");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int i = 0; i < 100 && pins(map).isEmpty(); i++)
			Launch.idle(50);
		return map;
	}

	private static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The resort pins shown on the map. */
	private static List<PinView> pins(Activity a) {
		List<PinView> out = new ArrayList<PinView>();
		collect(a.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<PinView> out) {
		if (v instanceof PinView && v.getTag() instanceof NaviItemAppSkiResort)
			out.add((PinView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	private static NaviItemAppSkiResort resort(PinView pin) {
		return (NaviItemAppSkiResort) pin.getTag();
	}

	/** Taps the resort's pin, then the button of its balloon: the my-info editor of that resort. */
	private static MyInfoEditActivity edit(MainActivity map, int pin) {
		click(pins(map).get(pin));
		map.getBase().getMainView().getOverlayView().findViewById(R.id.baloon_button).performClick();
		Intent i = shadowOf(map).getNextStartedActivityForResult().intent;
		assertEquals(-2, i.getIntExtra("location", 0));
		return (MyInfoEditActivity) Launch.start(i);
	}

	@Test
	public void sightModeShowsTheResortsAroundTheMapCentre() {
		MainActivity map = snowReport();
		// the map runs inside the snow report screen, which shows it with its my-info container
		assertTrue(map.getParent() instanceof InfoActivity && map.findViewById(R.id.stc).isShown());
		List<String> names = new ArrayList<String>();
		for (PinView p : pins(map))
			names.add(resort(p).itemName);
		// Pic Roc, the stand-in's third resort, is far from the centre
		assertEquals("[Val Bianca, Monte Lago]", names.toString());
	}

	@Test
	public void weatherAnswerBecomesResortsWithStationsAndForecasts() {
		NaviItemAppSkiResort r = resort(pins(snowReport()).get(0));
		assertEquals("1001", r.resort_id);
		assertEquals(46.432, r.currentLatitude, 1e-9);
		assertEquals(20, r.lifts_open);
		assertEquals(42, r.trails_total);
		assertEquals(15.0, r.snowfall_height, 0);
		assertNotNull(r.last_snowfall_date);
		assertEquals(2, r.stationList.size());
		assertEquals(2480.0, r.stationList.get(0).altitude, 0);
		assertEquals(170.0, r.stationList.get(0).totalSnowOnStation, 0);
		assertEquals(16, r.weatherList.size());
		SkiWeatherObject w = r.weatherList.get(1);
		assertEquals("1001-2", w.id_station);
		assertEquals(6 * 3600000L, w.timeTo.getTime() - w.timeFrom.getTime());
		assertEquals("MOSTLY_SUNNY", w.weatherSymbol);
		assertEquals(-1.2, w.temperature, 0);
		assertEquals("W", w.windDirection);
		assertEquals(9.5, w.windSpeed, 0);
	}

	@Test
	public void unreadableWeatherAnswerGivesTheAlert() {
		MainActivity map = snowReport();
		Dialog before = ShadowDialog.getLatestDialog();
		String base = TargetCostants.BASE_URL;
		// the server answers a path it doesn't know with a plain-text 404
		TargetCostants.BASE_URL = TestServer.SERVER.baseUrl() + "/none";
		try {
			map.getBase().getMainView().manageSkiPinRequests();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == before; i++)
				Launch.idle(50);
		} finally {
			TargetCostants.BASE_URL = base;
		}
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(map.getString(R.string.nosnowreportsavailable), shadowOf(alert).getMessage().toString());
		assertEquals(2, pins(map).size());
	}

	@Test
	public void forecastDatesKeepNoonAndMidnightApart() {
		WeatherSaxParser p = new WeatherSaxParser();
		assertEquals(Instant.parse("2015-01-05T14:30:00Z").toEpochMilli(), p.skiDateString("05-JAN-15 03.30.00 PM +01:00").getTime());
		assertEquals(Instant.parse("2015-01-05T11:00:00Z").toEpochMilli(), p.skiDateString("05-JAN-15 12.00.00 PM +01:00").getTime());
		assertEquals(Instant.parse("2015-01-04T23:00:00Z").toEpochMilli(), p.skiDateString("05-JAN-15 12.00.00 AM +01:00").getTime());
	}

	/** A resort without a name is left out, and resorts at one place are each moved to a place of their own. */
	@Test
	public void namelessResortIsSkippedAndResortsAtOnePlaceAreSpreadApart() throws Exception {
		String place = "<latitude>46.43</latitude><longitude>10.37</longitude>";
		String xml = "<ski_weather><resort id=\"9\"><snowreport><stations><station id=\"9-1\"></station></stations>"
				+ "</snowreport></resort><resort id=\"1\" name=\"A\">" + place + "</resort><resort id=\"2\" name=\"B\">"
				+ place + "</resort><resort id=\"3\" name=\"C\">" + place + "</resort></ski_weather>";
		WeatherSaxParser p = new WeatherSaxParser();
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), p);
		List<NaviItemAppSkiResort> r = p.getResults();
		assertEquals(3, r.size());
		assertEquals(46.43, r.get(0).currentLatitude, 1e-9);
		assertTrue(r.get(1).currentLongitude > r.get(0).currentLongitude);
		assertTrue(r.get(2).currentLongitude > r.get(1).currentLongitude);
	}

	@Test
	public void weatherWidgetListsTheResortForecasts() {
		MyInfoEditActivity edit = edit(snowReport(), 0);
		View weather = null;
		ViewGroup grid = (ViewGroup) edit.findViewById(R.id.myinfolayout);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (grid.getChildAt(i) instanceof WidgetFrameLayout && ((WidgetFrameLayout) grid.getChildAt(i)).getItem().getType() == 6)
				weather = grid.getChildAt(i);
		weather.performClick();
		WeatherDetailsActivity details = (WeatherDetailsActivity) Launch.start(shadowOf(edit).getNextStartedActivity());
		ListView list = (ListView) details.findViewById(R.id.cell_container);
		// a row a forecast period (8 of 6 h), the resort's two stations side by side: the top one (2480 m) first
		assertEquals(8, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("-5.2 \u2103", ((TextView) row.findViewById(R.id.wTop)).getText().toString());
		assertEquals("-2.1 \u2103", ((TextView) row.findViewById(R.id.wBase)).getText().toString());
	}

	/** A finger on the grid at (x, y), held for holdMs, moved to (toX, toY) and lifted. */
	private static void touch(View grid, float x, float y, long holdMs, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		long t2 = SystemClock.uptimeMillis();
		if (toX != x || toY != y)
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t2, MotionEvent.ACTION_MOVE, toX, toY, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t2, MotionEvent.ACTION_UP, toX, toY, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void tap(View grid, View v) {
		float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
		touch(grid, x, y, 10, x, y);
	}

	/** The widget types of the grid, by slot (-1 for an empty slot). */
	private static List<Integer> slots(MyInfoEditActivity edit) {
		ViewGroup grid = (ViewGroup) edit.findViewById(R.id.myinfolayout);
		List<Integer> out = new ArrayList<Integer>();
		for (int i = 0; i < grid.getChildCount(); i++)
			if (grid.getChildAt(i) instanceof WidgetFrameLayout && grid.getChildAt(i).getVisibility() == View.VISIBLE) {
				MyInfoItem item = ((WidgetFrameLayout) grid.getChildAt(i)).getItem();
				while (out.size() <= item.getPosition())
					out.add(-1);
				out.set(item.getPosition(), item.getType());
			}
		return out;
	}

	/** The grid's views of a class, in child order. */
	private static <T extends View> List<T> views(ViewGroup grid, Class<T> cls) {
		List<T> out = new ArrayList<T>();
		for (int i = 0; i < grid.getChildCount(); i++)
			if (cls.isInstance(grid.getChildAt(i)))
				out.add(cls.cast(grid.getChildAt(i)));
		return out;
	}

	@Test
	public void editingRenamesAddsMovesAndRemovesWidgets() {
		MyInfoEditActivity edit = edit(snowReport(), 1);
		ViewGroup grid = (ViewGroup) edit.findViewById(R.id.myinfolayout);
		// sun/moon, lifts, slopes, weather and snow depth (the snowfall widget of slot 4 is left out)
		assertEquals("[0, 4, 5, 6, -1, 8]", slots(edit).toString());
		((EditText) edit.findViewById(R.id.NameEditText)).setText("Lago");
		// slot 0's close button removes the sun/moon widget; a tap on the empty slot adds a wind widget there
		tap(grid, views(grid, ImageView.class).get(0));
		assertEquals("[-1, 4, 5, 6, -1, 8]", slots(edit).toString());
		tap(grid, views(grid, EmptyWidget.class).get(0));
		ShadowDialog.getLatestDialog().findViewById(R.id.AddWidgetDialogWindIcon).performClick();
		// the device's part: the grid rebuilt by the add is laid out again
		View d = edit.getWindow().getDecorView();
		d.measure(View.MeasureSpec.makeMeasureSpec(d.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(d.getHeight(), View.MeasureSpec.EXACTLY));
		d.layout(0, 0, d.getWidth(), d.getHeight());
		assertEquals("[1, 4, 5, 6, -1, 8]", slots(edit).toString());
		// a long press picks up the slopes widget of slot 1; dropped on slot 0 it swaps places with the wind widget
		View from = views(grid, EmptyWidget.class).get(1), to = views(grid, EmptyWidget.class).get(0);
		touch(grid, from.getLeft() + 20, from.getTop() + 40, 1000, to.getLeft() + 20, to.getTop() + 40);
		assertEquals("[5, 4, 1, 6, -1, 8]", slots(edit).toString());
		// the wind widget opens the wind screen at the place
		for (WidgetFrameLayout w : views(grid, WidgetFrameLayout.class))
			if (w.getItem().getType() == 1)
				w.performClick();
		Intent wind = shadowOf(edit).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), wind.getComponent().getClassName());
		assertEquals(CommonBase.WIND_ACTION, wind.getAction());
		assertEquals("Monte Lago", wind.getBundleExtra("xy").getString("name"));
		edit.findViewById(R.id.SaveButton).performClick();
		assertEquals(16382, shadowOf(edit).getResultCode());
		MyInfoDescriptor saved = new SkiMyInfoManager(edit).getLastLocation();
		assertEquals("Lago", saved.getName());
		assertEquals("1002", saved.getResort().resort_id);
	}

	@Test
	public void windWidgetShowsWindBarsForThePoint() {
		Activity menu = menu();
		// the wind widget's intent (MyInfoContainer), its map started as InfoActivity does
		Bundle xy = new Bundle();
		xy.putInt("x", 1154049);
		xy.putInt("y", 5849850);
		xy.putString("name", "Val Bianca");
		MainActivity map = (MainActivity) Launch.start(new Intent(menu, MainActivity.class).setAction(CommonBase.WIND_ACTION)
				.putExtra("xy", xy).putExtra("noTitle", true));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		WindViewController winds = views((ViewGroup) map.getBase().getMainView(), WindViewController.class).get(0);
		Point at = new Point();
		map.getBase().getMainView().getMapInfos().MMToXy(new Point(xy.getInt("x"), xy.getInt("y")), at);
		for (int i = 0; i < 100 && winds.getWindInfo(at.x, at.y) == null; i++)
			Launch.idle(50);
		// Val Bianca's first station: north-west wind, 5 m/s in its first forecast, now
		WindViewController.WindInfo wind = winds.getWindInfo(at.x, at.y);
		assertEquals("NW", wind.nswe);
		assertEquals(5 * 1.943844, wind.speed, 1e-3);
		assertEquals(46.432, wind.latitude, 1e-3);
		assertEquals("Val Bianca", ((TextView) map.findViewById(R.id.MyWindContainerPlaceName)).getText().toString());
	}

	@Test
	public void storedResortIsNotAddedTwiceAndDiscardedEditsGiveTheirCode() {
		MainActivity map = snowReport();
		MyInfoEditActivity edit = edit(map, 0);
		edit.findViewById(R.id.SaveButton).performClick();
		assertEquals(16382, shadowOf(edit).getResultCode());
		// the same resort again: the code's error, and the editor closes
		edit = edit(map, 0);
		AlertDialog exists = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(edit.getString(R.string.snow_report_exits), shadowOf(exists).getMessage().toString());
		exists.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(edit.isFinishing());
		// another resort renamed, then left with back and "discard"
		edit = edit(map, 1);
		((EditText) edit.findViewById(R.id.NameEditText)).setText("Lago");
		edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_changes_button).performClick();
		assertEquals(92321, shadowOf(edit).getResultCode());
		assertEquals(1, new SkiMyInfoManager(edit).getLocationSize());
	}
}
