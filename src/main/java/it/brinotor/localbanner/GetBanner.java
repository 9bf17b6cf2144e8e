/*
 * Fetches a banner text for a location from the server on a background HandlerThread and shows it
 * as a long Toast. startThread must run before getBanner, which posts request onto that thread.
 * request saves the client's cookies to shared preferences after every answer, and
 * restoreCookieStore loads them back into the client. quit stops the thread and drops the
 * activity, after which show and the cookie methods do nothing.
 */
package it.brinotor.localbanner;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.Toast;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.target.TargetCostants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the app's server (GET BASE_URL/banner) on a worker thread for the banner of the place where
 * the user is, and shows its text. The server's cookies are kept between requests and runs.
 */
public class GetBanner {

	private static final String TAG = "GetBanner";
	private static final String PREFS = "BRINOTOR_BANNER_COOKIES";

	private Activity activity;
	private HandlerThread thread;
	private Handler handler;
	private final DefaultHttpClient client = new DefaultHttpClient();

	public GetBanner(Activity activity) {
		this.activity = activity;
		// Connect and read both time out after 10 s, so a dead network ends in the IOException
		// branch instead of holding the worker thread.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
	}

	public void setContext(Activity activity) {
		this.activity = activity;
	}

	/** Puts the cookies saved by the last run back into the client. */
	public void restoreCookieStore() {
		Activity a = activity;
		if (a == null)
			return;
		SharedPreferences prefs = a.getSharedPreferences(PREFS, 0);
		client.getCookieStore().clear();
		for (String name : prefs.getAll().keySet()) {
			// Each entry holds domain, path and value joined by newlines; the limit of 3 keeps any
			// newline inside the value, and entries with fewer parts are skipped.
			String[] v = prefs.getString(name, "").split("\n", 3);
			if (v.length < 3)
				continue;
			BasicClientCookie cookie = new BasicClientCookie(name, v[2]);
			cookie.setDomain(v[0]);
			cookie.setPath(v[1]);
			client.getCookieStore().addCookie(cookie);
		}
	}

	private void saveCookieStore() {
		Activity a = activity;
		if (a == null)
			return;
		// Clearing first makes the preferences mirror the client's store, so cookies the client no
		// longer holds disappear from them too.
		SharedPreferences.Editor e = a.getSharedPreferences(PREFS, 0).edit().clear();
		for (Cookie c : client.getCookieStore().getCookies())
			e.putString(c.getName(), c.getDomain() + "\n" + (c.getPath() == null ? "/" : c.getPath()) + "\n" + c.getValue());
		e.commit();
	}

	public synchronized void startThread() {
		if (thread == null) {
			thread = new HandlerThread(TAG);
			thread.start();
			handler = new Handler(thread.getLooper());
		}
	}

	/** Asks for the banner of the location; nothing happens before startThread or without a location. */
	public synchronized void getBanner(final Location location) {
		if (handler == null || location == null)
			return;
		handler.post(new Runnable() {
			public void run() {
				request(location);
			}
		});
	}

	private void request(Location location) {
		try {
			// The language is upper-cased with Locale.US so that "it" becomes "IT" whatever case
			// rules the device locale has.
			String url = TargetCostants.BASE_URL + "/banner?token="
					+ URLEncoder.encode(GetToken.GETTOKENINSTANCE.getToken(), "UTF-8") + "&lat=" + location.getLatitude()
					+ "&lon=" + location.getLongitude() + "&lang=" + Locale.getDefault().getLanguage().toUpperCase(Locale.US);
			HttpResponse response = client.execute(new HttpGet(url));
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? "" : read(response.getEntity().getContent());
			// Cookies are persisted on every answer, error statuses included, before the status
			// decides anything.
			saveCookieStore();
			if (status == 401) {
				// A 401 only renews the token; the banner is asked for again only by a later
				// getBanner call.
				GetToken.GETTOKENINSTANCE.invalidateToken();
				GetToken.GETTOKENINSTANCE.refreshToken();
			} else if (status == 200) {
				show(new JSONObject(body).getString("text"));
			}
		} catch (IOException e) {
			Log.w(TAG, "banner request failed: " + e);
		} catch (JSONException e) {
			Log.w(TAG, "banner answer not understood: " + e);
		}
	}

	private void show(final String text) {
		// Read once into a local so a concurrent quit cannot null the activity between the check
		// and the post.
		final Activity a = activity;
		if (a == null || text.length() == 0)
			return;
		a.runOnUiThread(new Runnable() {
			public void run() {
				if (!a.isFinishing())
					Toast.makeText(a, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[2048];
			int n;
			while ((n = in.read(b)) >= 0)
				out.write(b, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public synchronized void quit() {
		if (thread != null) {
			// Quitting the looper drops requests not yet run; a later startThread builds a fresh
			// thread.
			thread.quit();
			thread = null;
			handler = null;
		}
		activity = null;
	}
}
