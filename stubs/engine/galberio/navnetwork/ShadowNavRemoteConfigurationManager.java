// Stand-in for the native engine libnavnative: the remote configuration request. It asks the
// app's server (GET <server>remote_configuration with the parameters handed in) for lines
// "key=value" and hands them back as the flat [key, value, ...] vector through
// handleRemoteConfiguration, status 2 when completed, 3 with the HTTP code (or 18, connection
// problem) otherwise.
package galberio.navnetwork;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import galberio.EngineStandIn;

@Implements(NavRemoteConfigurationManager.class)
public class ShadowNavRemoteConfigurationManager {
	static final int COMPLETED = 2, FAILED = 3;
	@RealObject
	private NavRemoteConfigurationManager real;
	private int requests;

	private static String enc(String s) throws java.io.UnsupportedEncodingException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	@Implementation
	protected int init(final String inServerAddress, final String inAppName, final String inAppToken,
			final String inAppVersion, final String inLanguage, final String inOsVersion) {
		final int reqID = ++requests;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Vector<String> kv = new Vector<String>();
				int status = FAILED, err = NavNetworkCodes.DWNLMGR_STATUS_CODE.eCONNECTION_PROBLEM;
				try {
					URL url = new URL(inServerAddress + "remote_configuration?appname=" + enc(inAppName) + "&token="
							+ enc(inAppToken) + "&version=" + enc(inAppVersion) + "&language=" + enc(inLanguage)
							+ "&os=" + enc(inOsVersion));
					HttpURLConnection c = (HttpURLConnection) url.openConnection();
					c.setConnectTimeout(10000);
					c.setReadTimeout(10000);
					int code = c.getResponseCode();
					if (code == 200) {
						try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
							String line;
							while ((line = r.readLine()) != null) {
								int eq = line.indexOf('=');
								if (eq > 0) {
									kv.add(line.substring(0, eq).trim());
									kv.add(line.substring(eq + 1).trim());
								}
							}
						}
						status = COMPLETED;
						err = 0;
					} else {
						err = code;
					}
					c.disconnect();
				} catch (Exception e) {
					// connection problem
				}
				final int s = status, e = err;
				EngineStandIn.later(new Runnable() {
					@Override
					public void run() {
						real.handleRemoteConfiguration(reqID, s, e, kv);
					}
				});
			}
		}).start();
		return reqID;
	}

	@Implementation
	protected void free() {
	}
}
