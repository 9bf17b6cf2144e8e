/*
 * Java handle over a native track. The constructor can create an empty file, stores the preferred
 * format, then loads the track natively; it turns the integer status into TrackLoadStatus, and on
 * failure it logs, reports through Utils.doFakeCrash and throws TrackCreateException. Native
 * integer results become enums through index lookups into values(), which depend on constant
 * order. initiateTrackEvent splits the current instant into UTC fields plus time-zone data before
 * calling native code. Native callbacks can mark the track changed, and fillMapObjectList builds
 * up map objects.
 */
package galberio.navtrack;

import android.mtp.MtpObjectInfo;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import it.brinotor.BrinotorApplication;
import it.brinotor.common.Utils;
import it.brinotor.track.MapObjectInfo;
import it.brinotor.track.TrackConstants;
import it.brinotor.track.TrackMetaData;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import galberio.NativeObject;

public class Track extends NativeObject {
	private final String TAG = Track.class.getSimpleName();
	/**
	 * Set to true by trackIsChangedCallBack; only setTrackChanged clears it.
	 */
	private boolean trackChanged = false;
	/**
	 * fillMapObjectList only appends to this list; nothing here removes entries.
	 */
	private Vector<MapObjectInfo> listMetaObjectInfo = new Vector<MapObjectInfo>();
	
	public Track(String filePath) throws TrackCreateException {
		// Defaults: one segment per clump and inUseAtStartup true, so no file is created before
		// loading.
		this(filePath, 1, true);
	}

	public Track(String filePath, int numSegmentsInClump, boolean inUseAtStartup) throws TrackCreateException {
		// For a track not in use at startup, an empty file is created first; createNewFile just
		// returns false if the file already exists.
		if (!inUseAtStartup) {
			// Create an empty file for the new track
			File tmpTrackFile = new File(filePath);
			try {
				tmpTrackFile.createNewFile();
			} catch (IOException e) {
				// An I/O failure is only logged; loading still runs and reports whatever status
				// the native side returns.
				Log.e(TAG, "Exc on creating new track file: " + e.toString(), e);
			}
		}
		
		// The preferred format is stored natively before createWithAppType runs.
		setTrackingFileFormat(TrackConstants.TRACKS_FORMAT);

		TrackLoadStatus loadStatus = createTrack(filePath, inUseAtStartup, BrinotorApplication.getApplicationType());
		if (loadStatus != TrackLoadStatus.OK) {
			String msg = null;
			// Only builds the log text; OK never reaches here, and ERROR_UNKNOWN_JNI falls to the
			// default message.
			switch (loadStatus) {
			case ERROR_OPEN_FILE_NTF:
				msg = "Error in opening NTF file"; 
				break;
			case ERROR_OPEN_FILE_TRK:
				msg = "Error in opening TRK file"; 
				break;
			case ERROR_OPEN_FILE_TRK_SEG:
				msg = "Error in opening TRK Segment file"; 
				break;
			case ERROR_RECOVERY:
				msg = "Recovery error"; 
				break;
			case ERROR_INVALID_EVENT:
				msg = "Problem with Events in NTF file"; 
				break;
			case ERROR_FILE_CURRUPTED:
				msg = "Error due to corrupted files"; 
				break;
			case ERROR_TRACK_CONVERSION:
				msg = "Track Conversion Error"; 
				break;
			case ERROR_GENERIC:
				msg = "Generic Error"; 
				break;
			default:
				msg = "Other Unknown Error"; 
				break;
			}
			
			Log.e(TAG, "Error creating track from file "+filePath + " Track Loading Error: "+msg);
			// After reporting, the exception keeps the caller from receiving a Track whose native
			// load failed.
			Utils.doFakeCrash("Impossible to create the native object", "Unable to load the track: "+filePath + " Track Loading Error: "+msg);
			throw new TrackCreateException("Impossible to create the native object");
		}
	}
	
	private TrackLoadStatus createTrack(String filePath, boolean inUseAtStartup, int appType) {
        // -1 maps to ERROR_UNKNOWN_JNI; any other code is used as an index into values(). For
        // example, 5 gives ERROR_OPEN_FILE_TRK, and a code above 9 throws
        // ArrayIndexOutOfBoundsException.
        int loadStatus = createWithAppType(filePath, inUseAtStartup, appType);
        if (loadStatus == -1) {
                return TrackLoadStatus.ERROR_UNKNOWN_JNI;
        } else {
                return TrackLoadStatus.values()[loadStatus];
        }
	}
	
	public static class TrackCreateException extends Exception {
		private static final long serialVersionUID = -3036518634953820498L;
		
		public TrackCreateException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Formats the given instant in UTC and parses the digits. For example, "MM" in March gives
	 * "03", which becomes 3.
	 */
	private  int getUtcDateTimeComponent(String dateTimePattern, Date date) {
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// calls.
		SimpleDateFormat dataFormat = new SimpleDateFormat(dateTimePattern, Locale.getDefault());
		dataFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateFmt = dataFormat.format(date);
		return Integer.parseInt(dateFmt);
	}
	
	public NaviTrackFormat getTrackingFileFormat() {
		// The native integer is used as an index; codes 0 to 2 equal the constants' ordinals.
		return NaviTrackFormat.values()[getPreferedTrackingFileFormat()];
	}
	
	public void setTrackingFileFormat(NaviTrackFormat trackFormat) {
		setPreferedTrackingFileFormat(trackFormat.getValue());
	}
	
	public boolean initiateTrackEvent(EventType eventType) {
		// One Date feeds all six fields, so they describe the same instant even if a second
		// boundary passes between calls.
		Date now = new Date();
		int year = getUtcDateTimeComponent("yyyy", now);
		int month = getUtcDateTimeComponent("MM", now);
		int day = getUtcDateTimeComponent("dd", now);
		int hour = getUtcDateTimeComponent("HH", now);
		int minute = getUtcDateTimeComponent("mm", now);
		int second = getUtcDateTimeComponent("ss", now);
		// This throwaway point serves only to read the current offsets and time-zone name passed
		// along with the UTC fields.
		TrackPoint tp = new TrackPoint(0, 0, 0, 0L);
		int utcOffset = tp.getTimeZoneOffset();
		int daylightOffset = tp.getDaylightOffset();
		String timeZoneName = tp.getTimeZoneName();
		
		// eventType.value is sent natively: 0 started, 1 paused, 2 restarted.
		return initiateEvent(eventType.value, year, month, day, hour, minute, second,
				utcOffset, daylightOffset, timeZoneName);
	}

	public void fillMapObjectList(int iSegmentIndex, String displayName, double latitude, double longitude, int type, int source, MapObjectInfo.MapObjDetail detail_idx, String msgTitle, String msgAdvanced) {

		MapObjectInfo objInfo = new MapObjectInfo();
		objInfo.setSegmentIndex(iSegmentIndex);
		objInfo.setName(displayName);
        // The casts truncate the coordinates, and GeoPoint takes microdegrees, so callers must
        // already pass values scaled by 1e6; 45.5 would become 45.
        objInfo.setPosition(new GeoPoint((int) latitude, (int) longitude));
        objInfo.setSource(source);
        // A null or empty title is replaced with "default" before it is stored.
        if( msgTitle == null || msgTitle.isEmpty() ) 
        	msgTitle ="default";
        objInfo.setObjectInfos(detail_idx, msgTitle);		
        objInfo.setTempRecoveryString(msgAdvanced);
		objInfo.setType(type);

		listMetaObjectInfo.add(objInfo);
	}
	
	public boolean isTrackChanged() {
		return trackChanged;
	}

	public void setTrackChanged(boolean trackChanged) {
		this.trackChanged = trackChanged;
	}
	
	private void trackIsChangedCallBack() {
		trackChanged = true;
	}
	
	public TrackError isValidTrack() {
		// The native result runs from -1 to 5; adding 1 turns it into an ordinal. For example, -1
		// gives NOT_SETTED, 0 gives TRACK_OK and 3 gives INVALID_SEGMENT.
		int rntError = validateTrack() + 1;
		return TrackError.values()[rntError];
	}
	
	public TrackLoadStatus loadTrack() {
		// Same mapping as createTrack: -1 gives ERROR_UNKNOWN_JNI, and any other code is an index
		// into values().
		int result = loadCurrentTrack();
		if (result == -1) {
			 return TrackLoadStatus.ERROR_UNKNOWN_JNI;
		} else {
	        return TrackLoadStatus.values()[result];
		}
	}
	
	private native boolean create(String filePath, int numSegmentsInClump, boolean inUseAtStartup);
	/**
	 * Both synchronized natives lock this Track, so createWithAppType and loadCurrentTrack never
	 * overlap on one instance.
	 */
	private synchronized native int createWithAppType(String filePath, boolean inUseAtStartup, int appType);
	public native void clear();
	@Override
	protected native void free();
	
	private native int getPreferedTrackingFileFormat();
	private native void setPreferedTrackingFileFormat(int navitrackTrackFormat);
	private native boolean initiateEvent(int eventType, int year, int month,
						int day, int hour, int minute, int second,
							int utcOffset, int daylightOffset, String timeZoneName);
	
	public native String getFilename();
	public native boolean isTrackLoaded();
	public native boolean saveTrack();
	public native boolean saveTrackAs(String newName);
	public native void refreshData();
	
	public native int getPointCount();
	public native int getSegmentCount();
	public native void loadTrackSegment(int segmentIndex, TrackSegment segment);
	public native void getTrackMetaData(TrackMetaData metaData);
	public native void getSegmentMetaData(Vector<MtpObjectInfo> segmentsInfo);
	public native void retrieveTrack(Vector<TrackSegment> track);
	public native void retrieveTrackWithNtfFormat(Vector<TrackPoint> track);
	public native void getFirstAndLast(TrackPoint first, TrackPoint last);
	public native long getElapsedTime();
	public native int getValidPointCount();
	public native boolean insertPoint(TrackPoint point, boolean addToLastPointSegment);
	public native void getPointsInsideRect(Point3D topLeftPoint3D, Point3D bottomRightPoint3D, long maxPoints, 
			Vector<Vector<Vector<Point3D>>> points);
	public native void getPointsInsideRectForNtfFormat(Point3D topLeftPoint3D,
			Point3D bottomRightPoint3D, long maxPoints,
			Vector<Vector<Point3D>> points);
	
	/**
	 * Each value equals the constant's ordinal, which the index lookups depend on; reordering the
	 * constants would change the mapping.
	 */
	public enum TrackLoadStatus {
		OK(0),
		ERROR_OPEN_FILE_NTF(1),
		ERROR_INVALID_EVENT(2),
		ERROR_FILE_CURRUPTED(3),
		ERROR_RECOVERY(4),
		ERROR_OPEN_FILE_TRK(5),
		ERROR_OPEN_FILE_TRK_SEG(6),
		ERROR_TRACK_CONVERSION(7),
		ERROR_GENERIC(8),
		ERROR_UNKNOWN_JNI(9);

		private int value;
		
		private TrackLoadStatus(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	}
	
	public enum EventType {
		TRACK_STARTED(0),
		TRACK_PAUSED(1),
		TRACK_RESTARTED(2);
		
		private int value;
		
		private EventType(int value) {
			this.value = value;
		}
	}
	
	/**
	 * Each value is the ordinal minus one, matching the +1 shift in isValidTrack.
	 */
	public enum TrackError{
		NOT_SETTED(-1),
		TRACK_OK(0),
		EMPTY_TRACK(1),
		EMPTY_SEGMENTS(2),
		INVALID_SEGMENT(3),
		INVALID_DURATION(4),
		INVALID_TIMELINE(5);
		
		private int value;
		
		private TrackError(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	}
	
	private native int validateTrack();
	private synchronized native int loadCurrentTrack();
	
	/**
	 * The values match the ordinals used by getTrackingFileFormat.
	 */
	public enum NaviTrackFormat {
		NAVI_TRACK_FORMAT_UNK(0),
		NAVI_TRACK_FORMAT_TRK(1),
		NAVI_TRACK_FORMAT_NTF(2);
		
		private int value;
		
		private NaviTrackFormat(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	}
}
