package it.brinotor;

import android.app.Activity;

/**
 * Missing class, written from its callers: the common base of the app's full-screen activities
 * (MainActivity, SeasonSummaryActivity, PanPhotoActivity). They need nothing beyond Activity.
 */
public class NavActivity extends Activity {
}
