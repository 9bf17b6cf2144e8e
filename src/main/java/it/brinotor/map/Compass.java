/*
 * Combines accelerometer and magnetometer readings into the device orientation for one listener.
 * registListener subscribes to both sensors and resets the readiness flags; onSensorChanged stores
 * whichever reading arrived and, once both have arrived, computes a rotation matrix and
 * orientation and hands them over. unregisterListner stops both sensors and drops the listener.
 */
package it.brinotor.map;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The device compass: listens to the accelerometer and the magnetic field, and hands the
 * orientation (azimuth, pitch, roll in radians) and the azimuth in degrees to its listener.
 */
public class Compass implements SensorEventListener {

	/** Who gets the compass readings. */
	public interface CompassInterface {
		void getValues(float[] orientation);

		void getAzimuth(float degrees);
	}

	private final SensorManager sensorManager;
	private CompassInterface listener;
	private boolean registered;
	private final float[] gravity = new float[3];
	private final float[] geomagnetic = new float[3];
	private boolean hasGravity;
	private boolean hasGeomagnetic;
	private final float[] rotation = new float[9];
	private final float[] orientation = new float[3];

	public Compass(SensorManager sensorManager) {
		this.sensorManager = sensorManager;
	}

	public boolean isRegistered() {
		return registered;
	}

	public void registListener(CompassInterface listener) {
		this.listener = listener;
		Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// Reset so that both sensors must report again before any orientation is computed.
		hasGravity = false;
		hasGeomagnetic = false;
		// A missing sensor is skipped, and then no values ever reach the listener.
		if (accel != null) {
			sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI);
		}
		if (magnetic != null) {
			sensorManager.registerListener(this, magnetic, SensorManager.SENSOR_DELAY_UI);
		}
		registered = true;
	}

	public void unregisterListner() {
		sensorManager.unregisterListener(this);
		registered = false;
		listener = null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor == null) {
			return;
		}
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// The values are copied out of the event rather than kept by reference.
			System.arraycopy(event.values, 0, gravity, 0, 3);
			hasGravity = true;
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			System.arraycopy(event.values, 0, geomagnetic, 0, 3);
			hasGeomagnetic = true;
		}
		if (!hasGravity || !hasGeomagnetic || listener == null) {
			return;
		}
		if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
			SensorManager.getOrientation(rotation, orientation);
			// The listener gets the internal array, which the next reading overwrites, so values
			// it keeps must be copied.
			listener.getValues(orientation);
			// orientation[0] is the azimuth in radians; e.g. π/2 becomes 90 degrees.
			listener.getAzimuth((float) Math.toDegrees(orientation[0]));
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
