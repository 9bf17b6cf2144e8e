/*
 * Builds one tile of the grid once, in the constructor: a vertical box centred in the frame holds
 * a white title chosen by type, a larger value read from the resort and a grey no-data line, and a
 * translucent overlay is stacked on top of the box. Texts are set only at construction, so a
 * different resort needs a new widget. The overlay is kept INVISIBLE rather than GONE, so it stays
 * laid out and showing it is only a visibility change.
 */
package it.brinotor.myinfo;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Locale;

import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.myinfo.skiweather.SkiStationObject;
import it.brinotor.myinfo.skiweather.SkiWeatherObject;
import it.brinotor.resources.R;

/**
 * Missing class, written from its callers (MyInfoContainer): the widget of one MyInfoItem, a title
 * and the value the item type shows from the resort's snow report. Tide and current widgets without a
 * station show R.id.noDataAvailableTextView; R.id.EditFrame is the frame shown while dragged.
 * The tag holds the resort.
 */
public class WidgetFrameLayout extends MyInfoWidget {

	public MyInfoItem item;

	public WidgetFrameLayout(Context context, int type, String url, int x, int y, MyInfoItem item,
			NaviItemAppSkiResort resort) {
		super(context);
		this.item = item;
		setTag(resort);

		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER);
		// The box fills the whole frame, so its Gravity.CENTER centres title and value in the
		// tile, not just in a wrapped box.
		addView(box, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		TextView title = new TextView(context);
		title.setTextColor(Color.WHITE);
		title.setGravity(Gravity.CENTER);
		title.setText(titleFor(type));
		box.addView(title);

		TextView value = new TextView(context);
		value.setTextColor(Color.WHITE);
		value.setGravity(Gravity.CENTER);
		value.setTextSize(20);
		value.setText(valueFor(type, resort));
		box.addView(value);

		TextView noData = new TextView(context);
		noData.setId(R.id.noDataAvailableTextView);
		noData.setTextColor(Color.LTGRAY);
		noData.setGravity(Gravity.CENTER);
		noData.setText(R.string.no_data_available);
		// Only tide (2) and current (3) widgets with a null url show the message, e.g. type 2 with
		// no url is VISIBLE, while type 3 with a url or type 4 with none is GONE and takes no
		// space.
		noData.setVisibility((type == 2 || type == 3) && url == null ? View.VISIBLE : View.GONE);
		box.addView(noData);

		View editFrame = new View(context);
		editFrame.setId(R.id.EditFrame);
		editFrame.setBackgroundColor(0x4000A0FF);
		editFrame.setVisibility(View.INVISIBLE);
		// Added after the box, so FrameLayout draws it above the content; the 0x40 alpha lets the
		// tile show through it.
		addView(editFrame, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public MyInfoItem getItem() {
		return item;
	}

	private String titleFor(int type) {
		// getContext() needs the view already built, which holds because this runs after
		// super(context).
		Context c = getContext();
		switch (type) {
		case 0: return c.getString(R.string.widget_sunmoon);
		case 1: return c.getString(R.string.widget_wind);
		case 2: return c.getString(R.string.tides);
		case 3: return c.getString(R.string.currents);
		case 4: return c.getString(R.string.widget_lifts);
		case 5: return c.getString(R.string.widget_slopes);
		case 6: return c.getString(R.string.widget_weather);
		case 7: return c.getString(R.string.widget_snowfall);
		case 8: return c.getString(R.string.widget_snowdepth);
		default: return "";
		}
	}

	/** The value shown for the type, "-" when the resort does not give it. */
	private static String valueFor(int type, NaviItemAppSkiResort r) {
		// A null resort gives "-" for every type, even for types the switch below would leave
		// blank.
		if (r == null)
			return "-";
		switch (type) {
		case 4:
			// A negative lifts_open means unknown; e.g. 12 open of 20 gives "12/20".
			return r.lifts_open < 0 ? "-" : r.lifts_open + "/" + r.lifts_total;
		case 5:
			return r.trails_open + "/" + r.trails_total;
		case 6:
			if (r.weatherList == null || r.weatherList.isEmpty())
				return "-";
			// Only the first forecast interval is shown; %.0f rounds, so -3.6 becomes "-4°C", and
			// Locale.US keeps the number format the same on every device.
			SkiWeatherObject w = r.weatherList.firstElement();
			return String.format(Locale.US, "%.0f°C", w.temperature);
		case 7:
			if (r.snowfall_height < 0)
				return "-";
			// The date goes on a second line and follows the device locale, unlike the height.
			String when = r.last_snowfall_date == null ? "" : "\n" + DateFormat.getDateInstance().format(r.last_snowfall_date);
			return String.format(Locale.US, "%.0f cm", r.snowfall_height) + when;
		case 8:
			if (r.stationList == null)
				return "-";
			StringBuilder sb = new StringBuilder();
			// Stations with a negative depth (the -1.0 unknown value) are skipped; e.g. 1500 m
			// with 80 cm and 2200 m with -1 give "1500 m: 80 cm", and if every station is skipped
			// the result is "-".
			for (SkiStationObject s : r.stationList) {
				if (s.totalSnowOnStation < 0)
					continue;
				if (sb.length() > 0)
					sb.append('\n');
				sb.append(String.format(Locale.US, "%.0f m: %.0f cm", s.altitude, s.totalSnowOnStation));
			}
			return sb.length() == 0 ? "-" : sb.toString();
		default:
			return "";
		}
	}
}
