/*
 * Computes track statistics in native code for Java callers. The constructor passes the distance
 * unit from SettingsData to native code. Each getTrackInfo variant sends a TrackInfoType code with
 * one or more tracks and gets back a HashMap of TrackInfoData, read with the infoKey_ constants.
 * getNameForTrack and the static zipTracks also delegate directly to native methods.
 */
package galberio.navtrack;

import it.brinotor.settings.SettingsData;
import it.brinotor.track.TrackInfoData;

import java.util.HashMap;

import galberio.NativeObject;

public class TrackInfoUtility extends NativeObject {

	/**
	 * Keys for the maps returned by the getTrackInfo methods. A lookup finds an entry only if the
	 * native side stored it under exactly the same string.
	 */
	public static final String infoKey_StartDate = "key_StartDate";
	public static final String infoKey_EndDate = "key_EndDate";
	public static final String infoKey_StartDateLocal = "key_StartDateLocal";//LOCAL TIME
	public static final String infoKey_EndDateLocal = "key_EndDateLocal";//LOCAL TIME
	/**
	 * Distance keys; values are measured in the unit chosen in the constructor.
	 */
	public static final String infoKey_Total_Distance = "key_Total_Distance";
	public static final String infoKey_MaxDistance = "key_MaxDistance";
	public static final String infoKey_AscentsDistance = "key_AscentsDistance";
	public static final String infoKey_FlatDistance = "key_FlatDistance";
	public static final String infoKey_AverageOfDistances = "key_AverageOfDistances";
	public static final String infoKey_DescentsDistance = "key_DescentsDistance";
	public static final String infoKey_MaxSpeed = "key_MaxSpeed";
	public static final String infoKey_DescentsAscentsDistance = "key_DescentsAscentsDistance";
	public static final String infoKey_MaxDescentsDistance = "key_MaxDescentsDistance";
	public static final String infoKey_AvgMovingSpeed = "key_AvgMovingSpeed";
	public static final String infoKey_AvgSpeed = "key_AvgSpeed";
	/**
	 * Vertical-drop and elevation keys for ascents, flats and descents, plus their averages and
	 * maxima.
	 */
	public static final String infoKey_AscentsVertical = "key_AscentsVertical";
	public static final String infoKey_FlatVertical = "key_FlatVertical";
	public static final String infoKey_AverageOfElevations = "key_AverageOfElevations";	
	public static final String infoKey_AverageOfDescentAscentVerticals = "key_AverageOfDescentAscentVerticals";
	public static final String infoKey_DescentsVertical = "key_DescentsVertical";
	public static final String infoKey_DescentsAscentsVertical = "key_DescentsAscentsVertical";
	public static final String infoKey_DescentsMaxVertical = "key_DescentsMaxVertical";
	public static final String infoKey_MaxDescentAscentVertical = "key_MaxDescentAscentVertical";
	/**
	 * Duration keys for ascents, flats and descents, plus their totals, averages and maxima.
	 */
	public static final String infoKey_AscentsDuration = "key_AscentsDuration";
	public static final String infoKey_FlatDuration = "key_FlatDuration";
	public static final String infoKey_AverageOfDurations = "key_AverageOfDurations";
	public static final String infoKey_DescentsDuration = "key_DescentsDuration";
	public static final String infoKey_DescentsAscentsDuration = "key_DescentsAscentsDuration";
	public static final String infoKey_MaxDescentsDuration = "key_MaxDescentsDuration";
	/**
	 * Count keys for tracks, descents, ascents, horizontals and stops.
	 */
	public static final String infoKey_NumberOfTracks = "key_NumberOfTracks";
	public static final String infoKey_NumberOfDescents = "key_NumberOfDescents";
	public static final String infoKey_AverageOfDescents = "key_AverageOfDescents";
	public static final String infoKey_MaxAvgSpeed = "key_MaxAvgSpeed";
	public static final String infoKey_AverageOfDescentDurations = "key_AverageOfDescentDurations";
	public static final String infoKey_LastDescentMaxSpeed = "key_LastDescentMaxSpeed";
	public static final String infoKey_NumberOfAscents = "key_NumberOfAscents";
	public static final String infoKey_TotalDuration = "key_TotalDuration";
	public static final String infoKey_AverageOfDescentVerticals = "key_AverageOfDescentVerticals";
	public static final String infoKey_NumberOfHorizontals = "key_NumberOfHorizontals";
	public static final String infoKey_MaxDuration = "key_MaxDuration";
	public static final String infoKey_RealTimeDuration = "key_RealTimeDuration";
	public static final String infoKey_MaxNumberOfDescents = "key_MaxNumberOfDescents";
	public static final String infoKey_NumberOfStops = "key_NumberOfStops";
	public static final String infoKey_AverageOfDescentDistances = "key_AverageOfDescentDistances";
	public static final String infoKey_DescentsMaxSpeed = "key_DescentsMaxSpeed";
	/**
	 * Stop and motion duration keys, split by terrain kind.
	 */
	public static final String infoKey_StopDuration = "key_StopDuration";
	public static final String infoKey_AscentsStopDuration = "key_AscentsStopDuration";
	public static final String infoKey_StopAndBreakDuration = "key_StopAndBreakDuration";
	public static final String infoKey_FlatStopDuration = "key_FlatStopDuration";
	public static final String infoKey_DescentsStopDuration = "key_DescentsStopDuration";
	public static final String infoKey_MaxElevation = "key_MaxElevation";
	public static final String infoKey_AscentsMotionDuration = "key_AscentsMotionDuration";
	public static final String infoKey_FlatMotionDuration = "key_FlatMotionDuration";
	public static final String infoKey_DescentsMotionDuration = "key_DescentsMotionDuration";
	public static final String infoKey_LastPointHeading = "key_LastPointHeading";
	public static final String infoKey_DescentsSpeedAvg = "key_DescentsSpeedAvg";
	public static final String infoKey_DescentsSpeedMovingAvg  = "key_DescentsSpeedMovingAvg";
	public static final String infoKey_MinElevation = "key_MinElevation";
	public static final String infoKey_LastPointElevation = "key_LastPointElevation";
	public static final String infoKey_MaxDescentsSpeedAvg = "key_MaxDescentsSpeedAvg";
	
	/**
	 * Speed of the last recorded point, listed apart from the group above.
	 */
	public static final String infoKey_LastPointSpeed = "key_LastPointSpeed";
	
	/**
	 * The integer code is what reaches native code and equals each constant's ordinal. Codes 0 to
	 * 15 are four views (summary, records, consoles, cell) for the activity types, 16 to 19 are
	 * segment kinds, and 20 is a separate ski share view.
	 */
	public enum TrackInfoType {
		TRACK_INFO_SUMMARY_SKI(0),
		TRACK_INFO_SUMMARY_MARINE(1),
		TRACK_INFO_SUMMARY_HIKE_BIKE(2),
		TRACK_INFO_SUMMARY_FLY(3),
		TRACK_INFO_RECORDS_SKI(4),
		TRACK_INFO_RECORDS_MARINE(5),
		TRACK_INFO_RECORDS_HIKE_BIKE(6),
		TRACK_INFO_RECORDS_FLY(7),
		TRACK_INFO_CONSOLES_MARINE(8),
		TRACK_INFO_CONSOLES_SKI(9),
		TRACK_INFO_CONSOLES_HIKE_BIKE(10),
		TRACK_INFO_CONSOLES_FLY(11),
		TRACK_INFO_CELL_MARINE(12),
		TRACK_INFO_CELL_SKI(13),
		TRACK_INFO_CELL_HIKE_BIKE(14),
		TRACK_INFO_CELL_FLY(15),
		TRACK_INFO_SEGMENT_ASCENT(16),
		TRACK_INFO_SEGMENT_DESCENT(17),
		TRACK_INFO_SEGMENT_HORIZONTAL(18),
		TRACK_INFO_SEGMENT_STOP(19),
		TRACK_INFO_SKI_MAIL_SHARE(20);
		
		private int value;

		private TrackInfoType(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	}
	
	public TrackInfoUtility() {
		// On the Java side, the unit is passed to native code only here, once per instance.
		SettingsData parameters = SettingsData.getInstance(null);
		setupMeasuringLengthUnit(parameters.distanceUnits);
	}
	
	public HashMap<String, TrackInfoData> getTrackInfo(TrackInfoType type, Track[] tracks) {
		// Statistics computed over an array of tracks.
		return getTrackInfoData(type.getValue(), tracks);
	}
	
	/**
	 * Variant that passes the current track apart from the other tracks.
	 */
	public HashMap<String, TrackInfoData> getTrackInfo(TrackInfoType type, Track currentTrack, Track[] otherTracks) {
		return getTrackInfoData(type.getValue(), currentTrack, otherTracks);
	}

	/**
	 * Statistics for the segment at index idx of one track.
	 */
	public HashMap<String, TrackInfoData> getTrackSegmentInfoData(TrackInfoType type, Track track, int idx) {
		return getTrackSegmentInfoData(type.getValue(), track, idx);
	}
	
	private native boolean setupMeasuringLengthUnit(int measuredUnit);
	private native HashMap<String, TrackInfoData> getTrackInfoData(int type, Track[] tracks);
	private native HashMap<String, TrackInfoData> getTrackInfoData(int type, Track currentTrack, Track[] otherTracks);
	private native HashMap<String, TrackInfoData> getTrackSegmentInfoData(int type, Track track, int idx);
	public native String getNameForTrack(Track track);
	@Override
	protected native void free();
	
	/**
	 * Converts the format enum to its integer code (0 unknown, 1 TRK, 2 NTF) for the native
	 * zipTracks.
	 */
	public static boolean zipTracks(String pathToTrackFiles, String zipFileName, Track.NaviTrackFormat format) {
		return zipTracks(pathToTrackFiles, zipFileName, format.getValue());
	}
	private static native boolean zipTracks(String pathToTrackFiles, String zipFileName, int format);

}
