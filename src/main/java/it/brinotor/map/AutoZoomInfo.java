package it.brinotor.map;

import android.graphics.Point;

/**
 * Where and how far the map zooms automatically: the centre p (map units) and the zoom (map units
 * per pixel). Route auto-zoom also hands the GPS and target points (map units and screen), the
 * screen space the console takes (offset) and whether the target is reached (exit).
 */
public class AutoZoomInfo {
	public Point p;
	public float zoom;
	public Point gpsMM;
	public Point gpsScreen;
	public Point targetMM;
	public Point targetScreen;
	public int offset;
	public boolean exit;
}
