package it.brinotor.quickInfo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.CommonBase;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.resources.R;

/**
 * Missing class, written from its callers (NOverlayView.doGCQuickInfoWithCoords): what lies at a
 * tapped map point. It lists the engine's places ("QuickInfo": '|'-separated
 * "name:::category:::x:::y:::categoryId:::chart:::url" records), the user's stored items there
 * ("OverInfo": database ids, '|'-separated, ending in -1), the nearby articles ("articles"), and
 * rows to navigate to the point ("XCoord", "YCoord"), to add a marker there (AddMarkerActivity)
 * and to add user content there. A place or item is returned with result 3 (shown on the map), the
 * articles with 12 (library), the navigation row with 4, a new marker with 3 as an item, new user
 * content with 43. A panoramic photo opens PanPhotoActivity.
 */
public class QuickInfoActivity extends ListActivity {

	private static final int PLACE = 0, ITEM = 1, ARTICLES = 2, NAVIGATE = 3, ADD_MARKER = 4, PANORAMA = 5, ADD_UGC = 6;

	/** The engine's category of panoramic photos. */
	public static final String PANORAMIC_PHOTO = "Panoramic photo";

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
		Bundle marker = new Bundle();
		marker.putInt("dbId", -1);
		marker.putInt("XCoord", b.getInt("XCoord"));
		marker.putInt("YCoord", b.getInt("YCoord"));
		rows.add(new Row(ADD_MARKER, getString(R.string.qi_add_marker), marker));
		if (getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0).getBoolean("UGC_ON", true)) {
			// user content at the point: the engine's empty object, sent with result 43
			Bundle ugc = new Bundle();
			ugc.putInt("x", b.getInt("XCoord"));
			ugc.putInt("y", b.getInt("YCoord"));
			ugc.putString("url", "");
			ugc.putString("data", NavManager.syncUgcGetEmptyInfos(0, 0));
			rows.add(new Row(ADD_UGC, getString(R.string.qi_add_ugc), ugc));
		}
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
				if (f[1].equals(PANORAMIC_PHOTO)) {
					// PanPhotoActivity's "Info": x|name|YES when the photo is on disk|file to draw
					File photo = new File(ApplicationCommonPaths.rootPath, f[0] + ".g1");
					e.putString("Info", f[2].trim() + "|" + f[0] + "|" + (photo.exists() ? "YES" : "NO") + "|" + photo.getAbsolutePath());
					rows.add(new Row(PANORAMA, f[0], e));
					continue;
				}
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
			if (item != null)
				rows.add(new Row(ITEM, item.getName(), itemExtras(item)));
		}
	}

	/** What an item row returns: moveTo shows the stored item (a photo with its picture). */
	private static Bundle itemExtras(GeoItems item) {
		Bundle e = new Bundle();
		e.putString("name", item.getName());
		e.putInt("X", item.getX());
		e.putInt("Y", item.getY());
		e.putInt("iconid", item.getIconId());
		e.putInt("dbId", item.dbId);
		e.putBoolean("photo", item instanceof GeoPhoto);
		return e;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Row row = rows.get(position);
		if (row.kind == ADD_MARKER) {
			startActivityForResult(new Intent(this, AddMarkerActivity.class).putExtras(row.extras), 1);
			return;
		} else if (row.kind == PANORAMA) {
			startActivity(new Intent(this, PanPhotoActivity.class).putExtras(row.extras));
			return;
		}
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
		case ADD_UGC:
			setResult(43, data);
			break;
		default:
			setResult(3, data);
			break;
		}
		finish();
	}

	/** AddMarkerActivity answers with the new marker's id as result code: it is shown as an item. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		GeoItems marker = resultCode > 0 ? Utils.buildGenericItemFromId(this, resultCode) : null;
		if (marker != null) {
			setResult(3, new Intent().putExtras(itemExtras(marker)));
			finish();
		}
	}
}
