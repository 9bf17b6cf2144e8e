package it.brinotor.hd;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import it.brinotor.resources.R;

/**
 * Missing class, written from its callers: base of the secondary screens. On tablets
 * (R.bool.isTablet) the screen is shown as a panel of the size TranslucentContentManager computes.
 */
public class TranslucentActivity extends Activity {

    /** Hides the title bar; call before super.onCreate (before any content is set). */
    public void setNoTitleFeature() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.isTablet))
            new TranslucentContentManager(this, false);
    }
}
