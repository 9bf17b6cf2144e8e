/*
 * Turns product broadcasts into screens started from the held activity. "show_product_details"
 * opens the product details screen with the broadcast's extras, "show_products" opens the product
 * list, and a missing or other action is ignored. Each screen is started for a result, so its
 * outcome returns to the activity under the request code used here.
 */
package it.brinotor.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import it.brinotor.CommonBase;
import it.brinotor.BrinotorApplication;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.navinapp.ProductListActivity;

public class DialogBroadcastReceiver extends BroadcastReceiver {
	private Activity mActivity;
	
	public DialogBroadcastReceiver(Activity activity) {
		mActivity = activity;
	}
		
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action!=null) {		
			if(action.equals("show_product_details")) {
				showSpecificProduct(intent);
			} else if(action.equals("show_products")) {
				showProductList();
			}
		}
		
	}
	
	private void showSpecificProduct(Intent fromIntent) {
		Bundle extras = fromIntent.getExtras();
		// Both STORE_ID and TYPE must be present, otherwise the broadcast is dropped without
		// opening anything.
		if(extras!=null && extras.containsKey("STORE_ID") && extras.containsKey("TYPE")) {
			Intent productDetailsIntent = new Intent(mActivity, ProductDetailsActivity.class);
			// Every extra is copied over, not only the two keys checked.
			productDetailsIntent.putExtras(extras);
			mActivity.startActivityForResult(productDetailsIntent, CommonBase.PRODUCT_DETAILS_ACTIVITY);
		}
	}
	
	private void showProductList() {
		Intent productsListIntent = new Intent(BrinotorApplication.getAppContext(), ProductListActivity.class);
		// 1010 is the request code the activity's result handling receives when the list screen
		// finishes.
		mActivity.startActivityForResult(productsListIntent, 1010);
	}
}
