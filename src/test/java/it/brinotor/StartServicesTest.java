package it.brinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.stubserver.TestServer;
import it.brinotor.target.TargetCostants;
import it.brinotor.utils.NetSyncConnectionChecker;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Crash reports, device id, token refresh and the network checker, as the start runs them. */
@RunWith(AppTestRunner.class)
public class StartServicesTest {

	/** An uncaught crash (ACRA) and the fake crash a deletion reports reach the server with their fields. */
	@Test
	public void crashesReachTheServersCrashLog() throws Exception {
		MainActivity main = Launch.until(MainActivity.class);
		// The crash is thrown on a separate thread so it reaches the uncaught-exception handler
		// instead of failing the test thread; join lets that thread finish before the crash log is
		// polled.
		Thread t = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("w1 crash on the slopes");
			}
		});
		t.start();
		t.join();
		Map<String, String> crash = awaitCrash("w1 crash on the slopes");
		assertEquals("Android", crash.get("platform"));
		assertEquals(main.getPackageName(), crash.get("PACKAGE_NAME"));
		assertEquals(GetToken.GETTOKENINSTANCE.getToken(), crash.get("token"));
		assertNotNull(crash.get("USER_CRASH_DATE"));

		// Deleting id -1 through the app's content provider is the case that produces a report
		// whose stack trace holds DeletingDBException.
		main.getContentResolver().delete(Uri.parse("content://it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider"),
				"_id=?", new String[] { "-1" });
		assertEquals("Android", awaitCrash("DeletingDBException").get("platform"));
	}

	/** The start sets the device id and gets a dropped token anew, which the server then takes. */
	@Test
	public void startRefreshesTheTokenForTheDeviceId() throws Exception {
		// Dropping the token first makes the launch fetch a new one; the loop then allows up to
		// 100 × 50 ms, about 5 s, for it to arrive.
		GetToken.GETTOKENINSTANCE.invalidateToken();
		Launch.until(MainActivity.class);
		for (int i = 0; i < 100 && GetToken.GETTOKENINSTANCE.getToken().isEmpty(); i++)
			Launch.idle(50);
		assertTrue(ApplicationCommonCostants.getDeviceId().matches("\\w{20,}"));
		assertEquals(200, status("/products?app=NavSkiEUFree&token=" + GetToken.GETTOKENINSTANCE.getToken()));
	}

	/** The network checker and the token's error path: online at the server stand-in, offline (and no token) where nothing answers. */
	@Test
	public void checkerAndTokenFollowTheServerAddress() throws Exception {
		Launch.until(MainActivity.class);
		assertTrue(new NetSyncConnectionChecker().isConnectionAvailable());
		String server = TargetCostants.BASE_URL;
		// Port 0 asks the system for a free port, and closing the socket leaves an address where
		// nothing listens, so connections to it are refused.
		ServerSocket free = new ServerSocket(0);
		TargetCostants.BASE_URL = "http://127.0.0.1:" + free.getLocalPort();
		free.close();
		try {
			assertFalse(new NetSyncConnectionChecker().isConnectionAvailable());
			GetToken.GETTOKENINSTANCE.invalidateToken();
			assertFalse(refresh());
			assertEquals("", GetToken.GETTOKENINSTANCE.getToken());
		} finally {
			TargetCostants.BASE_URL = server;
		}
		assertTrue(refresh());
		assertNotEquals("", GetToken.GETTOKENINSTANCE.getToken());
	}

	private static boolean refresh() throws InterruptedException {
		// The queue holds two entries, so either callback can add its answer without the add
		// failing on a full queue. If neither callback arrives within 15 s, poll returns null, and
		// unboxing that null to boolean throws NullPointerException.
		final BlockingQueue<Boolean> told = new ArrayBlockingQueue<Boolean>(2);
		GetToken.GETTOKENINSTANCE.refreshToken(new GetTokenInterface() {
			public void onGetTokenSucceed() {
				told.add(true);
			}

			public void onGetTokenError() {
				told.add(false);
			}
		});
		return told.poll(15, TimeUnit.SECONDS);
	}

	/**
	 * Makes up to 100 passes with 50 ms of idling between them. String.valueOf turns a report with
	 * no STACK_TRACE into the text "null" rather than throwing.
	 */
	private static Map<String, String> awaitCrash(String text) {
		for (int i = 0; i < 100; i++) {
			for (Map<String, String> m : TestServer.SERVER.crashLogs())
				if (String.valueOf(m.get("STACK_TRACE")).contains(text))
					return m;
			Launch.idle(50);
		}
		throw new AssertionError("no crash report with " + text);
	}

	private static int status(String path) throws Exception {
		// Uses whatever BASE_URL holds at call time and disconnects in finally, even when reading
		// the status throws.
		HttpURLConnection c = (HttpURLConnection) new URL(TargetCostants.BASE_URL + path).openConnection();
		try {
			return c.getResponseCode();
		} finally {
			c.disconnect();
		}
	}
}
