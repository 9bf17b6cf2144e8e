package it.brinotor.newsstand.store;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import it.brinotor.newsstand.library.LibraryActivity;

/**
 * Missing class, written from its callers (NOverlayView article balloon): the articles of one
 * place ("index_articles_list", the pin's MetaInfoForArticle.obj; "index_type" 7 = nearby
 * articles). A tap opens the article and keeps it in the library.
 */
public class NearbyArticlesSwitcherActivity extends ListActivity {

	private List<HashMap<String, String>> articles = new ArrayList<HashMap<String, String>>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Object list = getIntent().getSerializableExtra("index_articles_list");
		if (list instanceof List)
			articles = (List<HashMap<String, String>>) list;
		List<String> titles = new ArrayList<String>();
		for (HashMap<String, String> a : articles)
			titles.add(a.get("title"));
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		LibraryActivity.openArticle(this, new JSONObject(articles.get(position)));
	}
}
