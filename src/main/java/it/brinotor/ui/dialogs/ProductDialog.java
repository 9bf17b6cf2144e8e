/*
 * Builds the renew or trial-end prompt for one store product, all in updateConfiguration: it reads
 * the intent extras, looks the product's display name up in the navigation product list, and sets
 * the title, message and two buttons. The constructor sets no content, so the dialog has text and
 * buttons only after updateConfiguration has run.
 */
package it.brinotor.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import it.brinotor.CommonBase;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.resources.R;

/**
 * Asks the user to renew an expired product or to buy the navigation module once its trial is
 * over (extras DIALOG_TYPE, STORE_ID, TYPE); "See details" opens the product's page (request 1020).
 */
public class ProductDialog extends AlertDialog {

	public enum DialogType {
		RENEW, ENM_TRIAL_END
	}

	private final Activity activity;

	public ProductDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	public void updateConfiguration(final Intent intent) {
		DialogType type = (DialogType) intent.getSerializableExtra("DIALOG_TYPE");
		String storeId = intent.getStringExtra("STORE_ID");
		// The display name falls back to the store id when there is no products manager or no
		// product matches; if several products share the id, the last match wins because the loop
		// never breaks.
		String name = storeId;
		InAppProductsManager manager = InAppProductsManager.getInstance();
		if (manager != null) {
			for (InAppBillingProduct p : manager.getAllNavProductsVector()) {
				if (p.getmStore_ID().equals(storeId))
					name = p.getmProduct_Name();
			}
		}
		// Any other type, including a missing DIALOG_TYPE extra (null), gets the renew title and
		// message.
		if (type == DialogType.ENM_TRIAL_END) {
			setTitle(R.string.product_dialog_trial_end_title);
			setMessage(activity.getString(R.string.product_dialog_trial_end_message, name));
		} else {
			setTitle(R.string.product_dialog_renew_title);
			setMessage(activity.getString(R.string.product_dialog_renew_message, name));
		}
		setButton(BUTTON_POSITIVE, activity.getString(R.string.product_dialog_details), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent details = new Intent(activity, ProductDetailsActivity.class);
				// The listener reads the extras from the intent captured here, so each call to
				// updateConfiguration replaces the button with one bound to its own intent.
				details.putExtra("STORE_ID", intent.getStringExtra("STORE_ID"));
				details.putExtra("TYPE", intent.getStringExtra("TYPE"));
				activity.startActivityForResult(details, CommonBase.PRODUCT_DETAILS_ACTIVITY);
			}
		});
		// A null listener leaves the negative button to just dismiss the dialog.
		setButton(BUTTON_NEGATIVE, activity.getString(R.string.not_now), (OnClickListener) null);
	}
}
