package it.brinotor.quickInfo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import it.brinotor.CommonBase;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Utils;
import it.brinotor.resources.R;

/**
 * Missing class, written from its callers (NOverlayView.doGCQuickInfoWithCoords): what lies at a
 * tapped map point. It lists the engine's places ("QuickInfo": '|'-separated
 * "name:::category:::x:::y:::categoryId:::chart:::url" records), the user's stored items there
 * ("OverInfo": database ids, '|'-separated, ending in -1), the nearby articles ("articles"), and
 * a row to navigate to the point ("XCoord", "YCoord"). A place or item is returned with result 3
 * (shown on the map), the articles with 12 (library), the navigation row with 4.
 */
public class QuickInfoActivity extends ListActivity {

	private static final int PLACE = 0, ITEM = 1, ARTICLES = 2, NAVIGATE = 3;

	/** One row: its kind and what it returns. */
	private static class Row {
		final int kind;
		final String label;
		final Bundle extras;

		Row(int kind, String label, Bundle extras) {
			this.kind = kind;
			this.label = label;
			this.extras = extras;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	private final List<Row> rows = new ArrayList<Row>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		String location = b.getString("location");
		setTitle(location != null ? location : getString(R.string.qi_title));
		addPlaces(b.getString("QuickInfo"));
		addItems(b.getString("OverInfo"));
		Object[] articles = (Object[]) b.getSerializable("articles");
		if (articles != null && articles.length > 0)
			rows.add(new Row(ARTICLES, getString(R.string.number_articles_available, articles.length), new Bundle()));
		Bundle nav = new Bundle();
		nav.putInt("X", b.getInt("XCoord"));
		nav.putInt("Y", b.getInt("YCoord"));
		rows.add(new Row(NAVIGATE, getString(R.string.qi_navigate), nav));
		setListAdapter(new ArrayAdapter<Row>(this, android.R.layout.simple_list_item_1, rows));
	}

	private void addPlaces(String info) {
		if (info == null)
			return;
		StringTokenizer st = new StringTokenizer(info, "|");
		while (st.hasMoreTokens()) {
			String[] f = st.nextToken().split(":::");
			if (f.length < 4)
				continue;
			try {
				Bundle e = new Bundle();
				e.putString("name", f[0]);
				e.putString("cat", f[1]);
				e.putInt("X", Integer.parseInt(f[2].trim()));
				e.putInt("Y", Integer.parseInt(f[3].trim()));
				int catId = f.length > 4 ? Integer.parseInt(f[4].trim()) : -1;
				e.putInt("catId", catId);
				e.putString("url", f.length > 6 ? f[6] : "");
				e.putInt("iconid", Utils.findIconIdForCat(catId, f[1], 0));
				rows.add(new Row(PLACE, f[0] + (f[1].length() > 0 ? " (" + f[1] + ")" : ""), e));
			} catch (NumberFormatException ex) {
				// not a place record
			}
		}
	}

	private void addItems(String ids) {
		if (ids == null)
			return;
		StringTokenizer st = new StringTokenizer(ids, "|");
		while (st.hasMoreTokens()) {
			int id;
			try {
				id = Integer.parseInt(st.nextToken().trim());
			} catch (NumberFormatException e) {
				continue;
			}
			if (id <= 0)
				continue;
			GeoItems item = Utils.buildGenericItemFromId(this, id);
			if (item == null)
				continue;
			Bundle e = new Bundle();
			e.putString("name", item.getName());
			e.putInt("X", item.getX());
			e.putInt("Y", item.getY());
			e.putInt("iconid", item.getIconId());
			e.putInt("dbId", item.dbId);
			rows.add(new Row(ITEM, item.getName(), e));
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Row row = rows.get(position);
		Intent data = new Intent();
		data.putExtras(row.extras);
		CommonBase.setIconBitmap(null);
		switch (row.kind) {
		case ARTICLES:
			setResult(12, data);
			break;
		case NAVIGATE:
			setResult(4, data);
			break;
		default:
			setResult(3, data);
			break;
		}
		finish();
	}
}
