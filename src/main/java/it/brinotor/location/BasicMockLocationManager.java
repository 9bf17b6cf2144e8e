package it.brinotor.location;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;

import java.util.Vector;

/**
 * Location manager for test runs (BrinotorApplication.initMockLocationManager): every provider is
 * enabled and the registered listeners receive the locations handed to setLocation.
 */
public class BasicMockLocationManager implements ILocationManager {

	protected final Vector<LocationListener> listeners = new Vector<LocationListener>();
	protected final Vector<GpsStatus.Listener> statusListeners = new Vector<GpsStatus.Listener>();
	protected Location lastLocation = null;

	/** Makes location the last known one and hands it to every registered listener. */
	public void setLocation(Location location) {
		lastLocation = location;
		for (LocationListener l : new Vector<LocationListener>(listeners))
			l.onLocationChanged(location);
	}

	@Override
	public Location getLastKnownLocation(String provider) {
		return lastLocation;
	}

	@Override
	public boolean isProviderEnabled(String provider) {
		return true;
	}

	@Override
	public void requestLocationUpdates(String provider, long minTimeMs, float minDistanceM, LocationListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	@Override
	public void removeUpdates(LocationListener listener) {
		listeners.remove(listener);
	}

	@Override
	public boolean addGpsStatusListener(GpsStatus.Listener listener) {
		if (!statusListeners.contains(listener))
			statusListeners.add(listener);
		return true;
	}
}
