/*
 * Relays connectivity changes to listeners kept in one static list shared by all receiver
 * instances. onReceive checks the broadcast action and reads the active network once. It then
 * calls either onConnectionActive with the network's type or onConnectionGone on each listener
 * registered at that moment. isConnectionEnabled answers the same question on demand.
 */
package it.brinotor.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives android.net.conn.CONNECTIVITY_CHANGE and tells every registered notifier whether a
 * data connection is now active (with its ConnectivityManager type) or gone.
 */
public class ConnectionBroadcastReceiver extends BroadcastReceiver {

	public interface ConnectionNotifier {
		/** type is the ConnectivityManager.TYPE_* of the active network. */
		void onConnectionActive(int type);

		void onConnectionGone();
	}

	/**
	 * Every method locks on this list. addNotifier ignores null and duplicates, so each notifier
	 * is called at most once per broadcast.
	 */
	private static final List<ConnectionNotifier> notifiers = new ArrayList<ConnectionNotifier>();

	public static void addNotifier(ConnectionNotifier notifier) {
		synchronized (notifiers) {
			if (notifier != null && !notifiers.contains(notifier)) {
				notifiers.add(notifier);
			}
		}
	}

	public static void removeNotifier(ConnectionNotifier notifier) {
		synchronized (notifiers) {
			notifiers.remove(notifier);
		}
	}

	/** true when the device has a connected active network. */
	public static boolean isConnectionEnabled(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both yield null, which callers treat
		// as disconnected.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			return;
		}
		NetworkInfo info = activeNetwork(context);
		boolean connected = info != null && info.isConnected();
		List<ConnectionNotifier> copy;
		synchronized (notifiers) {
			// Notifiers are called on a copy, outside the lock, so a callback may add or remove
			// notifiers without a ConcurrentModificationException.
			copy = new ArrayList<ConnectionNotifier>(notifiers);
		}
		for (ConnectionNotifier n : copy) {
			if (connected) {
				n.onConnectionActive(info.getType());
			} else {
				n.onConnectionGone();
			}
		}
	}
}
