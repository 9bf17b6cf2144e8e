package it.brinotor.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;

/**
 * The product, gift and trial dialogs kept in a fragment, so they survive a screen rotation.
 * The dialog itself is one of ProductDialog, GiftUpdateDialog and TrialNotificationDialog.
 */
public class MultiDialog extends DialogFragment {

	public enum DialogType {
		PRODUCT_RENEW_OR_PURCHASE, APPLICATION_GIFT, TRIAL_NOTIFICATION
	}

	public static MultiDialog newInstance(DialogType type, Intent intent, CharSequence... args) {
		MultiDialog dialog = new MultiDialog();
		Bundle b = new Bundle();
		b.putSerializable("type", type);
		b.putParcelable("intent", intent);
		b.putCharSequenceArray("args", args);
		dialog.setArguments(b);
		return dialog;
	}

	/** Shows the dialog over the activity; throws IllegalStateException once its state was saved. */
	public void show(Activity activity, String tag) {
		show(activity.getFragmentManager(), tag);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle b = getArguments();
		DialogType type = (DialogType) b.getSerializable("type");
		Intent intent = (Intent) b.getParcelable("intent");
		CharSequence[] args = b.getCharSequenceArray("args");
		switch (type) {
		case APPLICATION_GIFT:
			return new GiftUpdateDialog(getActivity(), args[0], args[1], args[2]);
		case TRIAL_NOTIFICATION: {
			TrialNotificationDialog d = new TrialNotificationDialog(getActivity());
			d.updateConfiguration(intent);
			return d;
		}
		default: {
			ProductDialog d = new ProductDialog(getActivity());
			d.updateConfiguration(intent);
			return d;
		}
		}
	}
}
