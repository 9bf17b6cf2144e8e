// Replacement for the HCS widget library's LateralBaloon (written from its callers): a BaloonBase shown beside
// its point, content starting at the point and centred on it vertically.
package com.hcs.widget;

import android.content.Context;

public class LateralBaloon extends BaloonBase {
    public LateralBaloon(Context context) {
        super(context);
    }

    @Override
    protected int contentLeft(int x, int width) {
        return x;
    }

    @Override
    protected int contentTop(int y, int height) {
        return y - height / 2;
    }
}
