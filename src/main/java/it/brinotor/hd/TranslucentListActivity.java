package it.brinotor.hd;

import android.app.ListActivity;
import android.os.Bundle;

import it.brinotor.resources.R;

/**
 * Missing class, written from its callers: the list counterpart of TranslucentActivity
 * (a panel of the translucent size on tablets).
 */
public class TranslucentListActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.isTablet))
            new TranslucentContentManager(this, false);
    }
}
