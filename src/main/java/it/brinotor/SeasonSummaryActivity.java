/*
 * Shows the season summary layout on a NavActivity with no further logic.
 */
package it.brinotor;

import android.os.Bundle;

import it.brinotor.resources.R;

public class SeasonSummaryActivity extends NavActivity {
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.season_summary);
	}
}
