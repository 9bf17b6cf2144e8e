/*
 * Wraps a native playback object created for one Track and mirrors the state it reports back.
 * setPlaybackRatio hands a ratio to the native side. didReceiveUpdate caches the points,
 * interpolated position and ratio it receives, then rebroadcasts them as a local "track_playback"
 * intent. Until the first update, the getters return the initial values: an empty vector, position
 * (-1, -1) and ratio -1.0.
 */
package galberio.navtrack;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import it.brinotor.BrinotorApplication;
import it.brinotor.track.TrackInfoData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import galberio.NativeObject;

public class PlaybackManager extends NativeObject {
	private final String TAG = PlaybackManager.class.getSimpleName();
	private Vector<TrackPoint> trackPoints;
	private InterpolatedPosition point;
	private double ratio;

	public PlaybackManager(Track currentTrack) {
		// The native object is created first; the -1 values set next mean "no update received
		// yet".
		create(currentTrack);
		trackPoints = new Vector<TrackPoint>();
		point = new InterpolatedPosition(-1, -1);
		ratio = -1.0;
	}
	
	public Vector<TrackPoint> getPlaybackTrackPoints() {
		return trackPoints;
	}
	
	public InterpolatedPosition getInterpolatedPosition() {
		return point;
	}
	
	public double getRatio() {
		return ratio;
	}
	
    private void didReceiveUpdate(Vector<TrackPoint> trackPoints, int interpolatedPointX, int interpolatedPointY, TrackSegment currentSegment, HashMap<String,TrackInfoData> trackInfoDataMap, double ratio) {	
    	// Keeps the caller's vector by reference, so getPlaybackTrackPoints hands back that same
    	// object.
    	this.trackPoints = trackPoints;
    	this.point = new InterpolatedPosition(interpolatedPointX, interpolatedPointY);
    	this.ratio = ratio;
    	
    	// Receivers get a separate ArrayList copy of the points inside the bundle.
    	ArrayList<TrackPoint> tps = new ArrayList<TrackPoint>(trackPoints);
    	
		Bundle bundle = new Bundle();
		bundle.putSerializable("playback_points", tps);
		// putSerializable takes a Serializable, so TrackSegment must implement it for this line to
		// compile.
		bundle.putSerializable("playback_segments", currentSegment);
		bundle.putSerializable("playback_segment_hashmap", trackInfoDataMap);
		
		Intent i = new Intent();
        // Receivers must filter on action "track_playback", then read the bundle under
        // "serialize_bundle" and the scalars under their own extra keys.
        i.setAction("track_playback");
        i.putExtra("serialize_bundle", bundle);
        i.putExtra("interpolated_point_x", interpolatedPointX);
        i.putExtra("interpolated_point_y", interpolatedPointY);
        i.putExtra("playback_ratio", ratio);
        
		// LocalBroadcastManager delivers the intent only to receivers registered inside this app
		// process.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(BrinotorApplication.getAppContext());
		lbm.sendBroadcast(i);
    }
    
    /**
     * Immutable pair of coordinates; as a non-static inner class, each instance keeps a reference
     * to its PlaybackManager.
     */
    public class InterpolatedPosition {
    	private int x;
    	private int y;
    	
    	public InterpolatedPosition(int x, int y) {
    		this.x = x;
    		this.y = y;
    	}
    	
    	public int getX() {
    		return this.x;
    	}
    	
    	public int getY() {
    		return this.y;
    	}
    }
    
	private native void create(Track track);
	public native void setPlaybackRatio(double ratio);
	@Override
	protected native void free();
}
