package it.brinotor;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.flurry.android.FlurryAgent;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.geoViews.BlinkingView;
import it.brinotor.map.AutoZoomInfo;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.SkiRouteManager;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.TrackGraphSource;
import it.brinotor.track.XYPlotHCS;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navtrack.Track;
import galberio.navtrack.TrackGraph;
import galberio.navtrack.TrackPoint;

/**
 * Map screen behaviour used by the main activity: handling results for user objects, the ski track
 * playback plots and the water-level attention popup.
 */
public class CommonBase implements View.OnClickListener, SkiRouteManager.RouteStatesListener, ServiceConnection, XYPlotHCS.SampleChangedListener,  NavBasemapsDownloader.OnDownloadBasemapListener, GetTokenInterface, RouteManager.OnRouteModeChangedListener{
   

	protected static MapInfos extents;
	private SimpleXYSeries altitudeSeries, speedSeries;
	private CheckBox attentionButton;
	private TrackItem mActiveTrackItem;
	private PopupWindow attentionWindow; 
	private ChartSelectorHandler chartSelectorHandler;
	private boolean shouldShowAttention = false;
	private Runnable delayedShowAction;
	private Handler delayedHandler;
	public SettingsData settingsData;
	private SkiTrack skiTrack;
	private int mapSide;
	private int offset;
	private boolean playbackMode = false;
     
    
	protected NMapView mapview = null; // Map View
	protected NOverlayView overlayView;

	protected Activity mActivity; 
	protected NMainView mNMainView;

	
	/**
	 * Returns null when there is no fix or the location manager throws.
	 */
	private Location getLocation(){
		Location l = null;
		try {
			l = NLocationManager.getInstance().getLastGpsLocation();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return l;
	}
	
	/**
	 * Missing coordinate extras default to -1. The blink runs only when the intent asks for it and
	 * a blinker exists. The balloon is hidden and the map redrawn either way.
	 */
	private void deleteUgcObject(Intent data){
		if (data != null){
			boolean blink = data.getBooleanExtra("blink", false);
			int x = data.getIntExtra("blinkX", -1);
			int y = data.getIntExtra("blinkY", -1);
			String url = data.getStringExtra("url");
			final UgcNetManager instance = UgcNetManager.getInstance();
			instance.deleteUgcObject(x, y, url, getUploadUgcDataCallback());
			
			if (blink && overlayView.blinker != null) {
				overlayView.blinker.setXY(x, y);
				overlayView.blinker.start(3, BlinkingView.BlinkColor.RED);
			}
			mNMainView.getOverlayView().hideBaloon();
			mapview.refreshMap();
		}
	}
	
	private void undeleteUgcObject(Intent data) {
		if (data != null) {
			int x = data.getIntExtra("blinkX", -1);
			int y = data.getIntExtra("blinkY", -1);
			String url = data.getStringExtra("url");
			final UgcNetManager instance = UgcNetManager.getInstance();
			// The forced-discard flag is set before the request, as in the move, add and edit
			// paths.
			instance.setForceDiscardUpdate(true);
			instance.undeleteUgcObject(x, y, url, getUploadUgcDataCallback());
			if (overlayView.blinker != null) {
				overlayView.blinker.setXY(x, y);
				overlayView.blinker.start(3, BlinkingView.BlinkColor.GREEN);
			}
			mNMainView.getOverlayView().hideBaloon();
		}
	}
	
	private void moveUgcObject_(Intent data){
		if (data != null) {
			Bundle d = data.getExtras();
			int x = d.getInt("CoordX");
			int y = d.getInt("CoordY");
			String url = d.getString("url");
			String name = d.getString("title");
			// The apply button carries the object's url as its tag.
			Button apply = (Button) mActivity.findViewById(R.id.apply);	
			apply.setTag(url);
			UgcNetManager.getInstance().setForceDiscardUpdate(true);
			mNMainView.getOverlayView().toggleUGCComponents(x,y,url,name);
			mNMainView.setCenterNA(new Point(x,y));
			try {
				// Auto-centre is turned off after centring on the object, so the map stays on it.
				NLocationManager.getInstance().setAutoCenter(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void addUgcObject(Intent data){
		if(data != null){
			UgcNetManager instance = UgcNetManager.getInstance();
			instance.setForceDiscardUpdate(true);
			
			int x = data.getIntExtra("x", -1);
			int y = data.getIntExtra("y", -1);
			String url = data.getStringExtra("url");
			String addData = data.getStringExtra("data");
			
			instance.addUgcObject(x, y, url, addData, getUploadUgcDataCallback());
			ugcBlinker(data, BlinkingView.BlinkColor.GREEN);
		}
	}
	
	/**
	 * An edit goes through the same addUgcObject call as an add; only the blink colour differs.
	 */
	private void editUgcObject(Intent data){
		if(data != null){
			UgcNetManager instance = UgcNetManager.getInstance();
			instance.setForceDiscardUpdate(true);
			
			int x = data.getIntExtra("x", -1);
			int y = data.getIntExtra("y", -1);
			String url = data.getStringExtra("url");
			String addData = data.getStringExtra("data");
			
			instance.addUgcObject(x, y, url, addData, getUploadUgcDataCallback());
			ugcBlinker(data, BlinkingView.BlinkColor.BLUE);
		}
	}
	
	/**
	 * The blink is skipped when either coordinate is missing (-1) or there is no blinker.
	 */
	private void ugcBlinker(final Intent data, final BlinkingView.BlinkColor color){
		int x = data.getIntExtra("x", -1);
		int y = data.getIntExtra("y", -1);
		if(x != -1 && y != -1 && overlayView.blinker != null){
			overlayView.blinker.setXY(x, y);
			overlayView.blinker.start(3, color);
		}
	}


	public void onNewIntent(Intent intent) {
		handleIntent(intent);
	}
	
	/**
	 * Playback flags are set before the layout changes, and the graph data is loaded on a separate
	 * PlaybackTrackLoader thread.
	 */
	private void manageSkiPlaybackInterface(final int idItem){//here start the track plot reading from the database
		playbackMode = true;
		mNMainView.setIsPlayback(true);
		FlurryAgent.logEvent("62. Playback - Time spent using playback",true);
		final RelativeLayout ll = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
		toggleButtons(ll,View.GONE,3);
		final View view = LayoutInflater.from(mActivity).inflate(R.layout.playbacktoplabel, null);
		
		View zoomdown = view.findViewById(R.id.zoomdown);
		View zoomup = view.findViewById(R.id.zoomup);
		
		zoomdown.setOnClickListener(mNMainView);
		zoomup.setOnClickListener(mNMainView);

		// The label stays invisible while it is added and configured, and is shown once the track
		// item is resolved.
		view.setVisibility(View.INVISIBLE);
		ll.addView(view);
		final RadioGroup g = (RadioGroup)view.findViewById(R.id.radiogroup);
		g.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radio_speed) {
					mActivity.findViewById(R.id.speedPlot).setVisibility(View.VISIBLE);
					mActivity.findViewById(R.id.altitudePlot).setVisibility(View.GONE);
					FlurryAgent.logEvent("Playback - Speed button pressed");
				} else {
					mActivity.findViewById(R.id.speedPlot).setVisibility(View.GONE);
					mActivity.findViewById(R.id.altitudePlot).setVisibility(View.VISIBLE);
					FlurryAgent.logEvent(" Playback - Altitude button pressed");
				}
					
			}
			
		});
		// Checking the radio button after its listener is set runs the listener, so the altitude
		// plot starts visible and the speed plot hidden.
		g.check(R.id.radio_altitude);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		/** get the playback track from the cache, or build it from its id **/
		mActiveTrackItem = BrinotorApplication.getTrackCacheManager().getTrackItem(idItem);
		// The cached item is used only when it exists and has a track; otherwise it is rebuilt
		// from the id and put into the cache under that id.
		if (mActiveTrackItem == null || mActiveTrackItem.getTrack() == null) {
			mActiveTrackItem = (TrackItem) Utils.buildGenericItemFromId(mActivity, idItem);
		BrinotorApplication.getTrackCacheManager().addTrackItemToCache(idItem, mActiveTrackItem);
		}
		view.setVisibility(View.VISIBLE);
		if(mActivity != null)
		((new PlaybackTrackLoader())).start();		
	}
		
	/**
	 * With an empty vector the sentinels come back unchanged: MAX_VALUE for the minimums and
	 * MIN_VALUE for the maximums.
	 */
	private Hashtable<String, Integer> getMinMaxValue(Vector<TrackPoint> points) {
		int minx = Integer.MAX_VALUE;
		int miny = Integer.MAX_VALUE;
		int maxx = Integer.MIN_VALUE;
		int maxy = Integer.MIN_VALUE;
		Hashtable<String, Integer> values = new Hashtable<String, Integer>();
		for (int i = 0; i < points.size(); i++) {
			TrackPoint point = points.get(i);
			minx = Math.min(minx, point.getX());
			miny = Math.min(miny, point.getY());
			maxx = Math.max(maxx, point.getX());
			maxy = Math.max(maxy, point.getY());
		}
		values.put("minx", minx);
		values.put("miny", miny);
		values.put("maxx", maxx);
		values.put("maxy", maxy);
		return values;
	}
	
	private AutoZoomInfo findAutoZoomForTrack(Track t) {
		Vector<TrackPoint> points = new Vector<TrackPoint>();
		// The point vector is filled by the track call rather than returned.
		t.retrieveTrackWithNtfFormat(points);
		
		Hashtable<String, Integer> values = getMinMaxValue(points);
		int minx = values.get("minx");
		int miny = values.get("miny");
		int maxx = values.get("maxx");
		int maxy = values.get("maxy");
		// Zoom is four times the larger of the two spans divided by mapSide, as a float; a span of
		// 1000 on a mapSide of 500 gives 8.0. If every point is the same, both spans are 0 and the
		// zoom is 0.
		float mpp = 4.0f * Math.max(Math.abs(minx - maxx), Math.abs(miny - maxy)) / mapSide;
		AutoZoomInfo azi = new AutoZoomInfo();
		// The centre is taken as half the span added to the minimum rather than (min + max) / 2,
		// so large coordinates cannot overflow int; min 100 and max 300 give 200.
		azi.p = new Point((maxx - minx) / 2 + minx, (maxy - miny) / 2 + miny);
		azi.zoom = mpp;
		return azi;
	}
	
	/**
	 * The listener callbacks draw the plots. Speed samples are calculated before altitude samples.
	 * The altitude plot is updated only when adjustPlots is true.
	 */
	private void updatePlotInfos(final boolean adjustPlots,
			final SettingsData settings, final XYPlotHCS speedPlot,
			final XYPlotHCS altitudePlot, long stt) {
		final long startTrackTime = stt;
		
		TrackGraphSource trackGraphSource = new TrackGraphSource(skiTrack, new TrackGraphSource.TrackGraphSourceDataListener() {
			
			@Override
			public void speedData(Number[] speedSamplesTimeNumber,
					Number[] speedSamplesNumber, final TrackGraph speedGraphSource) {
				// Reading the first and last elements needs at least one sample in the array.
				final long firstValue = speedSamplesTimeNumber[0].longValue();
				final long lastVal = speedSamplesTimeNumber[speedSamplesTimeNumber.length - 1]
						.longValue();

				if (adjustPlots) {
					speedPlot.setDomainBoundaries(firstValue, lastVal, BoundaryMode.FIXED);
					speedPlot.setRangeBoundaries(0.0, speedGraphSource.getMaxYSample().getY(), BoundaryMode.FIXED);
				}
				updateSpeedPlot(lastVal, speedGraphSource.getMaxYSample().getY(), startTrackTime, speedPlot, speedSamplesTimeNumber, speedSamplesNumber);
			}
			
			@Override
			public void altitudeData(Number[] altitudeSamplesTimeNumber,
					Number[] altitudeSamplesNumber, final TrackGraph altitudeGraphSource) {
				final long firstValue = altitudeSamplesTimeNumber[0].longValue();
				final long lastVal = altitudeSamplesTimeNumber[altitudeSamplesTimeNumber.length - 1]
						.longValue();
				if (adjustPlots) {
					altitudePlot.setDomainBoundaries(firstValue, lastVal, BoundaryMode.FIXED);
					altitudePlot.setRangeBoundaries(altitudeGraphSource.getMinYSample().getY(), altitudeGraphSource.getMaxYSample().getY(), BoundaryMode.FIXED);
					updateAltitudePlot(lastVal, altitudeGraphSource.getMinYSample().getY(), altitudeGraphSource.getMaxYSample().getY(), startTrackTime, altitudePlot, altitudeSamplesTimeNumber, altitudeSamplesNumber);
				}
			}
		});
		
		trackGraphSource.calculateSpeedSample();
		trackGraphSource.calculateAltitudeSample();		
	}
	
	private void updateAltitudePlot(long time, double minAltitude, double maxAltitude, long startTrackTime, XYPlotHCS altitudePlot, Number[] altitudeSamplesTimeNumber, Number[] altitudeSamplesNumber) {

		// 3 * 60 * 1000 is 180000 ms, three minutes. Only a longer track stretches the domain from
		// start to time; a shorter one keeps the domain it already has.
		if (time > startTrackTime + (3 * 60 * 1000)) {
			altitudePlot.setDomainBoundaries(startTrackTime, time, BoundaryMode.FIXED);
		}
		altitudePlot.setRangeBoundaries(minAltitude, maxAltitude, BoundaryMode.FIXED);

		if (altitudeSeries != null) {
			// The old series is removed before a new one is built, so repeated refreshes replace
			// the curve instead of stacking copies.
			altitudePlot.removeSeries(altitudeSeries);
		}

		refreshAltitudePlot(altitudeSamplesTimeNumber, altitudeSamplesNumber,
				settingsData, altitudePlot);

	}
	
	private void refreshAltitudePlot(Number[] timeSamplesNumber,
			Number[] altitudeSamplesNumber, SettingsData settings, XYPlotHCS altitudePlot) {

		if (timeSamplesNumber != null && altitudeSamplesNumber != null) {

			altitudeSeries = new SimpleXYSeries(Arrays
					.asList(timeSamplesNumber), Arrays
					.asList(altitudeSamplesNumber), "");

			LineAndPointFormatter formatter = new LineAndPointFormatter(
					Color.rgb(2, 115, 225), Color.TRANSPARENT,
					Color.rgb(2, 115, 225));

			Paint lineFill = new Paint();
			lineFill.setAlpha(220);

			final float scale = mActivity.getResources().getDisplayMetrics().density;
			// The fill fades from the line colour to transparent over 200 dp, scaled by screen
			// density; the speed plot uses the same fade.
			lineFill.setShader(new LinearGradient(0, 0, 0, 200 * scale, Color
					.rgb(2, 115, 225), Color.TRANSPARENT, Shader.TileMode.MIRROR));

			Paint linePaint = new Paint();
			linePaint.setColor(Color.rgb(2, 115, 225));
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setAntiAlias(true);
			linePaint.setStrokeJoin(Paint.Join.ROUND);
			linePaint.setStrokeWidth(4 * scale);
			formatter.setLinePaint(linePaint);

			formatter.setFillPaint(lineFill);

			altitudePlot.setCurrentSamples(altitudeSamplesNumber, timeSamplesNumber, 0);
			altitudePlot.addSeries(altitudeSeries, formatter);

			altitudePlot.redraw();
		}
	}
	
	private void updateSpeedPlot(long time, double currentMaxSpeed, long startTrackTime, XYPlotHCS speedPlot, Number[] speedSamplesTimeNumber, Number[] speedSamplesNumber) {

		if (time > startTrackTime + (3 * 60 * 1000)) {
			speedPlot.setDomainBoundaries(startTrackTime, time, BoundaryMode.FIXED);
		}
		// A maximum speed of 0 would give a range of zero height, so the previous range is kept
		// instead.
		if (currentMaxSpeed != 0)
			speedPlot.setRangeBoundaries(0.0, currentMaxSpeed, BoundaryMode.FIXED);

		if (speedSeries != null) {
			speedPlot.removeSeries(speedSeries);
		}

		refreshSpeedPlot(speedSamplesTimeNumber, speedSamplesNumber,
				settingsData, speedPlot);

	}
	
	private void refreshSpeedPlot(Number[] timeSpeedSamplesNumber, Number[] speedSamplesNumber,
			SettingsData settings, XYPlotHCS speedPlot) {

		if (speedSamplesNumber != null && timeSpeedSamplesNumber != null) {

			speedSeries = new SimpleXYSeries(Arrays
					.asList(timeSpeedSamplesNumber), Arrays
					.asList(speedSamplesNumber), "");

			LineAndPointFormatter formatter = new LineAndPointFormatter(
					Color.rgb(200, 6, 9), Color.TRANSPARENT,
					Color.rgb(200, 6, 9));

			Paint lineFill = new Paint();
			lineFill.setAlpha(220);

			final float scale = mActivity.getResources().getDisplayMetrics().density;
			lineFill.setShader(new LinearGradient(0, 0, 0, 200 * scale, Color
					.rgb(200, 6, 9), Color.TRANSPARENT, Shader.TileMode.MIRROR));

			Paint linePaint = new Paint();
			linePaint.setColor(Color.rgb(200, 6, 9));
			linePaint.setAntiAlias(true);
			linePaint.setStrokeJoin(Paint.Join.ROUND);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(4 * scale);
			formatter.setLinePaint(linePaint);

			formatter.setFillPaint(lineFill);

			speedPlot.setCurrentSamples(speedSamplesNumber, timeSpeedSamplesNumber, 1);
			speedPlot.addSeries(speedSeries, formatter);

			speedPlot.redraw();
		}
	}

	private void handleUpdate() {
		Point center = new Point();
		// The update check is centred on the shared static map extents.
		center.x=extents.getCenterX();
		center.y=extents.getCenterY();
		chartSelectorHandler.initiateSilentUpdateCheck(center);
	}

	/**
	 * This toggles the popup: an open one is dismissed, otherwise a new one opens unless the
	 * activity is finishing. Opening it clears shouldShowAttention, so the automatic show happens
	 * once.
	 */
	private void handleAttentionButton() {
		attentionButton.setChecked(false);
		if (attentionWindow != null) {
			attentionWindow.dismiss();
			attentionWindow=null;
		}
		else
		if(!mActivity.isFinishing()){
			
			RelativeLayout main = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
			View contentView = LayoutInflater.from(mActivity).inflate(R.layout.popup_attention_layout, null, false);
			TextView contentText = (TextView) contentView.findViewById(R.id.popup_attention_text);
			attentionWindow = new PopupWindow(contentView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, false);
			attentionWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Right);
			attentionWindow.setOutsideTouchable(true);
			attentionWindow.setBackgroundDrawable(new BitmapDrawable());
			View.OnTouchListener touchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					int xPosition = (int) event.getRawX();
					int yPosition = (int) event.getRawY();
					Rect buttonRect = new Rect();
					attentionButton.getGlobalVisibleRect(buttonRect);
					// Touches on the attention button itself are ignored here because its own
					// click toggles the popup; closing here as well would let that click open it
					// again. Returning true consumes every touch.
					if (!buttonRect.contains(xPosition, yPosition) && (event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_DOWN)) {
						attentionWindow.dismiss();
						attentionWindow=null;
					}
					return true;
				}
			};
			attentionWindow.setTouchInterceptor(touchListener);
			
			SettingsData settings = SettingsData.getInstance(mActivity);
			int waterLevel=settings.waterLevel;
			int unitValue=settings.depthUnits;
			String depthUnits=SettingsData.getShortDepthUnits(unitValue);

			CharSequence attentionText = mActivity.getText(R.string.water_level_attention);
			String attention=attentionText.toString().toUpperCase(Locale.getDefault());
			contentText.setText(attention +" "+ waterLevel+" "+depthUnits);
			int offset=calculateOffsetFromBottomForAttentionPopup();
			attentionWindow.showAtLocation(main, Gravity.BOTTOM|Gravity.RIGHT, 0, offset);
			shouldShowAttention = false;
		}
		
	}
	private int calculateOffsetFromBottomForAttentionPopup() {
		Rect rc = new Rect();
		attentionButton.getWindowVisibleDisplayFrame(rc);
		int[] xy=new int[2];
		attentionButton.getLocationInWindow(xy);
		int bottomScreen=rc.bottom;
		// The offset runs from the bottom of the visible frame to the top of the button, so the
		// popup sits right above it; a bottom of 1920 and a button top of 1700 give 220.
		int offset=(bottomScreen - xy[1]);
		
		return offset;
	}
	
	private void checkAttention() {
		SettingsData settings = SettingsData.getInstance(mActivity);
		float waterLevel=settings.waterLevel;
		NMainView.MODE currentMode = mNMainView.getCurrentMode();
		// Outside normal and download/install modes the button is hidden and nothing else runs.
		if (currentMode != NMainView.MODE.NORMAL_MODE && currentMode != NMainView.MODE.DOWNLOAD_INSTALL){
			attentionButton.setVisibility(View.GONE);
			return;
		}
		// A button left INVISIBLE is not touched by this check.
		if (attentionButton == null || attentionButton.getVisibility() == View.INVISIBLE) return;
		if (waterLevel > 0) {
			attentionButton.setVisibility(View.VISIBLE);
			
			// In download/install mode the button is shown, but the popup opens only when an
			// automatic show is pending.
			if (currentMode == NMainView.MODE.DOWNLOAD_INSTALL && !shouldShowAttention) return;
				
			if (attentionWindow == null) { // when attention popup is not shown yet
				if (shouldShowAttention) {
					delayedHandler = new Handler();
					delayedShowAction = new Runnable(){
						@Override
						public void run() {
							handleAttentionButton();
						}
				    };

					Animation anim = AnimationUtils.loadAnimation(mActivity, R.anim.attention_bounce);
					Animation.AnimationListener animationListener = new Animation.AnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							attentionButton.clearAnimation();
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					};
					anim.setAnimationListener(animationListener);
					attentionButton.startAnimation(anim);
					// The popup opens 1000 ms after the bounce animation starts.
					delayedHandler.postDelayed(delayedShowAction, 1000);
				}
			} else {
				if (attentionWindow != null){//attention popup already open: reposition it
					updateAttention();
				}

			}
		} else if (waterLevel <= 0){
			attentionButton.setVisibility(View.GONE);
			if (attentionWindow != null){
				handleAttentionButton(); //close attention View
			}
		}
	}
	
	/**
	 * A PopupWindow is moved here by dismissing it and showing it again at a new offset.
	 * attentionWindow must not be null.
	 */
	private void updateAttention(){
		attentionWindow.dismiss();
		RelativeLayout main = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
		int offset=calculateOffsetFromBottomForAttentionPopup();
		attentionWindow.showAtLocation(main, Gravity.BOTTOM|Gravity.RIGHT, 0, offset);
	}   
   
}
