/*
 * Forwards "update_data" and "update_data_no_track" broadcasts, matched without regard to case, to
 * a weakly held CommonBase. The whole intent is passed so the CommonBase can refresh its general
 * information from it.
 */
package it.brinotor.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.brinotor.CommonBase;

import java.lang.ref.WeakReference;

public class DataReceiver extends BroadcastReceiver {
	private WeakReference<CommonBase> mCommonBaseRef;
	
	public DataReceiver(CommonBase commonBase) {
		mCommonBaseRef = new WeakReference<CommonBase>(commonBase);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		CommonBase commonBase = mCommonBaseRef.get();
		if (commonBase != null) {
			String action = intent.getAction();
			// Both actions reach the same call, and the intent itself still carries which one was
			// sent.
			if (action.equalsIgnoreCase("update_data") || action.equalsIgnoreCase("update_data_no_track")) {
				commonBase.updateGeneralInfos(intent);
			}
		}
	}	

}
