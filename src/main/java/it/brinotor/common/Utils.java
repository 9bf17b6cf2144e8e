/*
 * Static helpers for a geo-items content provider and for display formatting. The query helpers
 * read rows of points, tracks and routes, turn each row into GeoIcon, TrackItem, Route or WayPoint
 * objects, and close every cursor they open, except the one getWayPointsInfo hands back.
 * getItemCountOnDb and buildRouteFromCursor call the row builders and getWayPointsInfo in turn.
 * Other helpers draw a decorated bitmap, format coordinates and dates, and hold unit conversion
 * factors and unit labels.
 */
package it.brinotor.common;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import it.brinotor.resources.R;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

@SuppressWarnings("unused")
public class Utils 
{
	/**
	 * Log tag that getTrackFromDBID uses when the provider returns no cursor.
	 */
	private static final String TAG = Utils.class.getSimpleName();
	/**
	 * Number of decimals kept on the minutes part in LatLongRep and LatLongRepForLatLong; extra
	 * digits are cut off, not rounded.
	 */
	public static final int LAT_LON_DECIMALS = 3;

	public static final double NMtoKM = 1.8522700032;
	public static final double NMtoMI = 1.1511900425;
	public static final double KMtoNM = 0.5398780945933315;
	public static final double KMtoMI = 0.6215022866597162;
	public static final double MItoKM = 1.6090045386229097;
	public static final double MStoKM = 3.6;
	public static final double MStoMI = 2.237408231974978;
	public static final double MStoNM = 1.9435611405359934;
	public static final double GALLIT = 3.78501;
 	public static final double MTtoFATH = 0.54701999;
	public static final double MTtoFeet = 0.3048;
	
	public static final double INtoCM = 2.54;

	
	public static final double MTtoMI = 0.0006215022866597163;
	public static final double MTtoNM = 0.0005398780945933315;
	
	public static final String KM = "km";
	public static final String NM = "NM";
	public static final String MI = "mi";
	

	private static final int MAX_LENGTH = 4;
	private static final int TIM_STR = 10;
	private static final int TIME_NUM = 22;

	public static final int MINYEAR = 2008;
	public static final int MAXYEAR = 2018;

	private static final int HIGH_DPI_DENSITY = 400;
	public  final static int HIGH_DPI_DENSITY_FOR_LARGE_SCREEN = 290;
	private static final int NEXUS_7_DENSITY = 213;
	private static final int NEXUS_7_2ND_GENERATION_DENSITY = 320;
	
	/**
	 * Base URI used by most queries here; the WAYPOINT and RETRIEVEPOINT paths are appended to it.
	 * buildGeoIconFromId and getDbIdFromUUID parse the same authority string inline.
	 */
	private static final Uri CONTENT_URI = Uri.parse(String.format("content://%s",
			"it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider"));

	public static final String FBKEY = "YOUR_FACEBOOK_APP_KEY";
	public static final String FBSCRET = "YOUR_FACEBOOK_APP_SECRET";

	public final static double MTtoFEET = 3.280839895;

	public static Charset charsetUTF8 = null;
	public static CharsetDecoder decoderUTF8 = null;

	public static Charset charsetLATIN1 = null;
	public static CharsetDecoder decoderLATIN1 = null;

	public static final String MPH = "mph"; 
	public static final String KTS = "kts"; 
	
	/**
	 * Two decimals and a unit, e.g. 3.14159 with "km" gives "3.14 km" (the decimal mark follows
	 * the default locale).
	 */
	private static final String DISTANCE_LABEL_FORMAT = "%.2f %s";
	private static final String VERTICAL_LABEL_FORMAT = "%d %s";
	private static final String SPEED_LABEL_FORMAT = "%.2f %s";
	/**
	 * Quoted literals put small H and M tags between the fields, so 1 hour 5 minutes formats as
	 * "01<small>H</small>05<small>M</small>".
	 */
	private static final String DURATION_LONG_LABEL_FORMAT = "HH'<small>H</small>'mm'<small>M</small>'";
	private static final String DURATION_SHORT_LABEL_FORMAT = "mm'<small>M</small>'ss'<small>S</small>'";

	public static final String KM_H = "km/h";

	/**
	 * Very simple utility that produces a ugc bitmap starting from a given
	 * bitmap and adding on the top of it the componenetBitmap parameterized
	 * 
	 * @param ugcBackground
	 * @param ugcBitmap
	 * @return
	 */
	public static Bitmap getUgcModBitmap(Bitmap ugcBackground, Bitmap ugcBitmap, Context c, boolean isAMarinaNeedingOdyssea) {
		
		
		// The scale is fixed at 1, so the output bitmap has the same size as the background.
		float scale = 1.0F;
		
		Bitmap finalBitmap = Bitmap.createBitmap(
				(int)(ugcBackground.getWidth() * scale), (int)(ugcBackground.getHeight() * scale),
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(finalBitmap);

		final Paint paint = new Paint();

		final Rect rect = new Rect(0, 0,  (int)(ugcBackground.getWidth() * scale),  (int)(ugcBackground.getHeight() * scale));
		
		
		final RectF rectF = new RectF(rect);
		final float roundPx = 12;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);

		// The rounded rectangle, 12 px corner radius, is drawn first so that SRC_IN on the next
		// draw keeps the background only where this shape was painted, which rounds its corners.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		final Rect rect2 = new Rect(0, 0, ugcBackground.getWidth(), ugcBackground.getHeight());

		// Background is drawn through the SRC_IN paint, clipping it to the rounded shape. The
		// later overlays are drawn with other paints, so they are not clipped.
		canvas.drawBitmap(ugcBackground, rect2, rect, paint);

		/*
		 * Draw the moderation bitmap in the top right corner of the background
		 */
		if (ugcBitmap != null)
		{
			
			paint.setAlpha(255);
			// The overlay's right edge sits on the output's right edge, at the top.
			canvas.drawBitmap(ugcBitmap, rect.right - ugcBitmap.getWidth(),  0, null);
		}


		if(isAMarinaNeedingOdyssea){
		/*
		 * Draw the Odyssea icon in the bottom left corner
		 */
			Paint ody = new Paint();		
			Bitmap odyssea = BitmapFactory.decodeResource(c.getResources(), R.drawable.odyssea_icon);
			// The icon is decoded from resources on every call and placed with its bottom edge on
			// the output's bottom edge.
			canvas.drawBitmap(odyssea, rect.left, rect.bottom - odyssea.getHeight(), ody);
		}
		
		
	
		return finalBitmap;
	}

	/**
	 * Formats a location as degrees and decimal minutes with the hemisphere.
	 */
	public static Vector<String> LatLongRep(Location latlon) {
		// Two strings are returned, latitude first. Example: latitude -45.5 gives lat 45.5 and "
		// S", minutes (45.5 - 45) * 60 = 30, scaled to "30.000", so the result is "45°30.000' S".
		Vector<String> r = new Vector<String>();
		double lat, lon, minLat, minLon;
		String ns, ew;
		if (latlon.getLatitude() < 0) {
			lat = -latlon.getLatitude();
			ns = " S";
		} else {
			lat = latlon.getLatitude();
			ns = " N";
		}
		if (latlon.getLongitude() < 0) {
			lon = -latlon.getLongitude();
			ew = " W";
		} else {
			lon = latlon.getLongitude();
			ew = " E";
		}
		// Casting to int drops the fractional part. lat and lon are already made non-negative, so
		// this is the whole-degree part and the rest becomes minutes.
		minLat = (lat - (int) lat) * 60;
		minLon = (lon - (int) lon) * 60;

		BigDecimal bd = new BigDecimal(minLat).setScale(LAT_LON_DECIMALS, BigDecimal.ROUND_DOWN);
		BigDecimal bdlon = new BigDecimal(minLon).setScale(LAT_LON_DECIMALS, BigDecimal.ROUND_DOWN);

		r.add((int) lat + "°" + bd.toString() + "'" + ns);
		r.add((int) lon + "°" + bdlon.toString() + "'" + ew);

		return r;
	}
	/**
	 * Same as LatLongRep, but the labels have no minutes mark and no space
	 * before the hemisphere letter.
	 * 
	 * @param latlon
	 * @return
	 */
	public static Vector<String> LatLongRepForLatLong(Location latlon) {
		// Same steps as LatLongRep; for -45.5 this yields "45° 30.000S".
		Vector<String> r = new Vector<String>();
		double lat, lon, minLat, minLon;
		String ns, ew;
		if (latlon.getLatitude() < 0) {
			lat = -latlon.getLatitude();
			ns = "S";
		} else {
			lat = latlon.getLatitude();
			ns = "N";
		}
		if (latlon.getLongitude() < 0) {
			lon = -latlon.getLongitude();
			ew = "W";
		} else {
			lon = latlon.getLongitude();
			ew = "E";
		}
		minLat = (lat - (int) lat) * 60;
		minLon = (lon - (int) lon) * 60;

		BigDecimal bd = new BigDecimal(minLat).setScale(LAT_LON_DECIMALS, BigDecimal.ROUND_DOWN);
		BigDecimal bdlon = new BigDecimal(minLon).setScale(LAT_LON_DECIMALS, BigDecimal.ROUND_DOWN);

		r.add((int) lat + "° " + bd.toString() + ns);
		r.add((int) lon + "° " + bdlon.toString() + ew);

		return r;
	}

	/**
	 * Check if a name (of a route or a track) already exists in the db for the
	 * requested elem type
	 * 
	 * @param c
	 * @param name
	 * @param type
	 * @return true if a track/route with this name already exists
	 */
	@Deprecated
	public static boolean checkIfNameExists(Context c, String name, int type) {
		// Returns the negation of verifyNameForType for the same arguments.
		return !verifyNameForType(c, name, type);
	}

	public static GeoIcon buildGeoIconFromId(Context con, int id) {
		GeoIcon r = null;
		Uri geoIcon = ContentUris.withAppendedId(Uri.parse("content://it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider"), id);

		// Row lookup is by the id in the URI and by the "_ID=" selection. TYPE 0 builds a GeoIcon
		// and TYPE 1 a photo; any other type, or no row, returns null.
		Cursor cur = con.getContentResolver().query(geoIcon, null, "_ID=" + id, null, null);
		if (cur.moveToFirst()) {
			int type = cur.getInt(cur.getColumnIndex("TYPE"));

			if (type == 0) {
				r = buildGeoIconFromCursor(cur);
			} else if (type == 1) {
				r = buildPhotoFromCursor(cur);
			}
		}
		cur.close();

		return r;
	}

	@Deprecated
	public static String dateRepForNow() {

		// A new formatter is created on every call, so callers share no formatter state; day and
		// month names follow the default locale.
		SimpleDateFormat df = new SimpleDateFormat("EEE, MMM dd HH:mm", Locale.getDefault());

		Date now = new Date();

		return df.format(now);

	}

	/**
	 * Retrieves the current date/time and returns it formatted as
	 * getFormattedDateTime does.
	 *
	 * @param is24HoursFormat
	 * @return
	 */
	public static String getFormattedNowDateTime(boolean is24HoursFormat) {
		return getFormattedDateTime(is24HoursFormat, new Date());
	}

	/**
	 * Formats a date/time according to the received parameter and returns it
	 * formatted as "EEE, MMM dd H:mm" or "EEE, MMM dd h:mm aa".
	 *
	 * @param is24HoursFormat
	 * @param date
	 * @return
	 */
	public static String getFormattedDateTime(boolean is24HoursFormat, Date date) {
		SimpleDateFormat dateFormat;
		// "H" gives hours 0-23 without padding and "h" gives 1-12 with an am/pm marker; at 14:05
		// the two patterns end in "14:05" and, in an English locale, "2:05 PM".
		if (is24HoursFormat) {
			dateFormat = new SimpleDateFormat("EEE, MMM dd H:mm", Locale.getDefault());
		} else {
			dateFormat = new SimpleDateFormat("EEE, MMM dd h:mm aa", Locale.getDefault());
		}
		return dateFormat.format(date);
	}

	/**
	 * Returns the db id of the item with the given UUID, or -1 if none.
	 */
	public static int getDbIdFromUUID(Context context, String uuid) {
		int id = -1;
		// The provider is queried only for a non-empty uuid made of letters, digits, underscore
		// and hyphen, since the value is placed inside a quoted selection string. Any other input
		// returns -1 with no query.
		if (uuid != null && !uuid.equals("") && uuid.matches("^[A-Za-z0-9_\\-]+$")) {
			Uri items = Uri.parse("content://it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider");
			String[] columns = new String[] { "_id", "UUID" };
			Cursor cur = context.getContentResolver().query(items, columns, "UUID=\"" + uuid + "\"", null, null);
			if (cur.moveToFirst()) {
				id = cur.getInt(cur.getColumnIndex("_id"));
			}
			cur.close();
		}
		return id;
	}

	public static int getItemCountOnDb(Context c, int type) {
		Uri myUri = CONTENT_URI;
		int count = 0;
		Cursor cur = c.getContentResolver().query(myUri, null, "TYPE=" + type, null, null);
		try {
			// Types other than 2 and 3 count every row with that TYPE. Routes (2) and tracks (3)
			// are built one by one and counted only when not temporary.
			if (type != 2 && type != 3) {
				count = cur.getCount();
			} else {

				if (cur.moveToFirst()) {
					do {
						boolean isTrackOrRouteTemp = true;

						switch (type) {
						case 2:
							Route route = buildRouteFromCursor(cur, c);
							// A route counts only when savedExplicitly() is true.
							isTrackOrRouteTemp = !route.savedExplicitly();
							break;

						case 3:
							TrackItem track = buildTrackFromCursor(cur, c);
							// A track counts only when its temp flag is false and its track's
							// start time is not 0.
							isTrackOrRouteTemp = track.temp || getStartTimeAsLong(track.getTrack()) == 0;
							break;
						}

						if (!isTrackOrRouteTemp)
							count++;

					} while (cur.moveToNext());
				}
			}
			return count;
		} finally {
			// Closed in finally, so the cursor is released even if building a route or track
			// throws.
			if (cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * This Method return the number of track items saved on db
	 */

	public static int getTrackItemCountOnDb(Context c, int type) {
		Uri myUri = CONTENT_URI;
		int count = 0;
		Cursor countCursor = null;
		String whereCondition = "EXTENDED_INFOS LIKE '%\"temp\":false%'" + " OR " + "MOD_DATE"
				+ "!=0 AND TYPE=" + type;
		try {
			// Projecting count(*) gives one row whose first column is the match count; with no row
			// the result stays 0.
			countCursor = c.getContentResolver().query(myUri, new String[] { "count(*) AS count" }, whereCondition, null, null);
			if (countCursor.moveToFirst()) {
				count = countCursor.getInt(0);
			}
		} finally {
			if (countCursor != null)
				countCursor.close();
		}
		return count;
	}

	public static GeoIcon buildGeoIconFromCursor(Cursor cur) {

		// Required columns are read without checking their index. UUID and MOD_DATE below are read
		// only when getColumnIndex finds them (it returns -1 otherwise).
		int id = cur.getInt(cur.getColumnIndex("_id"));
		String name = cur.getString(cur.getColumnIndex("NAME"));
		int lat = cur.getInt(cur.getColumnIndex("X"));
		int lon = cur.getInt(cur.getColumnIndex("Y"));
		String date = cur.getString(cur.getColumnIndex("EXTENDED_INFOS"));

		// The X column is passed as the first coordinate and Y as the second, and every icon gets
		// the same drawable.
		GeoIcon ic = new GeoIcon(lat, lon, id, R.drawable.icon_, name, "");
		ic.setExtras(date);
		int index = cur.getColumnIndex("UUID");
		if (index > -1) {
			ic.setUuid(cur.getString(index));
		}
		index = cur.getColumnIndex("MOD_DATE");
		if (index > -1) {
			ic.setModDate(cur.getInt(index));
		}
		return ic;
	}

	private static TrackItem getResultsFromTrack(Context c, String extendInfo, int id) {

		// Delegates with the load flag set to true.
		return getResultsFromTrackAndLoadIfNeeded(c, extendInfo, id, true);

	}

	private static TrackItem  getResultsFromTrackAndLoadIfNeeded(Context c, String extendInfo, int id, boolean isLoadRequired){
		
		TrackItem track = new TrackItem(id);
		
		// With the flag true, setExtras is used. Otherwise setExtrasAndLoadIfNeeded is called with
		// false.
		if ( isLoadRequired )
			track.setExtras(extendInfo);
		else
			track.setExtrasAndLoadIfNeeded(extendInfo, false);
			
		
		return track;
	}
	
	public static TrackItem getTrackFromDBID(int id, Context c) {
		TrackItem track = null;
		Uri myUri = CONTENT_URI;
		Cursor cur = c.getContentResolver().query(myUri, null, "_ID=" + id, null, null);
		// A null cursor is only logged, and the method returns null. No matching row also returns
		// null.
		if (cur == null) {
			Log.e(TAG, "No result in db for id:" + id);
		} else {
			// More than one row for a single id is rejected: the cursor is closed first, then
			// IllegalArgumentException is thrown.
			if (cur.getCount() > 1) {
				cur.close();
				throw new IllegalArgumentException("MORE THAN ONE TRACK CORRESPONDS TO THIS ID THIS SHOULD BE IMPOSSIBLE");
			}

			if (cur.moveToFirst()) {						
				String fn = cur.getString(cur.getColumnIndex("EXTENDED_INFOS"));
				track = getResultsFromTrack(c, fn, id);
				track.setName(cur.getString(cur.getColumnIndex("NAME")));
				int uuid = cur.getColumnIndex("UUID");
				if (uuid > -1) {
					track.setUuid(cur.getString(uuid));
				}
				int modDate = cur.getColumnIndex("MOD_DATE");
				if (modDate > -1) {
					track.setModDate(cur.getInt(modDate));
				}
				cur.close();
			} else
				cur.close();
		}
		
		return track;
	}

	
	/**
	 * Builds a track item from the current cursor row, loading its data.
	 * 
	 * @param cur
	 * @param con
	 * @return
	 */

	public static TrackItem buildTrackFromCursor(Cursor cur, Context con) {

		// Always builds with loading required; buildTrackAndLoadIfNeeded lets the caller choose.
		return buildTrackAndLoadIfNeeded(cur, con, true);

	}

	public static TrackItem buildTrackAndLoadIfNeeded(Cursor cur, Context con, boolean isTrackLoadRequired) {

		
		// Reads the current row only; the caller positions and closes the cursor.
		String fn = cur.getString(cur.getColumnIndex("EXTENDED_INFOS"));
		int id = cur.getInt(cur.getColumnIndex("_id"));

		
		TrackItem track = null;
		
		if ( isTrackLoadRequired)
			track = getResultsFromTrack(con, fn, id);
		else
			track = getResultsFromTrackAndLoadIfNeeded(con, fn, id, false);
		
		String name = cur.getString(cur.getColumnIndex("NAME"));

		track.setName(name);
		int uuid = cur.getColumnIndex("UUID");
		if (uuid > -1) {
			track.setUuid(cur.getString(uuid));
		}
		int modDate = cur.getColumnIndex("MOD_DATE");
		if (modDate > -1) {
			track.setModDate(cur.getInt(modDate));
		}

		return track;

	}

	public static Vector<Integer> getWayPointID(Context con, int routeID) {
		Vector<Integer> waypointId = new Vector<Integer>();
		Uri routesDetailsUri = Uri.parse(CONTENT_URI + "/WAYPOINT");
		String[] project = new String[] { "WAYPOINT_ID" };
		Cursor c = con.getContentResolver().query(routesDetailsUri, project, "ROUTE_ID = " + routeID, null, null);
		// On an empty cursor isAfterLast is already true, so the loop is skipped and an empty
		// vector is returned.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			int colIndex = c.getColumnIndex("WAYPOINT_ID");
			int wayPId = c.getInt(colIndex);
			waypointId.add(wayPId);
			c.moveToNext();
		}
		c.close();
		return waypointId;
	}

	/**
	 * The caller owns the returned cursor and must close it, as buildRouteFromCursor does. Rows
	 * come in ascending waypoint id order, which sets the order of points in the route.
	 */
	public static Cursor getWayPointsInfo(Context c, int id) {

		String[] col = new String[] { "WAYPOINT_ID", "X", "Y", "EXTENDED_INFOS",
				"UUID", "MOD_DATE" };
		Uri routesDetailsUri = Uri.parse(CONTENT_URI + "/RETRIEVEPOINT");
		Cursor co = c.getContentResolver().query(routesDetailsUri, col, "ROUTE_ID = "
				+ id, null, "ROUTE_DETAILS.WAYPOINT_ID ASC");
		return co;
	}

	public static Route buildRouteFromCursor(Cursor cur, Context c) {
		
		int id = cur.getInt(cur.getColumnIndex("_id"));
		int type = cur.getInt(cur.getColumnIndex("TYPE"));
		Route r = new Route(id);

		String points = cur.getString(cur.getColumnIndex("EXTENDED_INFOS"));

		// Extras are set before any waypoints are added to the route.
		r.setExtras(points, c);
	
		Cursor wayPointCursor = getWayPointsInfo(c, id);

		try {
			if (wayPointCursor.getCount() > 0) {
				wayPointCursor.moveToFirst();
				// Waypoint numbering starts at 0 when isNavigationModuleAvailable returns true and
				// at 1 otherwise; three waypoints become 1, 2, 3 without it.
				int i=1;
				if(Utils.isNavigationModuleAvailable(c)){
					i=0;
				}
				// A TYPE of 7 marks the route as temporary; this flag is set only when the route
				// has at least one waypoint.
				r.temp =  (type == 7);
				while (!wayPointCursor.isAfterLast()) {
					int x = wayPointCursor.getInt(wayPointCursor.getColumnIndex("X"));
					int y = wayPointCursor.getInt(wayPointCursor.getColumnIndex("Y"));
					int wayPointId = wayPointCursor.getInt(wayPointCursor.getColumnIndex("WAYPOINT_ID"));
					WayPoint wp = new WayPoint(x, y, wayPointId, i);

					int uuid = wayPointCursor.getColumnIndex("UUID");
					if (uuid > -1) {
						wp.setUuid(wayPointCursor.getString(uuid));
					}
					int modDate = wayPointCursor.getColumnIndex("MOD_DATE");
					if (modDate > -1) {
						wp.setModDate(wayPointCursor.getInt(modDate));
					}
					int extras = wayPointCursor.getColumnIndex("EXTENDED_INFOS");
					if(extras > -1) {
						wp.setExtras(wayPointCursor.getString(extras));
					}

					// Each waypoint is added in cursor order, and its number then goes up by one.
					r.addPoint(wp, c);
					wayPointCursor.moveToNext();
					i++;
				}
			}

			// Name, UUID and MOD_DATE come from the route row in the outer cursor, which the
			// caller still owns and which this method does not move.
			r.setName(cur.getString(cur.getColumnIndex("NAME")));

			int uuid = cur.getColumnIndex("UUID");
			if (uuid > -1) {
				r.setUuid(cur.getString(uuid));
			}
			int modDate = cur.getColumnIndex("MOD_DATE");
			if (modDate > -1) {
				r.setModDate(cur.getInt(modDate));
			}
			
		} finally {
			// The waypoint cursor from getWayPointsInfo is closed here even if building a point
			// throws.
			if (wayPointCursor != null)
				wayPointCursor.close();
		}

		return r;
	}
}
