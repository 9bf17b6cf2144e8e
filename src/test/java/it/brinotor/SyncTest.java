package it.brinotor;

import static it.brinotor.stubserver.TestServer.SERVER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import it.brinotor.account.AccountConstants;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.WayPoint;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.uds.GpxParser;

import galberio.navtrack.Track;
import it.brinotor.common.Utils;
import it.brinotor.resources.R;
import it.brinotor.stubserver.StubServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The user data sync with the server stand-in, and GpxParser's import and export rules. */
@RunWith(AppTestRunner.class)
public class SyncTest {

	/**
	 * Allows up to 150 rounds of 100 ms, about 15 s; the final assert turns a timeout into a test
	 * failure instead of a silent pass.
	 */
	static void waitFor(BooleanSupplier done) {
		for (int k = 0; k < 150 && !done.getAsBoolean(); k++)
			Launch.idle(100);
		assertTrue(done.getAsBoolean());
	}

	/** Sends a request to the stand-in as another device of the same account would, and returns the answer. */
	static String call(String method, String pathAndQuery, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER.baseUrl() + pathAndQuery).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			// Output must be enabled before getOutputStream, and it is enabled only when there is
			// a body, so a null body sends a request with no content.
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(200, c.getResponseCode());
		// The \A delimiter makes the Scanner return the whole response as one token; an empty
		// response has no token, so the method returns "".
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	/**
	 * x is written as lat and y as lon, as raw integers; the uuid and the markerType of 0 go in
	 * extensions, which importMarker needs to read the waypoint as a marker.
	 */
	static String markerGpx(String uuid, String name, int x, int y) {
		return "<?xml version=\"1.0\" ?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><wpt lat=\"" + x + "\" lon=\"" + y
				+ "\"><ele>0</ele><time>2026-01-05T10:00:00Z</time><name>" + name + "</name><desc></desc><extensions><uuid>" + uuid
				+ "</uuid><itemType>3</itemType><iconType>0</iconType><markerType>0</markerType><guid>0</guid></extensions></wpt></gpx>";
	}

	@Test
	public void markersTravelBothWaysWithTheStandIn() throws Exception {
		// another device of the account has placed a marker on the stand-in
		String userToken = new JSONObject(call("POST", "/account/login", "email=skier%40example.com&password=snowfall1&token=x")).getString("remember_token");
		// The device token is fetched under the device id "other", so the upload below does not
		// come from this device.
		String token = new JSONObject(call("GET", "/token?app=NavSkiEUFreeAndroid&version=1&deviceid=other", null)).getString("token");
		// The moddate below is now + 3600 seconds, which makes the remote copy newer than any
		// change this device makes during the test.
		String remote = GeoItems.generateUUID();
		// (its copy is an hour newer than anything this device will do to it)
		call("POST", "/uds/synchobj?token=" + token + "&usertoken=" + userToken + "&udsversion=1.4&uuid=" + remote + "&type=1&op=1&moddate="
				+ (System.currentTimeMillis() / 1000 + 3600), markerGpx(remote, "Hut", 1000, 2000));
		// the device keeps a confirmed login, as the account dialog stores it, with sync on
		AccountConstants.setUsername("skier@example.com");
		AccountConstants.setPassword("snowfall1");
		AccountConstants.setEmailConfirmed(true);
		AccountConstants.setUserToken(userToken);
		// commit() writes synchronously, so the sync state is already stored when MainActivity
		// starts and reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", Context.MODE_PRIVATE).edit().putInt("UDS_STATE", 2).commit();
		MainActivity main = Launch.until(MainActivity.class);
		// getDbIdFromUUID returns -1 until the downloaded marker has been stored locally.
		waitFor(() -> Utils.getDbIdFromUUID(main, remote) != -1);
		GeoIcon local = new GeoIcon(3000, 4000, -1, R.drawable.icon_, "Lift top", "");
		assertTrue(local.commitOnDb(main));
		// Committing the local icon must trigger an upload; its object is checked to be of type 1
		// and to carry the marker's name in the GPX.
		waitFor(() -> SERVER.syncObjects(userToken).containsKey(local.getUuid()));
		StubServer.SyncObject up = SERVER.syncObjects(userToken).get(local.getUuid());
		assertEquals(1, up.type);
		assertTrue(up.contents.contains("<name>Lift top</name>"));
		GeoItems hut = Utils.buildGenericItemFromId(main, Utils.getDbIdFromUUID(main, remote), false);
		assertEquals("Hut", hut.getName());

		// an older change than the server's is answered 204: the server keeps its copy
		hut.setName("Old hut");
		// This edit's time is now, an hour before the remote moddate, so the server must keep
		// "Hut"; that is checked at the end.
		assertTrue(hut.commitOnDb(main));
		// a device token the server no longer knows (401) is renewed and the upload retried
		SERVER.forgetTokens();
		GeoIcon later = new GeoIcon(5000, 6000, -1, R.drawable.icon_, "Chair", "");
		assertTrue(later.commitOnDb(main));
		// The later marker can only arrive if the app renewed its forgotten token after the 401
		// and sent the upload again.
		waitFor(() -> SERVER.syncObjects(userToken).containsKey(later.getUuid()));
		assertTrue(SERVER.syncObjects(userToken).get(remote).contents.contains("<name>Hut</name>"));
	}

	@Test
	public void markerAndRouteGpxRules() throws Exception {
		// The & in the name and the negative y check that escaping and signs survive the round
		// trip.
		GeoIcon marker = new GeoIcon(1200, -3400, -1, R.drawable.icon_, "Cafe & bar", "");
		marker.setUuid("M-1");
		String gpx = GpxParser.exportMarker(marker);
		GeoItems back = GpxParser.importMarker(gpx);
		assertEquals("Cafe & bar", back.getName());
		assertEquals(1200, back.getX());
		assertEquals(-3400, back.getY());
		assertEquals("M-1", back.getUuid());
		// a route's way point (marker type 1) is no marker, and neither is one without uuid
		assertNull(GpxParser.importMarker(gpx.replace("<markerType>0<", "<markerType>1<")));
		assertNull(GpxParser.importMarker(gpx.replace("<uuid>M-1</uuid>", "")));
		// A marker with no uuid set cannot be exported, so export returns null.
		assertNull(GpxParser.exportMarker(new GeoIcon(0, 0, -1, R.drawable.icon_, "new", "")));

		Route route = new Route(-1);
		route.setName("Bay");
		route.setUuid("R-1");
		for (int i = 1; i <= 2; i++) {
			// Point i sits at (10 i, 20 i), so the second point read back has x = 20 and uuid W-2.
			WayPoint wp = new WayPoint(10 * i, 20 * i, -1, i);
			wp.setUuid("W-" + i);
			route.addPoint(wp, null);
		}
		gpx = GpxParser.exportRoute(route);
		// Each exported way point is named after the route with "wp" and a two-digit index, here
		// "Bay" + "wp01".
		assertTrue(gpx.contains("<name>Baywp01</name>"));
		Route read = GpxParser.importRoute(gpx);
		assertEquals("Bay", read.getName());
		assertEquals(2, read.getPointCount());
		assertEquals(20, read.getPoints().get(1).getX());
		assertEquals("W-2", read.getPoints().get(1).getUuid());
		assertTrue(!read.temp && !read.isInEditMode());
		// a point not yet stored (no uuid) keeps the whole route from being sent
		route.addPoint(new WayPoint(50, 60, -1, 3), null);
		assertNull(GpxParser.exportRoute(route));
	}

	@Test
	public void photoAndTrackGpxRules() throws Exception {
		// The small picture is found by adding "_small.jpg" to the photo path. It is deleted after
		// export, so the bytes that reappear after import (checked below) must have travelled
		// inside the GPX.
		File photos = new File(ApplicationCommonPaths.photosPath);
		photos.mkdirs();
		byte[] jpeg = { 1, 2, 3, 4, 5, 6, 7 };
		Files.write(new File(photos, "IMG_7_small.jpg").toPath(), jpeg);
		GeoPhoto photo = new GeoPhoto(100, 200, 1850.0, -1, R.drawable.camera_black_, "Summit", "", photos + "/IMG_7", "");
		photo.setUuid("P-1");
		String gpx = new String(Files.readAllBytes(GpxParser.exportPhoto(photo).toPath()), StandardCharsets.UTF_8);
		new File(photos, "IMG_7_small.jpg").delete();
		GeoPhoto back = (GeoPhoto) GpxParser.importGeoPhoto(gpx);
		assertEquals("Summit", back.getName());
		assertEquals(1850.0, back.getAltitude(), 0);
		assertEquals(photos + "/IMG_7", back.getPhotoPath());
		assertArrayEquals(jpeg, Files.readAllBytes(new File(photos, "IMG_7_small.jpg").toPath()));

		File ntf = new File(ApplicationCommonPaths.appPath, "run1.ntf");
		// Writes a two-point track file, plus a statistics file beside it that shares its base
		// name.
		Files.write(ntf.toPath(), "P 1000 100 200 1500 3 0 5 0\nP 2000 110 210 1490 3 0 5 0\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(ApplicationCommonPaths.appPath, "run1.nts").toPath(), "stats".getBytes(StandardCharsets.UTF_8));
		TrackItem track = new TrackItem(new Track(ntf.getPath(), 1, true));
		track.setName("Morning run");
		track.setUuid("T-1");
		gpx = GpxParser.exportTrack(track);
		TrackItem read = GpxParser.importTrack(gpx);
		assertEquals("Morning run", read.getName());
		assertEquals(2, read.getTrack().getPointCount());
		// The imported statistics are stored under the track's uuid, T-1.nts, next to the track
		// files.
		assertEquals("stats", new String(Files.readAllBytes(new File(ApplicationCommonPaths.appPath, "T-1.nts").toPath()), StandardCharsets.UTF_8));
		// a uuid that names a file outside the app's folder is refused, and so is a track without its statistics
		assertNull(GpxParser.importTrack(gpx.replace("<uuid>T-1</uuid>", "<uuid>../T-1</uuid>")));
		// The (?s) flag lets .* span line breaks, so the whole nts element is removed.
		assertNull(GpxParser.importTrack(gpx.replaceAll("(?s)<nts>.*</nts>", "")));
	}
}
