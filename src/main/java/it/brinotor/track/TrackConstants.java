/*
 * Collects the shared constants of the tracking code: string names for live values, update and
 * save actions, playback state and summary entries, integer codes for trail difficulty, and the
 * file format used for tracks. Nothing here has behavior. Any code that matches on these strings
 * compares their text, and in several cases that text differs from the constant's name.
 */
package it.brinotor.track;

import galberio.navtrack.Track;

public class TrackConstants {
	
	/**
	 * The string value is what gets matched, so renaming a constant is harmless, but changing its
	 * text breaks any code or data that uses the old text.
	 */
	public static final String PUNTUAL_ALTITUDE = "puntual_altitude";
	public static final String CURRENT_SPEED = "puntual_speed";
	public static final String SKI_TIME = "ski_time";
	public static final String SKI_DISTANCE = "ski_distance";
	public static final String SKI_DOWN_STEP = "ski_down_step";
	public static final String TRACK_FILE_PATH = "active_track_filepath";
	public static final String TRACK_UUID = "active_track_uuid";
	public static final String FIX_TIME = "fix_time";
	public static final String RUNS = "runs";
	public static final String SPEED_SAMPLES = "speed_samples";
	public static final String SPEED_TIME_SAMLES = "time_samples";
	public static final String ALTITUDE_SAMPLES = "altitude_samples";
	public static final String ALTITUDE_TIME_SAMLES = "altitude_time_samples";
	public static final String ALTITUDE = "altitude";
	public static final String MAX_SPEED = "max_speed";
	public static final String TIME = "time";
	
	/**
	 * Each string in a group must stay different from the others, since entries are told apart by
	 * value.
	 */
	public static final String UPDATE_DATA = "update_data";
	public static final String UPDATE_DATA_NO_TRACK_IN_PROGRESS = "update_data_no_track";
	public static final String SAVE_TRACK = "save_track";
	public static final String UPDATE_PLOT = "update_plot";
	
	public static final String PLAYBACK_RATIO = "playback_ratio";
	public static final String PLAYBACK_SERIALIZE_BUNDLE = "serialize_bundle";
	public static final String PLAYBACK_SEGMENTS = "playback_segments";
	public static final String PLAYBACK_POINTS = "playback_points";
	public static final String PLAYBACK_INTERPOLATED_POINT_X = "interpolated_point_x";
	public static final String PLAYBACK_INTERPOLATED_POINT_Y = "interpolated_point_y";
	public static final String PLAYBACK_SEGMENT_HASHMAP = "playback_segment_hashmap";

	
	/**
	 * Difficulty codes run without gaps from 0 to 10, with -1 for an unknown difficulty, so a
	 * known code can be checked as the range 0 to 10.
	 */
	public static final int TrailUnknowunDiff = -1;
	public static final int TrailTourist = 0;
	public static final int TrailAmateur = 1;
	public static final int TrailExpert = 2;
	public static final int TrailGreen = 3;
	public static final int TrailBlue = 4;
	public static final int TrailRed = 5;
	public static final int TrailBlack = 6;
	public static final int TrailNursery = 7;
	public static final int TrailBlack_Diamond = 8;
	public static final int TrailDouble_Black_Diamond = 9;
	public static final int TrailTriple_Black_Diamond = 10;
	
	/**
	 * The NTF format matches the ".ntf" files that SkiTrack creates and saves.
	 */
	public static final Track.NaviTrackFormat TRACKS_FORMAT = Track.NaviTrackFormat.NAVI_TRACK_FORMAT_NTF;

	public static final String KEY_START_TIME = "KEY_START_TIME";
	public static final String KEY_END_TIME = "KEY_END_TIME";
	public static final String KEY_MAX_SPEED_RUN = "KEY_MAX_SPEED_RUN";
	public static final String KEY_MAX_ELEVATION = "KEY_MAX_ELEVATION";
	public static final String KEY_MAX_SPEED_LAST_RUN = "KEY_MAX_SPEED_LAST_RUN";
	public static final String KEY_MIN_ELEVATION = "KEY_MIN_ELEVATION";
	public static final String KEY_RUNS = "KEY_RUNS";
	public static final String KEY_AVG_RUN = "KEY_AVG_RUN";
	
	public static final String KEY_LIFTS = "KEY_LIFTS";
	public static final String KEY_LIFT_TIME = "KEY_LIFT_TIME";
	public static final String KEY_LIFT_DISTANCE = "KEY_LIFT_DISTANCE";
	public static final String KEY_LIFT_VERTICAL = "KEY_LIFT_VERTICAL";
	
	public static final String KEY_TOTAL_TIME = "KEY_TOTAL_TIME";
	public static final String KEY_TOTAL_VERTICAL = "KEY_TOTAL_VERTICAL";
	public static final String KEY_TOTAL_DISTANCE = "KEY_TOTAL_DISTANC";
}
