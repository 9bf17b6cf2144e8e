package it.brinotor.enm.routedetails;

import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Vector;

import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.nativelib.NavManager;
import it.brinotor.quickInfo.AdvancedRouteDetails;
import it.brinotor.resources.R;

/**
 * The details of a route: its editable name, its legs with their lengths (the active leg
 * marked), and a footer with the total length and what is left from the active leg, in the
 * distance unit of the settings. Buttons share the route and go back to the map; a check box
 * keeps whether navigation starts from the GPS position.
 */
public class RouteDetailsView extends ScrollView {

	private final RouteDetailsContainer container;
	private Route route;
	private final EditText nameEdit;
	private final LinearLayout legs;
	private final TextView footer;

	public RouteDetailsView(RouteDetailsContainer container, Route route) {
		super(container.getContext());
		this.container = container;
		this.route = route;
		float density = container.getDisplayMetrics().density;
		int pad = (int) (8 * density);

		LinearLayout column = new LinearLayout(getContext());
		column.setOrientation(LinearLayout.VERTICAL);
		column.setPadding(pad, pad, pad, pad);
		column.setBackgroundColor(Color.WHITE);
		addView(column);

		column.addView(label(container.getResourceString(R.string.route), 18));
		nameEdit = new EditText(getContext());
		nameEdit.setSingleLine();
		nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		column.addView(nameEdit);

		legs = new LinearLayout(getContext());
		legs.setOrientation(LinearLayout.VERTICAL);
		column.addView(legs);

		footer = label("", 16);
		column.addView(footer);

		CheckBox fromGps = new CheckBox(getContext());
		fromGps.setText(container.getResourceString(R.string.start_from_gps));
		fromGps.setTextColor(Color.BLACK);
		fromGps.setChecked(container.getStartFromGpsStatus());
		fromGps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton b, boolean isChecked) {
				RouteDetailsView.this.container.setStartFromGpsStatus(isChecked);
			}
		});
		column.addView(fromGps);

		LinearLayout buttons = new LinearLayout(getContext());
		Button share = new Button(getContext());
		share.setText(container.getResourceString(R.string.share));
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RouteDetailsView.this.container.share();
			}
		});
		Button map = new Button(getContext());
		map.setText(container.getResourceString(R.string.map));
		map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateRouteName();
				RouteDetailsView.this.container.finishWithResult(AdvancedRouteDetails.BACKTOMAP);
			}
		});
		buttons.addView(share, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(map, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		column.addView(buttons);

		updateRouteInfo();
		updateFooterInfo();
	}

	private TextView label(String text, int sp) {
		TextView t = new TextView(getContext());
		t.setText(text);
		t.setTextColor(Color.BLACK);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		return t;
	}

	/** Shows another route (the tablet panel follows the route being navigated). */
	public void setRoute(Route route) {
		this.route = route;
		updateRouteInfo();
		updateFooterInfo();
	}

	/** The name as edited, trimmed. */
	public String getRouteName() {
		return nameEdit.getText().toString().trim();
	}

	/** Puts a non-empty edited name into the route. */
	public void updateRouteName() {
		String name = getRouteName();
		if (route != null && name.length() > 0) {
			route.setName(name);
		}
	}

	/** The engine's nautical miles in the user's units, as the rest of the app shows them. */
	private String distance(float nauticalMiles) {
		return Utils.getDistanceText(nauticalMiles, container.getSettings());
	}

	private float legLength(Vector<WayPoint> points, int i) {
		WayPoint a = points.elementAt(i - 1);
		WayPoint b = points.elementAt(i);
		return NavManager.syncGetDistance(a.getX(), a.getY(), b.getX(), b.getY());
	}

	/** The name and one row per leg; the active leg is in bold blue. */
	public void updateRouteInfo() {
		legs.removeAllViews();
		if (route == null) {
			return;
		}
		nameEdit.setText(route.getName());
		Vector<WayPoint> points = route.getPoints();
		int active = container.getActiveLeg();
		synchronized (points) {
			for (int i = 1; i < points.size(); i++) {
				String name = points.elementAt(i).getName();
				TextView row = label((name == null || name.length() == 0 ? "WP " + i : name) + "   "
						+ distance(legLength(points, i)), 15);
				if (i == active) {
					row.setTextColor(Color.rgb(2, 115, 225));
					row.setTypeface(null, android.graphics.Typeface.BOLD);
				}
				legs.addView(row);
			}
		}
	}

	/** Total length, and the length left from the start of the active leg. */
	public void updateFooterInfo() {
		if (route == null) {
			footer.setText("");
			return;
		}
		Vector<WayPoint> points = route.getPoints();
		float total = 0;
		float left = 0;
		int active = Math.max(1, container.getActiveLeg());
		synchronized (points) {
			for (int i = 1; i < points.size(); i++) {
				float d = legLength(points, i);
				total += d;
				if (i >= active) {
					left += d;
				}
			}
		}
		footer.setText(container.getResourceString(R.string.total_distance) + ": " + distance(total) + "\n"
				+ "-> " + distance(left));
	}
}
