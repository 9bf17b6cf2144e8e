/*
 * Forwards recording data to a native recorder through one lazily created shared instance. A track
 * is registered with insertTrackToRecorder, whose returned ID tags start and pause events and is
 * cleared by a successful removal. Location and depth readings are dropped while the native side
 * reports a pause, and every content item is queued to a single-thread executor so native add
 * calls run one at a time in arrival order. Listeners are notified through onTrackRecorderUpdate.
 */
package galberio.navtrack;

import android.graphics.Point;
import android.location.Location;
import android.util.Log;

import it.brinotor.nativelib.NavManager;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import galberio.NativeObject;

public class TrackRecorder extends NativeObject{
	private final String TAG = TrackRecorder.class.getSimpleName();
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built recorder to
	 * other threads.
	 */
	private static volatile TrackRecorder instance = null;
	private final ExecutorService addExecutor = Executors.newSingleThreadExecutor();
	private Vector<TrackRecorderListener> listeners = null;
	/**
	 * -1 means no track is registered; events are dropped while it holds.
	 */
	private int trackID = - 1 ;
	/**
	 * create sets up the native side before setTimezoneInfo passes it the default zone.
	 */
	private TrackRecorder(){
		create();
		setTimezoneInfo();
		listeners = new Vector<TrackRecorderListener>();
	}

	public static TrackRecorder getInstance(){
		if(instance == null){
			synchronized(TrackRecorder.class){				
				if(instance == null){
					instance = new TrackRecorder();
				}
			}
		}
		return instance;
	}
	
	public void addListener(TrackRecorderListener inListener){
		if(inListener != null){
			listeners.add(inListener);
		}
	}
	
	public void removeListener(TrackRecorderListener inListener){
		if(inListener != null){
			listeners.remove(inListener);
		}
	}
	
	public void insertTrackToRecorder(Track inTrack){
		trackID = insert(inTrack);
		Log.d(TAG, "Inserted track with ID: " + trackID);
	}

	/**
	 * Returns false and keeps the ID when no track is registered or the native removal fails.
	 */
	public boolean removeTrackFromRecorder(){
		if(trackID!= -1){
			if(remove(trackID)){
				trackID = - 1;
				return true;
			}
		}
		return false;
	}

	/**
	 * Items are handed to one background thread, so the native add calls run in the order the
	 * items arrived.
	 */
	private void addContent(final TrackContent inData){
		addExecutor.execute(new Runnable() {

			@Override
			public void run() {
				add(inData);
			}
		});
	}
	
	/**
	 * Only events get the track ID; location and depth items are queued without it.
	 */
	private void addEvent(TrackContent inData){
		if(trackID != -1){
			inData.setTrackID(trackID);
			addContent(inData);
		}
	}

	public void addLocationContent(Location inLocation){
		
		// Readings taken while paused are discarded, not buffered.
		if(!isPaused()){
			Point point = NavManager.latLongToMm(inLocation);
			TrackContent trackContent = new TrackContent(TrackContent.ContentType.CONTENT_TYPE_LOACTION);
			
			trackContent.setX(point.x);
			trackContent.setY(point.y);
			// The casts truncate, e.g. an altitude of 12.9 m stores 12 and an accuracy of 4.7
			// stores 4.
			trackContent.setZ((int)inLocation.getAltitude());
			trackContent.setAccuracy((int)inLocation.getAccuracy());
			trackContent.setSpeed(inLocation.getSpeed());
			trackContent.setBearing(inLocation.getBearing());
			
			addContent(trackContent);
		}
	}
	
	public void addDepthContent(double inDepth){
		
		if(!isPaused()){
			Log.d(TAG, "Depth Content Added: " + inDepth);
			TrackContent trackContent = new TrackContent(TrackContent.ContentType.CONTENT_TYPE_DEPTH);
			
			trackContent.setDepth(inDepth);
	
			addContent(trackContent);
		}
	}

	public void addStartEventContent(){
		TrackContent trackContent = new TrackContent(TrackContent.ContentType.CONTENT_TYPE_EVENT);

		trackContent.setEventType(TrackContent.EventType.EVENT_TYPE_START);

		addEvent(trackContent);
	}

	public void addStopEventContent(){
		TrackContent trackContent = new TrackContent(TrackContent.ContentType.CONTENT_TYPE_EVENT);
		
		trackContent.setEventType(TrackContent.EventType.EVENT_TYPE_PAUSE);
		
		addEvent(trackContent);
	}
	
	public void setTimezoneInfo(){
		// The throwaway point is built only to read the default zone in seconds.
		TrackPoint trackPoint = new TrackPoint(0, 0, 0, 0);
		setTimezone(trackPoint.getTimeZoneOffset(), trackPoint.getDaylightOffset(), trackPoint.getTimeZoneName());
	}
	
	private void onTrackRecorderUpdate(){
		Log.d(TAG, "onTrackRecorderUpdate callback method invoked");
		for(int i = 0; i < listeners.size(); i++){
			listeners.elementAt(i).trackUpdated();
		}
	}
	
	private native boolean create();
	@Override
	protected native void free();
	private synchronized native int insert(Track inTrack);
	private synchronized native boolean remove(int inTrackId);
	private synchronized native boolean isPaused();
	private synchronized native void setTimezone(int timeZoneOffset, int daylightOffset, String timeZoneName);
	/**
	 * Unlike the other native calls it is not synchronized; in this class it is only called from
	 * the executor thread.
	 */
	private native void add(TrackContent inData);
}
