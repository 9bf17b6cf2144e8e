package it.brinotor.digitalSearch.route;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import java.util.Vector;

import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.FavouriteSearch;
import it.brinotor.quickInfo.QuickInfoAdapter;
import it.brinotor.resources.R;

/**
 * Missing class, written from its callers (CommonBase.openRoutesArchive): the archive of the saved
 * routes (TYPE 2 rows), newest first; routes can be checked and deleted as in the other archives.
 * The route picked is returned with result 5 and its database id in "ID", which makes it the
 * active route.
 */
public class RouteSearch extends FavouriteSearch {

	@Override
	protected int getTitleID() {
		return R.string.routes;
	}

	@Override
	protected Vector<GeoItems> getObjects() {
		Vector<GeoItems> routes = new Vector<GeoItems>();
		Cursor cur = getContentResolver().query(Uri.parse("content://" + GeoItems.AUTHORITY), null, "TYPE=2", null, null);
		if (cur == null)
			return routes;
		try {
			while (cur.moveToNext()) {
				Route r = Utils.buildRouteFromCursor(cur, this);
				if (r != null)
					routes.add(0, r);
			}
		} finally {
			cur.close();
		}
		return routes;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (!((QuickInfoAdapter.CellView) v).isActive())
			return;
		GeoItems route = (GeoItems) adapter.getItem(position);
		Intent data = new Intent();
		data.putExtra("ID", route.dbId);
		setResult(5, data);
		finish();
	}
}
