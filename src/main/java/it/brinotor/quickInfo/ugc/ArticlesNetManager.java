package it.brinotor.quickInfo.ugc;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.map.ArticleInfo;
import it.brinotor.target.TargetCostants;

/**
 * Missing class, written from its callers (NOverlayView quick info): asks the server
 * (GET TargetCostants.BASE_URL/articles/near) for the news-stand articles placed within radius map
 * units of (x, y). The answer is a JSON array of {"id", "x", "y"}; any failure gives no articles.
 * getArticles lists every article of the news stand (GET /articles).
 */
public class ArticlesNetManager {

	private static final String TAG = "ArticlesNetManager";
	private static final int TIMEOUT_MS = 5000;

	public static List<ArticleInfo> getArticlesIdNear(int x, int y, int radius) {
		List<ArticleInfo> found = new ArrayList<ArticleInfo>();
		try {
			JSONArray list = getJson("/articles/near?x=" + x + "&y=" + y + "&radius=" + radius + "&");
			for (int i = 0; i < list.length(); i++) {
				JSONObject a = list.getJSONObject(i);
				found.add(new ArticleInfo(a.getString("id"), a.getInt("x"), a.getInt("y")));
			}
		} catch (Exception e) {
			Log.w(TAG, "No articles near " + x + "," + y + ": " + e);
		}
		return found;
	}

	/**
	 * Every article of the news stand: {"id", "title", "url", "lat", "lng"} objects (lat/lng in
	 * degrees). Empty when the server cannot be reached. Not for the UI thread.
	 */
	public static JSONArray getArticles() {
		try {
			return getJson("/articles?");
		} catch (Exception e) {
			Log.w(TAG, "No articles: " + e);
			return new JSONArray();
		}
	}

	/** GETs pathAndQuery (ending in '?' or '&') plus the token and parses the JSON array answer. */
	private static JSONArray getJson(String pathAndQuery) throws Exception {
		URL url = new URL(TargetCostants.BASE_URL + pathAndQuery + "token="
				+ java.net.URLEncoder.encode(String.valueOf(GetToken.GETTOKENINSTANCE.getToken()), "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setConnectTimeout(TIMEOUT_MS);
		c.setReadTimeout(TIMEOUT_MS);
		try {
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new java.io.IOException("HTTP " + c.getResponseCode());
			InputStream in = c.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
			in.close();
			return new JSONArray(buf.toString("UTF-8"));
		} finally {
			c.disconnect();
		}
	}
}
