/*
 * Keeps the opened articles as a JSON array string in private preferences and lists their titles.
 * Other screens call openArticle: it first rewrites the stored array with the article at the front
 * and any older copy with the same id dropped, then asks the system to view the article's url.
 * onResume reloads the array every time, so an article opened from this list moves to the top when
 * the screen returns.
 */
package it.brinotor.newsstand.library;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import it.brinotor.resources.R;

/**
 * Missing class, written from its callers (CommonBase, after an article category result): the
 * user's library, the news-stand articles opened before (kept in the preferences, newest first).
 * A tap opens the article again.
 */
public class LibraryActivity extends ListActivity {

	private static final String TAG = "LibraryActivity";
	private static final String PREFS = "newsstand_library";
	private static final String KEY = "articles";

	private final List<JSONObject> articles = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.newsstand_library);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before reloading so each index in articles still matches its adapter row.
		articles.clear();
		List<String> titles = new ArrayList<String>();
		JSONArray stored = load(this);
		for (int i = 0; i < stored.length(); i++) {
			JSONObject a = stored.optJSONObject(i);
			if (a != null) {
				articles.add(a);
				titles.add(a.optString("title"));
			}
		}
		// An empty library shows one placeholder row while articles stays empty, so
		// onListItemClick ignores a tap on it.
		if (titles.isEmpty())
			titles.add(getString(R.string.newsstand_empty));
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position < articles.size())
			openArticle(this, articles.get(position));
	}

	/** Opens the article's page and keeps the article at the top of the library. */
	public static void openArticle(Context context, JSONObject article) {
		addToLibrary(context, article);
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(article.optString("url"))));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No viewer for " + article.optString("url"), e);
		}
	}

	static void addToLibrary(Context context, JSONObject article) {
		JSONArray stored = load(context);
		JSONArray updated = new JSONArray();
		updated.put(article);
		// Example: stored [B, A] and A opened gives [A, B]; articles without an id all share the
		// empty id, so only the newest of them is kept.
		String id = article.optString("id");
		for (int i = 0; i < stored.length(); i++) {
			JSONObject a = stored.optJSONObject(i);
			if (a != null && !id.equals(a.optString("id")))
				updated.put(a);
		}
		prefs(context).edit().putString(KEY, updated.toString()).commit();
	}

	private static JSONArray load(Context context) {
		try {
			return new JSONArray(prefs(context).getString(KEY, "[]"));
		} catch (JSONException e) {
			// Unreadable stored text acts as an empty library, and the next addToLibrary
			// overwrites it.
			return new JSONArray();
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
