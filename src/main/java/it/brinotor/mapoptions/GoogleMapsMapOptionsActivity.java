package it.brinotor.mapoptions;

import android.os.Bundle;

import it.brinotor.GoogleMapsMainActivity;

/**
 * Missing class, written from its callers: the Google-Maps counterpart of MapOptionsActivity.
 * A non-Google overlay hands back to MapOptionsActivity through GoogleMapsMainActivity.onActivityResult.
 */
public class GoogleMapsMapOptionsActivity extends GoogleMapsMainActivity {

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if (isFinishing())
			return;
		new MapOptionsWorker(this, new Runnable() {
			@Override
			public void run() {
				onActivityResult(-1, RESULT_OK, null);
			}
		}).showOverlayPicker();
	}
}
