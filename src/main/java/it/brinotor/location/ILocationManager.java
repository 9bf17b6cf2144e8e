package it.brinotor.location;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;

/** The location services the app uses; a real one (LocationManager) or a mock for tests. */
public interface ILocationManager {

	Location getLastKnownLocation(String provider);

	boolean isProviderEnabled(String provider);

	void requestLocationUpdates(String provider, long minTimeMs, float minDistanceM, LocationListener listener);

	void removeUpdates(LocationListener listener);

	boolean addGpsStatusListener(GpsStatus.Listener listener);
}
