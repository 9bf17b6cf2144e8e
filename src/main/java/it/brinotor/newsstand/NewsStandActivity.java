package it.brinotor.newsstand;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.newsstand.store.StoreActivity;
import it.brinotor.quickInfo.ugc.ArticlesNetManager;
import it.brinotor.resources.R;

/**
 * Missing class, written from its callers (MenuActivity, CommonBase): the news stand. It lists
 * the articles the server offers (ArticlesNetManager.getArticles), under two entries that open
 * the library (articles read before) and the map of the articles near the places they tell of.
 * A tap on an article opens it and keeps it in the library.
 */
public class NewsStandActivity extends ListActivity {

	private static final int LIBRARY = 0, NEARBY = 1, FIRST_ARTICLE = 2;

	private final List<JSONObject> articles = new ArrayList<JSONObject>();
	private ArrayAdapter<String> rows;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.newsstand);
		rows = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		rows.add(getString(R.string.newsstand_library));
		rows.add(getString(R.string.newsstand_nearby));
		setListAdapter(rows);
		new Thread(new Runnable() {
			public void run() {
				final JSONArray list = ArticlesNetManager.getArticles();
				runOnUiThread(new Runnable() {
					public void run() {
						for (int i = 0; i < list.length(); i++) {
							JSONObject a = list.optJSONObject(i);
							if (a != null) {
								articles.add(a);
								rows.add(a.optString("title"));
							}
						}
						rows.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position == LIBRARY)
			startActivity(new Intent(this, LibraryActivity.class));
		else if (position == NEARBY)
			startActivity(new Intent(this, StoreActivity.class));
		else
			LibraryActivity.openArticle(this, articles.get(position - FIRST_ARTICLE));
	}
}
