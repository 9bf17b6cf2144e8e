package it.brinotor.common;

import android.content.Context;
import android.graphics.Point;

import org.json.JSONException;

import java.util.Date;

import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GeoItemView;

/**
 * A user marker: a named point with an icon, stored in the GeoItems content provider with
 * TYPE 0 (Types.MARKER). Its creation time (milliseconds, -1 when unknown) is kept in the
 * extended infos under "date", so it is stored with the marker and read back with setExtras.
 */
public class GeoIcon extends GeoItems {

	private static final String DATE = "date";

	private int iconId;

	public GeoIcon(int x, int y, int dbId, int iconId, String name, String date) {
		this(new Point(x, y), dbId, iconId, name, date);
	}

	/** date is the creation time in milliseconds as text; an empty or unreadable one is unknown. */
	public GeoIcon(Point p, int dbId, int iconId, String name, String date) {
		super(p, dbId);
		this.iconId = iconId;
		setName(name);
		long time = -1L;
		if (date != null && date.length() > 0) {
			try {
				time = Long.parseLong(date);
			} catch (NumberFormatException e) {
				time = -1L;
			}
		}
		setDate(time);
	}

	@Override
	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	/** Sets the marker time in milliseconds; -1 means unknown. */
	public void setDate(long millis) {
		setExtras(DATE, Long.valueOf(millis));
	}

	/** The marker time in milliseconds, or -1 when unknown. */
	public long getTimestamp() {
		if (extras == null || !extras.has(DATE)) {
			return -1L;
		}
		try {
			return extras.getLong(DATE);
		} catch (JSONException e) {
			return -1L;
		}
	}

	/** The marker time as Utils.getFormattedDateTime writes it; "" when unknown. */
	public String getDate(boolean is24HoursFormat) {
		long millis = getTimestamp();
		if (millis < 0) {
			return "";
		}
		return Utils.getFormattedDateTime(is24HoursFormat, new Date(millis));
	}

	@Override
	protected String serialize() {
		return getExtras().toString();
	}

	@Override
	protected int getType() {
		return Types.MARKER;
	}

	@Override
	public GeoItemView createView(Context c) {
		return new GeoIconView(c, this);
	}
}
