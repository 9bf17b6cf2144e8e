/*
 * Asks the engine's tile manager for chart updates and answers its results with a dialog on the UI
 * thread. The manualCheck flag, set when a check starts, decides on arrival whether a zero-update
 * answer still gets a "no updates" popup. The constructor registers a local broadcast receiver and
 * a tile listener, and cleanUp (or onDestroy) removes both and stops further checks.
 */
package it.brinotor.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.util.Locale;

import galberio.NavGeoPoint;
import galberio.navnetwork.NavTileManager;
import galberio.navnetwork.NavTileManagerListener;
import it.brinotor.BrinotorApplication;
import it.brinotor.CommonBase;
import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

/**
 * Checks the installed map charts for updates around a point through the engine's tile manager.
 * A manual check shows its answer in a popup (the updates found, with a button that downloads
 * them, or "no updates"); a silent check shows that popup only when there are updates. The
 * "handle_chartselector" broadcast (extra chartSelectorModeKey: the map type's name) shows the
 * chart selector button.
 */
public class ChartSelectorHandler implements NavTileManagerListener {

	private final Activity activity;
	private final LocalBroadcastManager broadcasts;
	private NavTileManager tileManager;
	private AlertDialog popup;
	private boolean manualCheck;
	/**
	 * Minus one means no mode has been received; only a positive value is used as the popup title.
	 */
	private int chartSelectorMode = -1;
	private long pendingUpdates;
	private long pendingBytes;

	private final BroadcastReceiver selectorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			chartSelectorMode = intent.getIntExtra("chartSelectorModeKey", -1);
			setSonarButtonVisible();
		}
	};

	public ChartSelectorHandler(CommonBase commonBase) {
		this(commonBase.getMainActivity());
	}

	public ChartSelectorHandler(Activity activity) {
		this.activity = activity;
		broadcasts = LocalBroadcastManager.getInstance(activity);
		broadcasts.registerReceiver(selectorReceiver, new IntentFilter("handle_chartselector"));
		NavManager nav = BrinotorApplication.getAppConfig().getNavManager();
		// Without an engine or tile manager, checks return at once and no answer ever arrives.
		tileManager = nav != null ? nav.getTileManager() : null;
		if (tileManager != null) {
			tileManager.addListener(this);
		}
	}

	/** Asks for updates around center and shows the answer in a popup. */
	public void initiateManualCheckForUpdates(View anchor, Point center) {
		manualCheck = true;
		checkForUpdates(center);
	}

	/** Asks for updates around center; only updates found are shown. */
	public void initiateSilentUpdateCheck(Point center) {
		manualCheck = false;
		checkForUpdates(center);
	}

	private void checkForUpdates(Point center) {
		if (tileManager == null || center == null) {
			return;
		}
		// The point is passed in the caller's units as given; the answer comes back later through
		// onUpdatesInfoReceived.
		tileManager.checkForUpdate(new NavGeoPoint(center.x, center.y), NavTileManager.CheckingFor.NV2);
	}

	@Override
	public void onUpdatesInfoReceived(final long updatesNum, final long numBytes) {
		// The results are moved to the UI thread because the dialog and these fields are used
		// there.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pendingUpdates = updatesNum;
				pendingBytes = numBytes;
				if (manualCheck || updatesNum > 0) {
					showPopup();
				}
			}
		});
	}

	private void showPopup() {
		// Any open popup is closed first, so at most one is showing.
		dismissPopup();
		if (activity.isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (chartSelectorMode > 0) {
			builder.setTitle(chartSelectorMode);
		}
		if (pendingUpdates > 0) {
			// Bytes become megabytes with one decimal, e.g. 5,242,880 bytes gives "5.0", written
			// with the device locale's decimal sign.
			String mb = String.format(Locale.getDefault(), "%.1f", pendingBytes / (1024.0 * 1024.0));
			// This title replaces the mode title set above.
			builder.setTitle(R.string.ski_update_chart_title);
			builder.setMessage(activity.getString(R.string.ski_update_chart_text1) + mb
					+ activity.getString(R.string.ski_update_chart_text2));
			builder.setPositiveButton(R.string.singleappdownload, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Clearing the flag means answers arriving after this choice show a popup only
					// if they report updates.
					manualCheck = false;
					if (tileManager != null) {
						tileManager.update(false);
					}
				}
			});
			builder.setNegativeButton(R.string.not_now, null);
		} else {
			builder.setMessage(R.string.no_updates_avilable_msg);
			builder.setPositiveButton(R.string.ok, null);
		}
		popup = builder.create();
		popup.show();
	}

	public void setSonarButtonVisible() {
		Utils.setViewVisibility(activity, R.id.chart_selector_button, View.VISIBLE);
	}

	public void dismissPopup() {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
		popup = null;
	}

	/** Shows the open popup again, fitted to the new configuration. */
	public void updateViews() {
		if (popup != null && popup.isShowing()) {
			// Rebuilding the dialog fits it to the new configuration; the stored counts reproduce
			// the same message.
			showPopup();
		}
	}

	public void cleanUp() {
		dismissPopup();
		broadcasts.unregisterReceiver(selectorReceiver);
		if (tileManager != null) {
			tileManager.removeListener(this);
			tileManager = null;
		}
	}

	public void onDestroy() {
		cleanUp();
	}

	@Override
	public void onStatusUpdate(int requestID, int inStatus) {
	}

	@Override
	public void onProgressUpdate(int requestID, long currentProgress, long totalProgress) {
	}

	@Override
	public void onInstallTilesUpdate(long currentProgress, int inStatus) {
	}

	@Override
	public void onErrorUpdate(int requestID, int[] inError) {
	}
}
