package it.brinotor.newsstand.store;

import android.os.Bundle;
import com.hcs.utils.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import it.brinotor.MainActivity;
import it.brinotor.map.NMainView;
import it.brinotor.quickInfo.ugc.ArticlesNetManager;

/**
 * Missing class, written from its callers (NOverlayView, CommonBase): the map of the news-stand
 * articles, one pin per place (articles at the same latitude/longitude share a pin). A pin's
 * balloon opens the articles in the store's NearbyArticlesSwitcherActivity.
 */
public class NearbyArticlesMapActivity extends MainActivity {

	/** The articles of one place: position, title of the first, and all of them. */
	public static class MetaInfoForArticle implements Serializable {
		private static final long serialVersionUID = 1L;

		public double lat;
		public double lng;
		public String title;
		/** The articles ({"id", "title", "url"} as maps). */
		public ArrayList<HashMap<String, String>> obj = new ArrayList<HashMap<String, String>>();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		new Thread(new Runnable() {
			public void run() {
				final HashMap<Pair<Double, Double>, MetaInfoForArticle> pins = groupByPlace(ArticlesNetManager.getArticles());
				runOnUiThread(new Runnable() {
					public void run() {
						NMainView main = mBase.getMainView();
						if (!isFinishing() && main != null && main.getOverlayView() != null && !pins.isEmpty())
							main.getOverlayView().setArticlePin(pins);
					}
				});
			}
		}).start();
	}

	static HashMap<Pair<Double, Double>, MetaInfoForArticle> groupByPlace(JSONArray articles) {
		HashMap<Pair<Double, Double>, MetaInfoForArticle> pins = new HashMap<Pair<Double, Double>, MetaInfoForArticle>();
		for (int i = 0; i < articles.length(); i++) {
			JSONObject a = articles.optJSONObject(i);
			if (a == null || !a.has("lat") || !a.has("lng"))
				continue;
			Pair<Double, Double> place = new Pair<Double, Double>(a.optDouble("lat"), a.optDouble("lng"));
			MetaInfoForArticle meta = pins.get(place);
			if (meta == null) {
				meta = new MetaInfoForArticle();
				meta.lat = place.first;
				meta.lng = place.second;
				meta.title = a.optString("title");
				pins.put(place, meta);
			}
			HashMap<String, String> article = new HashMap<String, String>();
			article.put("id", a.optString("id"));
			article.put("title", a.optString("title"));
			article.put("url", a.optString("url"));
			meta.obj.add(article);
		}
		return pins;
	}
}
