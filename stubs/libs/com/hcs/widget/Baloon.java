// Replacement for the HCS widget library's Baloon (written from its callers): the map's main balloon, a
// BaloonBase that also keeps the map point (anchor) it belongs to.
package com.hcs.widget;

import android.content.Context;
import android.graphics.Point;

public class Baloon extends BaloonBase {
    private final Point mAnchor = new Point();

    public Baloon(Context context) {
        super(context);
    }

    public void setAnchorPoint(int x, int y) {
        mAnchor.set(x, y);
    }

    public Point getAnchorPoint() {
        return mAnchor;
    }

    public int getAnchorX() {
        return mAnchor.x;
    }

    public int getAnchorY() {
        return mAnchor.y;
    }
}
