package it.brinotor;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.flurry.android.FlurryAgent;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.location.LocationButtonManager;
import it.brinotor.map.AutoZoomInfo;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.SavedData;
import it.brinotor.map.SkiRouteManager;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.TrackInfoData;
import it.brinotor.track.TrackService;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.widgets.RouteButton;
import it.brinotor.widgets.SegmentController;
import it.brinotor.widgets.TrackButton;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navtrack.TrackSegment;

public class CommonBase implements  View.OnClickListener, 
									SkiRouteManager.RouteStatesListener,
									ServiceConnection,
									XYPlotHCS.SampleChangedListener,
									NavBasemapsDownloader.OnDownloadBasemapListener,
									GetTokenInterface,
									RouteManager.OnRouteModeChangedListener{

	
	private static final String TAG = CommonBase.class.getSimpleName();
	protected Activity mActivity;
	protected NMainView mNMainView;
	protected NOverlayView overlayView;
	
	/**
	 * Public and static, and rewritten on every calculated route. It is true only while the last
	 * route's zoom was capped.
	 */
	public static boolean restrictingAutoMapZooming = false;

	private RouteButton routeButton;
	private TrackButton trackButton;
	private LocationButtonManager locationButtonManager;
	private TrackService mTrackService;
	private ImageButton skiGraphButton;
	private SkiTrack skiTrack;
	private Handler mHandler;
	private boolean isRouteConsoleShownInSki = false;
	


	protected NMapView mapview = null;
	
	private boolean shouldShowAttention = false;

	
	
									
/*
 * Calculates y offset to move the map in order to comply with new 
 * sight INFO dimesions (if any) and the overall map visible dimensions 
 */
	private int calcMoveToOffsetY(float percCur){
		// Stays 0 unless both views exist and are visible. For example, heights 600 and 200 give a
		// box of 200; with percCur 0.5, mapSize 256 and maxSide 512 that yields 200*0.25 = 50.
		int yOffset = 0;
		final View vt = mActivity.findViewById(R.id.searchcontainer_l);
		final View vb = mActivity.findViewById(R.id.sightBottom);
		float boxheight = 0;
		if (vt!= null && vb!= null) {
			if (vt.getVisibility() == View.VISIBLE && vb.getVisibility() == View.VISIBLE) {
				float deltaheight = vb.getHeight() - vt.getHeight();
				boxheight = deltaheight / 2;
				float mapsize = extents.mapSize;
				float w = extents.maxSide;
				yOffset = (int)(boxheight*(percCur*mapsize/w));
				
			}
		}
		return yOffset;
	}
	
	private boolean MYINFO_SIGHT = false;
	
	/**
	 * Priority is ENM trial, then MO trial, then the action. Each trial extra is removed once
	 * handled, so the same intent seen again does not repeat it.
	 */
	private void handleIntent(Intent intent){
		boolean enmTrial = intent.getBooleanExtra("ENM_TRIAL_STARTED", false);
		if(enmTrial){			
			// A pending route restore is cancelled before the new route replaces it.
			if(RouteManager.hasStateToRestore()){
				RouteManager.cancelStateRestore();
			}
			createAndEditNewRoute(EnumSet.of(RouteManager.RouteStateFlag.ENM_TRIAL_STARTED));
			intent.removeExtra("ENM_TRIAL_STARTED");
		}
		else{
			boolean moTrial = intent.getBooleanExtra("MO_TRIAL_STARTED", false);
			if(moTrial){
				intent.removeExtra("MO_TRIAL_STARTED");
				Intent intent1 = new Intent(mActivity.getApplicationContext(), MapOptionsActivity.class);
				intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent1);
			}
			else{
				String action = intent.getAction();
				if (action != null) {
					if (action.equals("it.brinotor.track.PLAYBACK_ACTION")) {
						// The action is reset after playback starts, so a second pass does not
						// start playback again.
						intent.setAction("");
						int type = intent.getIntExtra("dbId", -1);
						manageSkiPlaybackInterface(type);
					} else {
						// Every action other than playback, including unrecognised ones, clears
						// the current route first.
						removeRouteFromScreenAndDisableConsole();
						if (action.equals("it.brinotor.myinfo.SIGTH_ACTION")) {
							showSight();
							MYINFO_SIGHT = true;
							shouldShowAttention = false;
						} else if (action.equals("it.brinotor.myinfo.PIN_ACTION")) {
							mapview.clearScreen();
							int type = intent.getExtras().getInt("type");
							int pos = intent.getExtras().getInt("position");
							int x = intent.getIntExtra("x", 0);
							int y = intent.getIntExtra("y", 0);
							showTideAndCurrentPin(type, pos, x, y);
						} else if (action.equals("it.brinotor.myinfo.WIND_ACTION")) {
							showWind(intent.getBundleExtra("xy"));
						}
						if (mActivity instanceof GoogleMapsMainActivity) {
							((GoogleMapsMainActivity) mActivity).isMyInfo = true;
						}						
					}
				}
			}
		}
	}
	
	
	/**
	 * Ends the timed event started in createAndEditNewRoute. Navigation mode is dropped before
	 * edit mode, and both are checked independently before the route is cleared.
	 */
	private void removeRouteFromScreenAndDisableConsole(){
		FlurryAgent.endTimedEvent("2 - Time spent in Route");
		locationButtonManager.setUnlinkedMode();
		if(RouteManager.hasRoute()){
			if(RouteManager.getRoute().isInNavigationMode()){
				RouteManager.disableNavigationMode();
			}
			if(RouteManager.getRoute().isInEditMode()){
				RouteManager.disableEditMode();
			}
			RouteManager.clearRoute();
		}
	}

	private void createAndEditNewRoute(){
		createAndEditNewRoute(EnumSet.<RouteManager.RouteStateFlag>of(RouteManager.RouteStateFlag.NONE));
	}

	/**
	 * The flags only reach disableNavigationMode. When navigation mode is active, edit mode is not
	 * disabled separately.
	 */
	private void createAndEditNewRoute(EnumSet<RouteManager.RouteStateFlag> flags){
		FlurryAgent.logEvent("Home Screen - New Route Button pressed");
		FlurryAgent.logEvent("2 - Time spent in Route", true);
		
		if(RouteManager.hasRoute()){
			if(RouteManager.getRoute().isInNavigationMode()){
				RouteManager.disableNavigationMode(flags);
			}
			else if(RouteManager.getRoute().isInEditMode()){
				RouteManager.disableEditMode();
			}
			RouteManager.clearRoute();
		}
		RouteManager.setRoute(RouteManager.createRoute(mActivity.getApplicationContext()));
		RouteManager.enableEditMode();
	}



	Rect tmpRect = new Rect();
	private boolean playbackMode = false;
	
	
	
	private boolean touchedAtLeast = false;
	/**
	 * Only consumes events in playback mode that land inside either plot's visible rectangle. Both
	 * plots always receive the event, so their markers stay in step whichever one was touched.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean toBeConsumed = false;
		if(playbackMode){
			XYPlotHCS altitudePlot = (XYPlotHCS)mActivity.findViewById(R.id.altitudePlot);
			XYPlotHCS speedPlot = (XYPlotHCS)mActivity.findViewById(R.id.speedPlot);
			// tmpRect is reused for each event instead of allocating a new Rect.
			altitudePlot.getGlobalVisibleRect(tmpRect);
			if(tmpRect.contains((int)ev.getX(), (int)ev.getY())){
				altitudePlot.touched(ev, mActivity.findViewById(R.id.radiogroup ));
				speedPlot.touched(ev, mActivity.findViewById(R.id.radiogroup ));
				touchedAtLeast = true;
				toBeConsumed = true;
			}else {
				speedPlot.getGlobalVisibleRect(tmpRect);
				if(tmpRect.contains((int)ev.getX(), (int)ev.getY())){
					altitudePlot.touched(ev, mActivity.findViewById(R.id.radiogroup ));
					speedPlot.touched(ev, mActivity.findViewById(R.id.radiogroup ));
					touchedAtLeast = true;
					toBeConsumed = true;
				}
			}
		}
		return toBeConsumed;
	}


	





	private void updateMapAndTopBarForCurrentSample(double ratio) {
		if(skiTrack != null){
			skiTrack.getPlaybackManager().setPlaybackRatio(ratio);
		}	
	}
	
	
	


	@SuppressWarnings("unchecked")
	private void updateMapAndTopBarForCurrentPlaybackSample(Intent intent){
		if(skiTrack != null){
			Bundle b = intent.getBundleExtra("serialize_bundle");
			TrackSegment ts = (TrackSegment) b.getSerializable("playback_segments");
			HashMap<String,TrackInfoData> hm = (HashMap<String,TrackInfoData>)b.getSerializable("playback_segment_hashmap");
			final int interpolatedPointX = intent.getIntExtra("interpolated_point_x", -1);
			final int interpolatedPointY = intent.getIntExtra("interpolated_point_y", -1);
			if(ts != null && hm != null){
				// Both coordinates default to -1 when missing, and the map is moved only if both
				// were supplied.
				if(interpolatedPointX != -1 && interpolatedPointY != -1) {
					final  Point p = new Point(interpolatedPointX, interpolatedPointY);

					// When a zoom is needed, any pending centering is removed before the shared
					// runnable gets the new point. Only the latest sample is centered.
					if(mNMainView.checkifShouldZoom(p)){
						mHandler.removeCallbacks(centerfortrack);
						centerfortrack.setPoint(p);
						mHandler.post(centerfortrack);
					}
					else{
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								overlayView.getTrackPinView().setPoint(p);
								// Scale 1, zero offsets and an identity matrix move only the pin,
								// not the map.
								overlayView.multiTouchEvent(0, 0, 1, 0, 0, new Matrix());
							}
						});
						
					}
						
				}

				String verticalName ="";
				// Unknown segments are labelled and get arrows like lifts, but they take the
				// run-difficulty icon from the final else.
				if(ts.getType()==TrackSegment.SegmentType.Ascent|| ts.getType()==TrackSegment.SegmentType.Unknown){
					verticalName  = mActivity.getString(R.string.lift);
				}else if(ts.getType()==TrackSegment.SegmentType.Descent){
					verticalName = mActivity.getString(R.string.run);
				} else  if(ts.getType()==TrackSegment.SegmentType.Horizontal){
					verticalName = "Flat";
				} else  if(ts.getType()==TrackSegment.SegmentType.Stop){
					verticalName = mActivity.getString(R.string.stop);
				}


				int difficulty = ts.getDifficulty();

				int n;
				if (ts.getType() == TrackSegment.SegmentType.Ascent) {
					// A lift with no map object info gets the gray icon, otherwise the blue one.
					if (ts.getListOfMapObjectInfo().size() == 0) n =R.drawable.lift_gray;
					else n =R.drawable.lift_blue;
				} else if (ts.getType() == TrackSegment.SegmentType.Descent ) {
					 n = Utils.getIconForRunDifficulty(difficulty);
				}  else if (ts.getType()==TrackSegment.SegmentType.Horizontal) {
					n = Utils.getIconForFlatDifficulty(difficulty);				
				} else if(ts.getType()==TrackSegment.SegmentType.Stop){
					n =  R.drawable.ski_stop_coffee;
				} else {
					 n = Utils.getIconForRunDifficulty(difficulty);
				}
				TrackInfoData t = (TrackInfoData)hm.get("key_TotalDuration");
				SpannableStringBuilder ss  = Utils.formatSKITime(mActivity, t, 15, 10);

				TextView liftOrRun = (TextView)mActivity.findViewById(R.id.liftOrRun);
				liftOrRun.setText(verticalName);

				TextView title = (TextView)mActivity.findViewById(R.id.title);
				title.setText(verticalName);

				TextView distance = (TextView)mActivity.findViewById(R.id.distance);
				TrackInfoData tid = (TrackInfoData) hm.get("key_Total_Distance");
				distance.setText(Utils.getValidDataOf(tid,TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));

				TextView distance2 = (TextView)mActivity.findViewById(R.id.distance2);

				// Stop and Unknown segments fall through to the ascents key in getVerticalKey.
				tid = (TrackInfoData) hm.get(getVerticalKey(ts.getType()));
				distance2.setText(Utils.getValidDataOf(tid,TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));


				ImageView liftIcon = (ImageView)mActivity.findViewById(R.id.liftIcon);
				liftIcon.setImageResource(n);

				ImageView im1 = (ImageView)mActivity.findViewById(R.id.arrow_pb);
				
				switch (ts.getType()) {
				
				case Ascent:
				case Unknown:
					im1.setRotation(-135);

					break;
				case Horizontal:
					im1.setRotation(-90);

					break;
				default:
					im1.setRotation(-45);

					break;
				}
				im1 = (ImageView)mActivity.findViewById(R.id.arrow_pb2);
				switch (ts.getType()) {
				
				case Ascent:
				case Unknown:
					im1.setRotation(180);

					break;
				default:
					im1.setRotation(0);

					break;
				}
				TextView time = (TextView)mActivity.findViewById(R.id.time);
				time.setText(ss);



			}
		}
	}

	/**
	 * Only Horizontal and Descent have their own keys; every other type, including Stop and
	 * Unknown, maps to the ascents key.
	 */
	public String getVerticalKey(TrackSegment.SegmentType s){
		String ret;
		switch (s) {
		case Horizontal:
			ret = "key_FlatVertical";
			break;
		case Descent:
			ret = "key_DescentsVertical";
			break;

		default:
			ret = "key_AscentsVertical";
			break;
			
		}
		return ret;
	}

	
	

	@Override
	public void onRouteStart() {
		mActivity.findViewById(R.id.route_taporsearch_layout).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.skiroute_ll).setVisibility(View.GONE);
		mNMainView.mEditRouteController.setRouteButtonActive(true);
	}

	@Override
	public void onRouteStop() {
		showTrackConsoleSki();
		mNMainView.mEditRouteController.setRouteButtonActive(false);
	}

	@Override
	public void onFirstSelected() {
		if(!routeButton.isSelected()){			
			routeButton.setRouteState(2);
		}
		SegmentController skiRouteSelector = (SegmentController)mActivity.findViewById(R.id.difficultyController);				
		skiRouteSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {					
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.easyDifficulty:
					FlurryAgent.logEvent( " Route - Easy button pressed");
					SkiRouteManager.getInstance().setDifficultyLevel(0, overlayView);
					break;
					
				case R.id.mediumDifficulty:
					FlurryAgent.logEvent("Route - Medium button pressed");
					SkiRouteManager.getInstance().setDifficultyLevel(1, overlayView);
					break;
					
				case R.id.hardDifficulty:	
					FlurryAgent.logEvent( "Route - Difficult button pressed");
					SkiRouteManager.getInstance().setDifficultyLevel(2, overlayView);
					break;
					

				default:
					break;
				}
			}
		});
		if(isRouteConsoleShownInSki){
			Utils.setViewVisibility(mActivity, R.id.route_taporsearch_layout, View.INVISIBLE);
			Utils.setViewVisibility(mActivity, R.id.skiroute_ll, View.VISIBLE);
			Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.VISIBLE);
		}
		Utils.setViewOnClickListener(mActivity, R.id.otherLoc, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SkiRouteManager.getInstance().setSecondPointSelectable(true);
				FlurryAgent.logEvent( " Route - Other Location button pressed");
				Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.GONE);
			}
		});
		// The second-input layout is shown whether or not the ski route console is shown.
		Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.VISIBLE);
		Utils.setViewOnClickListener(mActivity, R.id.gpsLoc, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					
					NLocationManager loc = NLocationManager.getInstance();
					if(!loc.isEnabled()){
						Utils.showGpsDisabledAlert(mActivity);
					}else{
						// A last GPS point at (0,0) is treated as no fix and gets the same alert
						// as disabled GPS.
						if(loc.getLastGpsPoint().equals(0,0)){
							Utils.showGpsDisabledAlert(mActivity);	
						}else{
							FlurryAgent.logEvent( " Route - Current Position button pressed");
							Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.GONE);
							SkiRouteManager.getInstance().setSecondPoint(new NavGeoPoint(loc.getLastGpsPoint().x,loc.getLastGpsPoint().y), overlayView);
						}
					}

				} catch (Exception e) {
					Log.e(TAG, "Can't get the location manager");
				}				
			}
		});
	}

	@Override
	public void onSecondSelectionError() {
		if(SkiRouteManager.getInstance().getCurrentState()!= 5){
			Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.VISIBLE);
		}
		// Drops the pending flurryRunnable from onCalculationError if it has not run yet, so the
		// two "not available" events are not both logged.
		mHandler.removeCallbacks(flurryRunnable);
		FlurryAgent.logEvent("149. Route - route not available");
	}

	@Override
	public void onCalculationError() {
		// No dialog is shown on a finishing activity, but the delayed event and the difficulty
		// reset below still run.
		if(!mActivity.isFinishing()) {
			final AlertDialog ad = Utils.buildErrorForMessage(mActivity, mActivity.getString(R.string.error) ,  mActivity.getString(R.string.norouteavailable));
			ad.setButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ad.dismiss();
               
				}
			});
			ad.show();
		}
		// Posted with a delay so that onSecondSelectionError can still cancel it with
		// removeCallbacks. In that case only event 149 is logged, not 148.
		mHandler.postDelayed(flurryRunnable, 200);

		
		// Re-checks the segment that matches the current level, using the same 0/1/2 mapping as
		// the listener in onFirstSelected. If the checked id changes, that listener runs and logs
		// and sets the level again.
		int currentDifficulty = SkiRouteManager.getInstance().getDifficultyLevel();

		switch (currentDifficulty) {
		case 0:
			((SegmentController)mActivity.findViewById(R.id.difficultyController)).check(R.id.easyDifficulty);
			break;
		case 1:
			((SegmentController)mActivity.findViewById(R.id.difficultyController)).check(R.id.mediumDifficulty);
			break;
		case 2:
			((SegmentController)mActivity.findViewById(R.id.difficultyController)).check(R.id.hardDifficulty);
			break;
		default:
			break;
		}

	}

	@Override
	public void onRouteCalculated(Vector<Vector<NavGeoPoint>> points) {
		Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.GONE);
		if( points != null){
			// The bounding box starts inverted so that the first point sets all four edges.
			int llx = Integer.MAX_VALUE;
			int lly = Integer.MAX_VALUE;
			int tprx = Integer.MIN_VALUE;
			int tpry = Integer.MIN_VALUE;
			
			for(int i= 0; i<points.size(); i++){
				for(int j= 0; j<points.elementAt(i).size(); j++){
					NavGeoPoint p = points.elementAt(i).elementAt(j);
					int x = (int)p.getX();
					int y = (int)p.getY();
					
					if(x < llx){
						llx = x;
					}
					if(x > tprx){
						tprx = x;
					}
					if(y<lly){
						lly = y;
					}
					if(y>tpry){
						tpry = y;
					}
				}			
			}
			// Midpoint is written as low plus half the span rather than (low+high)/2, so the sum
			// of two large coordinates cannot overflow. For x from 1000 to 3000 this gives 2000
			// and a half-span of 1000.
			int x = llx+(tprx-llx)/2;
			int y = lly+(tpry-lly)/2;
			int greatestXDiff = Math.abs(x-llx);
			int greatestYDiff = Math.abs(y-lly);
			
			// Zoom is six times the larger half-span over mapSide, e.g. a half-span of 1000 with
			// mapSide 500 gives 12. Values above 41.336 are replaced by 31.007 and the static flag
			// records that the zoom was capped.
			float mpp = 6.0f*Math.max(greatestXDiff, greatestYDiff)/mapSide;
			final float maxRoutePixel = 41.336f;
			
			if(mpp>maxRoutePixel){ 
				// cap the zoom for very long routes
				mpp = 31.007f;
				restrictingAutoMapZooming = true;
				Log.i(TAG, "Set restricted zoom factor");
			}
			else{
				restrictingAutoMapZooming = false;
			}

			final AutoZoomInfo fazi = new AutoZoomInfo();
			fazi.p = new Point (x,y);
			fazi.zoom = mpp;
			
			// Centering is delayed 300 ms and reads fazi later, which is why fazi is final.
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mNMainView.setCenterForAutozoom(fazi, true,0);
					
				}
			}, 300);
			
			
			// Picks the middle point of the middle polyline, e.g. five polylines of nine points
			// gives element 4 of polyline 2. An empty outer or inner vector leaves point null, and
			// no distance is loaded.
			NavGeoPoint point = null;
			int psize = points.size();
			if(psize > 0){
				int psizemezzi = psize/2;
				int ppsize = points.elementAt(psizemezzi).size();
				if(ppsize > 0){
					int ppsizemezzi = ppsize/2;
					point = points.elementAt(psizemezzi).elementAt(ppsizemezzi);
				}
			}
			if(point != null){			
				Point src= new Point((int)point.getX(), (int)point.getY());

				overlayView.loadDistanceBetweenRoutePins(src, true);
			}
		}		
	}



	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The binder is assumed to come from TrackService.
		mTrackService = ((TrackService.TrackServiceBinder)service).getService();
		skiOnServiceConnected(false);

	}
	private TrackItem mActiveTrackItem;
	private int trackID;


	private boolean trackIsRecoding;


	/**
	 * With forSave, the item is built off the UI thread and doAfterTrack runs in onPostExecute
	 * after it. Otherwise both run synchronously and doAfterTrack runs at the end.
	 */
	private void skiOnServiceConnected(boolean forSave){
		skiTrack = mTrackService.getSkiTrack();
		mActiveTrackItem = null;
		if(skiTrack != null){
			// A ski track from the service means recording is in progress, so the graph button is
			// shown.
			trackIsRecoding = true;
			skiGraphButton.setVisibility(View.VISIBLE);
			mActiveTrackItem = skiTrack.getTrack();
			trackButton.setTrackState(2);
		} else{
			trackIsRecoding = false;
			final SavedData sd = new SavedData("NavSkiEUFree");
			trackID = sd.trackID;
			// Only a positive stored trackID leads to building an item.
			if(trackID > 0){
				if(forSave){
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void ...params ) {
							 buildGenaricItem(sd);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							doAfterTrack();
						}

					}.execute();

				}
				else{
					buildGenaricItem(sd);
				}
			}
			removeSelectionFromTrackButton();
			trackButton.setTrackState(0);
		}

		if(routeButton.isSelected()){
			routeButton.setRouteState(2);
			showRouteConsoleSki();
		}

		if(!forSave)
			doAfterTrack();

	}
	
	
	/**
	 * A single instance is reused so that removeCallbacks can cancel the previous pending
	 * centering.
	 */
	private CenterTrackRunnable centerfortrack = new CenterTrackRunnable();

	
	protected static MapInfos extents;


	private int maxSide;
	private int mapSide;
	private int offset;

	

	Runnable flurryRunnable = new Runnable() {
		
		@Override
		public void run() {
			FlurryAgent.logEvent("148. Route - route not available");
			
		}
	};

}
