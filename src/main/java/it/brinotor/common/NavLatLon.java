package it.brinotor.common;

import java.util.Locale;

/**
 * A latitude/longitude pair in decimal degrees. Its text form is "lat lon" (one space between),
 * which fromString reads back.
 */
public class NavLatLon {

	private final double latitude;
	private final double longitude;

	public NavLatLon(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/** Reads "lat lon" (a comma may stand for the space); null when the text is not two numbers. */
	public static NavLatLon fromString(String s) {
		if (s == null) {
			return null;
		}
		String[] parts = s.trim().split("[\\s,;]+");
		if (parts.length != 2) {
			return null;
		}
		try {
			return new NavLatLon(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public double latitudeAsDouble() {
		return latitude;
	}

	public double longitudeAsDouble() {
		return longitude;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%.6f %.6f", latitude, longitude);
	}
}
