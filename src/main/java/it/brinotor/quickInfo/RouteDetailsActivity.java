package it.brinotor.quickInfo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import it.brinotor.settings.SettingsData;
import java.util.Vector;

import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

/**
 * Missing class, written from its callers (CommonBase, route details without the navigation
 * module): the waypoints of the route "dbId" with the length of each leg and the total, the leg
 * "activeleg" marked. Picking a waypoint returns it as the new target (result 100, "activeLeg").
 */
public class RouteDetailsActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		GeoItems item = Utils.buildGenericItemFromId(this, b.getInt("dbId", -1));
		if (!(item instanceof Route)) {
			finish();
			return;
		}
		Route route = (Route) item;
		int activeLeg = b.getInt("activeleg", -1);
		Vector<WayPoint> points = route.getPoints();
		List<String> rows = new ArrayList<String>();
		float total = 0;
		for (int i = 0; i < points.size(); i++) {
			WayPoint p = points.elementAt(i);
			float leg = 0;
			if (i > 0) {
				WayPoint prev = points.elementAt(i - 1);
				// in nautical miles, shown in the user's units
				leg = NavManager.syncGetDistance(prev.getX(), prev.getY(), p.getX(), p.getY());
				total += leg;
			}
			rows.add((i == activeLeg ? "> " : "") + (i + 1) + "  " + Utils.getDistanceText(leg, SettingsData.getInstance(this)));
		}
		setTitle(route.getName() + "  " + Utils.getDistanceText(total, SettingsData.getInstance(this)));
		if (rows.isEmpty())
			rows.add(getString(R.string.norouteavailable));
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (getString(R.string.norouteavailable).equals(l.getItemAtPosition(position)))
			return;
		Intent data = new Intent();
		data.putExtra("activeLeg", position);
		setResult(100, data);
		finish();
	}
}
