package it.brinotor.map.singleapp;

/** Flags shared by the single-app map download: started automatically, interrupted by the user. */
public final class SingleAppConstants {
	public static boolean isAutoDownload = false;
	public static boolean isInterrupted = false;

	private SingleAppConstants() {
	}
}
