package it.brinotor.common;

import android.graphics.Point;

/**
 * Data the application keeps for its screens across activity restarts (held by
 * BrinotorApplication.mShareData).
 */
public class CommonShareData {

	/**
	 * The distance tool of the map: whether it was on, where its two pins stood and which pin
	 * (1 or 2) carried the balloon, so the map can put it back when it shows again.
	 */
	public static class DistanceDataForRestore {
		public boolean mVisible = false;
		public Point mDistancePin1;
		public Point mDistancePin2;
		public int mBalloonPin = 2;

		public void storePinsPosition(Point pin1, Point pin2) {
			mDistancePin1 = pin1 == null ? null : new Point(pin1);
			mDistancePin2 = pin2 == null ? null : new Point(pin2);
		}

		public void storeWhichPinHasBalloon(int pinIndex) {
			mBalloonPin = pinIndex;
		}

		public void storeDistanceButtonState(boolean visible) {
			mVisible = visible;
		}
	}

	public DistanceDataForRestore mDistanceData = new DistanceDataForRestore();
}
