package it.brinotor.flurry;

/** Names of the analytics events logged from several places. */
public class FlurryStrings {

	public static final String FLURRY_ROUTE_AND_CROSSHAIR_TOGETHER = "Map - Route and crosshair together";
	public static final String FLURRY_CROSSHAIR_QUICKINFO = "Map - Crosshair quick info pressed";
	public static final String FLURRY_FIRST_DOWNLOAD_PRESSED = "Map - First download pressed";
}
