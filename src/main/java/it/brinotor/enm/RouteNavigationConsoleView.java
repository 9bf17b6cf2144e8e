package it.brinotor.enm;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import it.brinotor.map.RouteNavigationData;

/**
 * The console shown while a route is navigated: the target waypoint, distance and time to it
 * and its bearing, distance and time to the end of the route, the speed and the course over
 * ground, as last handed in by onDataChanged.
 */
public class RouteNavigationConsoleView extends LinearLayout {

	private int currentRouteId = -1;
	private final TextView waypoint;
	private final TextView toWaypoint;
	private final TextView toEnd;
	private final TextView motion;

	public RouteNavigationConsoleView(Context context) {
		this(context, null);
	}

	public RouteNavigationConsoleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.argb(220, 20, 20, 20));
		int pad = (int) (6 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		waypoint = cell(context, 20);
		toWaypoint = cell(context, 14);
		toEnd = cell(context, 14);
		motion = cell(context, 14);
		clear();
	}

	private TextView cell(Context context, int sp) {
		TextView t = new TextView(context);
		t.setTextColor(Color.WHITE);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		t.setGravity(Gravity.CENTER);
		addView(t, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return t;
	}

	private void clear() {
		waypoint.setText("WP -");
		toWaypoint.setText("--");
		toEnd.setText("--");
		motion.setText("--");
	}

	/** A new route resets what the console shows. */
	public void setCurrentRouteId(int routeId) {
		if (routeId != currentRouteId) {
			currentRouteId = routeId;
			clear();
		}
	}

	public int getCurrentRouteId() {
		return currentRouteId;
	}

	public void setWayPointNumber(int number) {
		waypoint.setText("WP " + number);
	}

	public void onDataChanged(RouteNavigationData data) {
		setWayPointNumber(data.getActiveWaypoint());
		String dist = data.getDistanceUnits() == null ? "" : " " + data.getDistanceUnits();
		String speed = data.getSpeedUnits() == null ? "" : " " + data.getSpeedUnits();
		toWaypoint.setText(String.format(Locale.getDefault(), "%.2f%s\n%s  %03.0f°", data.getDistanceToWaypoint(), dist,
				time(data.getTimeToWaypointSeconds()), data.getBrg()));
		toEnd.setText(String.format(Locale.getDefault(), "%.2f%s\n%s", data.getDistanceToEnd(), dist,
				time(data.getTimeToEndSeconds())));
		motion.setText(String.format(Locale.getDefault(), "%.1f%s\n%03.0f°", data.getSpeed(), speed, data.getCog()));
	}

	/** h:mm:ss, or --:-- for an unknown (negative) time. */
	private static String time(int seconds) {
		if (seconds < 0) {
			return "--:--";
		}
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}

	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}

	/** The height the console takes on screen, measured when not laid out yet. */
	public int getConsoleHeight() {
		if (getHeight() > 0) {
			return getHeight();
		}
		measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		return getMeasuredHeight();
	}
}
