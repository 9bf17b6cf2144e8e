/*
 * Wraps a navigation track as a map item, with its position taken from the track's last point.
 * setExtras accepts either the JSON extras or an older pipe-separated string and rebuilds the JSON
 * in both cases; serialize writes the current temp flag, track file name and photo ids back into
 * that JSON. Each time a track is attached, the cached start time is reset and
 * checkIfTrackHasChanged runs, which syncs a non-temporary changed track and then clears the
 * track's changed flag. Successful database commits and removals also update the application-wide
 * track cache.
 */
package it.brinotor.common;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import it.brinotor.BrinotorApplication;
import it.brinotor.resources.R;

import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;

public class TrackItem extends GeoItems{

	private static final String TAG = TrackItem.class.getSimpleName();
	public boolean temp = false;
	public boolean editing;
	private Track t;
	private String name;
	/**
	 * Database ids of photos attached to this track, stored in insertion order.
	 */
	private Vector<Integer> photoIds;
	/**
	 * A value of -1 means "not computed yet"; it is reset whenever a new track is loaded.
	 */
	private long startTime = -1;

	public TrackItem (int dbid) {
		super(0,0, dbid);
		photoIds = new Vector<Integer>();
		// The track is still null here, so this call has no effect.
		checkIfTrackHasChanged();
	}

	public TrackItem (String filename, int dbid) {
		super(0,0, dbid);
			try {
				t = new Track(filename);
			} catch (Track.TrackCreateException e) {
				Log.e(TAG,": " + e.toString());
			} 
		editing = true;
		photoIds = new Vector<Integer>();
		// temp is set before the change check, so a track created this way is never synced on
		// creation.
		temp = true;
		checkIfTrackHasChanged();
	}

	public TrackItem (Track track) {
		super(0,0, -1);
		t = track;
		editing  = true;
		photoIds = new Vector<Integer>();
		temp = true;
		checkIfTrackHasChanged();
	}

	private void setTrack (String filename) {
		try {
			t = new Track (filename);
			startTime = -1;
			checkIfTrackHasChanged();
		} catch (Track.TrackCreateException e) {
			Log.e(TAG, "Error on setting track: " + e.toString(), e);
		} 
	}
	
	private void setTrackWithoutLoad (String filename) {
		try {
			// Builds the Track without loading its contents, unlike setTrack.
			t = new Track (filename, 1, false);
			startTime = -1;
			checkIfTrackHasChanged();
		} catch (Track.TrackCreateException e) {
			Log.e(TAG, "Error on setting track: " + e.toString(), e);
		} 
	}
	
	@Override
	public void setName (String n) {
		name = n;
	}

	public void addPhotoDbId (int dbid) {
		photoIds.add(Integer.valueOf(dbid));
	}

	public void removePhotoDbId (int dbId) {
		int foundIndex = -1;
		// The loop stops at the first match, so only one copy of a duplicated id is removed.
		for (int i = 0; foundIndex == -1 && i < photoIds.size(); i++) {
			if (photoIds.elementAt(i).intValue() == dbId) {
				foundIndex = i;
			}
		}
		// foundIndex is an int, so this removes the element at that position, not the element
		// equal to the value.
		if (foundIndex != -1) photoIds.remove(foundIndex);
	}

	public Vector<Integer> getPhotosId () {
		// Hands out a copy, so callers that change the returned vector do not change this item's
		// list.
		return (Vector<Integer>)photoIds.clone();
	}
	
	public void setPhotosVector (Vector<Integer> phs) {
		// Keeps the caller's vector itself, so later changes made by the caller show up here.
		photoIds = phs;
	}
	
	@Override
	public int getX() {
		int x  = 0;
		TrackPoint first = new TrackPoint(0, 0, 0, 0);
		TrackPoint last  = new TrackPoint(0, 0, 0, 0);
		
		if (t != null && t.getPointCount() > 0)
		{
			// getFirstAndLast fills the two points passed in; only the last one is used. A null or
			// empty track gives 0.
			t.getFirstAndLast(first, last);
			x = last.getX();
		}
		
		return x;
	}

	@Override
	public int getY() {
		int y  = 0;
		TrackPoint first = new TrackPoint(0, 0, 0, 0);
		TrackPoint last  = new TrackPoint(0, 0, 0, 0);
		
		if (t != null && t.getPointCount() > 0)
		{
			t.getFirstAndLast(first, last);
			y = last.getY();
		}
		
		return y;
	}

	@Override
	public Point getPoint() {
		return new Point (getX(), getY());
	}
	
	@Override
	public String getName() {
		// With no name set, an item with dbId 7 is shown as "Track 7".
		return name != null ? name : "Track " + dbId;
	}

	@Override
	protected int getType() {
		return 3;
	}

	@Override
	public void setExtras(String extras) {
		setExtrasAndLoadIfNeeded(extras, true);
	}
	
	public void setExtrasAndLoadIfNeeded(String extras, boolean isLoadRequired) {
		JSONArray mArr = new JSONArray();
		try {
			this.extras = new JSONObject (extras);
			String filename = getExtras("trackData");
			if(isLoadRequired) {
				// The track is loaded before temp is read from the extras on the next step, so the
				// change check still sees the previous temp value.
				setTrack (filename);
			}
			else {
				setTrackWithoutLoad (filename);
			}
			temp = Boolean.parseBoolean(getExtras("temp"));
			try {
				// If the "photoIds" key is missing, a JSONException is logged and no ids are
				// added.
				JSONArray tmpArr = getExtras().getJSONArray("photoIds");
				for (int i =0; i< tmpArr.length(); i++) {
					String photoId = tmpArr.getString(i);
					addPhotoDbId(Integer.parseInt(photoId));
				}
			} catch (JSONException e1) {
				Log.e(TAG, "JSONExc on parsing track item extras: " + e1.toString());
			}
		} catch (Exception e) {
			this.extras = new JSONObject ();
			// This local t hides the track field, and the local temp below hides the field, which
			// is why the field is assigned through this.temp.
			StringTokenizer t = new StringTokenizer (extras, "|");
			if (t.hasMoreTokens()) {
				// Old format
				boolean temp= false;
				// For example, "1|track.dat|12|15" gives temp true, file "track.dat" and photo ids
				// 12 and 15. The track is then fully loaded whatever isLoadRequired says.
				String tmpstr = t.nextToken();
				if (tmpstr.equals("1"))
					temp = true;
				String filename ="";
				if (t.hasMoreTokens())
					filename = t.nextToken();	
				while (t.hasMoreTokens()) {
					String photoId = t.nextToken();
					mArr.put(photoId);
					addPhotoDbId(Integer.parseInt(photoId));
				}
				this.temp = temp;
				setTrack(filename);
				setExtras("temp", Boolean.valueOf(temp));
				setExtras("trackData", filename);
				setExtras("photoIds", mArr);
			}
		}
	}

	@Override
	protected String serialize() {
		setExtras("temp", Boolean.valueOf(temp));
		// With no track, the trackData value already in the extras is left as it is.
		if (t != null)
			setExtras("trackData", t.getFilename());
		
		JSONArray photosIdsArray = new JSONArray();
		for (int i = 0; i < photoIds.size(); i++) {
			photosIdsArray.put(photoIds.elementAt(i));
		}
		
		setExtras("photoIds", photosIdsArray);
		return getExtras().toString();
	}

	@Override
	public int getIconId() {
		return R.drawable.track_icon;
	}

	public Track getTrack () {
		return t;
	}
	
	public int getPointCount() {
		return t != null ? t.getPointCount() : 0;
	}
	
	private void checkIfTrackHasChanged() {
		if (t != null) {
			// Temporary tracks are never synced. The flag is cleared in either case, so one change
			// triggers at most one sync.
			if (!temp && t.isTrackChanged()) {
				syncWithUDSExplicitOnItemModify();
			}
			t.setTrackChanged(false);
		}
	}
	
	@Override
	public boolean commitOnDb(Context con, boolean fromUds) {
		boolean commitOnDbValue = super.commitOnDb(con, fromUds);
		if(commitOnDbValue) {
			// The cache is updated only when the base commit reports success.
			BrinotorApplication.getTrackCacheManager().addTrackItemToCache(dbId, this);
		}
		return commitOnDbValue;
	}
	
	@Override
	public boolean removeFromDb(Context con, boolean fromUds) {
		boolean removeFromDbValue = super.removeFromDb(con, fromUds);
		if(removeFromDbValue) {
			BrinotorApplication.getTrackCacheManager().removeTrackItemFromCache(dbId);
		}
		return removeFromDbValue;
	}
	
	public long getTrackStartTime() {
		if(startTime == -1 && t != null) {
			// Computed once and cached. If there is no track, -1 is returned.
			startTime = Utils.getStartTimeAsLong(t);
		}
		return startTime;
	}
}
