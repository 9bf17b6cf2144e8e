package it.brinotor.track;

/**
 * Kind of an entry of a track's runs-and-lifts list: a run (descent), a lift (climb), a flat
 * part, a stop, a run or lift whose direction alone is known, or a place passed on the way.
 */
public enum RunKind {
	DESCENT_TYPE,
	CLIMB_TYPE,
	FLAT_TYPE,
	STOP_TYPE,
	UNKNOWN_UP,
	UNKNOWN_DOWN,
	UNKNOWN_TYPE,
	HUT_TYPE,
	MOUNTAIN_PEAKS_TYPE,
	RESORT_TYPE,
	GENERIC_TYPE,
	EATING_PLACES_TYPE,
	DRINKING_PLACES_TYPE,
	BIVOUAC_TYPE,
	SKISCHOOL_TYPE,
	SNOWPARK_TYPE,
	BABY_AREA_TYPE,
	MOUNTAIN_PASS_TYPE,
	YATCH_CLUB_TYPE,
	BOAT_CLUB_TYPE,
	SAILING_CLUB_TYPE
}
