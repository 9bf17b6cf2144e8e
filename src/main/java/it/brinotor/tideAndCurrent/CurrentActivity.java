package it.brinotor.tideAndCurrent;

import it.brinotor.resources.R;

/**
 * Missing class, written from its callers (NOverlayView, MyInfoContainer): the current station
 * "CurrentURL" at ("X", "Y"), shown like a tide station.
 */
public class CurrentActivity extends TideActivity {

	@Override
	protected String getUrlKey() {
		return "CurrentURL";
	}

	@Override
	protected int getTitleId() {
		return R.string.currents;
	}
}
