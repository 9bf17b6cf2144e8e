/*
 * Lists the saved routes like RouteSearch, but each row also carries a subtitle with the route's
 * waypoint count and total length.
 */
package it.brinotor.digitalSearch.route;

import it.brinotor.common.Utils;
import it.brinotor.settings.SettingsData;
import java.util.Vector;

import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;
import it.brinotor.common.WayPoint;
import it.brinotor.nativelib.NavManager;
import it.brinotor.quickInfo.QuickInfoAdapter;

/**
 * Missing class, written from its callers (CommonBase.openRoutesArchive with the navigation
 * module): the route archive whose rows also give each route's waypoints and length.
 */
public class AdvancedRouteSearch extends RouteSearch {

	@Override
	protected void initAdapter(Boolean forceAdapterInit) {
		if (forceAdapterInit || adapter == null) {
			// The adapter is rebuilt only when forced or not made yet. The subtitle sums the
			// engine distances between consecutive waypoints: three waypoints with legs 1.2 and
			// 0.8 give "3 WP " plus 2.0 formatted in the settings' unit. A route with one waypoint
			// or none gives length 0.
			adapter = new QuickInfoAdapter(getObjects(), true, this, this, scale) {
				@Override
				protected String getSubtitle(GeoItems item) {
					if (!(item instanceof Route))
						return null;
					Vector<WayPoint> points = ((Route) item).getPoints();
					float length = 0;
					for (int i = 1; i < points.size(); i++)
						length += NavManager.syncGetDistance(points.elementAt(i - 1).getX(),
								points.elementAt(i - 1).getY(), points.elementAt(i).getX(), points.elementAt(i).getY());
					return points.size() + " WP  " + Utils.getDistanceText(length, SettingsData.getInstance(AdvancedRouteSearch.this));
				}
			};
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
}
