// Replacement for the HCS utility library's TouchWrapper (written from its callers): access to the pointers
// of a multi-touch MotionEvent, handed to the map's PinchZoom.
package com.hcs.utils;

import android.view.MotionEvent;

public class TouchWrapper {
    public int getPointerCount(MotionEvent event) {
        return event.getPointerCount();
    }

    public float getX(MotionEvent event, int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public float getY(MotionEvent event, int pointerIndex) {
        return event.getY(pointerIndex);
    }
}
