/*
 * Shows one station in a scrolling text view: its latitude/longitude, from the X and Y extras,
 * followed by the engine's detailed info. Subclasses override getUrlKey and getTitleId to reuse it
 * for other station kinds.
 */
package it.brinotor.tideAndCurrent;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Vector;

import it.brinotor.BrinotorApplication;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

/**
 * Missing class, written from its callers (NOverlayView, MyInfoContainer): the tide station
 * "TideURL" at ("X", "Y"), showing its location and the engine's detailed infos for the station.
 */
public class TideActivity extends Activity {

	/** The extra holding the station url. */
	protected String getUrlKey() {
		return "TideURL";
	}

	protected int getTitleId() {
		return R.string.tides;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getTitleId());
		Bundle b = getIntent().getExtras();
		// When the url is null, the engine is not queried and the no-data text is shown.
		String url = b.getString(getUrlKey());
		// Missing X or Y extras read as 0.
		int x = b.getInt("X"), y = b.getInt("Y");
		StringBuilder text = new StringBuilder();
		Vector<String> ll = it.brinotor.common.Utils.LatLongRep(NavManager.mMtoLatLong(new android.graphics.Point(x, y)));
		text.append(ll.elementAt(0)).append(' ').append(ll.elementAt(1)).append("\n\n");
		String info = null;
		if (url != null) {
			SharedPreferences prefs = getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0);
			// Passes the UGC_ON setting, which is true when unset.
			info = BrinotorApplication.getAppConfig().getNavManager().syncGetDetailedInfoForUrl(url, "", x, y,
					prefs.getBoolean("UGC_ON", true));
		}
		if (info == null || info.length() == 0)
			text.append(getString(R.string.no_data_available));
		else
			text.append(info.replace(":::", "\n").replace("|", "\n"));
		TextView view = new TextView(this);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		view.setPadding(pad, pad, pad, pad);
		view.setText(text);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(view);
		setContentView(scroll);
	}
}
