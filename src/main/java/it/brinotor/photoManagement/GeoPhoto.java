package it.brinotor.photoManagement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import it.brinotor.common.GeoIcon;

/**
 * Missing class, written from its callers: a photo placed on the map, stored in the GeoItems
 * provider with TYPE 1 (Types.PHOTOMARKER). Photo path (base path without ".jpg"; "_small.jpg" is
 * the thumbnail), description and altitude are kept in the extended infos ("photoPath", "desc",
 * "alt"; the GPX exchange keeps "ele" apart), the date as a GeoIcon's "date" (milliseconds).
 */
public class GeoPhoto extends GeoIcon {

	private static final String PHOTO_PATH = "photoPath";
	private static final String DESCR = "desc";
	private static final String ELE = "alt";

	public GeoPhoto(int x, int y, int dbId, int iconId, String name, String date, String photoPath, String descr) {
		super(x, y, dbId, iconId, name, date);
		if (photoPath != null && photoPath.length() > 0)
			setPhotoPath(photoPath);
		if (descr != null && descr.length() > 0)
			setExtras(DESCR, descr);
	}

	public GeoPhoto(int x, int y, double altitude, int dbId, int iconId, String name, String date,
			String photoPath, String descr) {
		this(x, y, dbId, iconId, name, date, photoPath, descr);
		setAltitude(altitude);
	}

	public String getPhotoPath() {
		return getExtras(PHOTO_PATH);
	}

	public void setPhotoPath(String photoPath) {
		setExtras(PHOTO_PATH, photoPath);
	}

	public String getDescr() {
		return getExtras(DESCR);
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
		setExtras(ELE, Double.valueOf(altitude));
	}

	@Override
	public double getAltitude() {
		String ele = getExtras(ELE);
		if (ele != null && ele.length() > 0) {
			try {
				return Double.parseDouble(ele);
			} catch (NumberFormatException e) {
				// falls back to the field
			}
		}
		return altitude;
	}

	/** The photo date as text in the 24-hour or 12-hour clock; "" when unknown. */
	public String getDate(boolean is24h) {
		long millis = getTimestamp();
		if (millis < 0)
			return "";
		String pattern = is24h ? "dd/MM/yyyy HH:mm" : "dd/MM/yyyy hh:mm a";
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	@Override
	protected int getType() {
		return Types.PHOTOMARKER;
	}
}
