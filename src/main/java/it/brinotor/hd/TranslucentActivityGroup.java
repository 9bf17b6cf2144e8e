package it.brinotor.hd;

import android.app.ActivityGroup;
import android.os.Bundle;

import it.brinotor.resources.R;

/**
 * Missing class, written from its callers: the ActivityGroup counterpart of TranslucentActivity
 * (a panel of the translucent size on tablets).
 */
@SuppressWarnings("deprecation")
public class TranslucentActivityGroup extends ActivityGroup {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.isTablet))
            new TranslucentContentManager(this, false);
    }
}
