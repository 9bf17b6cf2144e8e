/*
 * Builds its page in code from the catalogue entry whose store id matches STORE_ID, showing the
 * bare id when no entry matches. Buy is offered unless the product is already purchased or marked
 * not purchasable, and a false answer from requestPurchase, or no manager, ends in an alert. Try
 * appears only for the navigation module or the map options while that trial has not started;
 * pressing it records the trial, then returns to MainActivity and closes this page.
 */
package it.brinotor.navinapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.MainActivity;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.flurry.FlurryService;
import it.brinotor.resources.R;

/**
 * The page of one product (extras STORE_ID and TYPE, request 1020): name and price, "Buy", which
 * asks the store (the billing stand-in refuses), and "Try" for the navigation module and the map
 * options while their trial has never started.
 */
public class ProductDetailsActivity extends Activity {

	private String storeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		storeId = getIntent().getStringExtra("STORE_ID");
		final InAppProductsManager manager = InAppProductsManager.getInstance();
		InAppBillingProduct product = null;
		if (manager != null) {
			// The loop does not stop at the first hit, so with duplicate ids the last match wins.
			for (InAppBillingProduct p : manager.getAllNavProductsVector()) {
				if (p.getmStore_ID().equals(storeId))
					product = p;
			}
		}
		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		TextView name = new TextView(this);
		name.setText(product != null ? product.getmProduct_Name() : storeId);
		name.setTextSize(22);
		page.addView(name);
		boolean purchased = manager != null && manager.isProductPurchased(storeId);
		TextView price = new TextView(this);
		// The purchased label wins over the price; with no catalogue entry the line stays empty.
		price.setText(purchased ? getString(R.string.product_purchased) : product != null ? product.getmPrice() : "");
		page.addView(price);
		// An id missing from the catalogue still gets Buy, since only a known entry can say it is
		// not purchasable.
		if (!purchased && (product == null || product.ismIs_Purchasable())) {
			Button buy = new Button(this);
			buy.setText(R.string.product_buy);
			buy.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Logged before the store is asked, so refused attempts are counted too.
					FlurryService.logProductEvent(FlurryService.ProductListType.VERTICAL,
							getIntent().getStringExtra("TYPE"), 0);
					if (manager == null || !manager.requestPurchase(ProductDetailsActivity.this, storeId)) {
						new AlertDialog.Builder(ProductDetailsActivity.this)
								.setMessage(R.string.product_store_unavailable).setPositiveButton(R.string.ok, null)
								.show();
					}
				}
			});
			page.addView(buy);
		}
		// The navigation module id gives trial type 2, the map option id 0, any other id -1, which
		// hides Try.
		final int trialType = InAppProductsManager.getNavModuleStoreID().equals(storeId) ? 2
				: InAppProductsManager.getMapOptionStoreID().equals(storeId) ? 0 : -1;
		BackedupCountersManager counters = BackedupCountersManager.getInstance();
		if (!purchased && trialType >= 0 && counters != null && !counters.isTrialStartedForFeature(trialType)) {
			Button tryIt = new Button(this);
			tryIt.setText(R.string.product_try);
			tryIt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startTrial(trialType);
				}
			});
			page.addView(tryIt);
		}
		setContentView(page);
	}

	/** Starts the trial and goes back to the map, which opens a new route or the map options. */
	private void startTrial(int trialType) {
		long now = System.currentTimeMillis();
		BackedupCountersManager.getInstance().backupTrialCounter(trialType, now, now, true, 0, storeId);
		Intent main = new Intent(this, MainActivity.class);
		main.putExtra(trialType == 2 ? "ENM_TRIAL_STARTED" : "MO_TRIAL_STARTED", true);
		// With CLEAR_TOP and SINGLE_TOP a running MainActivity is brought forward, the activities
		// above it are closed and it receives this intent instead of a new instance being made.
		main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(main);
		// Finishing keeps Back from returning to a page whose trial has started.
		finish();
	}
}
