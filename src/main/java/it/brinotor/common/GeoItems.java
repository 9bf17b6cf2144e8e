/*
 * Models a map item stored through a content provider and kept in step with UdsManager. commitOnDb
 * writes the name, position, icon resource name, serialized extras, type, subtype, UUID and
 * modification time. It updates the row when the item has a positive id and is not a waypoint, and
 * inserts otherwise, then reports the change to UdsManager unless the commit came from there.
 * removeFromDb deletes by id and reports the deletion the same way, while subclasses supply type,
 * subtype, icon, view and serialization by overriding the methods that here return -1, null or "".
 */
package it.brinotor.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.graphics.Point;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import it.brinotor.geoViews.GeoItemView;
import it.brinotor.resources.R;
import it.brinotor.uds.UdsManager;

import java.lang.reflect.Field;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoItems {
	
	private final static String TAG = GeoItems.class.getSimpleName();
 	
	/**
	 * Column names used as ContentValues keys when an item is committed.
	 */
	public final static class GeoItem implements BaseColumns {
		public static final String NAME = "NAME";
		public static final String ICON_NAME = "ICON_NAME";
		public static final String X = "X";
		public static final String Y = "Y";
		public static final String EXTENDED_INFOS = "EXTENDED_INFOS";
		public static final String MOD_DATE = "MOD_DATE";
		public static final String UUID = "UUID";
		public static final String TYPE = "TYPE";
		public static final String SUB_TYPE = "SUB_TYPE";
		public static final String ROUTE_ID = "ROUTE_ID";
		public static final String WAYPOINT_ID = "WAYPOINT_ID";
	}

	/**
	 * Values written to the TYPE column; the base getType returns -1, the same as STANDARD.
	 */
	public final static class Types {
		public static final int MARKER = 0;
		public static final int PHOTOMARKER = 1;
		public static final int ROUTE = 2;
		public static final int TRACK = 3;
		public static final int NAVITEM = 4;
		public static final int SIGHT = 5;
		public static final int WAYPOINT = 6;
		public static final int TEMPROUTE = 7;
		public static final int STANDARD = -1;
	}

	/**
	 * Values for the SUB_TYPE column; the base getSubType returns -1.
	 */
	public final static class SubTypes {
		public final static int TRAIL = 256 ;
		public final static int LIFT = 257 ;
		public final static int NAVMARINA = 258 ;
		public final static int NAVTIDES = 259 ;
		public final static int NAVCURRENTS = 260 ;
		public final static int NAVREFUGELODGE = 261 ;
		public final static int NAVSKIRESORTS = 262 ;
		public final static int NAVLAKES = 264 ;
		public final static int RESTAURANT = 214 ;
		public final static int PSGID = 214 ;
	}

	/****
	 * INSTANCE MEMBERS
	 */
	
	public static final String AUTHORITY = "it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider";
	
	/**
	 * Set from the UDS clock on local commits; for commits coming from UdsManager it keeps the
	 * value given to setModDate and guards the update.
	 */
	private int modDate;
	protected double altitude;
	private String uuid;
	protected JSONObject extras;
	public Point geoPoint;
	private String name;
	
	/**
	 * Provider row id: a positive value selects an update on commit, while zero or negative leads
	 * to an insert that replaces it with the new row's id.
	 */
	public int dbId;
	
	private String category;

	public GeoItems(int x, int y, int id) {
		this(new Point(x, y), id);
	}

	public GeoItems(Point geoPoint, int id) {
		// The point is copied so later changes to the caller's Point do not move the item.
		this.geoPoint = new Point(geoPoint);
		dbId = id;
		uuid = "";
		modDate = 0;
		altitude = 0d;
	}

	/**
	 * derived classes overrides this method to serialize extended
	 * informations to be stored in the db
	 * @return the serialized extended informations
	 */
	protected String serialize() {
		return "";
	}

	public String getName() {
		return name;
	}

	public int getIconId() {
		// abstract
		return -1;
	}

	public boolean removeFromDb(Context con)
	{
		return removeFromDb(con, false);
	}
	
	/**
	 * A negative id counts as already gone and returns true without touching the provider. After a
	 * delete that removed rows, local removals are reported to UdsManager with operation code 3
	 * and the current UDS time, unless the object type maps to -1.
	 */
	public boolean removeFromDb(Context con, boolean isFromUds)
	{
		boolean retVal = false;
		if (dbId < 0) {
			retVal = true;
		} else {
			String whereClause = "_ID=" + this.dbId;
			int rowsRemoved = con.getContentResolver().delete(getContentURI(), whereClause, null);
			Log.i("GEOITEMS", "rows removed: " + rowsRemoved);
			retVal = rowsRemoved > 0;

			if(rowsRemoved > 0)
			{
				if(!isFromUds)
				{
					short objType = UdsManager.getObjType(this);
					UdsManager uds = UdsManager.getInstance();
					if(uds != null && objType != -1)
						uds.syncObject(uuid, objType, (short) 3, UdsManager.getUdsSystemTime());
				}
			}
				
		}
		
		return retVal;
	}

	
	public boolean commitOnDb(Context con)
	{
		return commitOnDb(con, false);
	}

	public boolean commitOnDb(Context con, boolean isFromUds) {
		boolean retVal = false;
		ContentValues cv = new ContentValues();
		cv.put(GeoItem.NAME, getName());
		cv.put(GeoItem.X, getPoint().x);
		cv.put(GeoItem.Y, getPoint().y);
		// The icon is stored by its drawable field name, looked up by reflection; an id with no
		// matching field stores an empty string.
		String iconName = getResourceNameFromClassByID(R.drawable.class, getIconId());
		cv.put(GeoItem.ICON_NAME, iconName);
		String extendedInfos = serialize();
		cv.put(GeoItem.EXTENDED_INFOS, extendedInfos);
		int type = getType();
		cv.put(GeoItem.TYPE, type);
		cv.put(GeoItem.SUB_TYPE, getSubType());
		Log.i(TAG, " Item name: " + getName() + ", type: " + getType());
		// Items built by the constructors start with an empty UUID, so the first commit gives them
		// a random one and every stored row carries one.
		if(getUuid().equals("")) {
			uuid = generateUUID();
		}
		cv.put(GeoItem.UUID, getUuid());

		// Only local commits stamp a new time, rounded to an int.
		if(!isFromUds)
			modDate = (int)Math.round( UdsManager.getUdsSystemTime() );
		
		cv.put(GeoItem.MOD_DATE, getModDate());

		// Existing rows are updated, but waypoints always take the insert branch, even with a
		// positive id.
		if (this.dbId > 0 && type != Types.WAYPOINT) {
			try {
				String whereStr = "_ID=" + this.dbId;
				if (isFromUds) {
					// For UDS commits the update applies only if the stored MOD_DATE is older:
					// stored 100 with incoming 120 updates, stored 130 leaves the row and returns
					// false.
					whereStr += " AND " + GeoItem.MOD_DATE + "<" + modDate;
				}
				int rowsUpdated = con.getContentResolver().update(getContentURI(), cv, whereStr, null);
				if (rowsUpdated > 0) {
					retVal = true;
				} else {
					retVal = false;
					// Returning here skips the route points and the sync step.
					return retVal;
				}
			} catch (SQLException e) {
				e.printStackTrace();
				retVal = false;
				return retVal;
			}
			// Route points are committed after the main row; if that fails the result is false,
			// but the row stays updated.
			if (this instanceof Route) {
				boolean pointsCommited = ((Route) this).commitPointsOnDb(con);
				if (!pointsCommited) {
					retVal = false;
					return retVal;
				}
			}
			// Local edits are synced with operation code 2, except while the settings flag a track
			// conversion in progress.
			if (!isFromUds && !isTrackConversionInProgress(con)) {
				short objType = UdsManager.getObjType(this);
				if (objType != -1) {
					UdsManager uds = UdsManager.getInstance();
					if (uds != null) {
						UdsManager.getInstance().syncObject(uuid, objType, (short) 2, modDate);
					}	
				}
			}
			retVal = true;
		} else {
			try {
				Uri u = con.getContentResolver().insert(getContentURI(), cv);
				// The new id is the last path segment of the returned URI, so a URI ending in 42
				// gives dbId 42.
				dbId = Integer.parseInt(u.getLastPathSegment());
				if (this instanceof Route) {
					boolean pointsCommited = ((Route) this).commitPointsOnDb(con);
					if (!pointsCommited) {
						retVal = false;
						return retVal;
					}
				}
					
				// New items are synced with code 1, except TrackItem instances and objects whose
				// type maps to -1 or to Types.TRACK.
				if (!isFromUds && !(this instanceof TrackItem)) {
					short objType = UdsManager.getObjType(this);
					if (objType != -1 && objType != Types.TRACK) {
						UdsManager uds = UdsManager.getInstance();
						if (uds != null) {
							uds.syncObject(uuid, objType, (short) 1, modDate);
						}
					}
				}
				
				retVal = true;
			} catch (SQLException e) {
				e.printStackTrace();
				retVal = false;
			}
		}
		return retVal;
	}

	private boolean isTrackConversionInProgress(Context context) {
		// Reads the flag from the same settings file that NLocationManager uses for the saved
		// position.
		SharedPreferences settings = context.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0);  
        return settings.getBoolean("TrackConversionInProgress", false);
	}

	/**
	 * Sends a modify (code 2) with the current modDate straight to UdsManager, without touching
	 * the database.
	 */
	public void syncWithUDSExplicitOnItemModify() {
		short objType = UdsManager.getObjType(this);
		if (objType != -1) {
			UdsManager uds = UdsManager.getInstance();
			if (uds != null) {
				uds.syncObject(uuid, objType, (short) 2, modDate);
			}
		}
	}

	/**
	 * Sends a create (code 1) with the current modDate, independent of any database write.
	 */
	public void syncWithUDSExplicit() {
		short objType = UdsManager.getObjType(this);
		if (objType != -1) {
			UdsManager uds = UdsManager.getInstance();
			if (uds != null) {
				uds.syncObject(uuid, objType, (short) 1, modDate);
			}
		}
	}
	
	/**
	 * Returns the name of the first public field whose int value equals the id. Fields that cannot
	 * be read as an int are logged and skipped, and with no match the result is "".
	 */
	protected String getResourceNameFromClassByID(Class<?> aClass, int resourceID) {
		final Field[] drawableFields = aClass.getFields();
		for (final Field f : drawableFields) {
			try {
				if (resourceID == f.getInt(null)) {
					final String resourceName = f.getName();
					return resourceName;
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}
		

	protected int getType() {
		// abstract
		return -1;
	}

	protected int getSubType() {
		return -1;
	}

	public int getMapId() {
		return dbId;
	}

	public void setPoint(Point point) {
		// Coordinates are copied into the existing point, so the item keeps its own Point object.
		this.geoPoint.x = point.x;
		this.geoPoint.y = point.y;
	}

	public Point getPoint() {
		// A copy is returned; changing it does not move the item.
		return new Point(geoPoint);
	}
	
	public int getX() {
		return geoPoint.x;
	}

	public int getY() {
		return geoPoint.y;
	}

	public void setXY(int x, int y) {
		geoPoint.x = x;
		geoPoint.y = y;
	}

	public void setName(String name) {
		this.name = name;
	}

	public GeoItemView createView(Context c) {
		// abstract
		return null;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}

	public void setModDate(int modDate) {
		this.modDate = modDate;
	}

	public int getModDate() {
		return modDate;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setExtras(String key, Object value) {
		// The JSON object is created on first use; a value that JSONObject rejects is dropped
		// silently.
		if (extras == null)
			extras = new JSONObject();
		try {
			extras.put(key, value);
		} catch (JSONException e) {
		}
	}
	
	public void setExtras(String extras) {
		try {
			// Replaces all extras; text that does not parse leaves an empty object.
			this.extras = new JSONObject(extras);
		} catch (JSONException e) {
			this.extras = new JSONObject();
		}
	}
	
	/**
	 * A missing key, a non-convertible value or no extras at all yields "".
	 */
	public String getExtras(String key) {
		if (extras == null)
			return "";
		try {
			return extras.getString(key);
		} catch (JSONException e) {
			return "";
		}
	}
	
	public JSONObject getExtras() {
		if (extras == null)
			return new JSONObject();
		return extras;
	}

	public static String generateUUID() {
		UUID uuid = java.util.UUID.randomUUID();
		// Random UUID, as upper-case text.
		return uuid.toString().toUpperCase();
	}

	/************************************************************************************************
	 * PRIVATE METHODS
	 ***********************************************************************************************/

	private final Uri getContentURI() {
		// Every item uses the provider's base URI; rows are picked by the _ID where clause.
		return Uri.parse("content://" + AUTHORITY);
	}
}
