package it.brinotor.navinapp;

/**
 * All the products of one type (extra TYPE, e.g. "CHART"), scrolled to row LINE; UPPER_BUTTON
 * tells which page of the shop opened it (see NavInAppUtility).
 */
public class SeeAllListActivity extends ProductListActivity {

	@Override
	protected String productType() {
		String type = getIntent().getStringExtra("TYPE");
		return type == null ? "CHART" : type;
	}
}
