package it.brinotor.applicationtoken;

import android.util.Log;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.BrinotorApplication;
import it.brinotor.target.TargetCostants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application (device) token every server request carries. It is asked from the server
 * (GET BASE_URL/token, see endpoints) on a worker thread; until then it is the empty string.
 */
public enum GetToken {
	GETTOKENINSTANCE;

	private static final String TAG = "GetToken";
	private static final int TIMEOUT_MS = 10000;

	private volatile String token = "";
	private volatile long expiresAtMs = 0;

	/** The last token received, or "" when there is none. */
	public String getToken() {
		return token;
	}

	public boolean isValid() {
		return token.length() > 0 && System.currentTimeMillis() < expiresAtMs;
	}

	/** Drops the token, e.g. after the server answered 401. */
	public void invalidateToken() {
		token = "";
		expiresAtMs = 0;
	}

	public void refreshToken() {
		refreshToken(null);
	}

	/**
	 * Tells the listener at once when the token is still valid; otherwise asks the server on a
	 * worker thread and tells the listener there, exactly once.
	 */
	public void refreshToken(final GetTokenInterface listener) {
		if (isValid()) {
			if (listener != null)
				listener.onGetTokenSucceed();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = requestToken();
				if (listener != null) {
					if (ok)
						listener.onGetTokenSucceed();
					else
						listener.onGetTokenError();
				}
			}
		}, "GetToken").start();
	}

	private synchronized boolean requestToken() {
		if (isValid())
			return true;
		String deviceId = ApplicationCommonCostants.getDeviceId();
		if (deviceId == null && BrinotorApplication.getAppContext() != null) {
			ApplicationCommonCostants.setDeviceId(BrinotorApplication.getAppContext());
			deviceId = ApplicationCommonCostants.getDeviceId();
		}
		HttpURLConnection conn = null;
		try {
			String url = TargetCostants.BASE_URL + "/token?app=NavSkiEUFreeAndroid&version="
					+ URLEncoder.encode(String.valueOf(BrinotorApplication.APP_VERSION), "UTF-8")
					+ "&deviceid=" + URLEncoder.encode(deviceId == null ? "" : deviceId, "UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "token request answered " + status);
				return false;
			}
			JSONObject answer = new JSONObject(read(conn.getInputStream()));
			String newToken = answer.getString("token");
			if (newToken.length() == 0)
				return false;
			expiresAtMs = System.currentTimeMillis() + answer.optLong("expires_in", 3600) * 1000L;
			token = newToken;
			return true;
		} catch (IOException e) {
			Log.w(TAG, "token request failed: " + e);
		} catch (JSONException e) {
			Log.w(TAG, "token answer not understood: " + e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return false;
	}

	static String read(InputStream in) throws IOException {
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
}
