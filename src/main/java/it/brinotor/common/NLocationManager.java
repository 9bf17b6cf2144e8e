/*
 * Singleton that receives GPS fixes and keeps the latest one. Each fix is fanned out to registered
 * NavGpsListener objects and, when auto-centering is on and GPS is enabled, to the main map view
 * as a centre point. init must run before getInstance, and later init calls only swap the view. At
 * construction the last location is seeded from the provider's last known fix, or else from
 * coordinates saved in settings. A heading is reported only after enough accurate fixes, and only
 * while the latest fix is recent.
 */
package it.brinotor.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import it.brinotor.BrinotorApplication;
import it.brinotor.location.ILocationManager;
import it.brinotor.map.NMainView;
import it.brinotor.nativelib.NavManager;

import java.util.Vector;

public class NLocationManager implements LocationListener, GpsStatus.Listener {
	public static final String TAG = NLocationManager.class.getSimpleName();

	/**
	 * A fix older than 5000 ms no longer yields a heading.
	 */
	private static final long KMAXFIXALIVETIME = 5 * 1000;
	/**
	 * The good-fix count stops rising at 4, and getOrientation needs more than 3, so it returns a
	 * heading only once the count reaches 4.
	 */
	private static final int KMINGOODFIXES = 3;
	
	/**
	 * A fix must report an accuracy of 50 or less to count as good.
	 */
	private static final int MIN_GPS_ACCURACY = 50;
	
	private boolean autoCenter;
	private boolean enabled;
	private boolean isUpdate;
	private static NLocationManager instance;
	private int numGoodFixes;
	private boolean firstFix;

	private Vector<NavGpsListener> listeners;
	private String provider;
	private ILocationManager manager;
	private NMainView main;
	private Location lastLocation;

	
	private NLocationManager(Context context, NMainView newMain) {
		this.autoCenter = false;
		this.isUpdate = false;
		this.numGoodFixes = 0;
		this.listeners = new Vector<NavGpsListener>();
		this.provider = "gps";
		this.manager = BrinotorApplication.getLocationManager();
		try {
			this.lastLocation = this.manager.getLastKnownLocation("gps");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		if (lastLocation == null) {
			// fall back to the last position saved in the settings
			SharedPreferences settings = context.getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0);
	        // Missing keys default to 10000, so a latitude below 9999 means a position was saved.
	        double latitude = settings.getFloat("LAST_LATITUDE", 10000f);
	        double longitude = settings.getFloat("LAST_LONGITUDE", 10000f);		    
			if (latitude < 9999) {
				this.lastLocation = new Location("gps");
				this.lastLocation.setLatitude(latitude);
				this.lastLocation.setLongitude(longitude);
				this.lastLocation.setBearing(0f);
				this.lastLocation.setSpeed(0f);
				this.lastLocation.setAltitude(0d);
				// A seeded position gets accuracy 500, which is too coarse to count as a good fix,
				// and the current time.
				this.lastLocation.setAccuracy(500);
				this.lastLocation.setTime(System.currentTimeMillis());
			}
		}
		
		this.firstFix = true;
		
		this.manager.addGpsStatusListener(this);
		try {
			// Updates are requested with zero minimum time and distance, while enabled stays false
			// until enableGPS or onProviderEnabled sets it.
			this.manager.requestLocationUpdates(this.provider, 0, 0, this);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		setMain(newMain);
	}

	public static void init(Context context, NMainView main) {
		if(instance == null) {
			// The first call constructs the instance; later calls only replace the map view.
			instance = new NLocationManager(context, main);
		} else {
			instance.setMain(main);
		}
	}
	
	public void setMain(NMainView main) {
		this.main = main;
	}

	public static NLocationManager getInstance() throws IllegalStateException {
		if(instance == null) {
			throw new IllegalStateException("Call init before getInstance()");
		}
		
		return instance;
	}

	public void addListener(NavGpsListener l) {
		// A listener already present is not added again, so it is notified once per fix.
		if (!this.listeners.contains(l)) {
			this.listeners.add(l);
		}
	}

	public void removeListener(NavGpsListener l) {
		this.listeners.remove(l);
	}

	public boolean enableGPS() {
		boolean isProviderEnabled = false;
		try {
			isProviderEnabled = this.manager.isProviderEnabled(this.provider);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// enabled becomes true only if the provider is on, and updates are requested again in that
		// case.
		if (isProviderEnabled) {
			this.enabled = true;
			try {
				this.manager.requestLocationUpdates(this.provider, 0, 0, this);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		} else {
			this.enabled = false;
		}
		return this.enabled;
	}

	public void disableGPS() {
		enabled = false;
		// Stops location callbacks; the GPS status listener stays registered.
		manager.removeUpdates(this);
	}

	@Deprecated
	public void toggleGPS() {
		if (this.enabled) {
			disableGPS();
		} else {
			enableGPS();
		}
	}

	public void forceGpsLocationChanged() {
		Location location = getLastGpsLocation();
		if (location != null) {
			// Replays the stored fix, which goes through the same counting, listener and centring
			// steps as a new one.
			this.onLocationChanged(location);
		}
	}

	public void onLocationChanged(Location location) {
		firstFix = false;
		// Each accurate fix raises the count while it is 3 or less, so it tops out at 4.
		if (location.hasAccuracy() && location.getAccuracy() <= MIN_GPS_ACCURACY && numGoodFixes <= KMINGOODFIXES) {
			numGoodFixes++;
		}
		// A negative speed is clamped to 0 before listeners see it.
		if (location.getSpeed() < 0) {
			location.setSpeed(0);
		}
		// The point is converted before notifying and is used only for centring.
		Point p = NavManager.latLongToMm(location);
		this.isUpdate = true;
		lastLocation = location;
		for (NavGpsListener list : this.listeners) {
			list.gpsUpdated(location);
		}

		// Centring needs a map view, auto-centre on and GPS enabled.
		if (this.main != null && this.autoCenter && enabled) {
			this.main.setCenter(p, false);
		}
	}

	public Point getLastGpsPoint() {
		// With no fix, the point is (0,0).
		return (( this.lastLocation==null)? new Point(0,0) : NavManager.latLongToMm(lastLocation));
	}
	
	public double getLastGpsPointAltitude() {
		// -10000 stands for an unknown altitude when there is no fix.
		return (( this.lastLocation==null)? -10000 : lastLocation.getAltitude());
	}

	public double getOrientation() {
		// Double.MIN_VALUE means no heading. With 4 good fixes and the last fix 3 s old, a bearing
		// of 0 returns 90.
		if ((this.lastLocation == null || (System.currentTimeMillis() - this.lastLocation.getTime()) > KMAXFIXALIVETIME) || numGoodFixes <= KMINGOODFIXES) {
			return Double.MIN_VALUE;
		}
		return this.lastLocation.getBearing() + 90;
	}

	public Location getLastGpsLocation() {
		return lastLocation;
	}

	public Location getLastGpsLocationForBanner() {
		// One-shot read: each update is handed out once, and later calls return null until the
		// next fix.
		if(isUpdate) {
			isUpdate = false;
			return lastLocation;
		}
		return null;
	}
	
	public void onGpsStatusChanged(int event) {

	}

	public void onProviderDisabled(String provider) {
		if (provider.equals(this.provider)) {
			// Losing the provider also turns auto-centre off, so it must be set again afterwards.
			this.enabled = false;
			this.autoCenter = false;
			for (NavGpsListener list : this.listeners) {
				list.gpsDisabled();
			}
		}

	}

	public void onProviderEnabled(String provider) {
		if (provider.equals(this.provider)) {
			this.enabled = true;
			for (NavGpsListener list : this.listeners) {
				list.gpsEnabled();
			}
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}
	
	public boolean getFirstFixReceived() {
		Point lastPoint = getLastGpsPoint();
		// Both coordinates must be beyond 10 in absolute value, which the (0,0) no-fix point
		// always fails.
		return isEnabled() && Math.abs(lastPoint.x)>10 && Math.abs(lastPoint.y)>10;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isAutoCenter() {
		return autoCenter;
	}

	public void setAutoCenter(boolean center) {
		autoCenter = center;
	}
}
