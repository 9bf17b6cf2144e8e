/*
 * Exposes a SQLite database of map markers and route details through Android's content-provider
 * interface. A UriMatcher built in the constructor maps paths under the given authority to codes,
 * and insert, delete and query use that code to pick the markers table, the route_details table or
 * a join of the two, falling back to markers for any unmatched URI. onCreate creates the inner
 * DatabaseHelper, which opens the database file, builds or upgrades its schema from raw SQL
 * scripts, and also loads the shared preferences that delete reads, so no call may come before
 * onCreate. Writes go through the shared sqlDB field, which insert and delete reassign on each
 * call.
 */
package it.brinotor.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import it.brinotor.common.Utils;
import it.brinotor.resources.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

public class GeoItemsContentProvider extends ContentProvider{

	private static final String TAG =  GeoItemsContentProvider.class.getSimpleName();
	
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases, so each new
	 * version step needs its own script there.
	 */
	private static final int DATABASE_VERSION  = 3; 
	public static final String DATABASE_NAME  = "Markers.db";
	private static final int ROUTE_DETAILS_CODE  = 100;
	
	private static final int GET_POINT = 101;
	private static final int DEL_ROUTE = 102;
	private static final int DEL_ALL = 103;
	
	private static final String DELETEROUTE = "DELETEROUTE";
	private static final String DELETEALL = "DELETALL";
	
	private static final String MAIN_TABLE_NAME = "markers";
	/**
	 * These static URIs use a fixed authority string, so they reach this provider's matcher only
	 * when that string equals the authority passed to the constructor.
	 */
	private static final Uri contentUri = Uri.parse(String.format("content://%s", "it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider"));
	private static final String ROUTE_DETAILS_TABLE_NAME = "route_details";
	
	private static final String WAYPOINT = "WAYPOINT";
	private static final String RETRIEVEPOINT = "RETRIEVEPOINT";
	private final String mAuthority;
	private final UriMatcher mURIMatcher;
	
	private static final Uri waypointContentUri = Uri.parse(String.format("content://%s/%s", "it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider", WAYPOINT));

	private static final Uri retrievePointContentUri = Uri.parse(String.format("content://%s/%s", "it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider", RETRIEVEPOINT));
	protected SharedPreferences mPreferences;
	
	public static Uri getContentUri(){
		return contentUri;
	}

	public static Uri getWaypointContentUri(){
		return waypointContentUri;
	}
	
	public static Uri getRetrievePointContentUri(){
		return retrievePointContentUri;
	}
	
	/**
	 * Registers one path segment per code under the authority. Any other URI, including the bare
	 * authority, matches NO_MATCH, and the methods below treat it as the markers table.
	 */
	public GeoItemsContentProvider(String authority){
		this.mAuthority = authority;
		mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mURIMatcher.addURI(mAuthority, WAYPOINT, ROUTE_DETAILS_CODE);
		mURIMatcher.addURI(mAuthority, RETRIEVEPOINT, GET_POINT);
		mURIMatcher.addURI(mAuthority, DELETEROUTE, DEL_ROUTE);
		mURIMatcher.addURI(mAuthority, DELETEALL, DEL_ALL);	
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		// mPreferences is assigned in DatabaseHelper's constructor, so this line needs onCreate to
		// have run. Unless the TrackConversionInProgress flag is set, Utils.doFakeCrash is called
		// with these labels before the table is chosen.
		boolean isConvertionInprogress = mPreferences.getBoolean("TrackConversionInProgress", false);
		if(!isConvertionInprogress){
			Utils.doFakeCrash("Deleteing data from DB", "DeletingDBException");
		}
		 String tableName = MAIN_TABLE_NAME;
		 int uriType = mURIMatcher.match(uri);		
		sqlDB = dbHelper.getWritableDatabase();
		int count;
		// DEL_ROUTE leaves tableName as markers, so it deletes the markers rows that match the
		// caller's selection, exactly as the default case does.
		switch(uriType){
		case ROUTE_DETAILS_CODE:
			tableName = ROUTE_DETAILS_TABLE_NAME;
			break;
		case DEL_ROUTE:
			
			break;
		case DEL_ALL:
			// DEL_ALL ignores the selection and empties both tables, returning the summed row
			// count; for example, 5 markers and 12 route rows give 17.
			count = sqlDB.delete(MAIN_TABLE_NAME, null, null);
			count += sqlDB.delete(ROUTE_DETAILS_TABLE_NAME, null, null);
			return count;
		default:
			tableName = MAIN_TABLE_NAME;
			break;

		}		
		Log.i("ROUTE", "tableName "+tableName+ " where "+selection);
		// A null selection deletes every row of the chosen table.
		count = sqlDB.delete(tableName, selection, selectionArgs);
		Log.i("ROUTE", "con "+count);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		 String tableName ;
		 if(mURIMatcher.match(uri) ==  ROUTE_DETAILS_CODE){
				tableName = ROUTE_DETAILS_TABLE_NAME;
		 }else{
			 tableName = MAIN_TABLE_NAME;
		 }
		 sqlDB = dbHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 on failure, and the check below also rejects a row id
		// of 0.
		long rowId = sqlDB.insert(tableName, "", values);
		if (rowId > 0) {
			Uri _uri = ContentUris.appendId(Uri.parse("content://" + mAuthority).buildUpon(), rowId).build();
			getContext().getContentResolver().notifyChange(_uri, null);
			getContext().getContentResolver().notifyChange(uri, null);
			return _uri;
		}

		// An insert failure reaches the caller as an SQLException rather than as a null URI.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		 // The helper does not open the database here; the file is created or upgraded on the
		 // first getReadableDatabase or getWritableDatabase call.
		 dbHelper = new DatabaseHelper(); 
		 return dbHelper != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db;
		// If the database cannot be opened, the error is printed and the caller gets null instead
		// of a cursor, so callers must handle a null result.
		try {
			db = dbHelper.getReadableDatabase();
		} catch (SQLiteException e) {
			   e.printStackTrace();
			return null;
		}
		String tableName;
		int uriType;
		uriType = mURIMatcher.match(uri);
		switch(uriType){
			case ROUTE_DETAILS_CODE:
				tableName = ROUTE_DETAILS_TABLE_NAME;
				break;
			case GET_POINT :
				// GET_POINT pairs each route_details row with the marker whose _id equals its
				// WAYPOINT_ID. Where both tables share a column name, the projection and selection
				// need table-qualified names.
				tableName = "Markers JOIN ROUTE_DETAILS ON (Markers._id = ROUTE_DETAILS.WAYPOINT_ID)";
				break;
			default :
				tableName = MAIN_TABLE_NAME;
				break;					
		}
			
		qb.setTables(tableName);
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		// Registering the request URI lets a notifyChange on that URI, such as the one insert
		// sends, signal the cursor's observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Every URI updates the markers table; the match code is not consulted here.
		int updatedRows = db.update(MAIN_TABLE_NAME, values, selection, selectionArgs);
		return updatedRows;
	}
	
	private DatabaseHelper dbHelper;
	private SQLiteDatabase sqlDB;
	/**
	 * The constructor calls getContext, so the helper can only be built from onCreate or later,
	 * once the provider has a context.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper() {
			super(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
			GeoItemsContentProvider.this.mPreferences = getContext().getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0);
		}

		// Runs each ';'-separated statement of a raw SQL resource
		private void executeSQLScript(SQLiteDatabase db, int raw){
			Resources resources = getContext().getResources();
			InputStreamReader inputReader = new InputStreamReader(resources.openRawResource(raw));
			Writer strWriter= new StringWriter();
			int bytesReaded;
			char[] buf = new char[1024];
			try {
				// The whole resource is buffered in 1024-char chunks. A read error is logged, and
				// the statements read up to that point are still executed below.
				while((bytesReaded= inputReader.read(buf))>0){
					strWriter.write(buf, 0, bytesReaded);
				}
			} catch (IOException e) {
				Log.e(TAG, "Error reading script " + resources.getResourceName(raw), e);
			}
			try {
				inputReader.close();
			} catch (IOException e) {
				Log.w(TAG, "Error closing script file " + resources.getResourceName(raw), e);
			}
			// The script is split at every ';', so it may use ';' only as a statement terminator.
			// Blank pieces, such as the text after the last ';', are skipped below, and each kept
			// piece gets its ';' back.
			String[] craeteDbScript = strWriter.toString().split(";");
			try {
				strWriter.close();
			} catch (IOException e) {
			}
			for(String line: craeteDbScript){
				line = line.trim();
				if(line.length()>0){
					db.execSQL(line + ";");
				}
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "Creating db");
			// This runs only for a new database file, so the create script alone must produce the
			// version-3 schema.
			executeSQLScript(db, R.raw.create_markers_db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, String.format("Upgrading db versione from %d to %d", oldVersion, newVersion));

			// Upgrade steps are cumulative and run in order: from version 1 both scripts run, and
			// from version 2 only the version-3 script runs.
			if(oldVersion < 2){
				executeSQLScript(db, R.raw.upgrade_markers_db_to_version_2);
			}

			if(oldVersion < 3){
				executeSQLScript(db, R.raw.upgrade_markers_db_to_version_3);
			}
			
		}
		
	}
	
}
