package it.brinotor.utils;

/**
 * A point in Mercator map units (the engine's map coordinates), handed to and from the native
 * region filter and track code, which read and set the fields x and y.
 */
public class MercatorPoint {

	public int x;
	public int y;

	public MercatorPoint() {
	}

	public MercatorPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public String toString() {
		return "MercatorPoint(" + x + ", " + y + ")";
	}
}
