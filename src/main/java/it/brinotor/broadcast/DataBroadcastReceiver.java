/*
 * Relays broadcasts to a CommonBase held only through a weak reference. An "update_data" action,
 * matched without regard to case, makes it refresh its general information with a null intent.
 * Once the CommonBase has been collected, nothing happens.
 */
package it.brinotor.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.brinotor.CommonBase;

import java.lang.ref.WeakReference;

public class DataBroadcastReceiver extends BroadcastReceiver {
	private WeakReference<CommonBase> mCommonBaseRef;
	
	public DataBroadcastReceiver(CommonBase activity) {
		mCommonBaseRef = new WeakReference<CommonBase>(activity);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A cleared reference turns the broadcast into a no-op, so the receiver never keeps the
		// CommonBase alive.
		CommonBase commonBase = mCommonBaseRef.get();
		if (intent!=null && commonBase != null) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("update_data")) {
				commonBase.updateGeneralInfos(null);
			}
		}
	}	

}
