/*
 * Shows the end-of-trial notice for the navigation plus trial, with a positive button that opens
 * the product list for a result and a negative one that closes the dialog.
 */
package it.brinotor.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import it.brinotor.navinapp.ProductListActivity;
import it.brinotor.resources.R;

/** Tells that a trial is over (extra TRIAL_NOTIFICATION_TYPE) and offers the product list (request 1010). */
public class TrialNotificationDialog extends AlertDialog {

	public enum TrialNotificationType {
		NAV_PLUS_END
	}

	private final Activity activity;

	public TrialNotificationDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	/**
	 * The intent is not read: the texts are always the nav plus ones, the only
	 * TrialNotificationType.
	 */
	public void updateConfiguration(Intent intent) {
		setTitle(R.string.trial_nav_plus_end_title);
		setMessage(activity.getString(R.string.trial_nav_plus_end_message));
		setButton(BUTTON_POSITIVE, activity.getString(R.string.trial_see_products), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivityForResult(new Intent(activity, ProductListActivity.class), 1010);
			}
		});
		// A null listener makes the close button only dismiss the dialog.
		setButton(BUTTON_NEGATIVE, activity.getString(R.string.close), (OnClickListener) null);
	}
}
