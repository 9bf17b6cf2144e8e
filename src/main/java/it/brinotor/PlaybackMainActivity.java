/*
 * Requests a custom title window feature before MainActivity's setup runs, since Android requires
 * features before content.
 */
package it.brinotor;

import android.os.Bundle;
import android.view.Window;

public class PlaybackMainActivity extends MainActivity {
	
	@Override
	protected void onCreate(Bundle bundle) {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(bundle);
	}

}
