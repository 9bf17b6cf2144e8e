package it.brinotor.common;

import android.location.Location;

/**
 * Receives the GPS events that NLocationManager forwards to its registered listeners.
 */
public interface NavGpsListener {

	/** A new fix (speed already clamped to 0 when negative). */
	void gpsUpdated(Location location);

	/** The GPS provider was switched on. */
	void gpsEnabled();

	/** The GPS provider was switched off. */
	void gpsDisabled();
}
