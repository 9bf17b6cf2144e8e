package it.brinotor.map;

import android.graphics.Point;

import galberio.navtrack.Point3D;
import it.brinotor.ZoomLevelHandling;

/**
 * The map extent shown by the engine's bitmap: West/South/East/North in Mercator map units
 * (north above south), the bitmap side (mapSize), the view square side (maxSide) and the map
 * units per bitmap pixel. originX/originY are the map units at the top-left of the overlay view,
 * set by the overlay on layout; the screen/map conversions go through them.
 */
public class MapInfos {

	private int west;
	private int south;
	private int east;
	private int north;

	/** Side of the engine's map bitmap in pixels. */
	public int mapSize;
	/** Side of the square the bitmap is drawn into on the screen. */
	public int maxSide;
	/** Map units per bitmap pixel: (east - west) / mapSize. */
	public double metersPerPixel;
	/** Map units at the top-left corner of the overlay view. */
	public int originX;
	public int originY;

	public MapInfos() {
	}

	public MapInfos(MapInfos other) {
		set(other);
	}

	public void set(MapInfos other) {
		west = other.west;
		south = other.south;
		east = other.east;
		north = other.north;
		mapSize = other.mapSize;
		maxSide = other.maxSide;
		metersPerPixel = other.metersPerPixel;
		originX = other.originX;
		originY = other.originY;
	}

	public int getWest() {
		return west;
	}

	public void setWest(int west) {
		this.west = west;
	}

	public int getSouth() {
		return south;
	}

	public void setSouth(int south) {
		this.south = south;
	}

	public int getEast() {
		return east;
	}

	public void setEast(int east) {
		this.east = east;
	}

	public int getNorth() {
		return north;
	}

	public void setNorth(int north) {
		this.north = north;
	}

	public int getCenterX() {
		return west + (east - west) / 2;
	}

	public int getCenterY() {
		return south + (north - south) / 2;
	}

	/** Largest map units per pixel the zoom table allows. */
	public double getMaxMpu() {
		return ZoomLevelHandling.getMaxMPU();
	}

	/** Sets the extent as a square of mapSize pixels at mpp map units each around (cx, cy). */
	public void setCenter(int cx, int cy, double mpp) {
		metersPerPixel = mpp;
		int half = (int) (mapSize * mpp / 2.0);
		west = cx - half;
		east = cx + half;
		south = cy - half;
		north = cy + half;
	}

	/** Map units per screen pixel: the bitmap is drawn scaled by maxSide / mapSize. */
	private double unitsPerScreenPixel() {
		return maxSide == 0 ? metersPerPixel : metersPerPixel * mapSize / maxSide;
	}

	/** Screen point (overlay coordinates) to map units. */
	public void xyToMM(Point src, Point dst) {
		fxyToMM((float) src.x, (float) src.y, dst);
	}

	public void fxyToMM(int x, int y, Point dst) {
		fxyToMM((float) x, (float) y, dst);
	}

	public void fxyToMM(float x, float y, Point dst) {
		double u = unitsPerScreenPixel();
		dst.x = originX + (int) (x * u);
		dst.y = originY - (int) (y * u);
	}

	/** Map units to a screen point (overlay coordinates). */
	public void MMToXy(Point src, Point dst) {
		toXy(src.x, src.y, dst);
	}

	public void MMToXy(Point3D src, Point dst) {
		toXy(src.getX(), src.getY(), dst);
	}

	private void toXy(int x, int y, Point dst) {
		double u = unitsPerScreenPixel();
		if (u == 0) {
			return;
		}
		dst.x = (int) ((x - originX) / u);
		dst.y = (int) ((originY - y) / u);
	}
}
