package it.brinotor.mapoptions;

import android.os.Bundle;

import it.brinotor.MainActivity;

/**
 * Missing class, written from its callers: the map options screen, the map with the overlay picker
 * over it. A new overlay is applied at once (a Google overlay hands over to
 * GoogleMapsMapOptionsActivity through MainActivity.onActivityResult); back returns to the map,
 * which applies it on its result.
 */
public class MapOptionsActivity extends MainActivity {

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if (isFinishing())
			return;
		new MapOptionsWorker(this, new Runnable() {
			@Override
			public void run() {
				// Request code -1 skips CommonBase and only applies the stored overlay.
				onActivityResult(-1, RESULT_OK, null);
			}
		}).showOverlayPicker();
	}
}
