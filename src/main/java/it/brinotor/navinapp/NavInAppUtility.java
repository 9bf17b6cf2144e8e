package it.brinotor.navinapp;

import android.app.Activity;
import android.content.Intent;

/** Opens the shop pages. */
public class NavInAppUtility {

	/** Page codes of openSeeAllPage. */
	public static final int PAGE_CHARTS = 1;
	public static final int PAGE_UPGRADES = 2;
	public static final int PAGE_BRINOTOR_PLUS = 4;

	/** Opens the list of one kind of product: charts, upgrades or Brinotor Plus (request 1010). */
	public static void openSeeAllPage(Activity activity, int page) {
		Intent intent = new Intent(activity, SeeAllListActivity.class);
		intent.putExtra("TYPE", page == PAGE_BRINOTOR_PLUS ? "npl" : page == PAGE_UPGRADES ? "UPGRADE" : "CHART");
		intent.putExtra("LINE", 0);
		intent.putExtra("UPPER_BUTTON", page);
		activity.startActivityForResult(intent, 1010);
	}
}
