package it.brinotor.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import it.brinotor.resources.R;

/**
 * The gift notice after an upgrade. Its button (when it has a label) sends the local broadcast
 * "gift_ok", which starts the map update check; closing it sends "gift_exit".
 */
public class GiftUpdateDialog extends AlertDialog {

	public GiftUpdateDialog(final Activity activity, CharSequence buttonLabel, CharSequence shortMessage,
			CharSequence message) {
		super(activity);
		setTitle(shortMessage);
		setMessage(message);
		if (buttonLabel != null && buttonLabel.length() > 0) {
			setButton(BUTTON_POSITIVE, buttonLabel, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("gift_ok"));
				}
			});
		}
		setButton(BUTTON_NEGATIVE, activity.getString(R.string.close), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("gift_exit"));
			}
		});
	}
}
