/*
 * Searches the engine as the user types in the hosting group's search field, lists each place
 * found with its distance from the centre passed in the intent, and hands the picked place back
 * with result code 3. Each text change starts a worker thread that calls runSearch. Its answer is
 * posted back to the UI thread and shown only if that text is still the latest in pendingText.
 * Subclasses override search and runSearch to send other queries through the same list and pick
 * path.
 */
package it.brinotor.digitalSearch;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import it.brinotor.BrinotorApplication;
import it.brinotor.CommonBase;
import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

/**
 * Missing class, written from its callers (SearchActivityGroup): the text search. It runs the
 * engine's search (NavManager over its SearchModule) for the text of the group's search field as it
 * is typed, lists the places found with their distance from the search centre, and returns the one
 * picked to the map with result code 3 (the extras CommonBase.moveTo reads).
 */
public class NewDigitalSearch extends ListActivity {

	/** One place found: a "name:::category:::x:::y:::categoryId:::chart:::url" record of the engine. */
	protected static class Result {
		String name, category, url;
		int x, y, categoryId;
		float distance;

		/**
		 * Splits on ":::". Fewer than four fields, or a non-numeric x, y or category id, gives
		 * null, and callers skip it. Missing fields default to category id -1 and url "". For
		 * example, "Marina:::Port:::10:::20" gives x 10, y 20, categoryId -1 and url "". Field
		 * index 5 is never read.
		 */
		static Result parse(String record) {
			if (record == null)
				return null;
			String[] f = record.split(":::");
			if (f.length < 4)
				return null;
			try {
				Result r = new Result();
				r.name = f[0];
				r.category = f[1];
				r.x = Integer.parseInt(f[2].trim());
				r.y = Integer.parseInt(f[3].trim());
				r.categoryId = f.length > 4 ? Integer.parseInt(f[4].trim()) : -1;
				r.url = f.length > 6 ? f[6] : "";
				return r;
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	protected int centerX, centerY;
	private ArrayAdapter<Result> resultsAdapter;
	private volatile String pendingText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			// The "centerX" extra wins; without it "mCenterX" is used, and 0 when neither is
			// present.
			centerX = b.getInt("centerX", b.getInt("mCenterX"));
			centerY = b.getInt("centerY", b.getInt("mCenterY"));
		}
		// Rows use the two-line system layout. getView overwrites the text ArrayAdapter put into
		// text1 with the name, and fills text2 with the category and the formatted distance.
		resultsAdapter = new ArrayAdapter<Result>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				Result r = getItem(position);
				TextView t1 = (TextView) row.findViewById(android.R.id.text1);
				TextView t2 = (TextView) row.findViewById(android.R.id.text2);
				t1.setText(r.name);
				t1.setTextColor(Color.BLACK);
				t2.setText(r.category + "  " + Utils.getDistanceText(r.distance, SettingsData.getInstance(NewDigitalSearch.this)));
				t2.setTextColor(Color.DKGRAY);
				return row;
			}
		};
		setListAdapter(resultsAdapter);
		getListView().setBackgroundColor(Color.WHITE);
		getListView().setCacheColorHint(Color.WHITE);

		EditText field = getSearchField();
		if (field != null) {
			field.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					search(s.toString().trim());
				}
			});
			// Text already in the field when the screen opens is searched at once, because the
			// watcher only fires on later edits.
			if (field.getText().length() > 0)
				search(field.getText().toString().trim());
		}
	}

	/** The field whose text is searched: the search field of the hosting SearchActivityGroup. */
	protected EditText getSearchField() {
		Activity parent = getParent();
		return parent == null ? null : (EditText) parent.findViewById(R.id.searchText);
	}

	/** Runs the search off the UI thread; only the answer for the latest text is shown. */
	protected void search(final String text) {
		// pendingText is set before any thread starts, so an answer still running for older text
		// is dropped. Empty text clears the list at once without calling the engine.
		pendingText = text;
		if (text.length() == 0) {
			showResults(new ArrayList<Result>());
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Result> found = runSearch(text);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// If "ma" and then "mar" are typed quickly and the "ma" answer arrives
						// last, it is discarded because pendingText is "mar".
						if (text.equals(pendingText))
							showResults(found);
					}
				});
			}
		}).start();
	}

	/** The engine's text search over all installed charts. */
	protected List<Result> runSearch(String text) {
		NavManager nav = BrinotorApplication.getAppConfig().getNavManager();
		nav.getSearchObject();
		List<Result> found = new ArrayList<Result>();
		// The search and the reads by index happen under the engine's search lock, so no other
		// search can replace the result set between syncSearch and the reads.
		synchronized (NavManager.mSemSearch) {
			int n = nav.syncSearch(text, NavManager.fullSearch);
			for (int i = 0; i < n; i++) {
				Result r = Result.parse(nav.syncGetSearchNameAtIndex(i));
				if (r != null)
					found.add(r);
			}
		}
		return found;
	}

	protected void showResults(List<Result> found) {
		// Distances are measured from the centre read in onCreate, here on the UI thread, before
		// the list is refilled.
		for (Result r : found)
			r.distance = NavManager.syncGetDistance(centerX, centerY, r.x, r.y);
		resultsAdapter.clear();
		for (Result r : found)
			resultsAdapter.add(r);
		resultsAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Result r = (Result) l.getItemAtPosition(position);
		Bundle b = new Bundle();
		b.putString("name", r.name);
		b.putString("cat", r.category);
		b.putInt("catId", r.categoryId);
		b.putString("url", r.url);
		b.putInt("X", r.x);
		b.putInt("Y", r.y);
		b.putInt("iconid", it.brinotor.common.Utils.findIconIdForCat(r.categoryId, r.category, 0));
		CommonBase.setIconBitmap(null);
		Intent data = new Intent();
		data.putExtras(b);
		// When hosted by a group, the result is set on the group and the group finishes, so the
		// group's caller receives it.
		Activity target = getParent() != null ? getParent() : this;
		target.setResult(3, data);
		target.finish();
	}

}
