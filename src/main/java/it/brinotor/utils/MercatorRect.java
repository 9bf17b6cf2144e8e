package it.brinotor.utils;

/**
 * A rectangle in Mercator map units given by its lower-left and upper-right corners, handed to
 * the native region filter.
 */
public class MercatorRect {

	public MercatorPoint ll;
	public MercatorPoint ur;

	public MercatorRect(MercatorPoint ll, MercatorPoint ur) {
		this.ll = ll;
		this.ur = ur;
	}

	@Override
	public String toString() {
		return "MercatorRect(" + ll + ", " + ur + ")";
	}
}
