package it.brinotor;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.location.LocationButtonManager;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.SkiRouteManager;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.menu.MenuCommand;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.TrackService;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.weather.WindBarController;
import it.brinotor.weather.WindControllerInterface;
import it.brinotor.weather.WindViewController;
import it.brinotor.widgets.ActionWidgetFactory;
import it.brinotor.widgets.RouteButton;
import it.brinotor.widgets.TrackButton;
import it.brinotor.widgets.handset.ActionSheet;

import java.io.File;
import java.util.Calendar;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navtrack.Track;

/**
 * This is the shared controller for the map screen. It implements ServiceConnection so
 * startSkiTrack can bind TrackService with this object.
 */
public class CommonBase implements View.OnClickListener, SkiRouteManager.RouteStatesListener, ServiceConnection,
		XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.OnDownloadBasemapListener, GetTokenInterface,
		RouteManager.OnRouteModeChangedListener {
	
	private static final String TAG = CommonBase.class.getSimpleName();
	protected Activity mActivity; 
	
	/**
	 * This is static, so every instance reads and writes the same extents.
	 */
	protected static MapInfos extents;
	protected NOverlayView overlayView;
	protected NMainView mNMainView;
    
    private int trackID;
	
	/**
	 * This becomes true once startSkiTrack succeeds. While it is true, manageTrackSki skips the
	 * GPS check.
	 */
	private boolean trackIsRecoding=false;
	private TrackService mTrackService;
	private SkiTrack skiTrack;
	
	public SettingsData settingsData;
	private boolean isRouteConsoleShownInSki=false;
	private RouteButton routeButton;
	private TrackButton trackButton;
	private ImageButton skiGraphButton;
	
	EditText searchBox;
	private Intent mIntentTrackService;
	private TrackItem mActiveTrackItem;
	
    private ActionSheet mTrackDialog;

	private boolean sightEnabled =false;
	private boolean windEnabled=false;
	private String locationName=null;
	private Handler mHandler;
	private WindViewController winds;
	private LinearLayout myInfoL;
	private LocationButtonManager locationButtonManager;
	private WindBarController mBarController; 
	
	private void showSight(){
		overlayView.enableMyInfoSight();
		RelativeLayout mainarea = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
		overlayView.disableMyInfoSight();
		// mode 1: hides zoom, search, camera and chart selector buttons
		toggleButtons(mainarea, View.GONE, 1);
		Log.i(TAG,"show sigth: "+extents.getEast());
		final boolean showLogo = (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN)|| (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING);
		final int logVisibility = showLogo ? View.VISIBLE : View.INVISIBLE;
		// -1 means no logo image. TERRAIN uses the OSM logo and BING uses the Bing logo.
		final int resID = showLogo ? (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN ? R.drawable.osmlogo : R.drawable.binglogo): -1;
		// The container is inflated and added to mainarea only on the first call. Everything after
		// this block runs on every call and uses whatever container myInfoL holds at that moment.
		if (!sightEnabled) {
			
			// force portrait orientation on phones
			if (!mActivity.getResources().getBoolean(R.bool.isTablet)) {
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			
			final LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			View v =mInflater.inflate(R.layout.myinfocontainer, null);
			myInfoL= (LinearLayout)v.findViewById(R.id.stc);
			Utils.setViewOnClickListener(myInfoL, R.id.zoomdown, mNMainView);
			Utils.setViewOnClickListener(myInfoL, R.id.zoomup, mNMainView);
			Utils.setViewOnClickListener(myInfoL, R.id.locationButton, this);
			Utils.setViewVisibility(myInfoL, R.id.googleLogo, logVisibility);
			if(resID!=-1){
				ImageView iv = (ImageView)myInfoL.findViewById(R.id.googleLogo);
				iv.setImageResource(resID);
			}
			final View scaleSightsLine = myInfoL.findViewById(R.id.scaleText);
			mNMainView.setSight((CompoundButton) myInfoL.findViewById(R.id.locationButton), scaleSightsLine);
			overlayView.setSightScaleText(scaleSightsLine);
			mainarea.addView(myInfoL);
			
			sightEnabled =true;
			Utils.setViewVisibility(v, R.id.confirmButton, View.GONE);
			TextView confirmTV = (TextView)v.findViewById(R.id.confirmText);
            confirmTV.setText(R.string.pinoverlayhinte);
            // setPadding takes raw pixels, so this 10 px gap looks smaller on denser screens.
            int px = 10;
            confirmTV.setPadding(0, 0, 0, px);
            
			mNMainView.startSKIPinThread();
			mNMainView.manageSkiPinRequests();
			
			overlayView.disableSightOverlay();
		}

		searchBox = (EditText)myInfoL.findViewById(R.id.myInfoSearch);
		searchBox.setOnClickListener(this);
		// ENTER and DPAD_CENTER share one branch. Only ACTION_DOWN searches and consumes the key,
		// so the key-up of the same press does not search a second time.
		searchBox.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, android.view.KeyEvent event)
			{
				switch (keyCode){
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_DPAD_CENTER:
					if(event.getAction()==android.view.KeyEvent.ACTION_DOWN){
						searchMarinas(true);
						InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
						return true;
					}
				}
				return false;
			}
		});

		Button searchBtn = (Button) myInfoL.findViewById(R.id.myInfoSearchButton);
		searchBtn.setOnClickListener(this);

		Button confirmButton = (Button) myInfoL.findViewById(R.id.confirmButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The portrait lock set in showSight is released 500 ms after the tap. mHandler
				// must be non-null by then.
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}
				},500			);
			}
		});

	}
	private MyInfoDescriptor saveCurrentLocation(){
		// Taking west plus half the width, rather than (west + east) / 2, keeps the sum from
		// overflowing int. Division truncates: west 100, east 301 gives 100 + 100 = 200.
		int x = 	extents.getWest() 	+ ((extents.getEast()  - extents.getWest() ) /2);
		int y = 	extents.getSouth() 	+ ((extents.getNorth() - extents.getSouth()) /2);
		// The stored y is moved off the view center by calcMoveToOffsetY(1.5f), so the saved point
		// is not exactly the middle of the screen.
		y+=calcMoveToOffsetY(1.5f);
		final MyInfoDescriptor mid = MyInfoDescriptor.createInfoDescriptor(x, y,locationName,(Context)mActivity);
		if(mid==null)
			return null;
		return mid;
	}

	/**
	 * Flags 0 and 1 fall through to the shared tail below, flag 3 returns early, and any other
	 * value runs only the tail. In mode 1 the tail sets mainarea's search and camera buttons back
	 * to v, so the GONE set above only lasts when v is GONE.
	 */
	protected void toggleButtons(RelativeLayout mainarea, int v, int flags ) {
		switch (flags) {
		case 0:
			// my-info mode: only zoom buttons
			Utils.setViewVisibility(mainarea, R.id.zoomup, v);
			Utils.setViewVisibility(mainarea, R.id.zoomdown, v);
			
			break;
		case 1:
			// wind mode
			Utils.setViewVisibility(mainarea, R.id.zoomup, v);
			Utils.setViewVisibility(mainarea, R.id.zoomdown, v);
			Utils.setViewVisibility(mActivity, R.id.searchButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.camera, View.GONE);
			Utils.setViewVisibility(mainarea, R.id.searchButton, View.GONE);
			Utils.setViewVisibility(mainarea, R.id.camera, View.GONE);
			Utils.setViewVisibility(mainarea, R.id.chart_selector_button, View.GONE);
			locationButtonManager.setVisibility(v);
			break;
		case 3:
			// ski mode: hide everything and stop here
			Utils.setViewVisibility(mainarea, R.id.zoomup, View.GONE);
			Utils.setViewVisibility(mainarea, R.id.zoomdown, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.searchButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.camera, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.lowerMenu, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.distanceButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.locationButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.scaleLayout, View.GONE);
			return;
		default:
			break;
		}

		Utils.setViewVisibility(mainarea, R.id.searchButton, v);
		Utils.setViewVisibility(mainarea, R.id.camera, v);
		Utils.setViewVisibility(mainarea, R.id.lowerMenu, v);
		Utils.setViewVisibility(mainarea, R.id.settingsButton, v);
		final boolean showLogo = (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN)|| (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING);
		final int logVisibility = showLogo ? View.VISIBLE : View.INVISIBLE;
		Utils.setViewVisibility(mainarea, R.id.googleLogo, logVisibility);
		Utils.setViewVisibility(mainarea, R.id.distanceButton, v);
		// The scale layout always ends up INVISIBLE, whatever v is. INVISIBLE keeps its space in
		// the layout, where GONE would not.
		Utils.setViewVisibility(mainarea, R.id.scaleLayout, View.INVISIBLE);


	}
	private boolean checkForActiveRoute()
	{
		// Only routes with a dbId of 0 or more are checked against storage. Unsaved routes skip
		// the lookup and count as active.
		if(getActiveRoute()!=null&&getActiveRoute().dbId>-1){
			Route mnoRoute=Route.loadRoute(getActiveRoute().dbId, mActivity.getApplicationContext(),null);
			// The route no longer loads from storage. Navigation and edit modes are left before
			// the route is cleared.
			if(mnoRoute==null){
				if(RouteManager.getRoute().isInNavigationMode()){
					RouteManager.disableNavigationMode();
				}							
				if(RouteManager.getRoute().isInEditMode()){
					RouteManager.disableEditMode();
				}
				RouteManager.clearRoute();
			}else{
				getActiveRoute().setName(mnoRoute.getName());
			}
		}
		// This calls getActiveRoute again instead of reusing the earlier result, so it sees any
		// clearing done above.
		return getActiveRoute()!=null;
	}
	public void disableForecast(){
		overlayView.hideBaloon();
		winds.disable();
		winds.setReactivate(false);
		winds.setVisibility(View.GONE);
		overlayView.setWinds(null);
	}
	public void disableOSM(){
		Log.d("disableOSM", "disableOSM");
		mNMainView.removeOSMView();
	}
	public void enableOSM(int t){
		// If the view is already enabled for type t, nothing is added, so repeated calls with the
		// same t are no-ops.
		boolean c =mNMainView.isOSMEnalbed(t);
		Log.i(TAG,"enabled: "+c);
		if(!c){
			mNMainView.enableOSMView(t); 
		}

	}
    /**
     * The orientation is locked to portrait on every call. The view is only built while winds
     * exists and wind is not already enabled.
     */
    private void showWind(Bundle bundle) {

		{
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if (winds!=null&&!windEnabled) {

				mNMainView.setCenter(809.0);
				// A missing "x" or "y" reads as 0, which centers the map at (0, 0). A missing name
				// becomes an empty string.
				int x = bundle.getInt("x");
				int y = bundle.getInt("y");
				mNMainView.setCenter(new Point(x,y),false);
				String nameOfLocation = bundle.getString("name");
				if(nameOfLocation==null)nameOfLocation="";
				final String name = nameOfLocation;
				windEnabled=true;
				winds.enable();
				winds.setVisibility(View.VISIBLE);

				
				final boolean showLogo = (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN)|| (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING);
				final int logVisibility = showLogo ? View.VISIBLE : View.INVISIBLE;
				final int resID = showLogo ? (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN ? R.drawable.osmlogo : R.drawable.binglogo): -1;

				final LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
				View v =mInflater.inflate(R.layout.mywindcontainer, null);
				myInfoL= (LinearLayout)v.findViewById(R.id.stc);
				Utils.setViewOnClickListener(myInfoL, R.id.zoomdown, mNMainView);
				Utils.setViewOnClickListener(myInfoL, R.id.zoomup, mNMainView);
				Utils.setViewOnClickListener(myInfoL, R.id.locationButton, this);
				Utils.setViewVisibility(myInfoL, R.id.googleLogo, logVisibility);
				if(resID!=-1){
					ImageView iv = (ImageView)myInfoL.findViewById(R.id.googleLogo);
					iv.setImageResource(resID);
				}
				final View scaleSightsLine = myInfoL.findViewById(R.id.scaleText);
				RelativeLayout mainarea = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
				toggleButtons(mainarea, View.GONE, 1);
				mainarea.addView(myInfoL);
				overlayView.setSightScaleText(scaleSightsLine);
                
                ProgressBar mProgress = (ProgressBar) myInfoL
                        .findViewById(R.id.MyWindContainerprogressBar);             
                SeekBar mSeekBar = (SeekBar) myInfoL
                        .findViewById(R.id.MyWindContainerSeekBar);                
                mProgress.setProgress(0);
                // The progress bar and the seek bar share the same 0–24 range and both start at 0,
                // so their positions line up.
                mProgress.setMax(24);
                mSeekBar.setProgress(0);
                mSeekBar.setMax(24);
                
				TextView hour = (TextView)myInfoL.findViewById(R.id.MyWindContainerHour);
				TextView date = (TextView)myInfoL.findViewById(R.id.MyWindContainerDate);
				ImageButton playButton = (ImageButton)myInfoL.findViewById(R.id.MyWindContainerPlayButton);

				TextView placeName = (TextView) myInfoL
						.findViewById(R.id.MyWindContainerPlaceName);
				placeName.setText(name);

				mBarController = new WindBarController(
						myInfoL,
						playButton,
						mProgress,
						mSeekBar,
						hour,
						date);

				mBarController.hideSeekBar();
                // The bar starts showing the current time and date.
                mBarController.setTimeAndDate(Calendar.getInstance());
				mBarController.setWindViewListener(new WindControllerInterface() {

					@Override
					public void dismissBaloon() {
						overlayView.hideBaloon();
					}
					@Override
					public void updateData() {

					}
				});
				winds.setWindBarController(mBarController);

				overlayView.setWinds(winds);
				mNMainView.setWindBarController(mBarController);
			}
		}
	}
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default:
			break;
		}
		return true;
	}


	private void removeSelectionFromTrackButton(){

		if(trackButton.isSelected())
		{
		}

	}
	private void manageTrackSki(){

		// GPS is only checked when no recording is running, so a recording already in progress
		// carries on without GPS. When the check fails, the button resets to 0 and route
		// deselection and receiver registration are skipped.
		if(!trackIsRecoding && !checkGpsActiveAndShowErrorIfNot()){
			setTrackButton(0);
		}else{
			if (trackButton.isActive()){
				if (!isRouteConsoleShownInSki){

					// A track with one valid point or fewer is deleted outright instead of
					// offering the save, pause and delete sheet.
					if(mActiveTrackItem!=null && mActiveTrackItem.getTrack()!=null && mActiveTrackItem.getTrack().getValidPointCount()>1)
						showSkiTrackRecordingActionsheets();
					else deleteSkiTrack();
				}
				else showTrackConsoleSki();
			}
			else
			{
				// state 3: track recording is paused
				if((trackButton.getState()== 3 && mTrackService.getPauseStatus())) 
					resumeSkiTrack();
				else 
					startSkiTrack();
			}

			// Every track action here also clears the route selection and registers the data
			// receiver.
			removeSelectionFromRouteSki();
			registerDataReceiver();
		}
	}

	private void removeSelectionFromRouteSki() {
		// Any state other than 5 stops the route. In state 5 the route is left alone and only the
		// button is set to 1.
		if(SkiRouteManager.getInstance().getCurrentState() != 5)
			SkiRouteManager.getInstance().stopRoute(overlayView);
		else
			routeButton.setRouteState(1);
	}

	private void showSkiTrackRecordingActionsheets(){
		final ActionWidgetFactory factory = new ActionWidgetFactory(mActivity);
		ActionSheet.BaseAction saveSkiTrackAction	 	=	 factory.createAction  (MenuCommand.SAVE_SKI_TRACK,   mActivity.getString(R.string.save));
		ActionSheet.BaseAction pauseSkiTrackAction	 	=	 factory.createAction  (MenuCommand.PAUSE_SKI_TRACK,   mActivity.getString(R.string.ski_pause));
		ActionSheet.BaseAction deleteiTrackAction	 	=	 factory.createRedAction(MenuCommand.DELETE_SKI_TRACK, mActivity.getString(R.string.del));

		// Any sheet still on screen is dismissed before being replaced, so at most one track sheet
		// is shown.
		if (mTrackDialog != null && mTrackDialog.isShowing()){
			mTrackDialog.dismiss(); 
		}
		mTrackDialog = null;

		mTrackDialog = factory.createActionSheet(
				new ActionSheet.BaseAction[]{
						saveSkiTrackAction, pauseSkiTrackAction, deleteiTrackAction}, ActionSheet.ActionSheetAlign.CENTER);


		if (mTrackDialog != null){
			mTrackDialog.setBottomMargin(mActivity.findViewById(R.id.mainarea),mActivity.findViewById(R.id.lowerMenu));
			mTrackDialog.setActionListener(getTrackActionsheetListener());
			mTrackDialog.show();
		}

	}

	private void manageTrack(){
		Log.i(TAG,"manageTrack()");
		final ActionWidgetFactory factory = new ActionWidgetFactory(mActivity);

		ActionSheet.BaseAction newTrackAction		=	factory.createAction(MenuCommand.NEW_TRACK, 	mActivity.getString(R.string.new_track));
		ActionSheet.BaseAction saveTrackAction	 	=	factory.createAction(MenuCommand.SAVE_TRACK,   		mActivity.getString(R.string.save_track));
		ActionSheet.BaseAction startTrackAction 	=	factory.createAction(MenuCommand.CONTINUE_TRACK,	mActivity.getString(R.string.continue_track));
		ActionSheet.BaseAction deleteRouteAction	=	factory.createAction(MenuCommand.DELETE_TRACK, 		mActivity.getString(R.string.del_track));

		if (mTrackDialog != null && mTrackDialog.isShowing()){
			mTrackDialog.dismiss(); 
		}
		mTrackDialog = null;
		if(skiTrack != null && mActiveTrackItem!=null){

			// A track with more than one point that is unsaved (dbId below 0) or being edited
			// offers save and delete. One that has points and a positive dbId offers new, continue
			// and delete. Everything else is discarded, including dbId 0 and a single unsaved
			// point that is not being edited.
			if (mActiveTrackItem.getPointCount()>1 && (mActiveTrackItem.dbId<0 || mActiveTrackItem.editing)){
				mTrackDialog = factory.createActionSheet(
						new ActionSheet.BaseAction[]{
								saveTrackAction,deleteRouteAction}, ActionSheet.ActionSheetAlign.CENTER);
			}else
				if (mActiveTrackItem.getPointCount()>0&&mActiveTrackItem.dbId>0){

					if (!checkGpsActiveAndShowErrorIfNot()) {
						setTrackButton(0);
						return;
					}

					mTrackDialog = factory.createActionSheet(
							new ActionSheet.BaseAction[]{
									newTrackAction, startTrackAction, deleteRouteAction}, ActionSheet.ActionSheetAlign.CENTER);

				} else{
					//track cancelled
					if (!checkGpsActiveAndShowErrorIfNot()) {
						setTrackButton(0);
					}
					setTrackButton(false);
					mTrackService.deleteSkiTrack();
					mNMainView.setTrack(null);
					overlayView.setTrack(null);
					// mActiveTrackItem.getTrack() must be non-null here, or building the File
					// fails.
					File oldR = new File(mActiveTrackItem.getTrack().getFilename());
					if(oldR.exists())
						oldR.delete();
					mActiveTrackItem=null;
					// -1 marks that no track is selected.
					trackID=-1;

				}
		}else{
			// With no active track, only "new track" is offered, and only when GPS is active.
			if (!checkGpsActiveAndShowErrorIfNot()) {
				setTrackButton(0);
				return;
			}
			mTrackDialog = factory.createActionSheet(
					new ActionSheet.BaseAction[]{
							newTrackAction}, ActionSheet.ActionSheetAlign.CENTER);
		}

		if (mTrackDialog != null){
			mTrackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the sheet resets the button only if the overlay is not tracking.
					if(!mNMainView.getOverlayView().isTracking())
						setTrackButton(false);

				}
			});
			mTrackDialog.setBottomMargin(mActivity.findViewById(R.id.mainarea),mActivity.findViewById(R.id.lowerMenu));
			mTrackDialog.setActionListener(getTrackActionsheetListener());
			mTrackDialog.show();
       }
	}

	private void startSkiTrack(){
		showTrackConsoleSki();
		try {
			
			// While the service is not yet bound, this starts the bind, shows a no-data error and
			// returns. The tap then does nothing else, so the user must tap again once
			// mTrackService is set. The console above is shown either way.
			if (mTrackService == null && mActivity!=null) {
				mIntentTrackService = new Intent(mActivity.getApplicationContext(),TrackService.class);
				mActivity.getApplicationContext().bindService(mIntentTrackService, (ServiceConnection) CommonBase.this, Context.BIND_AUTO_CREATE);

				AlertDialog ad = Utils.buildErrorForMessage(
						mActivity,mActivity.getString(R.string.error),mActivity.getString(R.string.no_data_available));
				ad.setButton(mActivity.getString(R.string.ok),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				ad.setCancelable(false);

				// Showing a dialog for a finishing activity can throw, so the dialog is skipped in
				// that case.
				if ( !mActivity.isFinishing()) 
					ad.show();

				return;
			}
			mTrackService.startNewSkiTrack();
			skiTrack = mTrackService.getSkiTrack();
			trackIsRecoding=true;
			mActiveTrackItem = skiTrack.getTrack();

			// When the service reports paused, its notification is refreshed after the new track
			// starts.
			if (mTrackService.getPauseStatus()) mTrackService.sendUpdatedNotif();
			// state 2: track recording active
			trackButton.setTrackState(2);

			mNMainView.setTrack(mActiveTrackItem);
			overlayView.setTrack(mActiveTrackItem);
			skiGraphButton.setVisibility(View.VISIBLE);

		} catch (Track.TrackCreateException e) {
			// The exception is only printed. trackIsRecoding, skiTrack and the button keep their
			// previous values when startNewSkiTrack throws.
			e.printStackTrace();
		}
	}

}
