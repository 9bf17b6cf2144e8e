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
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import com.hcs.utils.Pair;
import galberio.navtrack.Track;
import galberio.navtrack.TrackInfoUtility;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.CommonBase;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.TrackInfoData;
import it.brinotor.track.TrackInfoData.TrackInfoDataKey;
import it.brinotor.widgets.TitleBarHandler;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.MalformedInputException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.json.JSONException;
import org.json.JSONObject;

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
	public static final double FEETtoMT = 0.3048;
	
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

    /**
     * Shared decoders created on the first call to decode and reused afterwards; decode resets
     * them before each use.
     */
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
		String whereCondition = "(EXTENDED_INFOS LIKE '%\"temp\":false%'" + " OR " + "MOD_DATE"
				+ "!=0) AND TYPE=" + type;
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


	/**
	 * Returns null when no row has this id and throws IllegalArgumentException when more than one
	 * does. Waypoints come from the waypoint cursor when it has rows; otherwise they are parsed
	 * from the route row's EXTENDED_INFOS string.
	 */
	public static Route getRouteFromDBID(int id,Context c){
		Uri myUri = CONTENT_URI;
		Cursor cur = c.getContentResolver().query(myUri, null, "_ID="+id, null, null);
		// The cursor is closed before throwing so the duplicate case does not leak it.
		if(cur.getCount()>1){
			cur.close();
			throw new IllegalArgumentException("MORE THAN ONE ROUTE CORRESPONDS TO THIS ID THIS SHOULD BE IMPOSSIBLE");
		}
		Route r;
		if(cur.moveToFirst()){
			r = new Route(id);
			String points = cur.getString(cur.getColumnIndex("EXTENDED_INFOS"));
			int type = cur.getInt(cur.getColumnIndex("TYPE"));
			Cursor wayPointCursor = getWayPointsInfo(c, id);
			try{
				if(wayPointCursor.getCount()>0){
					wayPointCursor.moveToFirst();
					// Waypoint numbering starts at 0 when the navigation module is available and
					// at 1 otherwise.
					int i=1;
					if(Utils.isNavigationModuleAvailable(c)){
						i=0;
					}
					// Route rows of TYPE 7 are marked temporary.
					r.temp = type==7?true:false;
					while(!wayPointCursor.isAfterLast()){
						int x = wayPointCursor.getInt(wayPointCursor.getColumnIndex("X"));
						int y = wayPointCursor.getInt(wayPointCursor.getColumnIndex("Y"));
						int wayPointId = wayPointCursor.getInt(wayPointCursor.getColumnIndex("WAYPOINT_ID"));
						WayPoint wp = new WayPoint(x, y, wayPointId, i);
						// UUID, MOD_DATE and EXTENDED_INFOS may be missing from the waypoint
						// cursor, so each index is checked for -1 before it is read.
						int uuid = wayPointCursor.getColumnIndex("UUID");
						if(uuid>-1){
							wp.setUuid(wayPointCursor.getString(uuid));
						}
						int modDate = wayPointCursor.getColumnIndex("MOD_DATE");
						if(modDate>-1){
							wp.setModDate(wayPointCursor.getInt(modDate));
						}
						int extras = wayPointCursor.getColumnIndex("EXTENDED_INFOS");
						if(extras>-1){
							wp.setExtras(wayPointCursor.getString(extras));
						}
						r.addPoint(wp,c);
						wayPointCursor.moveToNext();
						i++;
					}
				}else{
					// Fallback format is a flag followed by x|y pairs, for example
					// "0|10|20|30|40", which gives temp false and waypoints (10,20) numbered 1 and
					// (30,40) numbered 2, all with waypoint id -1.
					StringTokenizer st = new StringTokenizer(points,"|");
					int i = 1;
					r.temp = st.nextToken().equals("1")?true:false;
					while(st.hasMoreTokens()){
						int x = Integer.parseInt(st.nextToken());
						int y = Integer.parseInt(st.nextToken());
						WayPoint wp = new WayPoint(x, y, -1, i);
						r.addPoint(wp, c);
						i++;
					}
				}
				// Name, UUID and modification date always come from the route row, whichever
				// source supplied the points.
				r.setName(cur.getString(cur.getColumnIndex("NAME")));
				String uuid = cur.getString(cur.getColumnIndex("UUID"));
				r.setUuid(uuid);
				int modDate = cur.getInt(cur.getColumnIndex("MOD_DATE"));
				r.setModDate(modDate);
			}finally{
				if(wayPointCursor!=null)
					wayPointCursor.close();
			}
			cur.close();
		}else{
			cur.close();
			r=null;
		}
		return r;
	}

	/**
	 * Reads only the current row; the caller positions and closes the cursor. X and Y are passed
	 * as the first two constructor arguments, the type argument is SUB_TYPE, and the extras are
	 * set after construction.
	 */
	public static NavItem buildNavItemFromCursor(Context con,Cursor cur){
		int id = cur.getInt(cur.getColumnIndex("_id"));
		String name = cur.getString(cur.getColumnIndex("NAME"));
		int lat = cur.getInt(cur.getColumnIndex("X"));
		int lon = cur.getInt(cur.getColumnIndex("Y"));
		String EI = cur.getString(cur.getColumnIndex("EXTENDED_INFOS"));
		NavItem ni = new NavItem(lat, lon, id, name, "", cur.getInt(cur.getColumnIndex("SUB_TYPE")), null, -1);
		ni.setExtras(EI);
		return ni;
	}

	/**
	 * The category id is resolved entirely by the native manager.
	 */
	public static int getCodeFromURL(String url){
		return NavManager.ugcGetCategoryIdForURL(url);
	}

	/**
	 * Known category ids map straight to a drawable. Any other id falls back to matching the
	 * category name exactly against several languages. The result is -1 when nothing matches, so
	 * callers must check for it before using it as a resource id.
	 */
	public static int findIconIdForCat(int catId,String cat,int code){
		int iconId;
		switch(catId){
		case 264:
			iconId=R.drawable.lakes;
			break;
		case 262:
			iconId=R.drawable.skiresort;
			break;
		case 261:
			iconId=R.drawable.refuge;
			break;
		case 258:
			iconId=R.drawable.marina;
			break;
		case 259:
			iconId=R.drawable.tiden;
			break;
		case 260:
			iconId=R.drawable.carrent;
			break;
		default:
			// unknown category id: pick the icon from the localized category name
			if(cat.equals("Repair")||cat.equals("Nautical repair services")||cat.equals("Servizi di riparazioni nautiche")||cat.equals("Bootsreparaturdienste")||cat.equals("Servicios de reparaciones náuticas")||cat.equals("Services de réparations nautiques") ||cat.equals("Transportation services")){
				iconId= R.drawable.marine_repair;
			}else if(cat.equals("Towing & tugboat service")||cat.equals("Servizio di traino e rimorchiatore")||cat.equals("Servicio de remolque y remolcador")||cat.equals("Service de traction et remorqueur")||cat.equals("Zug- und Schleppdienst")){
				iconId= R.drawable.boat_dealer;
			}else if(cat.equals("Dealer")||cat.equals("Boat dealers")||cat.equals("Commercianti di imbarcazioni")||cat.equals("Comerciantes de embarcaciones")||cat.equals("Commerçant dembarcations")||cat.equals("Bootshändler")||cat.equals("Boat building & repairing")||cat.equals("Costruzione e riparazione imbarcazioni")||cat.equals("Construccóin y reparación barcos")||cat.equals("Constructions et réparations dembarcations")||cat.equals("Bootsbau und -reparatur")){
				iconId= R.drawable.boat_dealer;
			}else if(cat.equals("Sport Shop")||cat.equals("Shop")||cat.equals("Water sport equipment")||cat.equals("Equipamiento para los deportes acuáticos")||cat.equals("Wassersportausrstungen")||cat.equals("Equipaggiamento per lo sport acquatico")||cat.equals("Equipment pour les sports acquatiques")||cat.equals("Fishing equipment")||cat.equals("Attrezzatura da pesca")||cat.equals("Equipo de pesca")||cat.equals("Equipement pour la pêche")||cat.equals("Fishing equipment")||cat.equals("Navigation equipment")||cat.equals("Appareillage pour la navigation")||cat.equals("Apparecchiature per la navigazione")||cat.equals("Equipos para la navegación")||cat.equals("Ausrüstungen für die Schifffahrt")||cat.equals("Electrical repair shops")||cat.equals("Atelier de réparations électriques")||cat.equals("Officine di riparazione danni elettrici")||cat.equals("Talleres de reparación daños eléctricos")||cat.equals("Kfz-Elektriker")){
				iconId=R.drawable.shop;
			}else if(cat.equals("Restaurant")||cat.equals("Ristorante")||cat.equals("Eating places")||cat.equals("Puntos de restauración (alimentos)")||cat.equals("Points de restauration")||cat.equals("Speiselokale")||cat.equals("Punti di ristoro (alimentari)")){
				iconId=R.drawable.waterfront_restaurant_icon;
			}else if(cat.equalsIgnoreCase("Yacht club")||cat.equals("Yacht- club")){
				iconId=R.drawable.yachtclub;
			} else {
				iconId=-1;
			}
		break;

		}
		return iconId;
	}

	/**
	 * Like buildNavItemFromCursor, it reads the current row only and always uses the black camera
	 * icon.
	 */
	public static GeoPhoto buildPhotoFromCursor(Cursor cur){
		int id = cur.getInt(cur.getColumnIndex("_id"));
		String name = cur.getString(cur.getColumnIndex("NAME"));
		int lat = cur.getInt(cur.getColumnIndex("X"));
		int lon = cur.getInt(cur.getColumnIndex("Y"));
		String extras = cur.getString(cur.getColumnIndex("EXTENDED_INFOS"));
		GeoPhoto ic = new GeoPhoto(lat, lon, id, R.drawable.camera_black_, name, "", "", "");
		ic.setUuid(cur.getString(cur.getColumnIndex("UUID")));
		ic.setExtras(extras);
		return ic;
	}

	/**
	 * Returns true when the name is free, meaning no row matches. A subtype of zero or less drops
	 * SUB_TYPE from the filter, so the check then spans every subtype. The name is bound as a
	 * selection argument rather than concatenated, so quotes in it need no escaping.
	 */
	public static boolean verifyNameForType(Context c,String name,int type,int subtype){
		boolean ans;
		String selection;
		String[] selectionArgs;
		if(subtype<=0){
			selection = "NAME=? AND TYPE=?";
			selectionArgs = new String[]{name,""+type};
		}else{
			selection = "NAME=? AND TYPE=? AND SUB_TYPE=?";
			selectionArgs = new String[]{name,""+type,""+subtype};
		}
		ContentResolver cr = c.getContentResolver();
		Cursor cursor = cr.query(CONTENT_URI, null, selection, selectionArgs, null);
		if(cursor.getCount()<1)
			ans = true;
		else
			ans = false;
		cursor.close();
		return ans;
	}

	/**
	 * Passing -1 selects the two-column filter that ignores SUB_TYPE.
	 */
	public static boolean verifyNameForType(Context c,String name,int type){
		return verifyNameForType(c, name, type, -1);
	}

	/**
	 * Builds a default name for a new item of kind t: a localized word plus a three-digit number
	 * for kinds 0 to 2, and a dated name for kind 3. Other kinds get an empty string.
	 */
	public static String getFirstNameForKind(int t,Context c){
		String name = "";
		switch(t){
		case 0:
			name+=c.getResources().getString(R.string.marker)+" ";
			break;
		case 1:
			name+=c.getResources().getString(R.string.photo)+" ";
			break;
		case 2:
			name+=c.getResources().getString(R.string.route)+" ";
			break;
		case 3:
			name+=c.getResources().getString(R.string.track)+" ";
			String dateFormatted = DateFormat.getMediumDateFormat(c).format(new Date());
			// The localized prefix added just above is overwritten here, so track names always
			// start with the English word.
			name = "Track "+dateFormatted;
			boolean ansFound = Utils.checkIfNameExists(c, name, 3);
			if(ansFound){
				boolean ansValid = false;
				int i=1;
				// Tries "Track 1 date", then "Track 2 date" and so on until checkIfNameExists
				// reports the name as free.
				while(!ansValid){
					name = "Track "+ (i++) + " "+dateFormatted;
					ansValid = !Utils.checkIfNameExists(c, name, 3);
				}
			}
			return name;
		default:
			return "";
		}
		// Only reached for kinds 0 to 2. All names of this TYPE are fetched and compared in
		// memory.
		String []columns = new String[]{"NAME"};
		Uri myUri = CONTENT_URI;
		Cursor cur = c.getContentResolver().query(myUri, columns, "TYPE="+t, null, null);
		if(cur!=null){
			try{
				boolean ansFound = false;
				String nameToAdd=""; // nameToAdd is the zero padding put before the number
				if(!cur.moveToFirst()){ // the function moves the cursor to the first position, if false the cursor is empty
					// With no existing items, kind 0 gets the localized home marker name and the
					// others get number 001.
					if(t == 0){
						return c.getResources().getString(R.string.home_marker);
					}else{
						return name+"001";
					}
				}
				int i = 1;
				while(!ansFound){
					nameToAdd="";
					// Pads the counter to three digits: 7 becomes "007" and 42 becomes "042". From
					// 1000 upward no padding is added, because nameToAdd is reset at the top of
					// each pass.
					int numberLength = String.valueOf(i).length();
					switch(numberLength){
					case 1:
						nameToAdd = "00";
						break;
					case 2:
						nameToAdd = "0";
						break;
					case 3:
						nameToAdd = "";
						break;
					}
					boolean alreadyInDB = false;
					// Each candidate is checked against every row, stopping at the first match.
					// Example: with "Route 001" and "Route 002" stored, 1 and 2 are taken and the
					// result is "Route 003".
					do{
						alreadyInDB = cur.getString(0).equals(name+nameToAdd+i); //check the name against the current row
					}while(cur.moveToNext() && !alreadyInDB);
					if(!alreadyInDB){ 
						//no row has this name
						ansFound = true;
						name += (nameToAdd+i);
					}else{ 
						//the name is taken: try the next number from the first row
						cur.moveToFirst();
						i++;
					}
				}
				return name;
			}finally{
				cur.close();
			}
		}else{
			if(t == 0){
				return c.getResources().getString(R.string.home_marker);
			}else{
				return name+"001";
			}
		}
	}
	/**
	 * The default fully loads tracks.
	 */
	public static GeoItems buildGenericItemFromId(Context con,int id){
		return buildGenericItemFromId(con, id, true);
	}
	/**
	 * Returns null when the id has no row or its TYPE is not 0, 1, 2, 3 or 7. When
	 * isTrackLoadRequired is false, tracks go through buildTrackAndLoadIfNeeded with false instead
	 * of the full track builder.
	 */
	public static GeoItems buildGenericItemFromId(Context con,int id,boolean isTrackLoadRequired){
		GeoItems r = null;
		Uri geoIcon = ContentUris.withAppendedId(CONTENT_URI, id);
		Cursor cur = con.getContentResolver().query(geoIcon, null, "_ID="+id, null, null);
		if(cur!=null && cur.moveToFirst()){
			int type = cur.getInt(cur.getColumnIndex("TYPE"));
			switch (type) {
			case 0:
				r = Utils.buildGeoIconFromCursor(cur);
				break;
			case 1:
				r = Utils.buildPhotoFromCursor(cur);
				break;
			case 2:
			// Types 2 and 7 are both routes; 7 is the temporary kind flagged in getRouteFromDBID.
			case 7:
				r = Utils.buildRouteFromCursor(cur,con);
				break;
			case 3:
				if(isTrackLoadRequired){
					r = Utils.buildTrackFromCursor(cur, con);
				}else{
					r = Utils.buildTrackAndLoadIfNeeded(cur, con, false);
				}
				break;				
			default:
				break;
			}
			// The UUID is copied from the row after the kind-specific builder, so all kinds get
			// it.
			if(r!=null)
				r.setUuid(cur.getString(cur.getColumnIndex("UUID")));
		}
		if(cur!=null)
			cur.close();
		return r;
	}
	/**
	 * Returns the TYPE of the row with this id, or -100 when the query returns null or finds no
	 * row.
	 */
	public static int getObjectTypeHavingId(Context context,int ident){
		Cursor cursor=null;
		int ret=-100;
		try {
			String []columns = new String[]{"ICON_NAME", "SUB_TYPE","TYPE","_id","NAME","X","Y","EXTENDED_INFOS","UUID","MOD_DATE"};
			Uri myUri = Uri.parse("content://it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider");
			cursor = context.getContentResolver().query(myUri, columns,"_ID="+ident, null, null);
			if(cursor!=null){
				if(cursor.moveToFirst()){
					ret = cursor.getInt(cursor.getColumnIndex("TYPE"));
				}
			}
		}finally{
			if(cursor!=null)
				cursor.close();
		}
		return ret;
	}

	/**
	 * The SettingsData distance unit picks the output: 1 for km, 2 for NM, which shows the input
	 * unchanged, and 3 for mi. Any other unit gives an empty string. NumberFormat uses the default
	 * locale, so the decimal separator follows the device.
	 */
	public static String getDistanceText(double dist, SettingsData s){
		String ret="";
		NumberFormat nf = NumberFormat.getInstance();
		switch (s.distanceUnits) {
		case 1:
			double km = dist*NMtoKM;
			// Very small values are shown in metres: dist 0.05 gives 0.0926, so (int)(92.6) yields
			// "92  m".
			if(km<0.1){
				ret=(int)(km*1000)+"  m";
			}else if(km<1){
				nf.setMaximumFractionDigits(1);
				ret= nf.format ((km))+"  km";
			}else if(km<100){
				nf.setMaximumFractionDigits(1);
				ret= nf.format ((km))+"  km";
			}else{
				// At 100 or more the fraction is dropped by truncation, not rounding: 123.9 gives
				// "123  km".
				ret= (int)km+"  km";
			}
			break;
		case 2:
			if(dist<1){
				nf.setMaximumFractionDigits(1);
				ret=nf.format (dist)+"  NM";
			}else if(dist<100){
				nf.setMaximumFractionDigits(1);
				ret= nf.format (dist)+"  NM";
			}else{
				ret=(int)dist+"  NM";
			}
			break;
		case 3:
			double miles = dist*NMtoMI;
			if(miles<1){
				nf.setMaximumFractionDigits(2);
				ret= nf.format (miles)+"  mi";
			}else if(miles<100){
				nf.setMaximumFractionDigits(1);
				ret= nf.format (miles)+"  mi";
			}else{
				ret= (int)miles+"  mi";
			}
			break;
		}
		return ret;
	}

	/**
	 * The number and its unit label are appended as two spans, with sizes of 20 and 14 scaled by
	 * screen density, so the value appears larger than the unit.
	 */
	public static SpannableStringBuilder getSpannableDistanceText(float distance,SettingsData s,float density){
		float dist = getDistance(s.distanceUnits,distance);
		String unit =getDistanceLabel(s.distanceUnits);
		SpannableStringBuilder ret = new SpannableStringBuilder();
		ret.append(getValue(String.valueOf(dist), (int)(20*density)));
		ret.append(getValue(unit,(int)(14*density)));
		return ret;
	}

	/**
	 * Uses the same unit codes and factors as getDistanceText; below 100 one decimal is kept, and
	 * at 100 or more the value is truncated.
	 */
	public static String getSpeedText(double speed,SettingsData s){
		String ret="";
		NumberFormat nf = NumberFormat.getInstance();
		switch (s.distanceUnits) {
		case 1:
			double kmPerHour= speed*NMtoKM;
			if(kmPerHour<100){
				nf.setMaximumFractionDigits(1);
				ret= nf.format (kmPerHour)+" km/h";
			}else{
				ret= (int)kmPerHour+" km/h";
			}
			break;
		case 2:
			if(speed<100){
				nf.setMaximumFractionDigits(1);
				ret= nf.format (speed)+" kts";
			}else{
				ret=(int)speed+" kts";
			}
			break;
		case 3:
			double milesperhour = speed*NMtoMI;
			if(milesperhour<100){
				nf.setMaximumFractionDigits(1);
				ret= nf.format (milesperhour)+" mph";
			}else{
				ret= (int)milesperhour+" mph";
			}
			break;
		}
		return ret;
	}

	/**
	 * Depth has its own unit setting: 1 for metres, unchanged, 2 for feet and 3 for fathoms. Any
	 * other value returns an empty string.
	 */
	public static String getDepthText(double depth,SettingsData s){
		String ret="";
		NumberFormat nf = NumberFormat.getInstance();
		switch (s.depthUnits) {
		case 1:
			if(depth<100){
				nf.setMaximumFractionDigits(1);
				ret= nf.format (depth)+" m";
			}else{
				ret= (int)depth+"m";
			}
			break;
		case 2:
			double feet = depth*MTtoFEET;
			if(feet<100){
				nf.setMaximumFractionDigits(1);
				ret= nf.format (feet)+" ft";
			}else{
				ret= (int)feet+" ft";
			}
			break;
		case 3:
			double fathoms = depth*MTtoFATH;
			if(fathoms<100){
				nf.setMaximumFractionDigits(1);
				ret= nf.format (fathoms)+" fa";
			}else{
				ret= (int)fathoms+" fa";
			}
			break;

		}
		return ret;
	}
	
	/**
	 * Sends the file as a multipart/form-data POST and returns the first line of the server's
	 * reply, or null if the reply is empty. The file part always uses a fixed field name and file
	 * name, whatever the local path.
	 */
	public static String uploadKMZ(String filePath) throws FileNotFoundException, IOException{
		String message = null;
		String boundaryString = new String("---------------------------182444138116147786011833099868");
		String fileUpProperty = new String("fileUp");
		String fileNameUp = new String("route01.kmz");
		String mimeType = new String("application/vnd.google-earth.kmz");
		String userName = new String("fbuser");
		URL url = new URL("http://kmz-upload.example:8080/up/upservelt");
		FileInputStream fis = new FileInputStream(new File(filePath));
		DataOutputStream os = null;
		byte[] buffer = new byte[1024];
		HttpURLConnection urlc;
		try {
		urlc = (HttpURLConnection) url.openConnection();
		urlc.setDoInput(true);
		urlc.setDoOutput(true);
		urlc.setRequestMethod("POST");
		urlc.setUseCaches(false);
		urlc.setRequestProperty("Keep-Alive", "115");
		urlc.setRequestProperty("Connection", "keep-alive");
		urlc.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundaryString);
		// Opening the output stream sends the request, so every header must be set before this
		// line.
		os = new DataOutputStream(urlc.getOutputStream());
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(boundaryString).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"").append(fileUpProperty).append("\"; filename=\"").append(fileNameUp).append("\"").append("\r\n");
		sb.append("Content-Type: ").append(mimeType).append("\r\n").append("\r\n");
		os.writeBytes(sb.toString());
		int readed = fis.read(buffer);
		// Copies the file in chunks of 1024 bytes until read returns 0 or -1.
		while (readed > 0) {
			os.write(buffer, 0, readed);
			readed = fis.read(buffer);
		}
		StringBuilder sb1 = new StringBuilder();
		// Closes the file part, adds a second form field with an empty value, then writes the
		// final boundary ending in "--".
		sb1.append("\r\n").append("--").append(boundaryString).append("\r\n");
		sb1.append("Content-Disposition: form-data; name=\"").append(userName).append("\"").append("\r\n");
		sb1.append("\r\n").append("\r\n").append("--").append(boundaryString).append("--").append("\r\n");
		os.writeBytes(sb1.toString());
		fis.close();
		os.flush();
		os.close();
		os = null;
		} finally {
			fis.close();
			if (os != null)
				os.close();
		}
		// read the first line of the server's answer
		DataInputStream is = new DataInputStream(urlc.getInputStream());
		message = is.readLine();
		is.close();
		return message;
	}

	/**
	 * Returns the dialog without showing it; the caller must call show().
	 */
	public static AlertDialog buildErrorForMessage(Context c,String title,String string){
		AlertDialog.Builder alert = new AlertDialog.Builder(c);
		alert.setTitle(title);
		alert.setMessage(string);
		return alert.create();
	}
    
    /**
     * Retrieves track name from database id
     * @param id the id of the track to retrieve.
     * @param c the context to use for getting the content resolver.
     * @return track name
     */
	public static String getTrackNameFromDBID(int id, Context c)
	{
		// The selection is built by concatenating the int id, so it is always a plain number. More
		// than one matching row throws IllegalArgumentException, no row returns null, and the
		// cursor is closed in finally on every path, including the throw.
		final String[] projection = { "_id", "NAME", "TYPE" };
		Uri myUri = CONTENT_URI;
    	Cursor cur = c.getContentResolver().query(myUri, projection, "_ID=" + id, null, null);
		
    	try {
			int tot = cur.getCount();
			if(tot > 1)
				throw new IllegalArgumentException("MORE THAN ONE TRACK CORRESPONDS TO THIS ID THIS SHOULD BE IMPOSSIBLE");
			if(cur.moveToFirst())
				return cur.getString(cur.getColumnIndex("NAME"));
			else 
				return null;
			
		} finally {
			if(cur != null)
				cur.close();
		}
	}

	/**
	 * Checks the flags in the order deleted, added, edited, so a section flagged both deleted and
	 * added gets the delete icon. A null section, or one with none of the flags true, returns
	 * null. Each call decodes a new bitmap from resources.
	 */
	public static Bitmap getBitmapForUGC(JSONObject jSection, Context c)
	{
		Bitmap bmap = null;
		if (jSection != null)
		{
			if (jSection.optBoolean("isDeleted", false))
				bmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.ugc_qi_delete);
			else if (jSection.optBoolean("isAdded", false))
				bmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.ugc_qi_add);
			else if (jSection.optBoolean("isEdited", false))
				bmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.ugc_qi_edit);
		}
		return bmap;
	}
    
    /**
     * Ids 4 and 6 both map to the edit icon, 1 to add and 2 to delete; any other id returns null.
     */
    public static Bitmap getBitmapForUGCInt(int id, Context c)
    {
    	Bitmap bmap = null;
    	switch (id)
    	{
    		case 1: bmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.ugc_qi_add); break;
    		case 2: bmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.ugc_qi_delete); break;
    		case 4: bmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.ugc_qi_edit); break;
    		case 6: bmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.ugc_qi_edit); break;
    	}
    	
    	return bmap;
    }
    
    /**
     * Converts a distance value from meters to a different unit of measure.
     * @param distanceUnits target unit of measure
     * @param distance the distance in meters to convert.
     * @return the converted distance or 0 if something went wrong.
     */
	public static float convertDistance(int distanceUnits, float distance)
	{
		// Input is in meters. Code 1 only divides by 1000; codes 2 and 3 also apply the factor. An
		// unknown code leaves the meter value and still rounds it.
		float dist = distance;
		switch (distanceUnits)
		{
			case 1: dist /= 1000.0f; break;
			case 2: dist = (float) ((dist/1000.0f) * KMtoNM); break; 
			case 3: dist = (float) ((dist/1000.0f) * KMtoMI); break; 
		}
		
		float fDist = 0.0f;
		try {
			// Formatting with Locale.US forces a dot as decimal separator, so parseFloat can read
			// it back. This rounds to one decimal, e.g. 1500 m with code 2 gives 0.8098, then
			// "0.8" and 0.8. If parsing fails the result stays 0.
			String tmpFloat = String.format(Locale.US, "%3.1f", dist);
			fDist = Float.parseFloat(tmpFloat);
		} catch (Exception e) {

		}
		return fDist;
	}
	
    public static float getDistance(int distanceUnits, float distance)
    {
    	// Below 0.1 of the large unit the value is scaled to a small one: code 1 multiplies by
    	// 1000, code 2 by 6076 and truncates to an int, code 3 by 5280. Example with code 1: 0.05
    	// times 1.8522700032 is 0.0926, which becomes 92.6. Code 2 applies no factor to the input,
    	// unlike codes 1 and 3.
    	float dist = distance;
        switch (distanceUnits) {
            case 1: {
            	dist = (float) (dist*NMtoKM);
            	if(dist < 0.1)
            		dist *= 1000;
            }break;
            
            case 2:
            	if(dist < 0.1)
            		dist = (int) (dist * 6076);
            	break;
            case 3: {
            	dist = (float) (dist*NMtoMI);
            	if(dist < 0.1)
            		dist *= 5280;
            }
            	break;
        }
		
        float fDist = 0;
		try { 
			// Same Locale.US round trip as convertDistance, rounding to one decimal; on failure
			// the trace is printed and 0 is returned.
			String tmpFloat = String.format(Locale.US, "%3.1f", dist); 
			fDist = Float.parseFloat(tmpFloat);
		} 
		catch (Exception e) { e.printStackTrace(); }
        
		return fDist;
    }
    
    public static String getDistance(int distanceUnits, int x1, int y1, int x2, int y2)
    { 
        // Uses the default locale, so the text shows the user's decimal and grouping separators.
        // Every label is preceded by two spaces.
        NumberFormat nf = NumberFormat.getInstance();
        // The native distance is used as is for code 2 and scaled by the factors for codes 1 and
        // 3. Any other code returns "0".
        float dist = NavManager.syncGetDistance(x1, y1, x2, y2);
        String distS = "0";
        switch (distanceUnits) {
            case 1: {
            	dist = (float) (dist*NMtoKM);
            	// Example: a native 0.05 becomes 0.0926 here, below 0.1, so the text is "92  m",
            	// truncated rather than rounded.
            	if(dist < 0.1)
            		distS = (int)(dist*1000) + "  m";
            	else if (dist < 1.0) {
                    nf.setMaximumFractionDigits(1);
                    distS = nf.format(dist) + "  km";
                } else if (dist < 100) {
                    nf.setMaximumFractionDigits(1);
                    distS = nf.format(dist) + "  km";
                } else {
                    // At 100 km or more the fraction is dropped by an int cast, not by the
                    // formatter.
                    int d = (int) dist;
                    String dbgText = d + "  km";
                    distS = dbgText;
                }
            }break;
            
            case 2: {
            	if(dist < 0.1)
            		distS = (int)(dist*6076) + "  ft";
            	else if (dist < 1.0) {
                    nf.setMaximumFractionDigits(1);
                    distS = nf.format(dist) + "  NM";
                } else if (dist < 100) {
                    nf.setMaximumFractionDigits(1);
                    distS = nf.format(dist) + "  NM";
                } else {
            		nf.setMaximumFractionDigits(0);
            		distS = nf.format(dist) + "  NM";
                }
            }break;
            // Code 3 has no small-unit branch; below one mile it shows up to two decimals instead.
            case 3: {
            	dist = (float) (dist*NMtoMI);
            	if (dist < 1.0) {
                    nf.setMaximumFractionDigits(2);
                    distS = nf.format(dist) + "  mi";
                } else if (dist < 100) {
                    nf.setMaximumFractionDigits(1);
                    distS = nf.format(dist) + "  mi";
                } else {
                    nf.setMaximumFractionDigits(0);
                    distS = nf.format(dist) + "  mi";
                }
            }break;
        }
		return distS;
    }

    /**
     * Computes total time for a given distance
     * @param ss settings whith speed and distance units
     * @param dist the distance in the settings' distance unit
     * @return total time in seconds
     */
    public static float getTotalTime(SettingsData ss,double dist) {
        // Reads the speed and unit from the settings object, which must not be null.
        return getTotalTime(ss.cruisingSpeedReal, ss.distanceUnits, dist);
    }
    
    /**
     * Computes total time for a given distance
     * @param speed cruising speed
     * @param distanceUnit distance units
     * @param dist the distance in the given distance unit
     * @return total time in seconds
     */
    public static float getTotalTime(float speed, int distanceUnit,double dist) {
        // Converts the distance to meters and the speed to meters per second, then divides.
        // Example with code 1: 10 km at 20 km/h gives 10000 / 5.556, about 1800 s. A speed of 0
        // gives an infinite float, and an unknown unit gives 0.
        float time = 0.0f;
        float dists, speedInMS;
        switch (distanceUnit) {
            case 1: {
                dists = (float) (dist * 1000);
                speedInMS = speed / 3.6f;
                time = dists / speedInMS;
            } break;
            case 2: {
                dists = (float) (dist * NMtoKM * 1000);
                speedInMS = (float) (speed * NMtoKM / 3.6f);
                time = dists / speedInMS;
            } break;
            case 3: {
                dists = (float) (dist * MItoKM) * 1000;
                speedInMS = (float) (speed * MItoKM / 3.6f);
                time = dists / speedInMS;
            } break;
        }
        return time;
    }
    
	/**
	 * Leading space so the label can be appended straight after a number. An unknown id gives an
	 * empty string.
	 */
	public static String getSpeedLabel(int id)
	{
		String label = "";
		switch (id)
		{
			case 1: label = " km/h"; break;
			case 2: label = " Kts"; break;
			case 3: label = " mph"; break;
		}
		return label;
	}
    
	public static String getSpeedLabelNoSpace(int id)
	{
		String label = "";
		switch (id)
		{
			case 1: label = "km/h"; break;
			case 2: label = "Kts"; break;
			case 3: label = "mph"; break;
		}
		return label;
	}
	
	/**
	 * Returns the same strings as getDistanceLabel.
	 */
	public static String simpleGetDistanceLabel(int id)
	{
		String label = "";
		switch (id)
		{
			case 1: label = "km"; break;
			case 2: label = "NM"; break;
			case 3: label = "mi"; break;
		}
		return label;
	}
	
	public static String getDistanceLabel(int id)
	{
		String label = "";
		switch (id)
		{
			case 1: label = "km"; break;
			case 2: label = "NM"; break;
			case 3: label = "mi"; break;
		}
		return label;
	}
	
	/**
	 * Code 2 has no small-unit label and returns an empty string.
	 */
	public static String getSKIDistanceLabel(int id)
	{
		String label = "";
		switch (id)
		{
			case 1: label = "m"; break;
			case 2: label = ""; break; 
			case 3: label = "ft"; break;
		}
		return label;
	}
	
	/**
	 * Only codes 1 and 2 exist for fuel; any other code gives an empty string.
	 */
	public static String getFuelConsumptionLabel(int id)
	{
		String label = "";
		switch (id)
		{
			case 1: label = " L/h"; break;
			case 2: label = " G/h"; break;
		}
		return label;
	}
	
	public static float convertSpeed(float toConvert, int fromUnit, int toUnit)
	{
		// Only the six pairs of different codes convert. The same unit, or any unknown code,
		// returns the input unchanged. Mph to the other units divides by the factors used in the
		// opposite direction.
		float speed = toConvert;
		switch (fromUnit)
		{
			case 1:
			{
				switch (toUnit)
				{
					case 2: speed = (float)(speed * KMtoNM); break;
					case 3: speed = (float)(speed * KMtoMI); break;
				}
			}break;
			case 2:
			{
				switch (toUnit)
				{
					case 1: speed = (float)(speed * NMtoKM); break;
					case 3: speed = (float)(speed * NMtoMI); break;
				}
			}break;
			case 3:
			{ 
				switch (toUnit)
				{
					case 1: speed = (float)(speed / KMtoMI); break;
					case 2: speed = (float)(speed / NMtoMI); break;
				}
			}break;
		}
		return speed;
	}
	
	public static float updateFuel(float fuel, int fromUnit, int toUnit)
	{
		// Example: 10 with code 1 to code 2 gives 10 / 3.78501, about 2.642. Any other pair
		// returns the input unchanged.
		float convertions = fuel;
		switch (fromUnit)
		{
			case 1:
			{
				switch (toUnit)
				{
					case 2:
						convertions = (float)(convertions / GALLIT);
					break;
				}
			}break;
			case 2:
			{
				switch (toUnit)
				{
					case 1:
						convertions = (float)(convertions * GALLIT);
					break;
				}
			}break;
		}
		return convertions;
	}
	
	/**
	 * Checks whether the touch point is near the segment AB
	 * @param pointT touch point
	 * @param A path's point A
	 * @param B path's point B
	 * @return true if pointT is near the line AB, false otherwise
	 */
	public static boolean isPointNearSegment(Point pointT, Point A, Point B)
	{
		// Uses a tolerance of 20 pixels. The second value is passed along, but the comparison in
		// the overload does not read it.
		return isPointNearSegment(pointT, A, B, 20, 100.0);
	}
	
	public static boolean isPointNearSegment(Point pointT, Point A, Point B, int flex, double distanceLineTouch)
	{
		// Orders the endpoints by x, and then by y for the band, so the box check below works
		// whichever way AB was given.
		Point pointA;
		Point pointB;
		if (A.x > B.x)
		{ 
			pointA = B; 
			pointB = A;
		}
		else
		{ 
			pointA = A; 
			pointB = B;
		}
		
		float pointYLo;
		float pointYHi;		
		if (pointA.y < pointB.y)
		{ 
			pointYLo = pointA.y; 
			pointYHi = pointB.y; 
		} 
		else
		{ 
			pointYLo = pointB.y; 
			pointYHi = pointA.y;			
		}		
		boolean ris;			
	
		// Quick reject: the touch must lie within the segment's bounding box grown by flex on
		// every side before the more costly triangle maths runs.
		if ((pointT.x < (pointA.x - flex)) || (pointT.x > (pointB.x + flex)))
			ris = false;
		else if (pointT.y < (pointYLo - flex) || pointT.y > (pointYHi + flex))
			ris = false;				  
		else
		{
			double b, a, c, p, s;									 
		 
			// The long casts keep the squared differences from overflowing int for large screen
			// coordinates.
			b = Math.sqrt ((long)(A.x-B.x) * (long)(A.x-B.x) + (long)(A.y-B.y) * (long)(A.y-B.y));	
		 
			a = Math.sqrt((long)(A.x-pointT.x) * (long)(A.x-pointT.x) + (long)(A.y-pointT.y) * (long)(A.y-pointT.y));										   
		 
			c = Math.sqrt((long)(B.x-pointT.x) * (long)(B.x-pointT.x) + (long)(B.y-pointT.y) * (long)(B.y-pointT.y));								  
		 
			p = (a + b + c) / 2.0;
		 
			// Heron's formula for the area of the triangle A, B, pointT
			s = Math.sqrt((p - a) * p * (p - b) * (p - c));									
		 
			// Example: A (0,0), B (100,0), T (50,10) gives b = 100, a = c ≈ 50.99, p ≈ 100.99 and
			// s ≈ 500, so 2 * 500 / 100 = 10 < 20 and the result is true. If A equals B, then b and s
			// are 0, the ratio is NaN and the result is false.
			if (2.0 * s / b < flex)			
				ris = true;
			else
				ris = false;			
		}
		
		return ris;
	}
	
	public static void setNavigationModuleAvailability(Context context, boolean available) 
	{
		context.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0).edit().putBoolean("module_navigation", false).commit();
	}

	public static void setNavigationModuleConfirmationAvailability(Context context, boolean available) 
	{
		context.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0).edit().putBoolean("module_navigation_confirm", false).commit();
	}

	/**
	 * A null context, or a preference that was never written, gives false.
	 */
	public static boolean isNavigationModuleConfirmationAvailable(Context context) 
	{
		return context != null ? context.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0).getBoolean("module_navigation_confirm", false) : false;
	}
	
	public static void setViewEnabled(View parent, int id, boolean enabled)
	{
		View v = parent != null ? parent.findViewById(id) : null;
		if (v != null)
			v.setEnabled(enabled);
	}
	
	public static boolean isNavigationModuleAvailable(Context context) 
	{
		// True when the store product has been bought or the trial for feature 2 is running; the
		// context argument is not read.
		return InAppProductsManager.getInstance().isProductPurchased(InAppProductsManager.getNavModuleStoreID()) || isNavigationModuleTrialActive();
	}

	public static boolean isNavigationModuleTrialActive()
	{
		return BackedupCountersManager.getInstance().isTrialActiveForFeature(2);
	}
	
	/**
	 * The three setViewVisibility overloads accept a null container, do nothing if the id is not
	 * found, and return whether a view was found.
	 */
	public static boolean setViewVisibility(Dialog dialog, int id, int visibility)
	{
		View v = dialog != null ? dialog.findViewById(id) : null;
	    if(v != null)
	      v.setVisibility(visibility);
	    
	    return v != null;
	}


	public static boolean setViewVisibility(Activity activity, int id, int visibility)
	{
		View v = activity != null ? activity.findViewById(id) : null;
	    if(v != null)
	      v.setVisibility(visibility);
	    
	    return v != null;
	}
	
	public static boolean setViewVisibility(View parent, int id, int visibility)
	{
		View v = parent != null ? parent.findViewById(id) : null;
	    if(v != null)
	      v.setVisibility(visibility);
	    
	    return v != null;
	}
	
	public static boolean setViewOnClickListener(Activity activity, int id, View.OnClickListener listener)
	{
		View v = activity != null ? activity.findViewById(id) : null;
	    if(v != null)
	      v.setOnClickListener(listener);
	    
	    return v != null;
	}
	
	public static boolean setViewOnClickListener(View parent, int id, View.OnClickListener listener)
	{
		View v = parent != null ? parent.findViewById(id) : null;
	    if(v != null)
	      v.setOnClickListener(listener);
	    
	    return v != null;
	}
	
	/**
	 * Unlike the other helpers, this needs a non-null activity, and the id must name a CheckBox,
	 * or the cast throws ClassCastException.
	 */
	public static boolean setViewOnCheckedListener(Activity activity, int id, CompoundButton.OnCheckedChangeListener listener)
	{
		CheckBox v = (CheckBox)activity.findViewById(id);
	    if(v != null)
	      v.setOnCheckedChangeListener(listener);
	    
	    return v != null;
	}

	public static String decode(ByteBuffer bb) {
		if (null == charsetUTF8)
			charsetUTF8 = Charset.forName("UTF-8");
		if (null == charsetLATIN1)
			charsetLATIN1 = Charset.forName("ISO-8859-1");

		if (null == decoderUTF8) {
			decoderUTF8 = charsetUTF8.newDecoder();
			// REPORT makes malformed input throw instead of being replaced, which is what sends
			// decode to the Latin-1 fallback.
			decoderUTF8.onMalformedInput(CodingErrorAction.REPORT); // important,
																// reports
																// invalid
																// characters
		}
		if (null == decoderLATIN1) {
			decoderLATIN1 = charsetLATIN1.newDecoder();
			decoderLATIN1.onMalformedInput(CodingErrorAction.REPORT); // important,
																	// reports
																	// invalid
																	// characters
		}

		// Reset clears any state left from an earlier call before this buffer is decoded.
		decoderUTF8.reset();
		decoderLATIN1.reset();

		CharBuffer cb = null;
		int start = bb.position();
		// UTF-8 is tried first. Any coding failure falls back to Latin-1, and if that also fails
		// the method returns the name of the exception as the string, not null.
		try {
			cb = decodeUtf8(bb);
		} catch (MalformedInputException e) {
			bb.position(start);
			try {
				cb = decodeLatin1(bb);
			} catch (MalformedInputException e2) {
				return "MalformedInputException";
			} catch (CharacterCodingException e2) {
				return "CharacterCodingException";
			}
		} catch (CharacterCodingException e) {
			bb.position(start);
			try {
				cb = decodeLatin1(bb);
			} catch (MalformedInputException e2) {
				return "MalformedInputException";
			} catch (CharacterCodingException e2) {
				return "CharacterCodingException";
			}
		}
		return cb.toString();
	}

	private static CharBuffer decodeUtf8(ByteBuffer bb)
			throws MalformedInputException, CharacterCodingException {
		return decoderUTF8.decode(bb);
	}

	private static CharBuffer decodeLatin1(ByteBuffer bb)
			throws MalformedInputException, CharacterCodingException {
		return decoderLATIN1.decode(bb);
	}
	
    /**
     * Code 3 divides by 2.54 and truncates to whole inches, e.g. 100 gives "39  in". Any other
     * code truncates to whole centimeters. The formatter's setting does not affect the result,
     * because the text is built by string concatenation.
     */
    public static String convertValueIn(double value, int unit) {
        NumberFormat nf = NumberFormat.getInstance();
        String distS = "";
        switch (unit) {
            case 3: {
            	nf.setMaximumFractionDigits(0);
            	float inInch = (float)(value/INtoCM);
            	distS = (int)inInch + "  in";
            }
            	break;
            default: {
        		nf.setMaximumFractionDigits(0);
        		distS = (int)value + "  cm";
            } break;
        }
		return distS;
    }
    
    /**
     * Code 3 divides by 0.3048 and truncates, e.g. 10 m gives "32  ft". Any other code shows whole
     * meters.
     */
    public static String convertMetersIn(double value, int unit) {
        String distS = "";
        switch (unit) {
            case 3: {
            	float inFeet = (float)(value/FEETtoMT);
            	distS = (int)inFeet + "  ft";
            }
            	break;
            default: {
        		distS = (int)value + "  m";
            } break;
        }
		return distS;
    }
	
    /**
     * Matching ignores case. An unknown name returns -1, which callers must check before using the
     * result as a resource id. A null name throws NullPointerException.
     */
    public static int getWeatherDrawableFromName(String cond) {
    	if(cond.equalsIgnoreCase("SUNNY"))
    		return R.drawable.w1;
    	if(cond.equalsIgnoreCase("MOSTLY_SUNNY"))
    		return R.drawable.w2;
    	if(cond.equalsIgnoreCase("SLIGHTLY_CLOUDY"))
    		return R.drawable.w3;
    	if(cond.equalsIgnoreCase("LIGHT_RAIN"))
    		return R.drawable.w9;
    	if(cond.equalsIgnoreCase("RAIN"))
    		return R.drawable.w10; 
    	if(cond.equalsIgnoreCase("SNOW"))
    		return R.drawable.w13;
    	if(cond.equalsIgnoreCase("OVERCAST"))
    		return R.drawable.w4;
    	if(cond.equalsIgnoreCase("SLEET"))
    		return R.drawable.w12;
    	if(cond.equalsIgnoreCase("FOGGY"))
    		return R.drawable.w15;
    	if(cond.equalsIgnoreCase("RAIN_SHOWERS"))
    		return R.drawable.w11;
    	if(cond.equalsIgnoreCase("LIGHT_RAINSUN"))
    		return R.drawable.w5;
    	if(cond.equalsIgnoreCase("SNOW_SHOWERS"))
    		return R.drawable.w14;
    	return -1;
    }
	/**
	 * Returns a drawable id for the speed band the converted knot value falls in, with one icon
	 * per band.
	 */
	public static int getImageArrowWithSpeed(float speed)
	{
		// m/s to knots
		double windSpeed = (speed * 1.94384449);
		int tmpImg;
		// The cast truncates toward zero, so 5.0 m/s gives 9.72 knots, becomes 9, and selects
		// _8_10kts.
		int windInKnot = (int)windSpeed;
		// Branches are tested top to bottom and the first match wins, so a value is never assigned
		// twice.
		if (windInKnot >= 1 && windInKnot < 3) tmpImg = R.drawable._1_2kts;
		else if (windInKnot >= 3 && windInKnot < 7) tmpImg = R.drawable._3_6kts;
		else if (windInKnot == 7) tmpImg = R.drawable._7kts;
		else if (windInKnot >= 8 && windInKnot < 11) tmpImg = R.drawable._8_10kts;
		else if (windInKnot >= 11 && windInKnot < 13) tmpImg = R.drawable._11_12kts;
		else if (windInKnot >= 13 && windInKnot < 16) tmpImg = R.drawable._13_15kts;
		else if (windInKnot >= 16 && windInKnot < 18) tmpImg = R.drawable._16_17kts;
		else if (windInKnot >= 18 && windInKnot < 21) tmpImg = R.drawable._18_20kts;
		else if (windInKnot >= 21 && windInKnot < 23) tmpImg = R.drawable._21_22kts;
		else if (windInKnot >= 23 && windInKnot < 27) tmpImg = R.drawable._23_26kts;
		else if (windInKnot == 27) tmpImg = R.drawable._27kts;
		else if (windInKnot > 27 && windInKnot < 33) tmpImg = R.drawable._28_32kts;
		else if (windInKnot == 33) tmpImg = R.drawable._33kts;
		else if (windInKnot > 33 && windInKnot < 38) tmpImg = R.drawable._34_37kts;
		else if (windInKnot >= 38 && windInKnot < 41) tmpImg = R.drawable._38_40kts;
		else if (windInKnot >= 41 && windInKnot < 43) tmpImg = R.drawable._41_42kts;
		else if (windInKnot >= 43 && windInKnot < 48) tmpImg = R.drawable._43_47kts;
		else if (windInKnot >= 48 && windInKnot < 53) tmpImg = R.drawable._48_52kts;
		else if (windInKnot >= 53 && windInKnot < 56) tmpImg = R.drawable._53_55kts;
		else if (windInKnot >= 55 && windInKnot < 58) tmpImg = R.drawable._55_57kts;
		else if (windInKnot >= 58 && windInKnot < 63) tmpImg = R.drawable._58_62kts;
		else if (windInKnot >= 63 && windInKnot < 68) tmpImg = R.drawable._63_67kts;
		else if (windInKnot >= 68) tmpImg = R.drawable._100kts;
		else tmpImg = R.drawable.lesskts;
		// Anything under 1 knot, including zero and negative speeds, reaches the final else and
		// returns lesskts.
		return tmpImg;
	}
	/**
	 * Converts a 16-point compass label into an angle in degrees by its position in the compass
	 * array.
	 */
	public static float getWindDirection(String currentDirection)
	{
		int index = 0;
		String[] compass = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW",
				"NNW"};
		int count = compass.length;
		int j = 0;
		float dir = 0;
		// The search is case-insensitive. On a match j is set to count, so the following j++
		// pushes it past count and ends the loop at the first hit.
		while(j < count)
		{
			String tmpDirection = compass[j];
			if(tmpDirection.equalsIgnoreCase(currentDirection))
			{
				index = j;
				j = count;
			}
			j++;
		}
		// Each compass step is 22.5 degrees, offset by -270. For example "E" is index 4, giving 90
		// - 270 = -180. A label that matches nothing, or null, leaves index at 0 and yields -270,
		// the same as "N".
		dir =  ((index * 22.5f) - 270);
		return dir;
	}

    /**
     * Picks one of twelve arrow drawables by wind value. The bands are 5 units wide starting at 3,
     * and only currentWind affects the result.
     */
    public static int getWindDrawable(float currentWind, double angle)
    {
        int drawableIndex = 0;
        int [] windArrows = new int[] {R.drawable.myinfo_wind_arrow_1, R.drawable.myinfo_wind_arrow_2, R.drawable.myinfo_wind_arrow_3, R.drawable.myinfo_wind_arrow_4, R.drawable.myinfo_wind_arrow_5, R.drawable.myinfo_wind_arrow_6, R.drawable.myinfo_wind_arrow_7, R.drawable.myinfo_wind_arrow_8, R.drawable.myinfo_wind_arrow_9, R.drawable.myinfo_wind_arrow_10, R.drawable.myinfo_wind_arrow_11, R.drawable.myinfo_wind_arrow_12};
        // Values below 3, negatives included, use the first arrow. For example 10 falls in the 8
        // to 13 band, index 2, myinfo_wind_arrow_3. Anything at 53 or above uses the last arrow.
        if (currentWind < 3) drawableIndex = 0;
        else if (currentWind >= 3 && currentWind < 8) drawableIndex = 1;
        else if (currentWind >= 8 && currentWind < 13) drawableIndex = 2;
        else if (currentWind >= 13 && currentWind < 18) drawableIndex = 3;
        else if (currentWind >= 18 && currentWind < 23) drawableIndex = 4;
        else if (currentWind >= 23 && currentWind < 28) drawableIndex = 5;
        else if (currentWind >= 28 && currentWind < 33) drawableIndex = 6;
        else if (currentWind >= 33 && currentWind < 38) drawableIndex = 7;
        else if (currentWind >= 38 && currentWind < 43) drawableIndex = 8;
        else if (currentWind >= 43 && currentWind < 48) drawableIndex = 9;
        else if (currentWind >= 48 && currentWind < 53) drawableIndex = 10;
        else drawableIndex = 11;
        return windArrows[drawableIndex];
    }


    /**
     * Splits a second count into hours, minutes and seconds. For example 3725 gives {1, 2, 5}.
     */
    public static int[] parseSeconds ( long sec )
    {
        // The cast applies to sec before the division, so the arithmetic is done on an int.
        int hr = (int) sec/3600;
        int rem = (int) sec-hr*3600;
        int min = rem/60;
        rem = rem - min * 60;
        int smin = rem;
        return new int [] { hr, min, smin };
    }

    /**
     * Scales a size by densityDpi / 160, so on a 480 dpi screen a value of 12 becomes 36 pixels.
     */
    private static float spToPixel(Context c, float value){
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        float px = value * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Wraps the text in a span covering its whole length, using an absolute size given in pixels,
     * which is why callers pass the result of spToPixel.
     */
    private static SpannableString getValue(String value, int charSize) {
        SpannableString valueSpannable = new SpannableString(value);
        valueSpannable.setSpan(new AbsoluteSizeSpan(charSize), 0, valueSpannable.length(), 0);
        return valueSpannable;
    }

	/**
	 * Builds an "xHyM" string when the full string contains an h, case-insensitively, and
	 * otherwise a "yMzS" string. Numbers use timeNum and letters use timeSrt. A null context
	 * returns an empty builder, and timeData must not be null when context is not.
	 */
	public static SpannableStringBuilder formatSKITime(Context context, TrackInfoData timeData, int timeNum, int timeSrt) {
        SpannableStringBuilder skiTimeBuider = new SpannableStringBuilder();
        if(context != null)
        {
            SpannableString valueSpannable;
            SpannableString minutesSpannable;
            SpannableString minutesStringSpannable;
            SpannableString secondSpannable;
            SpannableString secondStringSpannable;
            if (timeData.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString).toLowerCase().contains("h"))
            {
                valueSpannable = getValue(timeData.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataHourString), (int) spToPixel(context, timeNum));
                minutesSpannable = getValue("H", (int) spToPixel(context, timeSrt));
                minutesStringSpannable = getValue(timeData.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataMinutesString), (int) spToPixel(context, timeNum));
                secondSpannable = getValue("M", (int) spToPixel(context, timeSrt));
                skiTimeBuider.append(valueSpannable).append(minutesSpannable).append(minutesStringSpannable).append(secondSpannable);
            }
            else
            {
                minutesStringSpannable = getValue(timeData.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataMinutesString), (int) spToPixel(context, timeNum));
                secondSpannable = getValue("M", (int) spToPixel(context, timeSrt));
                secondStringSpannable = getValue(timeData.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataSecondString), (int) spToPixel(context, timeNum));
                SpannableString smin = getValue("S", (int) spToPixel(context, timeSrt));
                skiTimeBuider.append(minutesStringSpannable).append(secondSpannable).append(secondStringSpannable).append(smin);
            }
        }
        return skiTimeBuider;
    }

    /**
     * Same layout as the TrackInfoData overload, built from a raw second count. With zero hours it
     * shows minutes and seconds; otherwise it shows hours and minutes and drops the seconds.
     */
    public static SpannableStringBuilder formatSKITime(Context context, long time, int timeNum, int timeSrt) {
    	SpannableStringBuilder buider = new SpannableStringBuilder();
        if(context != null)
        {
            int[] split = parseSeconds(time);
            String hoursString;
            String minutesString;
            // Hours are zero-padded to two digits only when they already have two. For example 1
            // gives "1" and 12 gives "12".
            if (split[0] < 10) hoursString = String.format(Locale.US,"%01d", split[0]);
            else hoursString = String.format(Locale.US,"%02d", split[0]);

            // Minutes go unpadded only when there are no hours. So 125 seconds renders as 2M05S,
            // while 3725 seconds renders as 1H02M.
            if (split[1] < 10 && split[0] < 1) minutesString = String.format(Locale.US,"%01d", split[1]);
            else minutesString = String.format(Locale.US,"%02d", split[1]);
            String secondsString = String.format(Locale.US,"%02d", split[2]);



            SpannableString sp;
            SpannableString sp2;
            SpannableString sp3;
            SpannableString sp4;
            // Note the append order below: sp3 and sp4 (minutes) come before sp and sp2 (seconds).
            if (split[0] == 0) {
                sp = getValue(secondsString, (int) spToPixel(context, timeNum));
                sp2 = getValue("S", (int) spToPixel(context, timeSrt));
                sp3 = getValue(minutesString, (int) spToPixel(context, timeNum));
                sp4 = getValue("M", (int) spToPixel(context, timeSrt));
                buider.append(sp3).append(sp4).append(sp).append(sp2);
            } else {
                sp = getValue(hoursString, (int) spToPixel(context, timeNum));
                sp2 = getValue("H", (int) spToPixel(context, timeSrt));
                sp3 = getValue(minutesString, (int) spToPixel(context, timeNum));
                sp4 = getValue("M", (int) spToPixel(context, timeSrt));

                buider.append(sp).append(sp2).append(sp3).append(sp4);
            }
        }
        return buider;
    }

    @Deprecated
    public static void setSKITime(TitleBarHandler barHandler, TrackInfoData skiTime) {
        if(barHandler.getTitleBar() != null)
        {
            barHandler.setTitle(Utils.getValidDataOf(skiTime, TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
        }
        
    }

    /**
     * Fills two value/unit pairs. Lowercase h and m are used when the full string has an hour
     * part; otherwise uppercase M and S are used with minutes and seconds.
     */
    public static void setSKITime(View view, TrackInfoData skiTime) {
        TextView skiTimeValue_1 = (TextView) view.findViewById(R.id.ski_time_val1);
        TextView skiTimeUnit_1 = (TextView) view.findViewById(R.id.ski_time_unit1);
        TextView skiTimeValue_2 = (TextView) view.findViewById(R.id.ski_time_val2);
        TextView skiTimeUnit_2 = (TextView) view.findViewById(R.id.ski_time_unit2);


        // A null skiTime short-circuits the check and takes the minutes/seconds branch.
        if(skiTime != null && Utils.getValidDataOf(skiTime, TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString).toLowerCase().contains("h"))
        {
            skiTimeValue_1.setText(Utils.getValidDataOf(skiTime, TrackInfoData.TrackInfoDataKey.TrackInfoDataHourString));
            skiTimeValue_2.setText(Utils.getValidDataOf(skiTime, TrackInfoData.TrackInfoDataKey.TrackInfoDataMinutesString));
            skiTimeUnit_1.setText("h");
            skiTimeUnit_2.setText("m");
        }
        else
        {
            skiTimeValue_1.setText(Utils.getValidDataOf(skiTime, TrackInfoData.TrackInfoDataKey.TrackInfoDataMinutesString));
            skiTimeValue_2.setText(Utils.getValidDataOf(skiTime, TrackInfoData.TrackInfoDataKey.TrackInfoDataSecondString));
            skiTimeUnit_1.setText("M");
            skiTimeUnit_2.setText("S");
        }
    }

    /**
     * Writes the elevation into the dialog's "now" row, then shows or hides the five checkboxes
     * based on configurable.
     */
    public static void updateSkiAltitudeDialog(Dialog mElevationDialog, int elev, int unit, boolean configurable) {
        View nowElevationLineView = mElevationDialog.findViewById(R.id.ski_baloon_elevation_now);
        setSKIAltitude(nowElevationLineView, elev, unit);
        updateSkiAltitudeDialogCheckboxes(mElevationDialog, configurable);
    }

    private static void updateSkiAltitudeDialogCheckboxes(Dialog mElevationDialog, boolean configurable) {
        // GONE, rather than INVISIBLE, removes the checkboxes from layout, so the dialog shrinks
        // when configurable is false.
        mElevationDialog.findViewById(R.id.ski_baloon_elevation_check_ski).setVisibility(configurable ? View.VISIBLE : View.GONE);
        mElevationDialog.findViewById(R.id.ski_baloon_elevation_check_lift).setVisibility(configurable ? View.VISIBLE : View.GONE);
        mElevationDialog.findViewById(R.id.ski_baloon_elevation_check_now).setVisibility(configurable ? View.VISIBLE : View.GONE);
        mElevationDialog.findViewById(R.id.ski_baloon_elevation_check_min).setVisibility(configurable ? View.VISIBLE : View.GONE);
        mElevationDialog.findViewById(R.id.ski_baloon_elevation_check_max).setVisibility(configurable ? View.VISIBLE : View.GONE);
    }

    public static void setSKIAltitude(View view, int elev, int unit) {
        TextView elevation = (TextView) view.findViewById(R.id.elevation_text);
        TextView elevationUnit = (TextView) view.findViewById(R.id.elevation_unit);
        // The converted altitude is truncated to a whole number before display.
        elevation.setText(String.valueOf((int)convertAltitudeValue(elev, unit)));
        elevationUnit.setText(Utils.getSKIDistanceLabel(unit));
    }
    /**
     * The unit text comes from the data itself. When elev is null it falls back to the label for
     * the given unit.
     */
    public static void setSKIAltitude(View view, TrackInfoData elev, int unit) {
        TextView elevation = (TextView) view.findViewById(R.id.elevation_text);
        TextView elevationUnit = (TextView) view.findViewById(R.id.elevation_unit);

        String s = elev == null ? Utils.getSKIDistanceLabel(unit) : elev.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataUnitString);
        elevation.setText(Utils.getValidDataOf(elev, TrackInfoData.TrackInfoDataKey.TrackInfoDataIntegerString));
        elevationUnit.setText(s);
    }

    public static void setDurationLabel(TextView view, TrackInfoData duration) {
        String text = Utils.getValidDataOf(duration, TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString);
        // The full string is parsed as HTML, so any markup in it is rendered instead of being
        // shown as text.
        view.setText(Html.fromHtml(text));
    }

    public static void setSpeedLabel(TextView view, TrackInfoData speed) {
        // This setter and the two below dereference their data directly, so a null TrackInfoData
        // is not accepted here.
        view.setText(speed.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
    }

    public static void setDistanceLabel(TextView view, TrackInfoData distance) {
        view.setText(distance.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
    }

    public static void setVerticalLabel(TextView view, TrackInfoData vertical) {
        view.setText(vertical.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
    }

    /**
     * Shows the converted speed as an integer part and one truncated decimal digit, then sets the
     * checkbox visibility. For example 12.37 shows as "12" and ".3".
     */
    public static void updateSkiCurrentSpeedDialog(Dialog mSpeedDialog, double currentSpeed, int distanceUnits, boolean configurable) {
        double convertSpeedValue     = convertSpeedValue((float)currentSpeed, distanceUnits);
        int tmpInt = (int)convertSpeedValue;
        // Multiplying the remainder by 10 and casting truncates rather than rounds, so 12.99 shows
        // ".9".
        int tmpDeg = (int)((convertSpeedValue - tmpInt) * 10);

        TextView nowCurrentSpeedInteger = (TextView) mSpeedDialog.findViewById(R.id.now_speed_int_value);
        nowCurrentSpeedInteger.setText(String.valueOf(tmpInt));
        TextView nowCurrentSpeedDeg = (TextView) mSpeedDialog.findViewById(R.id.now_speed_deg_value);
        nowCurrentSpeedDeg.setText(".".concat(String.valueOf(tmpDeg)));
        TextView nowCurrentSpeedUnit = (TextView) mSpeedDialog.findViewById(R.id.now_speed_unit_value);
        nowCurrentSpeedUnit.setText(Utils.getSpeedLabel(distanceUnits));

        updateSkiSpeedDialogCheckboxes(mSpeedDialog, configurable);

    }

    /**
     * Same integer-plus-one-digit split as the dialog version, written into the max speed views of
     * v without touching any checkboxes.
     */
    public static void setSKICurrentSpeed(View v, double currentSpeed, int distanceUnits) {
        TextView maxSpeedBig = (TextView) v.findViewById(R.id.max_speed_value);
        TextView maxSpeedLittle = (TextView) v.findViewById(R.id.max_speed_dec_value);
        TextView maxSpeedUnit = (TextView) v.findViewById(R.id.max_speed_unit);
        double convertSpeedValue     = convertSpeedValue((float)currentSpeed, distanceUnits);
        int tmpInt = (int)convertSpeedValue;
        int tmpDeg = (int)((convertSpeedValue - tmpInt) * 10);
        maxSpeedBig.setText(String.valueOf(tmpInt));
        maxSpeedLittle.setText(".".concat(String.valueOf(tmpDeg)));
        maxSpeedUnit.setText(Utils.getSpeedLabel(distanceUnits));

    }

    @Deprecated
    public static void setSKIMaxSpeed(View v, TrackInfoData maxSpeed, int distanceUnits) {
        TextView maxSpeedBig = (TextView) v.findViewById(R.id.max_speed_value);
        TextView maxSpeedLittle = (TextView) v.findViewById(R.id.max_speed_dec_value);
        TextView maxSpeedUnit = (TextView) v.findViewById(R.id.max_speed_unit);

        String unit = maxSpeed == null ? Utils.getSpeedLabel(distanceUnits) : maxSpeed.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataUnitString);
        String formattedValueInteger = Utils.getValidDataOf(maxSpeed, TrackInfoData.TrackInfoDataKey.TrackInfoDataIntegerString);
        maxSpeedBig.setText(formattedValueInteger);
        maxSpeedLittle.setText(".".concat(Utils.getValidDataOf(maxSpeed, TrackInfoData.TrackInfoDataKey.TrackInfoDataFractionalString)));
        // The decimal part is hidden once the integer string reaches four characters. For example
        // "1234" shows no fraction, while "999" still shows one.
        maxSpeedLittle.setVisibility(formattedValueInteger.length()>=4?View.GONE:View.VISIBLE);
        maxSpeedUnit.setText(unit);
    }



    /**
     * Fills the distance value, decimal and unit views from the data. Like setSKIMaxSpeed, it
     * hides the decimal when the integer part has four or more characters.
     */
    public static void setSKIDistance(View view, TrackInfoData skiDistance, int distanceUnits) {
        TextView skiDistanceValue = (TextView) view.findViewById(R.id.ski_distance_val);
        TextView skiDistanceDec = (TextView) view.findViewById(R.id.ski_distance_val_dec);
        TextView skiDistanceUnit = (TextView) view.findViewById(R.id.ski_distance_unit);

        String integer = Utils.getValidDataOf(skiDistance, TrackInfoData.TrackInfoDataKey.TrackInfoDataIntegerString);
        skiDistanceValue.setText(integer);
        skiDistanceDec.setText(".".concat(Utils.getValidDataOf(skiDistance, TrackInfoData.TrackInfoDataKey.TrackInfoDataFractionalString)));
        skiDistanceDec.setVisibility(integer.length()>=4?View.GONE:View.VISIBLE);
        skiDistanceUnit.setText(skiDistance == null ? Utils.getDistanceLabel(distanceUnits) : skiDistance.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataUnitString));
    }
    @Deprecated
    public static void setSKIDistance(View view, double currentDistance, int distanceUnits) {
        TextView skiDistanceValue = (TextView) view.findViewById(R.id.ski_distance_val);
        TextView skiDistanceDec = (TextView) view.findViewById(R.id.ski_distance_val_dec);
        TextView skiDistanceUnit = (TextView) view.findViewById(R.id.ski_distance_unit);
        double convertDistance = Utils.convertDistance(distanceUnits, (float)currentDistance);
        int tmpInt = (int)convertDistance;
        int tmpDeg = (int)((convertDistance - tmpInt) * 10);
        skiDistanceValue.setText(String.valueOf(tmpInt));
        skiDistanceDec.setText(".".concat(String.valueOf(tmpDeg)));
        skiDistanceUnit.setText(Utils.getDistanceLabel(distanceUnits));
    }


    /**
     * Shows only the integer string of the data. The unit comes from the data, or from the
     * distance label for the given units when data is null.
     */
    public static void setSKIVerticalValues(View view, TrackInfoData data, int distanceUnits) {
        TextView skiVerticalValue = (TextView) view.findViewById(R.id.ski_vertical_val);
        TextView skiVerticalUnit = (TextView) view.findViewById(R.id.ski_vertical_unit);

        String value = Utils.getValidDataOf(data, TrackInfoData.TrackInfoDataKey.TrackInfoDataIntegerString);

        skiVerticalValue.setText(value);
        skiVerticalUnit.setText(data == null ? Utils.getSKIDistanceLabel(distanceUnits) : data.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataUnitString));
    }


    /**
     * Non-static inner class, so creating one needs an enclosing Utils instance. Sends the stack
     * trace of the first Throwable, followed by a line holding the constructor's string, as a
     * crash log on a background thread.
     */
    public class SendStackTraceForIssue extends AsyncTask<Throwable, Void, Void> {
        String jiraTicket;
        public SendStackTraceForIssue(String jiraTicket) {
            this.jiraTicket = jiraTicket;
        }
        @Override
        protected Void doInBackground(Throwable... params) {
            // Only params[0] is read; executing with no arguments throws
            // ArrayIndexOutOfBoundsException.
            BrinotorApplication.setStackTrace(getStackTraceFromPrint(params[0]) + "\n" + jiraTicket);
            BrinotorApplication.sendCrashLog(null, BrinotorApplication.getStackTrace());
            return null;
        }
    }

	/**
	 * Fills the number-of-runs label with whatever getValidDataOf returns for the full-string key
	 * of the given track info.
	 */
	public static void setSKIRuns(View layout, TrackInfoData runs) {

		TextView numberOfRunTextView = (TextView) layout.findViewById(R.id.number_of_runs);
		String str = getValidDataOf(runs, TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString);

		numberOfRunTextView.setText(str);
	}

	/**
	 * Starts the system camera with an output file under the photos folder and returns that file's
	 * URI to the caller.
	 */
	public static Uri camera(Activity activity) {
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

		// The name is the current time in milliseconds, so calls within the same millisecond would
		// share one file.
		String photoPath = ApplicationCommonPaths.photosPath
				+ "/" + String.valueOf(System.currentTimeMillis()) + ".jpg";

		File pho = new File(ApplicationCommonPaths.photosPath);
		if (!pho.exists() && !pho.mkdirs()) {
			Log.e(TAG, "Error obtaining a photo");
		}

		Uri picture = Uri.fromFile(new File(photoPath));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, picture);

		// The camera writes to EXTRA_OUTPUT, so the caller must keep the returned URI and pass it
		// to processImage() as picture.
		activity.startActivityForResult(intent, 8);
		return picture;

	}
	
	public static void showCameraErrorAlert(Activity mActivity){
		AlertDialog alert = new AlertDialog.Builder(mActivity).create();
		alert.setTitle(mActivity.getString(R.string.error));
		alert.setMessage(mActivity.getString(R.string.errorsavepic));
		try {
			// Showing a dialog on a finishing activity would fail, so the alert is then dropped.
			if (!mActivity.isFinishing())
				alert.show();
		} catch (WindowManager.BadTokenException e) {
			// The activity window is no longer valid: nothing to show.
		} 
	}
	
	public static void showGpsNoSignalAlert(Activity mActivity){
		AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
		ad.setTitle(mActivity.getString(R.string.alert_no_gps_signal));
		ad.setMessage(mActivity.getString(R.string.alert_wait_gps_signal));
		ad.setPositiveButton((mActivity.getString(R.string.ok)),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();

			}
		});
		// Same guard as the other alerts: nothing is shown once the activity is finishing.
		if (!mActivity.isFinishing()) {
			ad.show();
		}
	}
	
	public static void showGpsDisabledAlert(Activity mActivity) {
		AlertDialog alert = new AlertDialog.Builder(mActivity).create();
		alert.setTitle(mActivity.getString(R.string.alert_gps_not_enabled));
		alert.setMessage(mActivity.getString(R.string.alert_gps_sett_ll_use));
		alert.setButton(mActivity.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		if (!mActivity.isFinishing()) {
			alert.show();
		}
	}

	/**
	 * Resolves a content URI to a file path through the media store's DATA column.
	 */
	public static String getRealPathFromURI(Uri contentUri, Activity mActivity) {
		String[] proj = {
				MediaStore.Images.Media.DATA
		};

		Cursor cursor = mActivity.managedQuery(contentUri, proj, null, null, null);
		int column_index;
		try {
			column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		} catch (NullPointerException ignore) {
			// A null cursor surfaces as a NullPointerException above and is reported to the
			// caller as an IllegalArgumentException.
			throw new IllegalArgumentException("No cursor for " + contentUri);
		}
		// Only the first row's path is returned.
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Returns the saved GeoPhoto, or null after reporting the exception. mSavedLastX and
	 * mSavedLastY are map coordinates used only when there is no GPS fix.
	 */
	public static GeoPhoto processImage(Intent data, Activity mActivity, Uri picture, int mSavedLastX, int mSavedLastY) {
		// SendStackTraceForIssue is an inner, non-static class, so an enclosing instance is needed
		// to create it.
		Utils utils = new Utils();
		GeoPhoto toReturn = null;
		try {		  
			if (data != null) {
				if (data.getData() != null) {
					Uri urifromIntent = data.getData();
					String uryFromPicture = picture.toString();
					String uryFromIntent = urifromIntent.toString();
					// the intent points to another image: copy it to the picture's path
					if (uryFromPicture.compareTo(uryFromIntent) != 0)
					{
						File futureFile;
						String pathImageOriginal;
						try {
							pathImageOriginal = Utils.getRealPathFromURI(urifromIntent, mActivity);
							futureFile = new File(picture.getPath());
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
							return null;
						}
						Bitmap bitmap = BitmapFactory.decodeFile(pathImageOriginal);
						OutputStream out = null;

						boolean success = false;
						try {
							out = mActivity.getContentResolver().openOutputStream(Uri.fromFile(futureFile));
							// JPEG quality 70. A false return is turned into an exception so it is
							// reported like the other failures.
							success = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
							if (!success) throw new Exception("!destBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream");
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
							return null;
						} catch (NullPointerException e) {
							e.printStackTrace();
							utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
							return null;
						} catch (Exception e) {
							e.printStackTrace();
							utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
							return null;
						} finally {
							if (out != null) {
								out.close();
							}
							// Runs whether the copy succeeded or not, freeing the decoded
							// original.
							bitmap.recycle();
						}
					}
				}
			}

			String absolutePath = picture.getPath();

			Point gpsPoint = new Point(0, 0);
			double altitude = 0;
			try {
				// Without a readable location the whole import is abandoned.
				NLocationManager nlocationmanager = NLocationManager.getInstance();
				gpsPoint = nlocationmanager.getLastGpsPoint();
				altitude = nlocationmanager.getLastGpsPointAltitude();
			} catch (Exception e) {
				e.printStackTrace();
				utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
				return null;
			}
			int x = gpsPoint.x;
			int y = gpsPoint.y;

			// Se da gps non ricevo nulla, ma ho una x ed y della mappa allora uso quelle
			if (gpsPoint.equals(0, 0)) {
				if ((mSavedLastX != 10000) && (mSavedLastY != 10000)) {
					x = mSavedLastX;
					y = mSavedLastY;
				}
			}

			File f;
			try {
				f = new File(absolutePath);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
				return null;
			}

			// Drops ".jpg" from the name. For example, /photos/123.jpg gives the base /photos/123
			// and the small copy /photos/123_small.jpg. Every ".jpg" in the name is removed, not
			// only a trailing one.
			String pathToSave = new File(f.getParentFile().getAbsolutePath(), f.getName().replace(".jpg", "")).getAbsolutePath();
			String pathSmall = pathToSave + "_small.jpg";

			// bitmap factory
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Reads only the dimensions into opt.outWidth and opt.outHeight, without allocating
			// pixels.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(absolutePath, opt);

			boolean isExifInterfaceAvailable = true;
			try {
				// Any Throwable, including a missing class, turns rotation handling off rather
				// than failing the import.
				CommonBase.ExifInterfaceWrapper.checkAvailable();
			} catch (Throwable t) {
				isExifInterfaceAvailable = false;
				t.printStackTrace();
			}

			int rotate = 0;
			if (isExifInterfaceAvailable) {
				CommonBase.ExifInterfaceWrapper exif = null;
				try {
					exif = new CommonBase.ExifInterfaceWrapper(absolutePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (exif != null) {
					int orientation = exif.getAttributeInt("Orientation", 0);

					// Standard EXIF orientation codes: 6 turns the image by 90, 8 by 270 and 3 by
					// 180. Any other value leaves rotate at 0.
					switch (orientation) {
					case 6:
						rotate = 90;
						break;
					case 8:
						rotate = 270;
						break;
					case 3:
						rotate = 180;
						break;
					}
				}
			}

			Bitmap srcBitmap;
			File outFile;
			try {
				outFile = new File(pathSmall);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
				return null;
			}

			boolean resize = false;
			int newW = 0;
			int newH = 0;
			// The longer side is brought down to 840. For example, 4000x3000 gives scale 4.76,
			// newH 630 and inSampleSize 4, so the decode yields 1000x750. An image no larger than
			// 840 on its long side is decoded as is.
			if (opt.outWidth > opt.outHeight) {
				newW = 840;
				float scale = (float) opt.outWidth / newW;
				if (scale > 1.0f) {
					newH = (int) (opt.outHeight / scale);
					resize = true;
					opt = new BitmapFactory.Options();
					opt.inInputShareable = true;
					opt.inPurgeable = true;
					opt.inSampleSize = (int)scale;
					srcBitmap = BitmapFactory.decodeFile(absolutePath, opt);
				} else {
					srcBitmap = BitmapFactory.decodeFile(absolutePath);
				}
			} else {
				newH = 840;
				float scale = (float) opt.outHeight / newH;
				// On the portrait branch a scale of exactly 1.0 still takes the resize path,
				// unlike the landscape branch.
				if (scale < 1.0f) {
					srcBitmap = BitmapFactory.decodeFile(absolutePath);
				} else {
					newW = (int) (opt.outWidth / scale);
					resize = true;
					opt = new BitmapFactory.Options();
					opt.inInputShareable = true;
					opt.inPurgeable = true;
					opt.inSampleSize = (int)scale;
					srcBitmap = BitmapFactory.decodeFile(absolutePath, opt);
				}
			}

			boolean rotatePhoto = rotate != 0;
			Bitmap destBitmap;
			if (rotatePhoto || resize) {
				Matrix matrix = new Matrix();
				if (resize) {
					// opt now holds the sampled decode's size. In the 4000x3000 example that is
					// 840/1000 by 630/750, or 0.84 each way, giving 840x630.
					float scaleWidth = (float) newW / opt.outWidth;
					float scaleHeight = (float) newH / opt.outHeight;
					matrix.postScale(scaleWidth, scaleHeight);
				}
				if (rotatePhoto) {
					matrix.postRotate(rotate);
				}
				try {
					// Applies the matrix to the whole decoded bitmap. Without a resize, opt still
					// carries the full bounds from the first pass, which match the plain decode.
					destBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, opt.outWidth, opt.outHeight, matrix, true);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
					return null;
				}
			} else {
				destBitmap = srcBitmap;
			}

			boolean success = false;
			OutputStream outStream = null;
			try {
				outStream = mActivity.getContentResolver().openOutputStream(Uri.fromFile(outFile));
				success = destBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream);
				if (!success) throw new Exception("!destBitmap.compress(Bitmap.CompressFormat.JPEG, 70, outStream");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
				return null;
			} finally {
				if (outStream != null) {
					outStream.close();
				}
				try {
					if (destBitmap != null)
						destBitmap.recycle();
					if (srcBitmap != null)
						srcBitmap.recycle();
					// Requests a collection after freeing the large bitmaps.
					Runtime.getRuntime().gc();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The GeoPhoto keeps the base path without extension, plus the fix or map coordinates
			// and altitude chosen above.
			toReturn = new GeoPhoto(x, y, altitude, -1, R.drawable.camera_black_,
					Utils.getFirstNameForKind(1, mActivity.getApplicationContext()),
					Long.toString(new Date().getTime()),
					pathToSave, mActivity.getString(R.string.add_descr_here));

			// The record is written before the gallery insert, so a gallery failure still leaves
			// it stored but returns null.
			toReturn.commitOnDb(mActivity.getApplicationContext());

			MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), pathSmall, null, null);

		} catch (Exception e) {
			e.printStackTrace();
			utils.new SendStackTraceForIssue("ANDM-1313").execute(e);
			return null;
		}
		return toReturn;
	}

	/* Convert speed values */
	public static double convertSpeedValue(double speedValue, int speedUnit) {
		// Input is taken in m/s. Unit 1 gives km/h, 2 knots and 3 mph. Any other unit returns -1.
		double result = -1;

		switch (speedUnit) {
		case 1:
			// To Km/Hour
			result = speedValue * 3.6;
			break;
		case 2:
			// To nautical mile/hour
			result = speedValue * MStoNM;		
			break;
		case 3:
			// To Miles/hour
			result = speedValue * MStoMI;
			break;
		}
		return result;
	}

	/* Convert altitude values */
	public static double convertAltitudeValue(double altitudeValue, int altitudeUnit) {
		// Unit 3 converts metres to feet and 1 keeps metres. Any other code, including 2, returns
		// -1.
		double result = -1;
		switch (altitudeUnit) {
		case 3:
			// To feet
			result = altitudeValue *  MTtoFEET;
			break;
		case 1:
			// Already in meters
			result = altitudeValue;
			break;
		}
		return result;
	}

	/**
	 * Returns one or two points between point0 and point1, followed by point1, for drawing a
	 * smoother line. For example, (0,0) to (10,10) gives m=0.5, q=0 and deltaX=3, producing
	 * (3,1.5), (7,8.5) and (10,10).
	 */
	public static Vector<Pair<Long, Double>> calculateSmoothingPointsBetweenPoint(
			Pair<Long, Double> point0, Pair<Long, Double> point1) {
		long x0 = point0.first;
		long x1 = point1.first;
		double y0 = point0.second;
		double y1 = point1.second;

		Pair<Long, Double> x = null;
		Pair<Long, Double> y = null;
		Vector<Pair<Long, Double>> seq = new Vector<>();

		// calcolo i punti 30% a sx e 30% a dx: x1-x0; y1-y0
		if (x1 < x0) {
			// A pair that runs backwards in x gets no intermediate points.
			seq.add(point1);
		} else {
			double x1_x0 = x1 - x0;
			double y1_y0 = y1 - y0;

			double m = 0.0;
			if (x1_x0 != 0) {
				// Half the segment's slope, so the inserted points sit below a straight line on a
				// rise and above it on a fall.
				m = (y1_y0 / x1_x0) / 2.0;
			}
			double q = y0 - m * x0;

			double percent = 0.3;
			double deltaX = x1_x0 * percent;

			// A flat segment gets no intermediate points, only point1.
			if (Math.abs(y1_y0) > 0.0) {
				double tx = x0 + deltaX;
				// Both start as the x value; ty then becomes m*(x0+deltaX)+q on the halved-slope
				// line through point0.
				double ty = x0 + deltaX;
				ty *= m;

				ty += q;
				x = new Pair<>((long)tx, ty);

				tx = x1 - deltaX;
				// The second point lies on the halved-slope line through point1, deltaX before x1.
				ty = -m * deltaX;

				ty += y1;

				y = new Pair<>((long)tx, ty);
			}

			if (x != null) {
				seq.add(x);
			}
			if (y != null) {
				seq.add(y);
			}

			// point0 is never returned, so consecutive calls can be chained without duplicating
			// points.
			seq.add(point1);
		}

		return seq;
	}

	public static Dialog createSkiTrackSpeedDialog(Activity activity) {

		// The four checkboxes below act as a radio group. The chosen tag, 0 to 3, is stored in
		// settings.consoleDisplayedSpeed and selects the console speed title.
		Dialog myBaloon = Utils.createDialog(activity, R.layout.skitrackroundedspeed);




		/**
		 * Create the list of CheckBoxes (radioButtons)
		 */
		final CheckBox maxSpeedCheckbox = (CheckBox)myBaloon.findViewById(R.id.ski_baloon_speed_check_max);
		// Tags are the keys stored in settings and switched on in the listener.
		maxSpeedCheckbox.setTag(0);
		final CheckBox lastSpeedCheckbox = (CheckBox)myBaloon.findViewById(R.id.ski_baloon_speed_check_last);
		lastSpeedCheckbox.setTag(1);
		final CheckBox avgSpeedCheckbox = (CheckBox)myBaloon.findViewById(R.id.ski_baloon_speed_check_avg);
		avgSpeedCheckbox.setTag(2);
		final CheckBox speedCheckbox = (CheckBox)myBaloon.findViewById(R.id.ski_baloon_speed_check_now);
		speedCheckbox.setTag(3);


		/**
		 * Add the list to manage the check event
		 */
		final List<CheckBox> checkboxes = new ArrayList<CheckBox>();
		checkboxes.add(maxSpeedCheckbox);
		checkboxes.add(lastSpeedCheckbox);
		checkboxes.add(speedCheckbox);
		checkboxes.add(avgSpeedCheckbox);



		/**
		 * The listener for the CheckBoxes
		 */


		final SettingsData settings = SettingsData.getInstance(activity);


		CompoundButton.OnCheckedChangeListener myListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

				if (isChecked) {

					// Unchecking the others fires this listener again with isChecked false. One
					// box is still checked then, so nothing is re-checked.
					for (CheckBox myCheckbox : checkboxes) {
						if (myCheckbox != buttonView) {
							myCheckbox.setChecked(false);
						}
					}

					int key = (Integer)buttonView.getTag();
					settings.consoleDisplayedSpeed = key;

					// The title lives in the activity's layout, not in the dialog.
					TextView title = (TextView)activity.findViewById(R.id.track_console_speed_title);
					switch (key) {
					case 0:
						title.setText(R.string.max_speed_ski);
						break;
					case 1:
						title.setText(R.string.ski_last_speed);
						break;
					case 2:
						title.setText(R.string.ski_avg_speed);
						break;
					case 3:
						title.setText(R.string.speed);
						break;
					default:
						break;
					}

				} else {
					// Stops the user from clearing the last checked box by re-checking it.
					if (!Utils.isAtLeastOneCheckboxChecked(checkboxes)) {
						buttonView.setChecked(true);
					}
				}
				try {
					// Forces a location update so the console redraws with the chosen speed.
					NLocationManager.getInstance().forceGpsLocationChanged();
				} catch (IllegalStateException e) {
					// The NLocationmanager is not yet running.
				}

			}
		};





		/**
		 * Registration of listeners and initialization of values
		 */
		for (CheckBox myCheckbox : checkboxes) {
			// The listener is attached before the initial state is set, so any box whose state
			// changes here already runs it. A stored value outside 0 to 3 leaves every box
			// unchecked.
			myCheckbox.setOnCheckedChangeListener(myListener);
			int key = (Integer)myCheckbox.getTag();
			myCheckbox.setChecked(key == settings.consoleDisplayedSpeed);
		}



		// RETURN
		return myBaloon;
	}

	private static boolean isAtLeastOneCheckboxChecked(
			List<CheckBox> checkboxes) {
		for (CheckBox checkbox : checkboxes) {
			if (checkbox.isChecked()) {
				return true;
			}
		}
		return false;
	}

	public static Dialog createSkiTrackRunsDialog(Context context) {

		// Only the layout differs from the speed dialog; no views are wired here.
		Dialog myBaloon = createDialog(context, R.layout.skitrackroundedruns);
		return myBaloon;
	}

	/**
	 * Builds a cancelable dialog around the given layout with a transparent window background.
	 */
	private static Dialog createDialog(Context context, int layout_id) {
		Dialog dialog = new Dialog(context) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// Any finger release that reaches the dialog closes it, as well as the back key.
				if(event.getAction() == MotionEvent.ACTION_UP){

					dismiss();
					return true;
				}
				return false;
			}

		};
		// Clears the default window background so only the inflated layout is drawn.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));


		LayoutInflater baloonInflater = dialog.getLayoutInflater();
		View v = baloonInflater.inflate(layout_id, null);
		dialog.setContentView(v);
		dialog.setCancelable(true);
		return dialog;
	}

    /**
     * Builds the elevation options dialog and returns it without showing it. Five checkboxes carry
     * tags 0 to 4, and the tag of the chosen box is the value stored in
     * settings.consoleDisplayedAltitude.
     */
    public static Dialog createSkiTrackElevationDialog(final Activity activity)
	{
		final Dialog dialog = createDialog(activity, R.layout.skitrackroundedelevation);
		
		// The tag values are the codes stored in settings, tested by the switch in the listener
		// and compared with the saved value in the final loop. Changing a tag here means changing
		// it in all three places.
		CheckBox skiCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_elevation_check_ski);
		skiCheck.setTag(Integer.valueOf(1));
		CheckBox liftCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_elevation_check_lift);
		liftCheck.setTag(Integer.valueOf(2));
		CheckBox nowCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_elevation_check_now);
		nowCheck.setTag(Integer.valueOf(0));
		CheckBox minCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_elevation_check_min);
		minCheck.setTag(Integer.valueOf(3));
		CheckBox maxCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_elevation_check_max);
		maxCheck.setTag(Integer.valueOf(4));
        // The listener captures this list so that a check on any box can clear all the others. The
        // order of the list has no effect on the result.
        final List<CheckBox> checkboxes = new ArrayList<CheckBox>();
        checkboxes.add(skiCheck);
        checkboxes.add(liftCheck);
        checkboxes.add(nowCheck);
        checkboxes.add(minCheck);
        checkboxes.add(maxCheck);
        final SettingsData settings = SettingsData.getInstance(activity);
        // All five boxes share this single listener, so the Integer tag of the box that fired, not
        // the box object itself, decides which setting and title apply.
        CompoundButton.OnCheckedChangeListener myListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					
				if (isChecked)
				{
					// Each setChecked(false) on a box that was checked calls this listener again,
					// nested, with isChecked false. That nested call takes the else branch while
					// the newly checked box is still checked. Boxes that are already unchecked do
					// not call the listener, because CompoundButton only reports real state
					// changes.
					for (CheckBox myCheckbox : checkboxes)
					{
						if (myCheckbox != button)
							myCheckbox.setChecked(false);
					}
					int key = ((Integer)button.getTag()).intValue();
					settings.consoleDisplayedAltitude = key;
					// The title is looked up in the activity's own layout, not in the dialog, so
					// the console label behind the popup changes.
					TextView title = (TextView)activity.findViewById(R.id.elevationString);
					// For example, checking the min box stores tag 3 and shows min_elevation. A
					// tag outside 0 to 4 is still stored but leaves the title unchanged.
					switch (key) {
					case 1:
						title.setText(R.string.ski_vertical);
						break;
					case 2:
						title.setText(R.string.lift_vertical);
						break;
					case 0:
						title.setText(R.string.elevation);
						break;
					case 3:
						title.setText(R.string.min_elevation);
						break;
					case 4:
						title.setText(R.string.max_elevation);
						break;
					default:
						break;
					}
				}
				else if (!isAtLeastOneCheckboxChecked(checkboxes))
				{
					button.setChecked(true);
				}
				// This runs after every change, including the nested calls above, so one tap can
				// force several location updates. An IllegalStateException is swallowed so that
				// the checkbox change still completes.
				try {
					NLocationManager.getInstance().forceGpsLocationChanged();
				} catch(IllegalStateException e) {}
			}
		};
		
		// The listener is attached before setChecked, so when the saved value is checked here, the
		// listener runs once. It writes the same key back, sets the title and forces a location
		// update. If the saved value matches no tag, this loop checks no box.
		for (CheckBox myCheckbox : checkboxes)
		{
			myCheckbox.setOnCheckedChangeListener(myListener);
			int key = ((Integer)myCheckbox.getTag()).intValue();
			myCheckbox.setChecked(key == settings.consoleDisplayedAltitude);
		}
		
		return dialog;
	}

    /**
     * Builds the time options dialog with the same radio-group pattern. Two boxes are tagged 0 and
     * 1, the choice goes into settings.consoleDisplayedTime, and track_console_time_title in the
     * activity is retitled.
     */
    public static Dialog createSkiTrackTimeDialog(final Activity activity)
	{
		final Dialog dialog = createDialog(activity, R.layout.skitrackroundedtime);
		
		CheckBox skiCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_time_check_ski);
		skiCheck.setTag(Integer.valueOf(0));
		CheckBox totalCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_time_check_total);
		totalCheck.setTag(Integer.valueOf(1));
		
		
        final List<CheckBox> checkboxes = new ArrayList<CheckBox>();
        checkboxes.add(skiCheck);
        checkboxes.add(totalCheck);
        final SettingsData settings = SettingsData.getInstance(activity);
        CompoundButton.OnCheckedChangeListener myListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					
				// The same exclusive-check logic as in the elevation dialog applies here,
				// including the nested listener calls made while the other box is cleared.
				if (isChecked)
				{
					for (CheckBox myCheckbox : checkboxes)
					{
						if (myCheckbox != button)
							myCheckbox.setChecked(false);
					}
					int key = ((Integer)button.getTag()).intValue();
					settings.consoleDisplayedTime = key;
					TextView title = (TextView)activity.findViewById(R.id.track_console_time_title);
					switch (key) {
					case 0:
						title.setText(R.string.ski_time);
						break;
					case 1:
						title.setText(R.string.ski_total_time);
						break;
					default:
						break;
					}
				}
				else if (!isAtLeastOneCheckboxChecked(checkboxes))
				{
					button.setChecked(true);
				}
				try	{
					NLocationManager.getInstance().forceGpsLocationChanged();
				} catch(IllegalStateException e) {}
				
			}
		};
		
		// The listener is attached before each box's starting state is set, so checking the saved
		// option fires it once and refreshes the title.
		for (CheckBox myCheckbox : checkboxes)
		{
			myCheckbox.setOnCheckedChangeListener(myListener);
			int key = ((Integer)myCheckbox.getTag()).intValue();
			myCheckbox.setChecked(key == settings.consoleDisplayedTime);
		}
		
		return dialog;
	}

    /**
     * The vertical dialog has no options, so it only needs its layout. Its values are filled later
     * by updateSkiTrackVerticalDialog.
     */
    public static Dialog createSkiTrackVerticalDialog(Context context)
	{
		final Dialog dialog = createDialog(context, R.layout.skitrackroundedvertical);
		
		return dialog;
	}

    /**
     * Builds the distance options dialog. Tags 0, 1 and 2 select the ski, lift and total distance,
     * the choice goes into settings.consoleDisplayedDistance, and track_console_distance_title in
     * the activity is retitled.
     */
    public static Dialog createSkiTrackDistanceDialog(final Activity activity)
	{
		final Dialog dialog = createDialog(activity, R.layout.skitrackroundeddistance);
		
		CheckBox skiCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_distance_check_ski);
		skiCheck.setTag(Integer.valueOf(0));
		CheckBox liftCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_distance_check_lift);
		liftCheck.setTag(Integer.valueOf(1));
		CheckBox totalCheck = (CheckBox)dialog.findViewById(R.id.ski_baloon_distance_check_total);
		totalCheck.setTag(Integer.valueOf(2));
		
		
        final List<CheckBox> checkboxes = new ArrayList<CheckBox>();
        checkboxes.add(skiCheck);
        checkboxes.add(liftCheck);
        checkboxes.add(totalCheck);
        final SettingsData settings = SettingsData.getInstance(activity);
        CompoundButton.OnCheckedChangeListener myListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					
				if (isChecked)
				{
					for (CheckBox myCheckbox : checkboxes)
					{
						if (myCheckbox != button)
							myCheckbox.setChecked(false);
					}
					int key = ((Integer)button.getTag()).intValue();
					settings.consoleDisplayedDistance = key;
					TextView title = (TextView)activity.findViewById(R.id.track_console_distance_title);
					switch (key) {
					case 0:
						title.setText(R.string.ski_distance);
						break;
					case 1:
						title.setText(R.string.lift_distance);
						break;
					case 2:
						title.setText(R.string.total_distance);
						break;
					default:
						break;
					}
				}
				else if (!isAtLeastOneCheckboxChecked(checkboxes))
				{
					button.setChecked(true);
				}
				try	{
					NLocationManager.getInstance().forceGpsLocationChanged();
				} catch(IllegalStateException e) {}
				
			}
		};
		
		// As in the other option dialogs, the saved value in settings.consoleDisplayedDistance
		// decides which box starts checked, and that check fires the listener once.
		for (CheckBox myCheckbox : checkboxes)
		{
			myCheckbox.setOnCheckedChangeListener(myListener);
			int key = ((Integer)myCheckbox.getTag()).intValue();
			myCheckbox.setChecked(key == settings.consoleDisplayedDistance);
		}
		
		return dialog;
	}

    /**
     * Writes the max, last run, average and current speed into four rows, each made of an integer
     * view, a "." plus fraction view and a unit view. The dialog must come from a layout that has
     * these ids. The configurable flag only controls whether the checkboxes are visible.
     */
    public static void updateSkiTrackSpeedDialog(Dialog mSpeedDialog, TrackInfoData maxSpeed, int distanceUnits, TrackInfoData avgSpeed, TrackInfoData lastRun, TrackInfoData currentSpeed, boolean configurable) {
        String unit;
        
        // One unit string serves all four rows. It is taken from currentSpeed when that is
        // present, even for the max and average rows, and otherwise comes from
        // getSpeedLabel(distanceUnits).
        if (currentSpeed == null)
        	unit = getSpeedLabel(distanceUnits);
        else
        	unit = currentSpeed.getStringValueForKey(TrackInfoDataKey.TrackInfoDataUnitString);

        String strToSet;

        // When maxSpeed is null, the row shows "0" and ".0". When the integer string is "1234",
        // its length of 4 hides the fraction view, while "123" keeps it visible.
        strToSet = getValidDataOf(maxSpeed, TrackInfoDataKey.TrackInfoDataIntegerString);

        TextView textToSet = (TextView) mSpeedDialog.findViewById(R.id.max_speed_value);
        textToSet.setText(strToSet);
        textToSet = (TextView) mSpeedDialog.findViewById(R.id.max_speed_dec_value);
        textToSet.setText("."+getValidDataOf(maxSpeed, TrackInfoDataKey.TrackInfoDataFractionalString));

        //remove the fractional value if Integer too long
        textToSet.setVisibility((strToSet.length() >= 4) ? View.GONE : View.VISIBLE);


        textToSet = (TextView) mSpeedDialog.findViewById(R.id.max_speed_unit);
        textToSet.setText(unit);


        // The last run row follows the same three-view pattern, with the same four-character rule
        // for hiding its fraction.
        strToSet = getValidDataOf(lastRun, TrackInfoDataKey.TrackInfoDataIntegerString);

        textToSet = (TextView) mSpeedDialog.findViewById(R.id.last_run_int_value);
        textToSet.setText(strToSet);
        textToSet = (TextView) mSpeedDialog.findViewById(R.id.last_run_deg_value);
        textToSet.setText("."+getValidDataOf(lastRun, TrackInfoDataKey.TrackInfoDataFractionalString));

        //remove the fractional value if Integer too long
        textToSet.setVisibility((strToSet.length() >= 4) ? View.GONE : View.VISIBLE);

        textToSet = (TextView) mSpeedDialog.findViewById(R.id.last_run_unit_value);
        textToSet.setText(unit);



        // The average speed row uses the same pattern and the same shared unit.
        strToSet = getValidDataOf(avgSpeed, TrackInfoDataKey.TrackInfoDataIntegerString);

        textToSet = (TextView) mSpeedDialog.findViewById(R.id.avg_speed_int_value);
        textToSet.setText(strToSet);
        textToSet = (TextView) mSpeedDialog.findViewById(R.id.avg_speed_deg_value);
        textToSet.setText("."+getValidDataOf(avgSpeed, TrackInfoDataKey.TrackInfoDataFractionalString));

        //remove the fractional value if Integer too long
        textToSet.setVisibility((strToSet.length() >= 4) ? View.GONE : View.VISIBLE);

        textToSet = (TextView) mSpeedDialog.findViewById(R.id.avg_speed_unit_value);
        textToSet.setText(unit);


        // The current speed row uses the same pattern. When currentSpeed is null, this row shows
        // "0" while the unit falls back to getSpeedLabel.
        strToSet = getValidDataOf(currentSpeed, TrackInfoDataKey.TrackInfoDataIntegerString);

        textToSet = (TextView) mSpeedDialog.findViewById(R.id.now_speed_int_value);
        textToSet.setText(strToSet);
        textToSet = (TextView) mSpeedDialog.findViewById(R.id.now_speed_deg_value);
        textToSet.setText("."+getValidDataOf(currentSpeed, TrackInfoDataKey.TrackInfoDataFractionalString));

        //remove the fractional value if Integer too long
        textToSet.setVisibility((strToSet.length() >= 4) ? View.GONE : View.VISIBLE);

        textToSet = (TextView) mSpeedDialog.findViewById(R.id.now_speed_unit_value);
        textToSet.setText(unit);

        // The checkbox visibility is applied after all the values are written.
        updateSkiSpeedDialogCheckboxes(mSpeedDialog, configurable);

    }


    /**
     * GONE removes the boxes from the layout, so they take up no space when the dialog cannot be
     * configured.
     */
    private static void updateSkiSpeedDialogCheckboxes(Dialog mSpeedDialog, boolean configurable) {
		// hide checkbox if dialog is not configurable
		mSpeedDialog.findViewById(R.id.ski_baloon_speed_check_max).setVisibility(configurable ? View.VISIBLE: View.GONE);
		mSpeedDialog.findViewById(R.id.ski_baloon_speed_check_last).setVisibility(configurable ? View.VISIBLE: View.GONE);
		mSpeedDialog.findViewById(R.id.ski_baloon_speed_check_avg).setVisibility(configurable ? View.VISIBLE: View.GONE);
		mSpeedDialog.findViewById(R.id.ski_baloon_speed_check_now).setVisibility(configurable ? View.VISIBLE: View.GONE);
	}

    /**
     * Returns the requested string piece of any TrackInfoData, not only a speed. It returns "0"
     * both when the data object is null and when the piece is an empty string, so the views never
     * show blank text.
     */
    public static String getValidDataOf(TrackInfoData maxSpeed, TrackInfoDataKey trackinfoDataString) {
        String strToSet;
		if (maxSpeed==null) {
            strToSet = "0";
        } else {
            strToSet = maxSpeed.getStringValueForKey(trackinfoDataString);
            if (strToSet.isEmpty()) {
                strToSet = "0";
            }
        }
        return strToSet;
    }

    /**
     * Shows the run and lift counts as full strings, with no split into integer and fraction and
     * no unit. A missing count shows "0".
     */
    public static void updateSkiTrackRunsDialog(Dialog mRunsDialog, TrackInfoData runNum, TrackInfoData liftsNum) {
        String strToSet;
        TextView textToSet;

        strToSet = getValidDataOf(runNum, TrackInfoDataKey.TrackInfoDataFullString);

        textToSet = (TextView) mRunsDialog.findViewById(R.id.runs_value);
        textToSet.setText(strToSet);

        strToSet = getValidDataOf(liftsNum, TrackInfoDataKey.TrackInfoDataFullString);

        textToSet = (TextView) mRunsDialog.findViewById(R.id.lifts_value);
        textToSet.setText(strToSet);

    }

    /**
     * Passes each value, its view and the distance unit to setSKIAltitude. The parameters list
     * lift before ski, but each value is paired with its own view, so callers must keep that
     * order.
     */
    public static void updateSkiTrackElevationDialog(Dialog mElevationDialog, TrackInfoData liftElevation, TrackInfoData skiElevation, TrackInfoData nowElevation, TrackInfoData maxElevation, TrackInfoData minElevation, int distanceUnits, boolean configurable) {

        View textToSet;

        textToSet = mElevationDialog.findViewById(R.id.ski_baloon_elevation_ski);
        View textToSet3 = mElevationDialog.findViewById(R.id.ski_baloon_elevation_lift);
        View textToSet4 = mElevationDialog.findViewById(R.id.ski_baloon_elevation_now);
        View textToSet5 = mElevationDialog.findViewById(R.id.ski_baloon_elevation_min);
        View textToSet6 = mElevationDialog.findViewById(R.id.ski_baloon_elevation_max);

        setSKIAltitude(textToSet, skiElevation, distanceUnits);
        setSKIAltitude(textToSet3, liftElevation, distanceUnits);
        setSKIAltitude(textToSet4, nowElevation, distanceUnits);
        setSKIAltitude(textToSet5, minElevation, distanceUnits);
        setSKIAltitude(textToSet6, maxElevation, distanceUnits);

        // The checkbox visibility is set after the five values are written, in the same way as in
        // the speed dialog.
        updateSkiAltitudeDialogCheckboxes(mElevationDialog, configurable);
    }

    /**
     * Fills three rows (ski time, stop duration and total time), each with two value and unit
     * pairs. Each row chooses its format on its own: a full string that contains "h" in either
     * case shows hours and minutes labelled H and M, and any other string shows minutes and
     * seconds labelled M and S.
     */
    public static void updateSkiTrackTimeDialog(Dialog mTimeDialog, TrackInfoData skiTime, TrackInfoData stopDuration, TrackInfoData totalTime, boolean configurable) {
        TextView timeTextToSet_1 = (TextView) mTimeDialog.findViewById(R.id.time_distance_value);
        TextView unitTextToSet_1 = (TextView) mTimeDialog.findViewById(R.id.time_distance_unit);
        TextView timeTextToSet_2 = (TextView) mTimeDialog.findViewById(R.id.time_time_value);
        TextView unitTextToSet_2 = (TextView) mTimeDialog.findViewById(R.id.time_time_unit);

        // The null check comes before the full string is read. A null skiTime therefore takes the
        // else branch and shows "0" M "0" S.
        if (skiTime != null && skiTime.getStringValueForKey(TrackInfoDataKey.TrackInfoDataFullString).toLowerCase().contains("h")) {//hours and minutes present
            timeTextToSet_1.setText(getValidDataOf(skiTime, TrackInfoDataKey.TrackInfoDataHourString));
            timeTextToSet_2.setText(getValidDataOf(skiTime, TrackInfoDataKey.TrackInfoDataMinutesString));
            unitTextToSet_1.setText("H");
            unitTextToSet_2.setText("M");
        } else {//minutes and seconds present
            timeTextToSet_1.setText(getValidDataOf(skiTime, TrackInfoDataKey.TrackInfoDataMinutesString));
            unitTextToSet_1.setText("M");
            timeTextToSet_2.setText(getValidDataOf(skiTime, TrackInfoDataKey.TrackInfoDataSecondString));
            unitTextToSet_2.setText("S");
        }

        // The stop row repeats the same choice. The view named stop_time_secs shows minutes when
        // the string contains hours.
        TextView stopTimeTextToSet_1 = (TextView) mTimeDialog.findViewById(R.id.stop_time_value);
        TextView stopTimeUnitTextToSet_1 = (TextView) mTimeDialog.findViewById(R.id.stop_time_unit);
        TextView stopTimeTextToSet_2 = (TextView) mTimeDialog.findViewById(R.id.stop_time_secs_value);
        TextView stopTimeUnitTextToSet_2 = (TextView) mTimeDialog.findViewById(R.id.stop_time_secs_unit);

        if (stopDuration != null && stopDuration.getStringValueForKey(TrackInfoDataKey.TrackInfoDataFullString).toLowerCase().contains("h")) {//hours and minutes present
            stopTimeTextToSet_1.setText(getValidDataOf(stopDuration, TrackInfoDataKey.TrackInfoDataHourString));
            stopTimeTextToSet_2.setText(getValidDataOf(stopDuration, TrackInfoDataKey.TrackInfoDataMinutesString));
            stopTimeUnitTextToSet_1.setText("H");
            stopTimeUnitTextToSet_2.setText("M");
        } else {//minutes and seconds present
            stopTimeTextToSet_1.setText(getValidDataOf(stopDuration, TrackInfoDataKey.TrackInfoDataMinutesString));
            stopTimeUnitTextToSet_1.setText("M");
            stopTimeTextToSet_2.setText(getValidDataOf(stopDuration, TrackInfoDataKey.TrackInfoDataSecondString));
            stopTimeUnitTextToSet_2.setText("S");
        }


        // Although these variables are named skiLift, they are filled from totalTime into the
        // total_time views. The same hour test applies.
        TextView skiLiftTextToSet_1 = (TextView) mTimeDialog.findViewById(R.id.total_time_distance_value);
        TextView skiLiftUnitTextToSet_1 = (TextView) mTimeDialog.findViewById(R.id.total_time_distance_unit);
        TextView skiLiftTextToSet_2 = (TextView) mTimeDialog.findViewById(R.id.total_time_time_value);
        TextView skiLiftUnitTextToSet_2 = (TextView) mTimeDialog.findViewById(R.id.total_time_time_unit);

        if (totalTime != null && totalTime.getStringValueForKey(TrackInfoDataKey.TrackInfoDataFullString).toLowerCase().contains("h")) {//hours and minutes present
            skiLiftTextToSet_1.setText(getValidDataOf(totalTime, TrackInfoDataKey.TrackInfoDataHourString));
            skiLiftTextToSet_2.setText(getValidDataOf(totalTime, TrackInfoDataKey.TrackInfoDataMinutesString));
            skiLiftUnitTextToSet_1.setText("H");
            skiLiftUnitTextToSet_2.setText("M");
        } else {//minutes and seconds present
            skiLiftTextToSet_1.setText(getValidDataOf(totalTime, TrackInfoDataKey.TrackInfoDataMinutesString));
            skiLiftUnitTextToSet_1.setText("M");
            skiLiftTextToSet_2.setText(getValidDataOf(totalTime, TrackInfoDataKey.TrackInfoDataSecondString));
            skiLiftUnitTextToSet_2.setText("S");
        }


		// hide checkbox if dialog is not configurable
		mTimeDialog.findViewById(R.id.ski_baloon_time_check_ski).setVisibility(configurable ? View.VISIBLE: View.GONE);
		mTimeDialog.findViewById(R.id.ski_baloon_time_check_total).setVisibility(configurable ? View.VISIBLE: View.GONE);

    }

    /**
     * Shows the ski, lift and total vertical as integer strings only, with no fraction. All three
     * rows share one unit, taken from totalVertical when present and otherwise from
     * getSKIDistanceLabel(units).
     */
    public static void updateSkiTrackVerticalDialog(Dialog mVerticalDialog, TrackInfoData skiSteps, int units, TrackInfoData liftVertical, TrackInfoData totalVertical) {
        String units_s;
        if (totalVertical==null)
            units_s = getSKIDistanceLabel(units);
        else
            units_s = totalVertical.getStringValueForKey(TrackInfoDataKey.TrackInfoDataUnitString);


        TextView skiVTextToSet = (TextView) mVerticalDialog.findViewById(R.id.ski_vertical_value);
        TextView skiVUnitToSet = (TextView) mVerticalDialog.findViewById(R.id.ski_vertical_unit);
        // The value of skiSteps is written into the ski vertical row, and a null value shows "0".
        skiVTextToSet.setText(getValidDataOf(skiSteps, TrackInfoDataKey.TrackInfoDataIntegerString));
        skiVUnitToSet.setText(units_s);

        TextView liftVTextToSet = (TextView) mVerticalDialog.findViewById(R.id.lift_vertical_value);
        TextView liftVUnitToSet = (TextView) mVerticalDialog.findViewById(R.id.lift_vertical_unit);
        liftVTextToSet.setText(getValidDataOf(liftVertical, TrackInfoDataKey.TrackInfoDataIntegerString));
        liftVUnitToSet.setText(units_s);

        // The total row uses the same unit that was taken from totalVertical itself.
        TextView totalVTextToSet = (TextView) mVerticalDialog.findViewById(R.id.total_vertical_value);
        TextView totalVUnitToSet = (TextView) mVerticalDialog.findViewById(R.id.total_vertical_unit);
        totalVTextToSet.setText(getValidDataOf(totalVertical, TrackInfoDataKey.TrackInfoDataIntegerString));
        totalVUnitToSet.setText(units_s);


    }

/**
 * Fills the ski, lift and total distance rows of the dialog, plus the three check views. Every row
 * shares one unit label. The dialog must contain all the looked-up ids, because only the found
 * views are dereferenced and none is checked for null.
 */
public static void updateSkiTrackDistanceDialog(Dialog mDistanceDialog, TrackInfoData skiDistance, int skiDistanceInt, TrackInfoData skiLiftDistance, TrackInfoData skiTotalDistance, boolean showTotalDistance)
{
	String distanceLabel;
	
	// A non-null total supplies its own unit string, so the label follows the data. Only when the
	// total is absent does the unit come from getDistanceLabel on the integer code.
	if (skiTotalDistance == null)
		distanceLabel = getDistanceLabel(skiDistanceInt);
	else
		distanceLabel = skiTotalDistance.getStringValueForKey(TrackInfoDataKey.TrackInfoDataUnitString);
	
	// The integer and fractional parts go into separate views so each can be styled and the
	// decimal part hidden on its own.
	TextView distIntValue = (TextView) mDistanceDialog.findViewById(R.id.ski_distance_int_value);
	TextView distDecValue = (TextView) mDistanceDialog.findViewById(R.id.ski_distance_dec_value);
	TextView distUnit = (TextView) mDistanceDialog.findViewById(R.id.ski_distance_unit);
    String intStr = getValidDataOf(skiDistance, TrackInfoDataKey.TrackInfoDataIntegerString);
	distIntValue.setText(intStr);   
	distDecValue.setText(".".concat(getValidDataOf(skiDistance, TrackInfoDataKey.TrackInfoDataFractionalString))); 
	// Long integer parts drop the decimals to save width. "1234" has length 4, so ".5" is hidden.
	// "123" has length 3, so ".5" stays visible.
	distDecValue.setVisibility(intStr.length() >= 4 ? View.GONE : View.VISIBLE);	        
	distUnit.setText(distanceLabel);
	//LIFT DISTANCE
	TextView skiLiftIntValue = (TextView) mDistanceDialog.findViewById(R.id.ski_lift_distance_int_value);
	// intStr is reused for each row, so every visibility test reads the integer string of its own
	// row, set just above it.
	intStr =getValidDataOf(skiLiftDistance, TrackInfoDataKey.TrackInfoDataIntegerString); 
	skiLiftIntValue.setText(intStr);
    TextView skiLiftDecValue = (TextView) mDistanceDialog.findViewById(R.id.ski_lift_distance_deg_value);       
    skiLiftDecValue.setText(".".concat(getValidDataOf(skiLiftDistance, TrackInfoDataKey.TrackInfoDataFractionalString)));
    skiLiftDecValue.setVisibility(intStr.length() >= 4 ? View.GONE : View.VISIBLE);    
    TextView skiLiftUnit = (TextView) mDistanceDialog.findViewById(R.id.ski_lift_distance_unit);
    skiLiftUnit.setText(distanceLabel);   
    //TOTAL DISTANCE
    TextView skiTotalIntValue = (TextView) mDistanceDialog.findViewById(R.id.ski_total_distance_int_value);       
    // The total row reads skiTotalDistance even when it is null, the case where the label came
    // from skiDistanceInt instead.
    intStr = getValidDataOf(skiTotalDistance, TrackInfoDataKey.TrackInfoDataIntegerString); 
    skiTotalIntValue.setText(intStr);
    TextView skiTotalDecValue = (TextView) mDistanceDialog.findViewById(R.id.ski_total_distance_deg_value);       
    skiTotalDecValue.setText(".".concat(getValidDataOf(skiTotalDistance, TrackInfoDataKey.TrackInfoDataFractionalString)));
    skiTotalDecValue.setVisibility(intStr.length() >= 4 ? View.GONE : View.VISIBLE);
    TextView skiTotalUnit = (TextView) mDistanceDialog.findViewById(R.id.ski_total_distance_unit);
    skiTotalUnit.setText(distanceLabel);	

	//Distance dialog
	mDistanceDialog.findViewById(R.id.ski_baloon_distance_check_ski).setVisibility(showTotalDistance ? View.VISIBLE : View.GONE);
	mDistanceDialog.findViewById(R.id.ski_baloon_distance_check_lift).setVisibility(showTotalDistance ? View.VISIBLE : View.GONE);
    mDistanceDialog.findViewById(R.id.ski_baloon_distance_check_total).setVisibility(showTotalDistance ? View.VISIBLE : View.GONE);
	
}

/**
 * Fills the max, last-run and average speed rows with the same integer/decimal/unit layout as the
 * distance rows. One unit label from getSpeedLabel is shared by all three rows.
 */
public static void updateSkiTrackSpeedView(View mSpeedView, TrackInfoData skiMaxSpeed, int skiSpeedInt, TrackInfoData skiAvgSpeed, TrackInfoData skiLastRunSpeed)
{
	String speedLabel = getSpeedLabel(skiSpeedInt);
	  
	String intStr = getValidDataOf(skiMaxSpeed, TrackInfoDataKey.TrackInfoDataIntegerString);
	TextView maxSpeedValue = (TextView) mSpeedView.findViewById(R.id.max_speed_value);
	maxSpeedValue.setText(intStr);
	TextView maxSpeedUnitValue = (TextView) mSpeedView.findViewById(R.id.max_speed_dec_value);       
	maxSpeedUnitValue.setText(".".concat(getValidDataOf(skiMaxSpeed, TrackInfoDataKey.TrackInfoDataFractionalString)));
	// For example, a max speed whose integer string is "1000" hides its decimal view, while "99"
	// keeps it.
	maxSpeedUnitValue.setVisibility(intStr.length() >= 4 ? View.GONE : View.VISIBLE);
	TextView maxSpeedUnit = (TextView) mSpeedView.findViewById(R.id.max_speed_unit);
	maxSpeedUnit.setText(speedLabel);
	intStr = getValidDataOf(skiLastRunSpeed, TrackInfoDataKey.TrackInfoDataIntegerString);
	TextView lastRunSpeedValue = (TextView) mSpeedView.findViewById(R.id.last_run_int_value);
    lastRunSpeedValue.setText(intStr);
    TextView lastRunSpeedDecValue = (TextView) mSpeedView.findViewById(R.id.last_run_deg_value);       
    lastRunSpeedDecValue.setText(".".concat(getValidDataOf(skiLastRunSpeed, TrackInfoDataKey.TrackInfoDataFractionalString)));
    lastRunSpeedDecValue.setVisibility(intStr.length() >= 4 ? View.GONE : View.VISIBLE);
    TextView lastRunSpeedUnit = (TextView) mSpeedView.findViewById(R.id.last_run_unit_value);
    lastRunSpeedUnit.setText(speedLabel);	       
	intStr = getValidDataOf(skiAvgSpeed, TrackInfoDataKey.TrackInfoDataIntegerString);
	TextView avgSpeedValue = (TextView) mSpeedView.findViewById(R.id.avg_speed_int_value);
    avgSpeedValue.setText(intStr);     
    TextView maxAvgUnitValue = (TextView) mSpeedView.findViewById(R.id.avg_speed_deg_value);       
    maxAvgUnitValue.setText(".".concat(getValidDataOf(skiAvgSpeed, TrackInfoDataKey.TrackInfoDataFractionalString)));
    maxAvgUnitValue.setVisibility(intStr.length() >= 4 ? View.GONE : View.VISIBLE);
	TextView avgSpeedUnit = (TextView) mSpeedView.findViewById(R.id.avg_speed_unit_value);
    avgSpeedUnit.setText(speedLabel);
}

/**
 * Shows the run and lift counts as whole strings, with no split into integer and decimal parts and
 * no unit.
 */
public static void updateSkiTrackRunsView(View mRunsView, TrackInfoData runsNum, TrackInfoData liftsNum)
{
	TextView runsValue = (TextView) mRunsView.findViewById(R.id.runs_value);
    runsValue.setText(getValidDataOf(runsNum, TrackInfoDataKey.TrackInfoDataFullString));
    TextView liftsValue = (TextView) mRunsView.findViewById(R.id.lifts_value);
    liftsValue.setText(getValidDataOf(liftsNum, TrackInfoDataKey.TrackInfoDataFullString));	
}

/**
 * Shows the current, max and min elevation as integer strings only, so no decimal views are
 * touched. All three rows take the unit from getSKIDistanceLabel.
 */
public static void updateSkiTrackElevationView(View mElevationView, TrackInfoData skiElevationVal, int skiElevationInt, TrackInfoData skiMaxElev, TrackInfoData skiMinElev)
{
	String elevationUnit = getSKIDistanceLabel(skiElevationInt);
	TextView skiElevationSkiValue = (TextView) mElevationView.findViewById(R.id.ski_elevation_value);
	skiElevationSkiValue.setText(getValidDataOf(skiElevationVal, TrackInfoDataKey.TrackInfoDataIntegerString));
	TextView skiElevationSkiUnit = (TextView) mElevationView.findViewById(R.id.ski_elevation_unit);
	skiElevationSkiUnit.setText(elevationUnit);
	TextView skiMaxElevationSkiValue = (TextView) mElevationView.findViewById(R.id.ski_max_elevation_value);
	skiMaxElevationSkiValue.setText(getValidDataOf(skiMaxElev, TrackInfoDataKey.TrackInfoDataIntegerString));
	TextView skiMaxElevationSkiUnit = (TextView) mElevationView.findViewById(R.id.ski_max_elevation_unit);
	skiMaxElevationSkiUnit.setText(elevationUnit);
	TextView skiMinElevationSkiValue = (TextView) mElevationView.findViewById(R.id.ski_min_elevation_value);
	skiMinElevationSkiValue.setText(getValidDataOf(skiMinElev, TrackInfoDataKey.TrackInfoDataIntegerString));
	TextView skiMinElevationSkiUnit = (TextView) mElevationView.findViewById(R.id.ski_min_elevation_unit);
	skiMinElevationSkiUnit.setText(elevationUnit);
}

/**
 * Fills the ski, lift and total time rows. Each row has two value/unit pairs, whose meaning
 * depends on how long the time is.
 */
public static void updateSkiTrackTimeView(View mTimeView, TrackInfoData skiTimeVal, TrackInfoData skiTimeLift, TrackInfoData skiTimeTot)
{
	TextView skiTimeSkiDistValue = (TextView) mTimeView.findViewById(R.id.time_distance_value);
	TextView skiTimeSkiDistUnit = (TextView) mTimeView.findViewById(R.id.time_distance_unit);
	TextView skiTimeSkiTimeValue = (TextView) mTimeView.findViewById(R.id.time_time_value);
	TextView skiTimeSkiTimeUnit = (TextView) mTimeView.findViewById(R.id.time_time_unit);
	
	String dataString = getValidDataOf(skiTimeVal, TrackInfoDataKey.TrackInfoDataFullString); 
	// The full string decides the format, case-insensitively. If it contains "h" or "H", the pair
	// shows hours and minutes labelled H and M. Otherwise it shows minutes and seconds labelled M
	// and S.
	if (dataString.toLowerCase().contains("h"))
	{
		skiTimeSkiDistValue.setText(getValidDataOf(skiTimeVal, TrackInfoDataKey.TrackInfoDataHourString));
		skiTimeSkiTimeValue.setText(getValidDataOf(skiTimeVal, TrackInfoDataKey.TrackInfoDataMinutesString));
		skiTimeSkiDistUnit.setText("H");
		skiTimeSkiTimeUnit.setText("M");
	} 
	else 
	{
		skiTimeSkiDistValue.setText(getValidDataOf(skiTimeVal, TrackInfoDataKey.TrackInfoDataMinutesString));
		skiTimeSkiDistUnit.setText("M");
		skiTimeSkiTimeValue.setText(getValidDataOf(skiTimeVal, TrackInfoDataKey.TrackInfoDataSecondString));
		skiTimeSkiTimeUnit.setText("S");
	}
		     
	//LIFT TIME
	skiTimeSkiDistValue = (TextView) mTimeView.findViewById(R.id.lift_time_distance_value);
	skiTimeSkiDistUnit = (TextView) mTimeView.findViewById(R.id.lift_time_distance_unit);
	skiTimeSkiTimeValue = (TextView) mTimeView.findViewById(R.id.lift_time_time_value);
	skiTimeSkiTimeUnit = (TextView) mTimeView.findViewById(R.id.lift_time_time_unit);
    dataString = getValidDataOf(skiTimeLift, TrackInfoDataKey.TrackInfoDataFullString);
	if (dataString.toLowerCase().contains("h"))
	{
		skiTimeSkiDistValue.setText(getValidDataOf(skiTimeLift, TrackInfoDataKey.TrackInfoDataHourString));
		skiTimeSkiTimeValue.setText(getValidDataOf(skiTimeLift, TrackInfoDataKey.TrackInfoDataMinutesString));
		skiTimeSkiDistUnit.setText("H");
		skiTimeSkiTimeUnit.setText("M");
	} 
	else 
	{
		skiTimeSkiDistValue.setText(getValidDataOf(skiTimeLift, TrackInfoDataKey.TrackInfoDataMinutesString));
		skiTimeSkiDistUnit.setText("M");
		skiTimeSkiTimeValue.setText(getValidDataOf(skiTimeLift, TrackInfoDataKey.TrackInfoDataSecondString));
		skiTimeSkiTimeUnit.setText("S");
	}
	//TOTAL TIME
	skiTimeSkiDistValue = (TextView) mTimeView.findViewById(R.id.total_time_distance_value);
	skiTimeSkiDistUnit = (TextView) mTimeView.findViewById(R.id.total_time_distance_unit);
	skiTimeSkiTimeValue = (TextView) mTimeView.findViewById(R.id.total_time_time_value);
	skiTimeSkiTimeUnit = (TextView) mTimeView.findViewById(R.id.total_time_time_unit);
	// Only the total row is optional. If the layout has no total_time_distance_value, the whole
	// row is skipped. The ski and lift rows are used without a check and must exist.
	if (skiTimeSkiDistValue != null)
	{
		dataString = getValidDataOf(skiTimeTot, TrackInfoDataKey.TrackInfoDataFullString);
		if (dataString.toLowerCase().contains("h"))
		{
			skiTimeSkiDistValue.setText(getValidDataOf(skiTimeTot, TrackInfoDataKey.TrackInfoDataHourString));
			skiTimeSkiTimeValue.setText(getValidDataOf(skiTimeTot, TrackInfoDataKey.TrackInfoDataMinutesString));
			skiTimeSkiDistUnit.setText("H");
			skiTimeSkiTimeUnit.setText("M");
		} 
		else 
		{
			skiTimeSkiDistValue.setText(getValidDataOf(skiTimeTot, TrackInfoDataKey.TrackInfoDataMinutesString));
			skiTimeSkiDistUnit.setText("M");
			skiTimeSkiTimeValue.setText(getValidDataOf(skiTimeTot, TrackInfoDataKey.TrackInfoDataSecondString));
			skiTimeSkiTimeUnit.setText("S");
		}
	}
}

/**
 * Shows the ski, lift and total vertical values as integer strings, each with the unit from
 * getSKIDistanceLabel. Decimals are never shown here.
 */
public static void updateSkiTrackVerticalView(View mVerticalView, TrackInfoData skiVerticalVal, int skiDistanceInt, TrackInfoData skiLiftVertical, TrackInfoData skiTotalVertical)
{
	// A single label is computed once and applied to all three rows.
	String distanceLabel = getSKIDistanceLabel(skiDistanceInt);
	
	TextView vertDistIntValue = (TextView) mVerticalView.findViewById(R.id.ski_vertical_value);
	TextView vertDistUnit = (TextView) mVerticalView.findViewById(R.id.ski_vertical_unit); 
    vertDistIntValue.setText(getValidDataOf(skiVerticalVal, TrackInfoDataKey.TrackInfoDataIntegerString));   	        
    vertDistUnit.setText(distanceLabel);                      
	
    TextView liftDistIntValue = (TextView) mVerticalView.findViewById(R.id.lift_vertical_value);
	TextView liftDistUnit = (TextView) mVerticalView.findViewById(R.id.lift_vertical_unit); 
	liftDistIntValue.setText(getValidDataOf(skiLiftVertical, TrackInfoDataKey.TrackInfoDataIntegerString));
    liftDistUnit.setText(distanceLabel);  
    
    TextView totalDistIntValue = (TextView) mVerticalView.findViewById(R.id.total_vertical_value);
	TextView totalDistUnit = (TextView) mVerticalView.findViewById(R.id.total_vertical_unit);
	totalDistIntValue.setText(getValidDataOf(skiTotalVertical, TrackInfoDataKey.TrackInfoDataIntegerString));
    totalDistUnit.setText(distanceLabel);
}

/**
 * Uses the same view ids and layout as the distance part of updateSkiTrackDistanceDialog, but
 * works on a plain View. The unit always comes from getDistanceLabel, with no fallback to the
 * total's own unit string.
 */
public static void updateSkiTrackDistanceView(View mDistanceView, TrackInfoData skiVerticalVal, int skiDistanceInt, TrackInfoData skiLiftVertical, TrackInfoData skiTotalVertical)
{
	String distanceLabel = getDistanceLabel(skiDistanceInt);
	
	TextView vertDistIntValue = (TextView) mDistanceView.findViewById(R.id.ski_distance_int_value);
	TextView vertDistDecValue = (TextView) mDistanceView.findViewById(R.id.ski_distance_dec_value);
	TextView vertDistUnit = (TextView) mDistanceView.findViewById(R.id.ski_distance_unit);
	String intStr = getValidDataOf(skiVerticalVal, TrackInfoDataKey.TrackInfoDataIntegerString);
	vertDistIntValue.setText(intStr);   
	vertDistDecValue.setText(".".concat(getValidDataOf(skiVerticalVal, TrackInfoDataKey.TrackInfoDataFractionalString))); 
	vertDistDecValue.setVisibility(intStr.length() >= 4 ? View.GONE : View.VISIBLE);	        
	vertDistUnit.setText(distanceLabel);                      
	
	TextView liftDistIntValue = (TextView) mDistanceView.findViewById(R.id.ski_lift_distance_int_value);
	intStr =getValidDataOf(skiLiftVertical, TrackInfoDataKey.TrackInfoDataIntegerString); 
	liftDistIntValue.setText(intStr);
    TextView liftDistDegValue = (TextView) mDistanceView.findViewById(R.id.ski_lift_distance_deg_value);       
    liftDistDegValue.setText(".".concat(getValidDataOf(skiLiftVertical, TrackInfoDataKey.TrackInfoDataFractionalString)));
    liftDistDegValue.setVisibility(intStr.length() >= 4 ? View.GONE : View.VISIBLE);    
	TextView liftDistUnit = (TextView) mDistanceView.findViewById(R.id.ski_lift_distance_unit);
    liftDistUnit.setText(distanceLabel);  
    
    TextView totalDistIntValue = (TextView) mDistanceView.findViewById(R.id.ski_total_distance_int_value);       
    intStr = getValidDataOf(skiTotalVertical, TrackInfoDataKey.TrackInfoDataIntegerString); 
    totalDistIntValue.setText(intStr);
    TextView totalDistDecValue = (TextView) mDistanceView.findViewById(R.id.ski_total_distance_deg_value);       
    totalDistDecValue.setText(".".concat(getValidDataOf(skiTotalVertical, TrackInfoDataKey.TrackInfoDataFractionalString)));
    // The comparison is written the other way round, but the rule is the same as in the other
    // rows: the decimals show only when the integer string is shorter than 4 characters.
    totalDistDecValue.setVisibility(intStr.length() < 4 ? View.VISIBLE : View.GONE);
    TextView totalDistUnit = (TextView) mDistanceView.findViewById(R.id.ski_total_distance_unit);
    totalDistUnit.setText(distanceLabel);
}

  /**
   * Returns a drawable id for a condition name, ignoring case. condition must be non-null, because
   * equalsIgnoreCase is called on it.
   */
  public static int weatherIconforCondition(String condition)
  {
	// Any name not matched below keeps this snow icon. For example, "HAIL" returns myinfoneve.
	int iconforcondition = R.drawable.myinfoneve;
	
	// For example, "mostly_sunny" matches here, because the comparison ignores case, and gives
	// myinfosole.
	if (condition.equalsIgnoreCase("SUNNY") || condition.equalsIgnoreCase("MOSTLY_SUNNY"))
    {
    	iconforcondition = R.drawable.myinfosole;
    }
    else
    {
	    if (condition.equalsIgnoreCase("SLIGHTLY_CLOUDY") || condition.equalsIgnoreCase("FOGGY") || condition.equalsIgnoreCase("OVERCAST") ||
	    		condition.equalsIgnoreCase("SLEET") || condition.equalsIgnoreCase("LIGHT_RAINSUN"))
	    {
	    	iconforcondition = R.drawable.myinfonuvoloso;
	    }
	    else if (condition.equalsIgnoreCase("LIGHT_RAIN") || condition.equalsIgnoreCase("RAIN"))
	    {
	    	iconforcondition = R.drawable.myinfopioggia;
	    }
	    else if (condition.equalsIgnoreCase("RAIN_SHOWERS"))
	    {
	    	iconforcondition = R.drawable.myinfotemporale;
	    }
	    else if (condition.equalsIgnoreCase("SNOW") || condition.equalsIgnoreCase("SNOW_SHOWERS"))
	    {
	    	iconforcondition = R.drawable.myinfoneve;
	    }    	
    }
	return iconforcondition;
  }

	/**
	 * Hides the soft keyboard for the window that owns token. It returns the manager's result, or
	 * false when no context is given.
	 */
	public static boolean closeKeyboard(Context c, IBinder token)
	{
		boolean ret = false;
		// With a null context, no system service is requested and the method returns false.
		if (c != null)
		{
			InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
			ret = imm.hideSoftInputFromWindow(token, 0);
		}
	    return ret;
	}
	
	/**
	 * Maps a difficulty code to a run icon. Codes 3–6 and 8–10 have their own drawables.
	 */
	public static int getIconForRunDifficulty(int difficulty)
	{
		int retId = 0;
		switch(difficulty)
		{
			case 3: retId = R.drawable.run_green; break;
            case 4: retId = R.drawable.run_blue; break;
            case 5: retId = R.drawable.run_red; break;
            case 6: retId = R.drawable.run_black; break;
            case 8: retId = R.drawable.run_diamond_1; break;
            case 9: retId = R.drawable.run_diamond_2; break;
            case 10: retId = R.drawable.run_diamond_3; break;
            // Every other code falls back to the gray icon, including 7, 0 and negative values.
            default: retId = R.drawable.run_gray; break;
		}
		return retId;
	}
	
	/**
	 * Uses the same code table as getIconForRunDifficulty but returns the flat variant of each
	 * icon. Unknown codes give flat_gray.
	 */
	public static int getIconForFlatDifficulty(int difficulty)
	{
		int retId = 0;
		switch(difficulty)
		{
			case 3: retId = R.drawable.flat_green; break;
            case 4: retId = R.drawable.flat_blue; break;
            case 5: retId = R.drawable.flat_red; break;
            case 6: retId = R.drawable.flat_black; break;
            case 8: retId = R.drawable.flat_diamond_1; break;
            case 9: retId = R.drawable.flat_diamond_2; break;
            case 10: retId = R.drawable.flat_diamond_3; break;
            default: retId = R.drawable.flat_gray; break;
		}
		return retId;
	}
	
	/**
	 * Sets a string resource on the view with this id. Nothing happens if the activity is null,
	 * the id is not found, or the view is not a TextView.
	 */
	public static void setViewText(Activity activity, int id, int stringID)
	{
		// The null check here lets callers pass an activity that may not be available yet.
		View v = activity != null ? activity.findViewById(id) : null;
		if (v != null && v instanceof TextView)
		{
			((TextView)v).setText(stringID);
		}
	}
	
	/**
	 * context must be an Activity, because it is cast to read the display metrics. The method
	 * returns true only for a large screen layout whose density is DENSITY_TV or DENSITY_XHIGH.
	 */
	public static boolean isNexus7(Context context)
	{
		if (isLarge(context))
		{
			DisplayMetrics metrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int density = metrics.densityDpi;
			// Any other density, including DENSITY_HIGH, returns false even on a large screen.
			if (density == DisplayMetrics.DENSITY_TV || density == DisplayMetrics.DENSITY_XHIGH)
				return true;
		}
		
		return false;
	}
	
	/**
	 * context must be an Activity, because of the cast below.
	 */
	public static boolean isLarge(Context context)
	{
		Configuration config = ((Activity) context).getResources().getConfiguration();
		// Masks the size bits out of screenLayout. Only an exact SCREENLAYOUT_SIZE_LARGE gives
		// true, so an xlarge or normal screen returns false.
		int size =  (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		if (size==Configuration.SCREENLAYOUT_SIZE_LARGE)
			return true;
		
		return false;
	}
	
	/**
	 * Returns true if either check matches: the build tags contain "test-keys", or the
	 * Superuser.apk file exists under /system/app. Otherwise it returns false.
	 */
	public static boolean isDeviceRooted() 
	{
	    String buildTags = Build.TAGS;
	    // Build.TAGS may be null, so it is tested before contains is called.
	    if (buildTags != null && buildTags.contains("test-keys")) 
	    {
	        return true;
	    }
	    // Any Throwable from the file check is swallowed, so a failed check counts as not rooted
	    // rather than throwing.
	    try 
	    {
	        File file = new File("/system/app/Superuser.apk");
	        if (file.exists()) 
	        {
	            return true;
	        }
	    } catch (Throwable e1) 
	    {
	    }
	    return false;
	}

    /**
     * Casts the context to Activity, so an application or service context throws
     * ClassCastException; true only for a density strictly above 400 dpi.
     */
    public static boolean isOverXhdpi(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.densityDpi > 400;
    }

    /**
     * Same check as isOverXhdpi with a caller-chosen threshold; a density equal to the threshold
     * returns false.
     */
    public static boolean hasDpiOverATreshold(Context context, int treshold) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.densityDpi > treshold;
    }
    
    /**
     * Captures the full printStackTrace output, causes included, as a string instead of writing it
     * to standard error.
     */
    public static String getStackTraceFromPrint(Throwable throwable) {
        Writer stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        return stringWriter.toString();
    }
    
    /**
     * Adding 0.5 before the int cast rounds positive values to nearest: 10 dp at density 2.625
     * gives 26.25 + 0.5 = 26.75, so 26 px.
     */
    public static int inPX(Context cx, int dp) {
        return (int) (dp * cx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Every caller shares this one private preferences file, so a key written through one caller
     * is visible to all others.
     */
    public static SharedPreferences getPrefs(Context cx) {
        return cx.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", Context.MODE_PRIVATE);
    }

    /**
     * Cancelling the dialog with back or an outside touch calls the same listener with BUTTON_POSITIVE, as
     * the OK button would, so callers handle both paths in one place; with a null listener OK only
     * closes the dialog.
     */
    public static void displayOkDialog (Context context, int title, int message, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getString(title));
        alert.setMessage(context.getString(message));
        if (listener != null) {
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dlg) {
                    listener.onClick(dlg, DialogInterface.BUTTON_POSITIVE);
                }
            });
        }
        alert.setPositiveButton(context.getString(R.string.ok), listener);
        alert.show();
    }
    
    /**
     * Scales so the bitmap's longer side fits squareSizeInDipForRatio, then centres that scaled
     * size in a square of squareSizeInDip. Example: a 100x50 bitmap, ratio size 44, square 88
     * gives ratio 0.44, scaled 44x22, x = 22, y = 33 and rect (22,33,66,55). With resize false the
     * bitmap is drawn unscaled at (x,y), but the returned rect still describes the scaled area.
     */
    public static Rect drawBitmapInSquare(Bitmap bitmap, int squareSizeInDip, int squareSizeInDipForRatio, Canvas canvas, int densityDpi, boolean resize){
        // The density set here is what Canvas compares with its own density when drawing the
        // bitmap without a destination rect in the else branch.
        bitmap.setDensity(densityDpi);
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int maxsize = bitmapHeight > bitmapWidth ? bitmapHeight : bitmapWidth;
        float ratio = ((float)squareSizeInDipForRatio / (float)maxsize);
        int x = (squareSizeInDip - (int)(bitmapWidth*ratio)) / 2;
        int y = (squareSizeInDip - (int)(bitmapHeight*ratio)) / 2;
        Rect rect = new Rect(x, y, x + (int)(bitmapWidth*ratio), y + (int)(bitmapHeight*ratio));
        if (resize){
            canvas.drawBitmap(bitmap, null, rect, null);
        }else{
        	canvas.drawBitmap(bitmap, x, y, null);
        }
        return rect;
    }
    public static Rect checkIconDimensionAndDrawBitmapInSquare(Bitmap bitmap, int squareSizeInDip, Canvas canvas, float density, int densityDpi, boolean resize){
        int maxSize = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();
        // Icons whose longer side, times density, is under half the square are fitted to 22
        // instead of the full square; e.g. a 16 px icon at density 2 gives 32, below 44 for an 88
        // square, so 22 is used. The int division drops the half for odd square sizes.
        int squareSizeInDipForRatio = maxSize * density < squareSizeInDip/2 ? 22 : squareSizeInDip;
        return drawBitmapInSquare(bitmap, squareSizeInDip, squareSizeInDipForRatio, canvas, densityDpi, resize);
    }

    /**
     * Reads metrics from the application-wide context, so unlike inPX it needs no caller context,
     * but that context must already be set.
     */
    public static float getDensity() {
        final float scale = BrinotorApplication.getAppContext().getResources().getDisplayMetrics().density;
        return scale;
    }

    public static int convertDiptoPix(final int dip) {
        final float scale = getDensity();
        return (int) (dip * scale + 0.5f);
    }
    public static int convertPixtoDip(final int pixel) {
        final float scale = getDensity();
        // Subtracts 0.5 and truncates toward zero: 26 px at density 2.625 gives 25.5 / 2.625 =
        // 9.71, hence 9 dip.
        return (int) (((float)pixel - 0.5f) / scale);
    }

    /**
     * The filter flag smooths rotated pixels, and for angles that are not multiples of 90 the
     * result grows to hold the rotated bounds.
     */
    public static Bitmap rotateImage(Bitmap src, float degree) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);

        // return new bitmap rotated using matrix
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void setBackground(View view, Drawable background){
        if (view != null){
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable; a
            // null view is ignored on both paths.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(background);
            } else {
                view.setBackgroundDrawable(background);
            }
        }
    }

    /**
     * Returns false for any context; the argument is not read.
     */
    public static boolean isHDonTablet(Context context) {
        return false;
    }
    
    /**
     * Takes the modification time stored for the manifest entry inside the installed package file
     * as the build time. The Z is literal text: no time zone is set on the formatter, so the time
     * is written in the device's default zone.
     */
    public static String getBuildTimestamp(Context ctx) {
        String ts_str;
        SimpleDateFormat sf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US );
        
        try {
            ApplicationInfo app_info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0);
            
            ZipFile zf = new ZipFile(app_info.sourceDir );
            ZipEntry ze = zf.getEntry("META-INF/MANIFEST.MF");
            long time = ze.getTime();
            
            ts_str = sf.format(new Date(time));
            zf.close();
        } catch(Exception e) {
            Log.e( TAG, "Error extracting release timestamp, using past to update RPD files: " + e.toString());
            
            Calendar cal = Calendar.getInstance();
            cal.add( Calendar.YEAR, -1 );
            ts_str = sf.format( cal.getTime());
        }
        return ts_str;
    }
    
    /**
     * Returns a bearing where 0 lies along +y and 90 along +x, in the range 0 to below 360.
     * Example: (0,0) to (1,0) gives atan2(0,1) = 0, so 90; (0,0) to (-1,0) gives -180 + 90 = -90,
     * which becomes 270.
     */
    public static double getAngle(double x1, double y1, double x2, double y2) {
        double deltaY = y2 - y1;
        double deltaX = x2 - x1;
        double angle = -(Math.atan2(deltaY, deltaX) * 180.0/Math.PI) + 90.0;
        if (angle < 0) angle = 360 + angle;
        return angle;
    }

    public static double celsiusToFahrenheit(double celsiusDegree) {
        // Example: 100 C gives 900 / 5 + 32 = 212 F; fahrenheitToCelsius maps 212 back to 180 *
        // 5/9 = 100.
        double fahrenheit = ((9d * celsiusDegree) / 5d) + 32d;
        return fahrenheit;
    }

    public static double fahrenheitToCelsius(double fahrenheitDegree) {
        double celsius = (fahrenheitDegree - 32d) * (5d / 9d);
        return celsius;
    }

    /**
     * Matches by name prefix, so every file whose name starts with fileName is removed, not only
     * exact matches. A missing folder makes listFiles return null and nothing is deleted; true is
     * returned whatever the individual delete calls report.
     */
    public static boolean deleteAllFilesWithUUID(String folderPath, final String fileName){
        File dir = new File(folderPath);
        File[] toBeDeleted = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().startsWith(fileName);
            }
        });
        if (toBeDeleted != null) {
            for (File f : toBeDeleted) {
                f.delete();
            }
        }
        return true;
    }

    /**
     * Suffix match on the name, so "dat" also matches "xdat", and directories with matching names
     * are included; null when the folder does not exist or cannot be listed.
     */
    public static File[] findAllFilesWithExt(String folderPath, final String strExt){
        File dir = new File(folderPath);
        File[] filesList = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(strExt);
            }
        });
        return filesList;
    }
    
    /**
     * Returns true even when deletions fail; matching directories are removed only when empty, as
     * File.delete cannot remove a non-empty directory.
     */
    public static boolean deleteAllFilesWithExtension(String folderPath, final String strExtension){
        File[] filesList = findAllFilesWithExt(folderPath, strExtension);
        if (filesList != null) {
            for (File f : filesList) {
                f.delete();
            }
        }
        return true;
    }

    /**
     * A null map and a missing key both yield null, so callers cannot tell them apart.
     */
    public static TrackInfoData getTrackInfoValue(HashMap<String, TrackInfoData> trackInfoData, String key) {
        if (trackInfoData == null)
            return null;
        else
            return trackInfoData.get(key);
    }

    /**
     * Returns a Calendar in the default zone holding the instant; no formatting is done.
     */
    public static Calendar getFormattedDate (long timeStamp){
        Date date = new Date(timeStamp);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    public static long getStartTimeAsLong(Track track){
        Date startTime = getStartTime(track);
        // A track with no parsable start time maps to 0, the same value produced for an empty
        // start date.
        return startTime != null ? startTime.getTime() : 0;
    }
    
    public static Date getStartTime (Track track) {
        if (track != null){
            TrackInfoUtility trackInfoUtility = new TrackInfoUtility();
            // Asks TrackInfoUtility for the ski summary of this single track and takes the
            // full-string form of its start date entry.
            String startTime = getValidDataOf((TrackInfoData) trackInfoUtility.getTrackInfo(TrackInfoUtility.TrackInfoType.TRACK_INFO_SUMMARY_SKI, new Track[]{track}).get("key_StartDate"), TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString);
            // An empty start date becomes the epoch rather than null, so callers receive Date(0)
            // here.
            if (startTime.isEmpty())
                return new Date(0);

            // The stored string is read as UTC; a string not matching this pattern is logged and
            // null is returned below.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return dateFormat.parse(startTime);
            } catch (ParseException e) {
                Log.e(TAG, "Parse Exception: " + e.toString());
            }
        }
        return null;
    }     
    
    /**
     * Day/month/two-digit year; the 12-hour form uses an unpadded hour and a lowercase am/pm
     * marker. An empty start date is formatted as the epoch in the default zone, while a null
     * track or parse failure gives an empty string.
     */
    public static String getStartTime(Track track, boolean is24hrFormat){
        String s;
        Calendar cal = Calendar.getInstance();
        Date startTime = Utils.getStartTime(track);
        if (startTime != null){
            cal.setTime(startTime);
            if (is24hrFormat)
                s = String.format(Locale.getDefault(), "%td/%<tm/%<ty %<tH:%<tM:%<tS", cal);
            else
                s = String.format(Locale.getDefault(), "%td/%<tm/%<ty %<tl:%<tM:%<tS %<tp", cal);
        }else
            s = "";
        return s;
    }
    
    /**
     * Scans every running service the system reports, comparing fully qualified class names.
     */
    public static boolean isServiceRunning(Activity activity, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the file and its .nts and .snap siblings sharing the base name. A name with no dot,
     * or whose last dot is at index 0, deletes nothing, not even the file itself.
     */
    public static void removeNtfTrackFile (String trackFileName) {
        int dot = trackFileName.lastIndexOf('.');
        if (dot > 0) {
            String fileNameWithNoExt = trackFileName.substring(0, dot);

            File ntfFile = new File(trackFileName);
            if (ntfFile.exists())
                ntfFile.delete();

            File ntsFile = new File(fileNameWithNoExt + ".nts");
            if (ntsFile.exists())
                ntsFile.delete();

            File snapFile = new File(fileNameWithNoExt + ".snap");
            if (snapFile.exists())
                snapFile.delete();
        }
    }
    
    /**
     * Each id is resolved through buildGeoIconFromId; ids whose item no longer exists come back
     * null and are skipped with a warning. Any exception, including a failed cast to GeoPhoto, is
     * logged so one bad photo does not stop the loop.
     */
    public static Vector<GeoPhoto> getPhotosFromTrack(TrackItem track){
        Vector<GeoPhoto> photos = new Vector<GeoPhoto>();
        Vector<Integer> photosId = track.getPhotosId();
        for (int i = 0; i < photosId.size(); i++){
            try {
                GeoIcon photo = buildGeoIconFromId(BrinotorApplication.getAppContext(), photosId.elementAt(i));
                if (photo != null){
                    photos.add((GeoPhoto)photo);
                }else{
                    Log.w(TAG, "PHOTO IN TRACK WAS REMOVED");
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception while getting photo information from track", e);
            }
        }
        return photos;
    }

    public static boolean hasDatFileExtension() {
        Uri myUri = CONTENT_URI;
        Cursor countCursor = null;
        int count = 0;
        try {
            String whereCondition = "EXTENDED_INFOS LIKE '%.dat%' AND TYPE=3";
            // The count(*) projection makes the provider return a single row whose first column
            // holds the count.
            countCursor = BrinotorApplication.getAppContext().getContentResolver().query(myUri, new String[]{"count(*) AS count"}, whereCondition, null, null);
            if (countCursor.moveToFirst()) {
                count = countCursor.getInt(0);
            }
        } finally {
            if (countCursor != null)
                countCursor.close();
        }
        return count > 0;
    }

    public static int getActiveTrackDbId () {
        Uri myUri = CONTENT_URI;
        Cursor countCursor = null;
        int dbId = 0;
        try {
            // Matches the JSON text "temp":true written without spaces; only the first matching
            // row's _id is returned, and 0 means no row matched.
            String whereCondition = "EXTENDED_INFOS LIKE '%\"temp\":true%' AND TYPE=3";
            countCursor = BrinotorApplication.getAppContext().getContentResolver().query(myUri, null, whereCondition, null, null);
            if (countCursor.moveToFirst()) {
                dbId = countCursor.getInt(countCursor.getColumnIndex("_id"));
            }
        } finally {
            if (countCursor != null)
                countCursor.close();
        }
        return dbId;
    }

    public static String getTrackFilePath (int dbId) {
        Uri myUri = CONTENT_URI;
        Cursor countCursor = null;
        String extendedInfo = "";
        String trackData = "";

        try {
            // A failed query is logged and leaves extendedInfo empty.
            countCursor = BrinotorApplication.getAppContext().getContentResolver().query(myUri, null, "_ID=" + dbId, null, null);
            if (countCursor.moveToFirst()) {
                extendedInfo = countCursor.getString(countCursor.getColumnIndex("EXTENDED_INFOS"));
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception during fetching track file name from dbId", e);
        } finally {
            if (countCursor != null)
                countCursor.close();
        }
        try {
            // An empty or malformed EXTENDED_INFOS, or one without a trackData key, throws
            // JSONException, which is logged, and the empty string is returned.
            JSONObject jsonObject = new JSONObject(extendedInfo);
            trackData = jsonObject.getString("trackData");
        } catch (JSONException e) {
            Log.e(TAG, "Exception during parsing extended info string", e);
        }

        return trackData;
    }

    /**
     * Moves by renameTo or copies through a 1 KB buffer into destinationFolder under the source
     * file name, overwriting any existing target. A missing source does nothing, and copy errors
     * are only logged, so callers get no signal of success.
     */
    public static void moveOrCopyFile (String fileFullPathName, String destinationFolder, boolean isCopy) {
        // The trailing slash lets the target path be built by plain concatenation below.
        if (!destinationFolder.endsWith("/"))
            destinationFolder += "/";

        File dir = new File(destinationFolder);
        if (!dir.exists())
            dir.mkdirs();

        File sourceFile = new File(fileFullPathName);
        if (sourceFile.exists()) {
            String targetFilePath = destinationFolder + sourceFile.getName();
            File targetFile = new File(targetFilePath);
            if (!isCopy) {
                sourceFile.renameTo(targetFile);
            } else {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = new FileInputStream(sourceFile);
                    out = new FileOutputStream(targetFile);

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "FileNotFoundException while copying file", e);
                } catch (IOException e) {
                    Log.e(TAG, "IOException while copying file", e);
                } finally {
                    try {
                        if (in != null)
                            in.close();
                    } catch (IOException e) {
                        Log.e(TAG, "IOException while closing file", e);
                    }
                    try {
                        if (out != null)
                            out.close();
                    } catch (IOException e) {
                        Log.e(TAG, "IOException while closing file", e);
                    }
                }
            }

        }
    }
    
    /**
     * Copies the track, and for an .ntf file its .nts sibling, into the shared anonymous-track
     * folder, then zips that folder into uuid.zip_ntf. Returns the zip path, or null when zipping
     * fails.
     */
    public static String getZippedTrackFile (String trackFileName, String trackUuid) {
        String tempFolder = ApplicationCommonPaths.anonymousTrack;
        Utils.moveOrCopyFile(trackFileName, tempFolder, true);
        int dot = trackFileName.lastIndexOf('.');
        // The extension test ignores case, so a .NTF file also gets its .nts copied.
        if (dot > 0 && trackFileName.substring(dot + 1).equalsIgnoreCase("ntf")) {
            String ntsFileName = trackFileName.substring(0, dot) + ".nts";
            Utils.moveOrCopyFile(ntsFileName, tempFolder, true);
        }
        String zipFileName = trackUuid + ".zip_ntf";
        return TrackInfoUtility.zipTracks(tempFolder, zipFileName, Track.NaviTrackFormat.NAVI_TRACK_FORMAT_NTF) ? tempFolder + "/" + zipFileName : null;
    }

    public static boolean isDbHasRecords() {
        // Counts every row in the provider with no TYPE filter, using the provider's own URI
        // rather than CONTENT_URI.
        Uri myUri = GeoItemsContentProvider.getContentUri();
        Cursor countCursor = null;
        int count = 0;
        try {
            countCursor = BrinotorApplication.getAppContext().getContentResolver().query(myUri, new String[]{"count(*) AS count"}, null, null, null);
            if (countCursor.moveToFirst()) {
                count = countCursor.getInt(0);
            }
        } finally {
            if (countCursor != null)
                countCursor.close();
        }
        return count > 0;
    }

    /**
     * Sends a crash log built from the two strings without throwing anything; the work runs on a
     * new thread so the caller is not blocked, and a failure to start the thread is swallowed.
     */
    public static void doFakeCrash (final String message, final String exception) {
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    BrinotorApplication.setStackTrace("Exception: " + exception + " and " + message);
                    BrinotorApplication.sendCrashLog(null, BrinotorApplication.getStackTrace(), new Exception(exception));
                }
            });
            t.start();
        } catch (Exception e) {
        }
    }

    /**
     * True when an old failed-tracks zip or folder exists under the zipped folder, or when that
     * folder directly holds any .dat file; a missing folder makes the scan return null and the
     * result false.
     */
    public static boolean hasFailedConvertedTracks () {
        String zipFilePath = ApplicationCommonPaths.rootPath + "/NavSkiEUFree/zipped";
        String oldFailedZipFiles = zipFilePath + "/OldFailedTracks.zip";
        File zipFile = new File(oldFailedZipFiles);
        String oldFailedTrackFolder = zipFilePath + "/OldFailedTracks/";
        File oldFailedTrackFolderFile = new File(oldFailedTrackFolder);
        if (zipFile.exists() || oldFailedTrackFolderFile.exists())
            return true;
        File[] oldTrackFiles = findAllOldTrackFiles(zipFilePath);
        return oldTrackFiles != null && oldTrackFiles.length > 0;
    }

    public static boolean isTrackConversionRequired() {
        // The database check runs first; the filesystem check runs only when it finds no .dat
        // entries.
        return hasDatFileExtension() || hasFailedConvertedTracks ();
    }

    /**
     * Only the top level is scanned, and names must end in .dat exactly, matching case.
     */
    private static File[] findAllOldTrackFiles(String dirName){
        File dir = new File(dirName);
        return dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".dat");
            }
        } );

    }
}
