/*
 * Adapts the platform location service to ILocationManager, passing most calls straight through.
 * Location updates and GNSS callbacks are delivered on the main looper, so listeners run on the UI
 * thread. Old-style GpsStatus listeners are served by turning each GNSS callback into the matching
 * GPS event constant.
 */
package it.brinotor.location;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;

/**
 * The system's location service behind ILocationManager. GPS status listeners are fed from the
 * GNSS status callback, the form the system still serves.
 */
public class LocationManager implements ILocationManager {

	private final android.location.LocationManager manager;

	public LocationManager(Context context) {
		manager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public Location getLastKnownLocation(String provider) {
		return manager.getLastKnownLocation(provider);
	}

	@Override
	public boolean isProviderEnabled(String provider) {
		return manager.isProviderEnabled(provider);
	}

	@Override
	public void requestLocationUpdates(String provider, long minTimeMs, float minDistanceM, LocationListener listener) {
		// Passing the main looper delivers updates on the UI thread whichever thread makes this
		// call.
		manager.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener, Looper.getMainLooper());
	}

	@Override
	public void removeUpdates(LocationListener listener) {
		manager.removeUpdates(listener);
	}

	@Override
	public boolean addGpsStatusListener(final GpsStatus.Listener listener) {
		// Each call registers a new callback wrapping the listener; the time to first fix and the
		// satellite details are dropped and only the event kind is passed on.
		return manager.registerGnssStatusCallback(new GnssStatus.Callback() {
			@Override
			public void onStarted() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
			}

			@Override
			public void onStopped() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
			}

			@Override
			public void onFirstFix(int ttffMillis) {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
			}

			@Override
			public void onSatelliteStatusChanged(GnssStatus status) {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
			}
		}, new Handler(Looper.getMainLooper()));
	}
}
