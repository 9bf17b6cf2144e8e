package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import it.brinotor.account.AccountConstants;
import it.brinotor.account.UploadUgcData;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.broadcast.DataReceiver;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMainView.MODE;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.SavedData;
import it.brinotor.map.SkiRouteManager;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.settings.SettingsData;
import it.brinotor.target.TargetCostants;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.TrackService;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.utils.MercatorPoint;
import java.util.Locale;
import java.util.Vector;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavRegionsFilter;
import galberio.navnetwork.NavTileManager;

/**
 * Shared map controller that links the map views, the track service, basemap download callbacks
 * and in-app product setup.
 */
public class CommonBase implements View.OnClickListener, RouteManager.OnRouteModeChangedListener,
		ServiceConnection, XYPlotHCS.SampleChangedListener,NavBasemapsDownloader.OnDownloadBasemapListener,GetTokenInterface,SkiRouteManager.RouteStatesListener{

	private static final String TAG = CommonBase.class.getSimpleName();
	
	private SkiTrack skiTrack;
	private EditText trackNameET;
	protected NMainView mNMainView;
	protected NOverlayView overlayView;
	LocalBroadcastManager mBroadcastManager;
	private DataReceiver mDataReceiver;
	private TrackItem mActiveTrackItem;
	private TrackService mTrackService;
	protected Activity mActivity;
	private Handler mHandler;
	private int trackID;
	private boolean trackIsRecoding;
	protected static MapInfos extents;
	// This is the region most recently added from purchase. When the download
	// finishes, this
	// should be placed on the center of the map
	private String mLatestRegionPurchased = "";
	private Runnable updateSample;
	private long currentTime = 0;
	protected NMapView mapview = null;
	private boolean mIsBasemapDownloading = false;
	private int mProgress = 0;
	private int mDownloadedBytes = 0;
	private int mTotBytes = 0;
	private UploadUgcData uploadUgcDataCallback;
	private static boolean isPreview = false;
	private boolean isDownloadBasemapErrorPresent = false;
	private ChartSelectorHandler chartSelectorHandler;
	
    /**
     * Looks the track up in the cache and rebuilds it when missing or without a track. Any failure
     * sets trackID to -1 in both this object and the saved data, so a restart does not retry it.
     */
    private void buildGenaricItem(SavedData sd) {
    	try {
    		mActiveTrackItem = BrinotorApplication.getTrackCacheManager().getTrackItem(trackID);
    		if (mActiveTrackItem == null || mActiveTrackItem.getTrack() == null) {
    			mActiveTrackItem = (TrackItem) Utils.buildGenericItemFromId(mActivity, trackID);
    			BrinotorApplication.getTrackCacheManager().addTrackItemToCache(trackID, mActiveTrackItem);
    		}
    		
    	} catch (Exception e) {
    		trackID = -1;
    		sd.trackID = -1;
    		sd.doSave();
    	}
    }
	 
	private void doAfterTrack() {
		registerDataReceiver();
		// The notification is resent only when a ski track exists and the service is paused.
		if(skiTrack != null && mTrackService.getPauseStatus()) {
			mTrackService.sendUpdatedNotif();
		}
		mNMainView.setTrack(mActiveTrackItem);
		mapview.setTrack(mActiveTrackItem);
		overlayView.setTrack(mActiveTrackItem);
		
		if (mNMainView.getOverlayView().isTracking()) {
			// Button state 3 is used while paused, 2 while recording.
			if (mTrackService.getPauseStatus())
				setTrackButton(3);
			else
				setTrackButton(2);
		}
	}
	
	private void registerDataReceiver() {
		// The receiver is unregistered first so it is never registered twice. While a track
		// records unpaused it listens for "update_data", otherwise for "update_data_no_track";
		// "update_plot" is always included.
		mBroadcastManager.unregisterReceiver(mDataReceiver);
		IntentFilter trackFilter = new IntentFilter();
		trackFilter.addAction((trackIsRecoding && !mTrackService.getPauseStatus()) ? "update_data" : "update_data_no_track");
		trackFilter.addAction("update_plot");
		mBroadcastManager.registerReceiver(mDataReceiver, trackFilter);
		// Forces a location update so the newly registered filter gets data straight away instead
		// of waiting for the next GPS fix.
		NLocationManager.getInstance().forceGpsLocationChanged();
	}
	
	/**
	 * Reconciles the local skiTrack with the one the service holds. If the database ids match, the
	 * service instance is adopted and recording continues. If they differ, the service track is
	 * saved or discarded and the local track is shown as not recording. With no service track,
	 * nothing is recording.
	 */
	private void marineOnServiceConnected() {
		SkiTrack serviceTrack = mTrackService.getSkiTrack();
		if (serviceTrack != null) {
			if (skiTrack != null) {
				if (skiTrack.getTrack().dbId == serviceTrack.getTrack().dbId) {
					trackIsRecoding = true;
					skiTrack = serviceTrack;
					mActiveTrackItem = skiTrack.getTrack();	
				} else {
					// Tracks with more than one point are kept; a track with zero or one point is
					// deleted.
					if (serviceTrack.getTrack().getTrack().getPointCount() > 1) mTrackService.saveSkiTrack();
					else mTrackService.deleteSkiTrack();
					mActiveTrackItem = skiTrack.getTrack();
					trackIsRecoding = false;
				}
			} else {
				trackIsRecoding = true;
				skiTrack = serviceTrack;
				mActiveTrackItem = skiTrack.getTrack();
			}
		} else {
			trackIsRecoding = false;
			mActiveTrackItem = (skiTrack != null) ? skiTrack.getTrack() : null;
		}
		mNMainView.setTrack(mActiveTrackItem);
		mapview.setTrack(mActiveTrackItem);
		overlayView.setTrack(mActiveTrackItem);
		if (trackIsRecoding)
			setTrackButton(2);
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Track updates stop with the service; registerDataReceiver registers the receiver again.
		mBroadcastManager.unregisterReceiver(mDataReceiver);
	}
    
	@Override
	public void onSampleChanged(double ratio, long sample) {
		// Only the latest sample is rendered: a pending update is dropped before a new one is
		// posted, so fast scrubbing collapses to one redraw.
		if (updateSample != null) mHandler.removeCallbacks(updateSample);
		final double playbackRatio = ratio;
		currentTime = sample;
		updateSample = new Runnable() {
			public void run() {
				updateMapAndTopBarForCurrentSample(playbackRatio);
			}
		};
		mHandler.post(updateSample);
	}

	/**
	 * An empty name shows an alert and restores the field. An unchanged name is committed again. A
	 * new name is applied only if no item of type 3 already has it. A duplicate or a failed commit
	 * restores the original name. On success the result carries markerId = trackID.
	 */
	protected void saveTrackName(String name, final View tokenHolder, final DialogInterface todismiss) {
		String originalName = skiTrack.getTrack().getName();
		if (name.length() == 0){
			AlertDialog.Builder alertS = new AlertDialog.Builder(mActivity);
			alertS.setTitle(mActivity.getResources().getString(R.string.error));
			alertS.setMessage(mActivity.getResources().getString(R.string.alert_insert_name));
			alertS.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					dialog.cancel();
				}
			});
			alertS.show();
			if (trackNameET != null)
				trackNameET.setText(skiTrack.getTrack().getName());
		} else if (name.toString().equals(skiTrack.getTrack().getName())) {
			skiTrack.getTrack().setName(originalName);
			skiTrack.getTrack().commitOnDb(mActivity,false);
			if (mTrackService != null) mTrackService.saveSkiTrack();
			InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(tokenHolder.getWindowToken(), 0);
			Bundle b = new Bundle();
			b.putInt("markerId", trackID);
			Intent i = new Intent();
			i.putExtras(b);
			mActivity.setResult(1225341, i);
		} else {
			originalName = skiTrack.getTrack().getName();
			boolean alreadypresent = Utils.checkIfNameExists(mActivity, name.toString(), 3); 			
			boolean done = false;
			if(!alreadypresent){
				skiTrack.getTrack().setName(name.toString());
				skiTrack.getTrack().temp = false;
				done = skiTrack.getTrack().commitOnDb(mActivity,false);
			}
			if (done){
				InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(tokenHolder.getWindowToken(), 0);
				Bundle bu = new Bundle();
				bu.putInt("markerId", trackID);
				Intent i = new Intent();
				i.putExtras(bu);
				mActivity.setResult(1225341, i);
			} else {
				skiTrack.getTrack().setName(originalName);
				AlertDialog.Builder alertS = new AlertDialog.Builder(mActivity);
				alertS.setTitle(mActivity.getResources().getString(R.string.error));
				alertS.setMessage(mActivity.getResources().getString(R.string.alert_track_already_exist));
				alertS.setPositiveButton(mActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton){
						dialog.cancel();
					}
				});
				alertS.show();
			}
		}
	}
	
	public void sendMapParameters(){
		SettingsData settings = SettingsData.getInstance(mActivity);
		NavManager mNavManager = BrinotorApplication.getAppConfig().getNavManager();
		boolean advancedOverLayAllowed = true;
		int depthUnits = settings.depthUnits;
		SettingsData settingsData = SettingsData.buildDefault(mActivity.getPackageName());
		// Falls back to the default selected map, writing it into the shared settings, so
		// isS57Mode below has a map to query.
		if (settings.selectedMap == null) settings.selectedMap = settingsData.selectedMap;
		// In S57 mode the default safety depth is converted from the default units into the
		// current depthUnits. Otherwise the user's value is sent as stored.
		float safetyDepths = ((!settings.selectedMap.isS57Mode()) ? settings.safetyDepthsV2:SettingsData.doDepthConversion(settingsData.safetyDepthsV2, settingsData.depthUnits, depthUnits));
		float shallowArea = settings.shallowArea;
		float depthContours = settings.depthContours;
		float waterLevel = settings.waterLevel;
		float[] fishingRange= new float[]{settings.fishingRangeLow,settings.fishingRangeHigh};

		boolean easyView = settings.easyView;
		boolean fishingMode = settings.fishingMode;
		boolean seabedAreas = settings.seabedAreas;
		InAppProductsManager inAppProductsManager = InAppProductsManager.getInstance();
		boolean isAmoTrialActive = BackedupCountersManager.getInstance().isTrialActiveForFeature(0);
		// Advanced overlays need the map options purchase or an active trial, and are never used in S57 mode
		if( inAppProductsManager != null && 
			((!inAppProductsManager.isProductPurchased(InAppProductsManager.getMapOptionStoreID() ) && 
			!isAmoTrialActive)|| settings.selectedMap.isS57Mode())){			
			// Overlays are sent switched off: contours 255, shallow area, water level and the
			// fishing depth strip 0. If InAppProductsManager has no instance, this block is
			// skipped and overlays stay allowed even in S57 mode.
			fishingMode = false;
			seabedAreas = false;
			advancedOverLayAllowed = false;
			depthContours = 255;
			shallowArea = 0;
			waterLevel = 0;
			fishingRange= new float[]{0,0};
			
		}
		
		mNavManager.setParameterValueForKey(advancedOverLayAllowed,   "advancedOverlayAllowed");
		Log.i(TAG,"sendMapParameters advancedOverLayAllowed: " + advancedOverLayAllowed);
		mNavManager.setParameterValueForKey(depthUnits,   "depthUnit");
		mNavManager.setParameterValueForKey(safetyDepths, "safetyDepth");
		Log.i(TAG,"sendMapParameters safetyDepths:" + safetyDepths);
		mNavManager.setParameterValueForKey(shallowArea,  "shallowDepthLimit");
		Log.i(TAG,"sendMapParameters shallowArea:" + shallowArea);
		mNavManager.setParameterValueForKey(depthContours,"contoursDepth");
		Log.i(TAG,"sendMapParameters depthContours:" + depthContours);
		mNavManager.setParameterValueForKey(waterLevel,   "poolWaterLevel");     //Water level offset for pools 
		Log.i(TAG,"sendMapParameters waterLevel:" + waterLevel);
		mNavManager.setParameterValueForKey(fishingRange, "depthStrip");         //Depth Strip used for fishing mode 
		Log.i(TAG,"sendMapParameters fishingRange: " + fishingRange[0] + " - " + fishingRange[1]);
		mNavManager.setParameterValueForKey(easyView,     "easyView");
		Log.i(TAG,"sendMapParameters EasyView: " + settings.easyView);
		mNavManager.setParameterValueForKey(fishingMode,  "fishingMode");
		Log.i(TAG,"sendMapParameters fishingMode: " + settings.fishingMode);
		mNavManager.setParameterValueForKey(seabedAreas,  "colouredSeabedArea");
		Log.i(TAG,"sendMapParameters seabedAreas: " + settings.seabedAreas);
		
		// checkAttention runs only when advanced overlays were sent as allowed.
		if(advancedOverLayAllowed)checkAttention();
	}
	
	/**
	 * The preview flag is static and shared by every instance.
	 */
	public static void setIsPreview(boolean isPreview) {
		CommonBase.isPreview = isPreview;
	}
	public static boolean isPreview(){
		return isPreview;
	}
	
	void startBasemapDownload(String[] regionCodes) {
		// Regions are added to the filter before the download starts.
		BrinotorApplication.getNavRegionsFilter().addRegions(regionCodes, 3);
		mNMainView.endAnimation();
		BrinotorApplication.getNavBasemapsDownloader().DownloadBasemapsForRegions(regionCodes);

		NavManager mNavManager = BrinotorApplication.getAppConfig().getNavManager();

		NavTileManager tman = mNavManager.getTileManager();
		if (tman != null) {
			// Downloaded regions are refreshed only when there is no tile manager or it is idle.
			if (tman.getStatus() == NavTileManager.Status.IDLE) {
				BrinotorApplication.getNavBasemapsDownloader().refreshDownloadedRegions();
			}
		} else {
			BrinotorApplication.getNavBasemapsDownloader().refreshDownloadedRegions();
		}
	}
	
	@Override
	public void basemapsModuleDidReceiveProgressUpdateWithReqID(int reqID, final int downloadedBytes, final int totBytes) {
		// Views are touched only on the UI thread, so the update is posted there.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mNMainView.showNewProgressBarIfPossible();
				// Percent is truncated to an int: 512 of 2048 bytes gives 25.0, stored as 25; 1023
				// of 2048 gives 49.95, stored as 49.
				float floatProgress = downloadedBytes * 100.0f / totBytes;
				mProgress = (int) floatProgress;
				mDownloadedBytes = downloadedBytes;
				mTotBytes = totBytes;
				mNMainView.setNewProgressBarValue(mProgress,mDownloadedBytes,mTotBytes);
			}
		});
	}

	private void generalAlertConnectionFailed() {
		if (mActivity != null && !mActivity.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	        builder.setTitle(mActivity.getString(R.string.basemap_downlaod_alert_title));
	        builder.setMessage(mActivity.getString(R.string.basemap_downlaod_alert_text));
	        builder.setNegativeButton(mActivity.getString(R.string.close), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            }
	        });
	        AlertDialog dialog = builder.create();
	        dialog.show();
		} else {
			Log.e(TAG, "generalAlertConnectionFailed - Invalid activity");
		}
    }
	
	@Override
	public void basemapsModuleDidReceiveStatusUpdateWithReqID(int reqID, int status) {
		// Status 6 marks the download as running and shows the progress bar. Status 8 clears it.
		// Statuses 7 and 5 also handle the purchased region or a pending error.
		if (status == 6) {
			mIsBasemapDownloading = true;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "Showing basemap download progress bar");
					mNMainView.showNewProgressBar();
				}
			});
		} else if (status == 8) {
			mIsBasemapDownloading = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mNMainView.getCurrentMode() == MODE.NORMAL_MODE || mNMainView.getCurrentMode() == MODE.SELECT_DOWNLOAD_AREA) {
						mNMainView.removeNewProgressBar();
					}
					if (mNMainView.getCurrentMode() == MODE.SELECT_DOWNLOAD_AREA) {
						mNMainView.showMapDownloadButtons();
					}
				}
			});
		} else if (status == 7 || status == 5) {
			mIsBasemapDownloading = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mNMainView.getCurrentMode() == MODE.NORMAL_MODE || mNMainView.getCurrentMode() == MODE.SELECT_DOWNLOAD_AREA) {
						mNMainView.removeNewProgressBar();
					}
					if (mNMainView.getCurrentMode() == MODE.SELECT_DOWNLOAD_AREA) {
						mNMainView.showMapDownloadButtons();
					}
					
					// The error flag set by the error callback is consumed here. It is reset, one
					// alert is shown, and the pending purchased region is kept, because
					// mLatestRegionPurchased is cleared only on the success path.
					if (!isDownloadBasemapErrorPresent) {
						// An empty string means no purchased region is waiting to be shown.
						if (mLatestRegionPurchased.compareTo("") != 0) { 
							MercatorPoint currentPoint = new MercatorPoint(CommonBase.extents.getCenterX(), CommonBase.extents.getCenterY());
							NavRegionsFilter tmpRegionFilter = BrinotorApplication.getNavRegionsFilter();
							// The map is recentred only if the current centre lies outside the
							// purchased region, only in normal mode, and not while editing UGC
							// charts. The current metersPerPixel is kept, so the zoom does not
							// change.
							if (tmpRegionFilter != null && !tmpRegionFilter.doesRegionContainPoint(mLatestRegionPurchased, currentPoint)) {
								MercatorPoint point = BrinotorApplication.getNavRegionsFilter().getCenterForRegion(mLatestRegionPurchased);
								Point regionPoint = new Point(point.x, point.y);
								if (mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE && !overlayView.isInUgcChartEditMode()) {
									mNMainView.setCenter(regionPoint, (float) CommonBase.extents.metersPerPixel);
								}
							}

						}
					
						if (mNMainView.getCurrentMode() == MODE.NORMAL_MODE && !overlayView.isInUgcChartEditMode()) {
							if (mLatestRegionPurchased.compareTo("") != 0) {
								setDownloadInstallTileMode(false);
							}
						}
						mLatestRegionPurchased = "";
					}
					else {
						isDownloadBasemapErrorPresent = false;
						generalAlertConnectionFailed();
					}
				}
			});
			// Invitations are removed for both status 7 and status 5, whether or not an error
			// happened.
			mNMainView.post(new Runnable() {
				@Override
				public void run() {
					mNMainView.removeInvitationsFromScreen(true);
				}
			});
		}
	}

	@Override
	public void basemapsModuleDidReceiveErrorUpdateWithReqID(int reqID, int errorMask) {
		
		// The flag is set for every error mask, including masks other than 7 and 5. The next
		// status 7 or 5 then shows the connection alert instead of recentring.
		isDownloadBasemapErrorPresent = true;
		
		// Only these masks stop the download state. A view in DOWNLOAD_INSTALL mode goes back to
		// normal mode.
		if (errorMask == 7 || errorMask == 5) {
			mIsBasemapDownloading = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mNMainView.getCurrentMode() == MODE.NORMAL_MODE || mNMainView.getCurrentMode() == MODE.SELECT_DOWNLOAD_AREA) {
						mNMainView.removeNewProgressBar();
					}
					if (mNMainView.getCurrentMode() == MODE.SELECT_DOWNLOAD_AREA) {
						mNMainView.showMapDownloadButtons();
					}
					if (mNMainView.getCurrentMode() == MODE.DOWNLOAD_INSTALL) {
						mNMainView.setNormalMode();
					}
				}
			});
		}
	}

	@Override
	public void basemapInstalled() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mNMainView.refreshMap();
			}
		});
	}
	@Override
	public void onGetTokenSucceed() {
		InAppProductsManager inAppProductManager = InAppProductsManager.getInstance();
		
		if (inAppProductManager != null) {
			// Configuration happens only once. The language is one of IT, FR, ES or DE and
			// otherwise becomes EN; a missing user token is sent as an empty string.
			if(!InAppProductsManager.isConfigured()){
				String appVersion = BrinotorApplication.APP_VERSION;
				Locale locale = Locale.getDefault();
				String language = locale.getLanguage().toUpperCase(locale);
				if (!language.equals("IT") && !language.equals("FR") && !language.equals("ES") && !language.equals("DE")) {
					language = "EN";
				}
				Vector<String> oldBundleRegionsCodes = BrinotorApplication.getNavRegionsFilter().getRegionCodesForOldBundle();
				// Configure products:
				String token		= GetToken.GETTOKENINSTANCE.getToken();
	            String userToken	= AccountConstants.getUserToken();
	            if (userToken == null) userToken = ""; 
				inAppProductManager.Configure(	"NavSkiEUFree",
											appVersion,
											language,
											token,
											userToken, 
											ApplicationCommonPaths.appPath + "/products_dwl/",
											ApplicationCommonPaths.appPath + "/products_cache/",
											TargetCostants.BASE_URL, 
											1, 
											oldBundleRegionsCodes	);
			}
			
			// Retrieve products:
			InAppProductsManager.getInstance().GetProducts(null, true, null);
		}
	}

	@Override
	public void onGetTokenError() {}
	
	public void updateAllMapsPlus() {
		overlayView.disableSingleAppView();
		mNMainView.setDownloadInstallMode();
		mNMainView.startUpdateTilesThread();
	}

	public void updateAllMaps() {
		// Same as updateAllMapsPlus except that it starts the get-tiles thread instead of the
		// update-tiles thread.
		overlayView.disableSingleAppView();
		mNMainView.setDownloadInstallMode();
		mNMainView.startGetTilesThread();
	}
	
	public void selectDownloadArea(){
		mNMainView.setSelectDownloadAreaMode(false);
	}
	
	UploadUgcData getUploadUgcDataCallback() {
		return uploadUgcDataCallback;
	}

	private void setUploadUgcDataCallback(UploadUgcData uploadUgcDataCallback) {
		this.uploadUgcDataCallback = uploadUgcDataCallback;
	}
	
	public void dismissChartSelectorPopup() {
		if (chartSelectorHandler != null) {
			chartSelectorHandler.dismissPopup();
		}
	}
}
