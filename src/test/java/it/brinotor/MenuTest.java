/*
 * Exercises the map's menu and the screens it opens under Robolectric. openMenu() clicks the map's
 * menu button, pauses the map and launches MenuActivity from the recorded intent. tapEntry()
 * clicks a titled entry and returns the intent it started, and back() gives a finished screen's
 * result to its caller and resumes it. Preferences read through prefs() are seeded before the map
 * starts. Two tests mark catalogue products bought by reflection through paid() and empty that
 * list in a finally block, so later tests see nothing bought.
 */
package it.brinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.digitalSearch.FavouriteSearch;
import it.brinotor.infos.InfoActivity;
import it.brinotor.managers.UpdateManager;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.navinapp.ProductListActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.AboutActivity;
import it.brinotor.settings.HelpActivity;
import it.brinotor.settings.MenuActivity;
import it.brinotor.settings.SettingsActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** The map screen's menu and what it opens. */
@RunWith(AppTestRunner.class)
public class MenuTest {

	/**
	 * Intent that started the latest menu from openMenu(); back() needs it to hand the menu's
	 * result to the map.
	 */
	static Intent menuIntent;

	static Instrumentation instrumentation() {
		// The activity thread's Instrumentation, used to pause and resume activities by hand.
		return ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
	}

	static SharedPreferences prefs() {
		// The preferences file these tests seed and check; mode 0 is MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0);
	}

	/** Taps the map's menu button and opens the menu the map asks for, the map pausing meanwhile. */
	static MenuActivity openMenu(MainActivity main) {
		main.findViewById(R.id.settingsButton).performClick();
		menuIntent = shadowOf(main).getNextStartedActivity();
		// The map is paused by hand, as it would be while the menu covers it; back() resumes it.
		instrumentation().callActivityOnPause(main);
		return (MenuActivity) Launch.start(menuIntent);
	}

	/** Hands the result of a closed screen back to the one that started it, which resumes. */
	static void back(Activity caller, Intent started, Activity callee) {
		assertTrue(callee.isFinishing());
		shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		instrumentation().callActivityOnResume(caller);
	}

	/** Taps the menu entry with the given title and returns what it starts. */
	static Intent tapEntry(MenuActivity menu, int title) {
		// Each child of the entries list wraps a row as its first child. The row whose
		// settingsName text equals the localised title is clicked, and the intent it queues is
		// taken; no match fails with the title.
		ViewGroup entries = (ViewGroup) menu.findViewById(R.id.menuEntriesList);
		for (int k = 0; k < entries.getChildCount(); k++) {
			ViewGroup row = (ViewGroup) ((ViewGroup) entries.getChildAt(k)).getChildAt(0);
			if (((TextView) row.findViewById(R.id.settingsName)).getText().equals(menu.getString(title))) {
				row.performClick();
				return shadowOf(menu).getNextStartedActivity();
			}
		}
		throw new AssertionError("no entry " + menu.getString(title));
	}

	static <T> T find(android.view.View v, Class<T> c) {
		// Depth-first search, root included, returning the first view that is an instance of c, or
		// null.
		if (c.isInstance(v))
			return c.cast(v);
		for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
			T t = find(((ViewGroup) v).getChildAt(k), c);
			if (t != null)
				return t;
		}
		return null;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Sets the catalogue's products of the given store ids paid, as only a test may; returns the purchases to clear. */
	@SuppressWarnings("unchecked")
	static Vector<InAppBillingProduct> paid(String... ids) throws Exception {
		// Waits for the catalogue to load, since the products to mark are taken from it.
		SyncTest.waitFor(() -> !InAppProductsManager.getInstance().getAllNavProductsVector().isEmpty());
		// The private static purchased vector is reached by reflection and filled in place; the
		// same vector is returned so the caller can clear it in finally.
		Field f = InAppProductsManager.class.getDeclaredField("purchased");
		f.setAccessible(true);
		Vector<InAppBillingProduct> purchased = (Vector<InAppBillingProduct>) f.get(null);
		for (InAppBillingProduct p : InAppProductsManager.getInstance().getAllNavProductsVector())
			if (java.util.Arrays.asList(ids).contains(p.getmStore_ID()))
				purchased.add(p);
		return purchased;
	}

	@Test
	public void everyMenuEntryOpensItsScreenOrAction() {
		// Makes the footer's download button show; it is checked at the end of this test.
		prefs().edit().putBoolean("show_download_button_SP", true).commit();
		MainActivity main = Launch.until(MainActivity.class);
		// Each check opens a new menu and compares the started component; feedback goes through a
		// chooser, so only its action is compared.
		assertEquals(InfoActivity.class.getName(), tapEntry(openMenu(main), R.string.snowrep).getComponent().getClassName());
		assertEquals(FavouriteSearch.class.getName(), tapEntry(openMenu(main), R.string.archivemenu).getComponent().getClassName());
		assertEquals(SettingsActivity.class.getName(), tapEntry(openMenu(main), R.string.settings).getComponent().getClassName());
		assertEquals(HelpActivity.class.getName(), tapEntry(openMenu(main), R.string.help).getComponent().getClassName());
		assertEquals(Intent.ACTION_CHOOSER, tapEntry(openMenu(main), R.string.submit_feedback).getAction());
		// the footer's download button: dimmed and refused offline; online it closes the menu and asks
		// the map for a resort download
		MenuActivity menu = openMenu(main);
		TextView download = (TextView) ((ViewGroup) ((ViewGroup) menu.findViewById(R.id.menuFooterList)).getChildAt(0)).getChildAt(0);
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so finally restores it even when an assertion fails.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Cleared so the last check shows that the online click set it.
		ApplicationCommonCostants.DOWLOAD_SKI_RESORT = false;
		try {
			shadowOf(cm).setActiveNetworkInfo(null);
			// The connectivity broadcast lets the menu redraw the button, and the idle gives it
			// time.
			main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			Launch.idle(100);
			assertEquals(0x80FFFFFF, download.getCurrentTextColor());
			download.performClick();
			assertFalse(menu.isFinishing());
			assertEquals(menu.getString(R.string.alert_connection_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			shadowOf(cm).setActiveNetworkInfo(online);
		}
		// Once the network is restored, the same broadcast brings the button back to full colour,
		// and a click then finishes the menu.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Launch.idle(100);
		assertEquals(0xFFFFFFFF, download.getCurrentTextColor());
		download.performClick();
		assertTrue(menu.isFinishing());
		assertTrue(ApplicationCommonCostants.DOWLOAD_SKI_RESORT);
	}

	@Test
	public void settingsChangeAndTheMapFollowsOnReturn() {
		MainActivity main = Launch.until(MainActivity.class);
		MenuActivity menu = openMenu(main);
		Intent started = tapEntry(menu, R.string.settings);
		SettingsActivity settings = (SettingsActivity) Launch.start(started);
		// Picks miles, the overlay of this id, keep-screen-on and the user content switch; after
		// returning, each is checked on the map or in preferences.
		settings.findViewById(R.id.settingsUnitsMi).performClick();
		settings.findViewById(R.id.settingsOverlayBing).performClick();
		settings.findViewById(R.id.settingsScreenOn).performClick();
		settings.findViewById(R.id.settingsUgc).performClick();
		// Back finishes settings; results then pass from settings to menu and from menu to map,
		// each caller resumed in turn.
		settings.onBackPressed();
		back(menu, started, settings);
		back(main, menuIntent, menu);
		Launch.idle(300);
		assertTrue(main.getBase().getMainView().getOverlayView().getScaleTextValue().endsWith("mi"));
		assertTrue(main.getBase().getMainView().isOSMEnalbed(MapOptionsWorker.MapOverlay.BING.getOverlayCode()));
		// Keep-screen-on shows as the latest wake lock being held.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(prefs().getBoolean("UGC_ON", true));
	}

	@Test
	public void helpAboutAndFeedbackShowTheirPages() throws Exception {
		MainActivity main = Launch.until(MainActivity.class);
		HelpActivity help = (HelpActivity) Launch.start(tapEntry(openMenu(main), R.string.help));
		WebView page = find(help.getWindow().getDecorView(), WebView.class);
		// Help loads a bundled HTML asset, which must exist and be non-empty.
		assertEquals("file:///android_asset/skihelp.htm", shadowOf(page).getLastLoadedUrl());
		assertTrue(help.getAssets().open("skihelp.htm").read() > 0);

		SettingsActivity settings = (SettingsActivity) Launch.start(tapEntry(openMenu(main), R.string.settings));
		settings.findViewById(R.id.settingsAbout).performClick();
		// About is reached from settings, not from the menu.
		AboutActivity about = (AboutActivity) Launch.start(shadowOf(settings).getNextStartedActivity());
		String version = ApplicationCommonCostants.getAppVersion(about);
		assertEquals(version, text(about, R.id.appVersion));
		assertEquals("127.0.0.1", text(about, R.id.serverName).trim());
		// The mail button starts an email intent whose subject carries the app version.
		about.findViewById(R.id.postaBrinotor).performClick();
		Intent mail = shadowOf(about).getNextStartedActivity();
		assertEquals("help@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(version));

		// The feedback entry starts a chooser wrapping the email intent in EXTRA_INTENT; its body
		// must hold the version, the map centre and the current scale text.
		Intent feedback = tapEntry(openMenu(main), R.string.submit_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("help@company.example", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String body = feedback.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains(version) && body.contains("Map centre") && body.contains("Map scale: " + main.getBase().getMainView().getOverlayView().getScaleTextValue()));
	}

	@Test
	public void shopListsTheServersProductsUnpaidAndOpensTheirPages() {
		MainActivity main = Launch.until(MainActivity.class);
		// The shop opens on a local broadcast to the map rather than from a menu entry.
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("show_products"));
		Launch.idle(100);
		ProductListActivity shop = (ProductListActivity) Launch.start(shadowOf(main).getNextStartedActivity());
		ListView list = shop.getListView();
		// Polls up to 100 rounds until the product list has loaded.
		for (int k = 0; k < 100 && list.getAdapter().getCount() == 0; k++)
			Launch.idle(100);
		List<String> rows = new ArrayList<String>();
		for (int k = 0; k < list.getAdapter().getCount(); k++)
			rows.add(String.valueOf(list.getAdapter().getItem(k)));
		// Rows are compared by toString(), so name, double space and price format must match
		// exactly, and no row may be marked purchased.
		assertTrue(rows.toString(), rows.contains("npl  4.99 EUR") && rows.contains("Europe ski charts  3.99 EUR"));
		assertFalse(rows.toString().contains(shop.getString(R.string.product_purchased)));

		// Product details open through a second broadcast carrying STORE_ID and TYPE.
		Intent details = new Intent("show_product_details").putExtra("STORE_ID", "navski.npl.alps").putExtra("TYPE", "npl");
		LocalBroadcastManager.getInstance(main).sendBroadcast(details);
		Launch.idle(100);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(ProductDetailsActivity.class.getName(), started.getComponent().getClassName());
		ProductDetailsActivity page = (ProductDetailsActivity) Launch.start(started);
		// The page content is read by position: name, price, then the buy button.
		ViewGroup content = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("npl", ((TextView) content.getChildAt(0)).getText().toString());
		assertEquals("4.99 EUR", ((TextView) content.getChildAt(1)).getText().toString());
		content.getChildAt(2).performClick(); // Buy: the store stand-in refuses
		assertEquals(page.getString(R.string.product_store_unavailable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The refused purchase is not recorded.
		assertFalse(InAppProductsManager.getInstance().isProductPurchased("navski.npl.alps"));
	}

	@Test
	public void mapUpdateReminderOnlyForABoughtUpdateOnceItsIntervalHasPassed() throws Exception {
		final List<Intent> shown = new ArrayList<Intent>();
		// Collects every update_show broadcast so reminders can be counted.
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				shown.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter("update_show"));
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		// Each launch is flagged as an initial start, and the last update date is set two days
		// back, which the paid case shows to be past the reminder interval.
		prefs().edit().putBoolean(CommonBase.INITIAL_START_KEY, true).putLong(UpdateManager.LAST_UPDATE_DATE, twoDaysAgo).commit();
		MainActivity main = Launch.until(MainActivity.class);
		Launch.idle(1500);
		assertTrue(shown.isEmpty()); // billing unpaid: silent
		// With nothing shown, the stored date stays as it was set.
		assertEquals(twoDaysAgo, prefs().getLong(UpdateManager.LAST_UPDATE_DATE, 0));

		Vector<InAppBillingProduct> purchased = paid("navski.npl.alps");
		try {
			// The map is paused and a new one launched, so the start-up check runs again with the
			// product bought.
			instrumentation().callActivityOnPause(main);
			prefs().edit().putBoolean(CommonBase.INITIAL_START_KEY, true).commit();
			main = Launch.until(MainActivity.class);
			for (int k = 0; k < 50 && shown.isEmpty(); k++)
				Launch.idle(100);
			assertEquals(1, shown.size());
			// Showing the reminder stores a newer date, which starts the next interval.
			long now = prefs().getLong(UpdateManager.LAST_UPDATE_DATE, 0);
			assertTrue(now > twoDaysAgo);
			Launch.idle(1500); // the map handles it (a silent update check)
			// within the interval of the last reminder: silent
			instrumentation().callActivityOnPause(main);
			prefs().edit().putBoolean(CommonBase.INITIAL_START_KEY, true).commit();
			Launch.until(MainActivity.class);
			Launch.idle(1500);
			assertEquals(1, shown.size());
			// A launch right after leaves the count at one and the date unchanged.
			assertEquals(now, prefs().getLong(UpdateManager.LAST_UPDATE_DATE, 0));
		} finally {
			// Emptying the vector from paid() and removing the receiver keep later tests from
			// seeing this state.
			purchased.clear();
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
		}
	}

	@Test
	public void updateAllOnlyForABoughtChartWithNavPlusAsksTheEngineForUpdates() throws Exception {
		prefs().edit().putBoolean("show_download_button_SP", true).commit();
		MainActivity main = Launch.until(MainActivity.class);
		// Without a bought chart and navigation product, the button is hidden.
		assertEquals(View.GONE, openMenu(main).findViewById(R.id.updateAllButton).getVisibility()); // unpaid
		Vector<InAppBillingProduct> purchased = paid("navski.npl.alps", "navski.chart.eu");
		try {
			MenuActivity menu = openMenu(main);
			View updateAll = menu.findViewById(R.id.updateAllButton);
			assertEquals(View.VISIBLE, updateAll.getVisibility());
			// Reset so the wait below sees only the alert this click raises.
			ShadowAlertDialog.reset();
			updateAll.performClick();
			SyncTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null); // the engine's answer: installed charts are current
			assertEquals(menu.getString(R.string.no_updates_avilable_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			purchased.clear();
		}
	}
}
