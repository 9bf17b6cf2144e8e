/*
 * Turns GPS bearing updates into a signed rotation offset for a course-up map and forwards each
 * change to one CourseUpListener. Registering adds this object to the NLocationManager singleton
 * and replays the last known fix. Unregistering removes it and can first send a rotation back to
 * zero. oldBearing is shared by GPS updates, compass seeding and unregistering, and is the value
 * passed as the previous angle in the next callback.
 */
package it.brinotor.map;

import android.location.Location;
import android.util.Log;

import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;

public class CourseUp  implements NavGpsListener {
	private static final String TAG = CourseUp.class.getSimpleName();
	private float oldBearing;
	private CourseUpListener courseUpListener;
    private boolean isRegistered = false;
    public void registListener(CourseUpListener courseUpListener) {
        try {
            NLocationManager locationManager = NLocationManager.getInstance();
            locationManager.addListener(this);
            this.courseUpListener = courseUpListener;
            // The replay comes after the listener is stored, because gpsUpdated ignores fixes
            // while courseUpListener is null. If anything here throws, isRegistered stays false.
            Location lastLocation = locationManager.getLastGpsLocation();
            if (lastLocation != null) {
                gpsUpdated(lastLocation);
            }
            isRegistered = true;
        } catch (Exception e) {
            Log.e(TAG, "On register listener:" + e.toString(), e);
        }
    }

    public void unregisterListener(boolean goBackToZeroAlign){
        try {
            if (goBackToZeroAlign) {
                // when turning course up off, go back to zero offset (north up)
                courseUpListener.onBearingChanged(oldBearing, 0);
                oldBearing = 0;
            }
            NLocationManager.getInstance().removeListener(this);
            courseUpListener = null;
            isRegistered = false;
        } catch (Exception e) {
            Log.e(TAG, "On unregister listener:" + e.toString(), e);
        }
    }

    @Override
    public void gpsUpdated(Location location) {
        if (courseUpListener != null) {
            // Bearings up to 180 become their negative and larger ones become 360 minus the
            // bearing, e.g. 90 gives -90 and 270 gives 90. The listener is called only when the
            // result differs from oldBearing.
            float newBearing = location.getBearing();
            if (newBearing <= 180) {
                newBearing = -newBearing;
            } else {
                newBearing = 360.0f - newBearing;
            }
            if (oldBearing != newBearing) {
                courseUpListener.onBearingChanged(oldBearing, newBearing);
                oldBearing = newBearing;
            }
        }
    }

    @Override
   	public void gpsEnabled() {}

    @Override
    public void gpsDisabled() {}

    public float getOldBearing() {
		return oldBearing;
	}

    public boolean isRegistered() {
        return isRegistered;
    }

    public interface CourseUpListener {
        void onBearingChanged(float oldBearing, float newBearing);
    }

    public void setOldBearingFromCompass(float globalAzimuth) {
        // Azimuths below -180 are wrapped by adding 360, e.g. -200 becomes 160.
        if (globalAzimuth >= -180) {
            oldBearing = globalAzimuth;
        } else {
            oldBearing = 360 + globalAzimuth;
        }
    }
}
