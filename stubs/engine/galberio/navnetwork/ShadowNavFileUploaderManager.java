// Stand-in for the native engine libnavnative: the file uploader. It POSTs the file's bytes to
// baseUrl + serverPath (query parameter filename = the file's name) and tells the Java side the
// upload completed (HTTP 2xx) or failed with the HTTP code (0 when no answer came).
package galberio.navnetwork;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import galberio.EngineStandIn;

@Implements(NavFileUploaderManager.class)
public class ShadowNavFileUploaderManager {
	@RealObject
	private NavFileUploaderManager real;

	@Implementation
	protected void init(NavFileUploaderManager uploader) {
		real = uploader;
	}

	@Implementation
	protected boolean requestUpload(final String baseUrl, final String serverPath, final String localFile) {
		final File f = localFile == null ? null : new File(localFile);
		if (baseUrl == null || f == null || !f.isFile())
			return false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code = 0;
				try {
					String path = serverPath == null ? "" : serverPath;
					String sep = baseUrl.endsWith("/") || path.startsWith("/") || path.isEmpty() ? "" : "/";
					URL url = new URL(baseUrl + sep + path + (path.contains("?") ? "&" : "?") + "filename="
							+ URLEncoder.encode(f.getName(), "UTF-8"));
					HttpURLConnection c = (HttpURLConnection) url.openConnection();
					c.setConnectTimeout(10000);
					c.setReadTimeout(30000);
					c.setDoOutput(true);
					c.setRequestMethod("POST");
					c.setRequestProperty("Content-Type", "application/octet-stream");
					try (OutputStream out = c.getOutputStream()) {
						out.write(Files.readAllBytes(f.toPath()));
					}
					code = c.getResponseCode();
					c.disconnect();
				} catch (Exception e) {
					code = 0;
				}
				final int result = code;
				EngineStandIn.later(new Runnable() {
					@Override
					public void run() {
						if (result >= 200 && result < 300)
							EngineStandIn.call(real, "onUploadCompleted");
						else
							EngineStandIn.call(real, "onUploadFailed", result);
					}
				});
			}
		}).start();
		return true;
	}

	@Implementation
	protected void free() {
	}
}
