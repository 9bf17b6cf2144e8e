/*
 * Drives the app under Robolectric to check these paths: geo items stored, read, changed and
 * deleted through the app's content provider; local and system broadcasts acting on the main
 * screen; an area's tiles installed and removed from the map; basemaps and regions serving a
 * bought chart; update-all after a purchase; and the remote configuration. Background work is
 * awaited with SyncTest.waitFor, which polls a condition. The tests share process-wide state: the
 * stub server's crash logs, the app's static configuration and singletons, and the first-start
 * marker file. That file is deleted before an install, and its return marks the install's end.
 */
package it.brinotor;

import static it.brinotor.stubserver.TestServer.SERVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import galberio.navnetwork.NavRemoteConfigurationManager;

import it.brinotor.common.GeoIcon;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.navinapp.ProductListActivity;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.resources.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The geo-items content provider, the broadcast receivers, the map downloads, the remote configuration. */
@RunWith(AppTestRunner.class)
public class ProviderReceiversTest {

	@Test
	public void geoItemsAreStoredReadChangedAndDeleted() {
		Context c = RuntimeEnvironment.getApplication();
		// The crash-log count before the test, so the final wait needs a new report rather than an
		// earlier one.
		int crashes = SERVER.crashLogs().size();
		GeoIcon marker = new GeoIcon(10, 20, -1, R.drawable.icon_, "Hut", "");
		GeoPhoto photo = new GeoPhoto(30, 40, 1500.0, -1, R.drawable.camera_black_, "View", "", "/photos/IMG_1", "");
		Route route = new Route(-1);
		route.setName("Down");
		route.temp = false;
		route.addPoint(new WayPoint(100, 200, -1, 1), null);
		route.addPoint(new WayPoint(300, 400, -1, 2), null);
		// The && chain stops at the first failed commit, so a failure skips the rest and fails the
		// assertion.
		assertTrue(marker.commitOnDb(c) && photo.commitOnDb(c) && route.commitOnDb(c));
		// read back by id and uuid, each as its type
		assertTrue(Utils.buildGenericItemFromId(c, Utils.getDbIdFromUUID(c, photo.getUuid()), false) instanceof GeoPhoto);
		// Reads the route and its waypoints back by the dbId the commit gave it.
		Route read = Route.loadRoute(route.dbId, c, null);
		assertEquals("Down", read.getName());
		assertEquals(2, read.getPointCount());
		// Index 1 is the second point added, x 300, so the waypoints come back in insertion order.
		assertEquals(300, read.getPoints().get(1).getX());
		// changed in place
		marker.setName("Hut 2");
		assertTrue(marker.commitOnDb(c));
		// Reading the same dbId shows the new name, so the second commit changed the stored item.
		assertEquals("Hut 2", Utils.buildGenericItemFromId(c, marker.dbId, false).getName());
		// deleted; a delete outside a track conversion is reported to the server
		assertTrue(marker.removeFromDb(c) && route.removeFromDb(c));
		// -1 means no stored row has that uuid.
		assertEquals(-1, Utils.getDbIdFromUUID(c, marker.getUuid()));
		assertEquals(-1, Utils.getDbIdFromUUID(c, route.getUuid()));
		// Zero rows in the waypoint table for that ROUTE_ID show that the route's waypoints were
		// deleted with it.
		assertEquals(0, c.getContentResolver().query(it.brinotor.providers.GeoItemsContentProvider.getWaypointContentUri(), null, "ROUTE_ID=" + route.dbId, null, null).getCount());
		// Waits for at least one crash log beyond the count taken at the start.
		SyncTest.waitFor(() -> SERVER.crashLogs().size() > crashes);
	}

	@Test
	public void receiversActOnTheirIntents() {
		MainActivity main = Launch.until(MainActivity.class);
		LocalBroadcastManager local = LocalBroadcastManager.getInstance(main.getApplicationContext());
		// dialogs: the product list opens
		local.sendBroadcast(new Intent("show_products"));
		// LocalBroadcastManager delivers on the main looper, so idling lets the receiver run
		// before the assertion.
		Launch.idle(100);
		assertEquals(ProductListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// a product's details need its store id and type
		local.sendBroadcast(new Intent("show_product_details").putExtra("STORE_ID", "navski.enm"));
		Launch.idle(100);
		// Only STORE_ID is given, so no activity starts and the next started activity is null.
		assertNull(shadowOf(main).getNextStartedActivity());
		// remove route: back from the route console to the track console
		main.getBase().showRouteConsoleSki();
		local.sendBroadcast(new Intent("remove_ski_route").putExtra("update_Ski_Route_Console", true));
		Launch.idle(100);
		assertEquals(View.VISIBLE, main.findViewById(R.id.completeskitrack).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.skiroute_ll).getVisibility());
		// data: a position update while no track records shows its altitude on the console
		local.sendBroadcast(new Intent("update_data_no_track").putExtra("altitude", 1234));
		Launch.idle(100);
		assertEquals("1234", ((android.widget.TextView) main.findViewById(R.id.completeskitrack).findViewById(R.id.elevation_text)).getText().toString());
		// downloads: the download service's progress shows on the map's bar
		local.sendBroadcast(new Intent("NAVDOWNLOADPROGRESS").putExtra("progress", 40));
		Launch.idle(100);
		android.widget.ProgressBar bar = (android.widget.ProgressBar) main.findViewById(R.id.donwloadContainer).findViewById(R.id.ProgressBar);
		assertEquals(40, bar.getProgress());
		// With a maximum of 100, the progress extra is read as a percentage.
		assertEquals(100, bar.getMax());
		// connectivity: the connection goes
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports that no connection exists.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Sent through the context, not the local manager, because CONNECTIVITY_ACTION is a system
		// broadcast.
		main.getApplicationContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Launch.idle(100);
		// The receiver records the connection state in this static flag.
		assertFalse(ApplicationCommonCostants.isConnectionAlive);
	}

	@Test
	public void downloadResortsInstallsTheTilesOfTheSelectedArea() {
		MainActivity main = Launch.until(MainActivity.class);
		// the menu hands up the settings' "download resorts" (15); back on the map the area is selected
		shadowOf(main).callOnActivityResult(50, 15, null);
		android.app.Instrumentation device = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		// The selection is taken up on resume, so a pause and resume follow the result, as a
		// return from the menu would.
		device.callActivityOnPause(main);
		device.callActivityOnResume(main);
		View download = main.findViewById(R.id.downloadId);
		assertTrue(download.isShown());
		java.io.File installed = new java.io.File(ApplicationCommonPaths.firstStartMarkerPath);
		// Removed so that the file's reappearance marks the end of this download's install.
		installed.delete();
		download.performClick();
		SyncTest.waitFor(installed::exists);
		assertEquals(View.GONE, download.getVisibility());
		galberio.navnetwork.NavTileManager tiles = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
		it.brinotor.map.NOverlayView map = main.getBase().getMainView().getOverlayView();
		// A coverage over the screen's corners that is not empty shows tiles were installed for
		// the area on view.
		assertTrue(tiles.coverage(galberio.navinterface.NavTile.TilesType.BOTH, map.getLowerLeftCorner(), map.getUpperRightCorner()).size() > 0);
		// removal (menu answer 16): the same area's tiles go once confirmed
		shadowOf(main).callOnActivityResult(50, 16, null);
		device.callActivityOnPause(main);
		device.callActivityOnResume(main);
		download.performClick();
		// Removal waits for this confirmation; the positive button gives it.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Removal runs in the background, so the test polls until no tile covers the area.
		SyncTest.waitFor(() -> tiles.coverage(galberio.navinterface.NavTile.TilesType.BOTH, map.getLowerLeftCorner(), map.getUpperRightCorner()).isEmpty());
		// back on the normal map, the next basemap download bar brings no area buttons up
		it.brinotor.map.NMainView view = main.getBase().getMainView();
		SyncTest.waitFor(() -> view.getCurrentMode() == it.brinotor.map.NMainView.MODE.NORMAL_MODE);
		// The buttons should show only while an area is being picked, not in normal mode.
		view.showNewProgressBar();
		assertFalse(download.isShown() || main.findViewById(R.id.cancelId).isShown());
	}

	@Test
	public void regionsAndBasemapsInstalledAtStartServeABoughtRegion() {
		MainActivity main = Launch.until(MainActivity.class);
		assertTrue(new java.io.File(ApplicationCommonPaths.basemap, "USHMP_001.nv2").isFile());
		galberio.navnetwork.NavRegionsFilter regions = BrinotorApplication.getNavRegionsFilter();
		// The purchase result is sent only after both the regions filter and the basemaps
		// downloader report configured.
		SyncTest.waitFor(() -> regions.isConfigured() && BrinotorApplication.getNavBasemapsDownloader().isConfigured());
		// a chart bought for a region: its basemap download reports its end and the map moves into the region
		shadowOf(main).callOnActivityResult(1010, 11010, new Intent().putExtra("PRODUCT_STORE_ID", "USHMP_001"));
		// Passes once the map's extent centre lies inside the bought region.
		SyncTest.waitFor(() -> regions.doesRegionContainPoint("USHMP_001",
				new it.brinotor.utils.MercatorPoint(CommonBase.extents.getCenterX(), CommonBase.extents.getCenterY())));
	}

	@Test
	public void updateAllAfterNavPlusBoughtInstallsTheUpdates() {
		MainActivity main = Launch.until(MainActivity.class);
		java.io.File installed = new java.io.File(ApplicationCommonPaths.firstStartMarkerPath);
		installed.delete();
		shadowOf(main).callOnActivityResult(1010, 11020, new Intent());
		// The neutral button of the dialog the result raises starts the update-all.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
		SyncTest.waitFor(installed::exists);
	}

	@Test
	public void remoteConfigurationReachesTheUpdateManager() {
		Launch.until(MainActivity.class);
		// The instance may be null until it is created, and its parameters null until ready, so
		// both are checked in that order.
		SyncTest.waitFor(() -> NavRemoteConfigurationManager.getIstance() != null
				&& NavRemoteConfigurationManager.getIstance().getConfigurationParametersIfReady() != null);
		HashMap<String, String> params = NavRemoteConfigurationManager.getIstance().getConfigurationParametersIfReady();
		// The parameters are strings, so the interval is compared as text.
		assertEquals("86400", params.get("all_map_update_inteval"));
	}
}
