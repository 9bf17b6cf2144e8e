/*
 * Shows one ski track: either the track that TrackService is recording now, or an archived one
 * whose database id arrives as the "dbId" extra. onResume starts and binds TrackService.
 * onServiceConnected then runs skiTrackLoader, which picks the track off the UI thread and posts
 * UI work that fills the stat bars and dialogs, sets up the speed and altitude plots and shows an
 * editable track name. For a live track, local broadcasts "update_data" and "update_plot" refresh
 * the stats and plots, and plot samples come back through the speedData and altitudeData
 * callbacks. Back, rename, delete, share and playback either leave the screen with a result code
 * or open another activity.
 */
package it.brinotor.track;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.flurry.android.FlurryAgent;

import it.brinotor.quickInfo.TrackDetailsActivity;
import it.brinotor.BrinotorApplication;
import it.brinotor.PlaybackMainActivity;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.hd.TranslucentContentManager;
import it.brinotor.map.SavedData;
import it.brinotor.menu.MenuCommand;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.quickInfo.ShareActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.widgets.ActionWidgetFactory;
import it.brinotor.widgets.TitleBarHandler;
import it.brinotor.widgets.handset.ActionSheet;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import galberio.navtrack.Track;
import galberio.navtrack.TrackGraph;
import galberio.navtrack.TrackInfoUtility;

public class SkiTrackActivity extends TranslucentActivity implements android.view.View.OnClickListener,
                             ServiceConnection, TrackGraphSource.TrackGraphSourceDataListener {

		
	/**
	 * Analytics event names passed to FlurryAgent.logEvent from onClick and saveTrackName; the
	 * exact text, including any leading space, is the event name that gets recorded.
	 */
	public static final String FLURRY_TRACK_MAP_PRESSED = "Track - Start button pressed"; 
	public static final String FLURRY_TRACK_CAMERA_PRESSED = "Tracking \u2013 Camera button pressed";
	public static final String FLURRY_TRACK_ARCHIVE_PRESSED = "Track - Archive button pressed";
	public static final String FLURRY_TRACK_RESUME_PRESSED = "Tracking - Resume button pressed";
	public static final String FLURRY_TRACK_PAUSE_PRESSED = "Tracking - Pause button pressed";
	public static final String FLURRY_TRACK_DETAILS_PRESSED = "Tracking - Details button pressed";
	public static final String FLURRY_TRACK_SAVE_PRESSED = "Tracking - Save button pressed";
	public static final String FLURRY_TRACK_DELETE_PRESSED = " Tracking - Delete button pressed";
	public static final String FLURRY_TRACK_SHARE_PRESSED = " Tracking - Share button pressed";
	public static final String FLURRY_TRACK_TIMESPENT_PRESSED = "Tracking - Time spent tracking";
	public static final String FLURRY_TRACK_MAX_SPEED_PRESSED = "Track - Max Speed button pressed";
	public static final String FLURRY_TRACK_SKIVERTICAL_PRESSED = "Track - Ski Vertical button pressed";
	public static final String FLURRY_TRACK_SKIDISTANCE_PRESSED = "Track - Ski Distance pressed";
	public static final String FLURRY_TRACK_SKITIME_PRESSED = "Track - Ski Time pressed";
	public static final String FLURRY_TRACK_RUNS_PRESSED = "Track - Runs button pressed";
	public static final String FLURRY_TRACK_ELEVATION_PRESSED = "Track - Elevation pressed";
	
	
	//Archived track message code
	public static final String FLURRY_TRACK_DETAILSPLAYBACK_PRESSED = "Archive Track - Details button pressed";
	public static final String FLURRY_TRACK_DELETEPLAYBACK_PRESSED = "Archive Track - Delete button pressed";
	public static final String FLURRY_TRACK_TRACKNAMEPLAYBACK_PRESSED = " Archive Track \u2013 Track name edited";
	public static final String FLURRY_TRACK_SHAREPLAYBACK_PRESSED = "Archive Track - Share button pressed";
	public static final String FLURRY_TRACK_PLAYBACK_PRESSED = "Archive Track - Playback button pressed";
	
	public static final String TAG = SkiTrackActivity.class.getSimpleName();	
	/**
	 * Result code set by deleteTrack so the calling activity can tell that the track was removed
	 * rather than modified.
	 */
	public static final int TRACK_DELETE = 100;
	
	/**
	 * Title bar helper; it may be null after createHandler, which onCreate and onDestroy check,
	 * while updateGeneralInfos and the loader call it directly.
	 */
	private TitleBarHandler handler = null;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; skiTrackLoader, setPause,
	 * deleteTrack and saveTrackName use it without a null check, so they must run while the
	 * binding is live.
	 */
	private TrackService mTrackService;
	/**
	 * Counts of runs and lift rides. Only skiTrackLoader's archive branch assigns them. When both
	 * are zero, the details and playback actions show an error instead of opening.
	 */
	private int runNum;
	private int liftNum;
	FrameLayout mFrame;
    /**
     * True only when the loader found that the service's current track has this screen's trackId;
     * it switches delete, analytics names, title time and plot touch behaviour between live and
     * archived.
     */
    private boolean isRecording;
    LocalBroadcastManager mBroadcastManager;
    /**
     * Holds the "update_data" and "update_plot" actions; mReceiver is registered with it only in
     * the loader's live-track path.
     */
    private IntentFilter trackFilter;
    private View trackdownbar;	
    private View trackupbar;	
    private ActionSheet actionSheet;
    /**
     * Track shown on screen, assigned on the loader thread; every method that reads it assumes the
     * loader has already run.
     */
    private SkiTrack skiTrack;
    private Intent trackService;
    private Dialog mSpeedDialog;
    private Dialog mVerticalDialog;
    private Dialog mElevationDialog;
    private Dialog mTimeDialog;
    private Dialog mDistanceDialog;
    private Dialog mRunsDialog;
    /**
     * Start time of the track in epoch milliseconds, or -1 until the loader reads it from
     * skiTrack; the plot time labels stay blank while it is negative.
     */
    private long startTrackTime;
    /**
     * Reused by dispatchTouchEvent to hold each plot's on-screen bounds during the hit test.
     */
    private Rect tmpRect = new Rect();
    private XYPlot speedPlot = null;
    private XYPlot altitudePlot = null;
    private XYSeries altitudeSeries = null;
    /**
     * When true, speedData and altitudeData fit the range to the sample extremes and drop the
     * four-minute minimum domain width; updatePlotInfos sets it, and onResume clears it.
     */
    private boolean adjustPlots = false;
    private EditText trackNameET;
    SettingsData settings;
    /**
     * Database id from the "dbId" extra, -1 when absent; a positive value marks the screen as
     * opened from the archive.
     */
    int trackId = -1;
    /**
     * Static camera output Uri handed to Utils.processImage for request code 8 and cleared
     * straight after, whether processing succeeds or not.
     */
    private static Uri picture;
    /**
     * Position passed on to Utils.processImage; both default to 10000 when the intent lacks the
     * extras.
     */
    private int mSavedLastX;
    private int mSavedLastY;
    /**
     * Maps "update_data" to updateGeneralInfos and "update_plot" to updatePlotInfos(true),
     * comparing the action names without regard to case.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {

			// A fresh TrackInfoUtility is made on every broadcast, before either update method
			// uses it.
			trackInfoUtility = new TrackInfoUtility();
			if (intent != null) {
				String actionString = intent.getAction();
				if (actionString.equalsIgnoreCase("update_data")) {
					updateGeneralInfos();
				} else if (actionString.equalsIgnoreCase("update_plot")) {
					updatePlotInfos(true);
				}
			}

		}
	};
    private XYSeries speedSeries = null;
    TrackInfoUtility trackInfoUtility;
    HashMap<String, TrackInfoData> trackInfoData;
    /**
     * Database id of a photo still waiting to be attached to the live track, -1 when none;
     * onActivityResult attaches it at once when the service holds a track, otherwise the loader's
     * second runnable does it later.
     */
    private int idPhoto = -1;
    
    /**
     * Hides the soft keyboard on IME Done; the loader installs it and then replaces it with a
     * second listener on the same field, so the later listener is the one that handles events.
     */
    private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(trackNameET.getWindowToken(), 0);
				handled = true;
			}
			return handled;
		}
	};
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.skitrackmain);
    	
    	startTrackTime = -1;
    	boolean isFromArchive = false;
    	// getInt returns -1 when the extras bundle has no "dbId".
    	trackId = getIntent().getExtras().getInt("dbId", -1);
    	
    	settings = SettingsData.getInstance(this);
    	trackInfoUtility = new TrackInfoUtility();
    	
    	// An archived id is saved through SavedData and marks isFromArchive, which decides below
    	// whether the tablet layout hides any panels.
    	if(trackId > 0) {
			SavedData sd=new SavedData("NavSkiEUFree");
			sd.trackID=trackId;
			sd.doSave();
			isFromArchive = true;
		}
    	// Same 10000 default as the field comments note when the caller sends no position.
    	mSavedLastX=getIntent().getIntExtra("mSavedLastX", 10000);
		mSavedLastY=getIntent().getIntExtra("mSavedLastY", 10000);
    	
    	// The details button is added but kept hidden until updateGeneralInfos sees at least one
    	// run or lift.
    	handler = TitleBarHandler.createHandler(this);
    	if(handler!=null){
	    	handler.setBackButton(getString(R.string.back), this);
	    	handler.setRightButton(getString(R.string.details), this);
	    	handler.hideRightButton();
    	}

    	speedPlot = ((XYPlot) findViewById(R.id.speedPlot));
        speedPlot.setDomainLabel("");
        // Only the array lengths are used: the domain is split into 4 subdivisions and the range
        // into 3.
        Number[] hours = {0,1,2,3};
        Number[] altitude = {0,1,2};
        // Converts dp to pixels; with a density of 2.0, the 5 * scale grid padding is 10 px and
        // the 22 * scale right margin is 44 px.
        float scale = getResources().getDisplayMetrics().density;
        
        speedPlot.setGridPadding(0, 5 * scale, 5 * scale, 0);
        speedPlot.getGraphWidget().setMarginRight(22 * scale);
        speedPlot.setRangeStep(XYStepMode.SUBDIVIDE, altitude.length);
        speedPlot.setDomainStep(XYStepMode.SUBDIVIDE, hours.length);
        boolean is24 = DateFormat.is24HourFormat(this);
        // startTrackTime is still -1 here, so the time labels stay blank; the loader calls
        // setupPlot again once the real start time is known.
        Paint lineFill = setupPlot(speedPlot, this,startTrackTime, is24);
        
        LineAndPointFormatter formatter = new LineAndPointFormatter(Integer.valueOf(0xFFFFFFFF), Integer.valueOf(0xFFFFFFFF), Color.rgb(200, 6, 9), null);
	    formatter.setFillPaint(lineFill);
	    speedPlot.getGraphWidget().setPaddingRight(2);
	    
	    altitudePlot = ((XYPlot) findViewById(R.id.altitudePlot));
	    altitudePlot.getGraphWidget().setMarginRight(22*scale);
	    altitudePlot.setGridPadding(0, 5 * scale, 5 * scale, 0);
	    altitudePlot.setRangeStep(XYStepMode.SUBDIVIDE, altitude.length);
	    altitudePlot.setDomainStep(XYStepMode.SUBDIVIDE, hours.length);
	    
	    DecimalFormat df = new DecimalFormat("0");
	    altitudePlot.setRangeValueFormat(df);
	    
	    
	    lineFill = setupPlot(altitudePlot, this, startTrackTime, is24);
        altitudePlot.setDomainLabel("");
        
        
        // The receiver is not registered yet; the loader registers it only when the track turns
        // out to be the live one.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    	trackFilter = new IntentFilter();
    	trackFilter.addAction("update_data");
    	trackFilter.addAction("update_plot");
    	
        findViewById(R.id.runs_layout).setOnClickListener(this);
        findViewById(R.id.max_speed_layout).setOnClickListener(this);
        trackupbar = findViewById(R.id.trackupbar);
        // On tablets, a live track hides the upper bar and the ski time and distance tiles, and
        // hidden tiles get no click listener; archived tracks show all of them.
        if(!isFromArchive && trackupbar!= null && getResources().getBoolean(R.bool.isTablet))
			trackupbar.setVisibility(View.GONE);
        trackupbar = findViewById(R.id.trackupbar);
        trackdownbar = findViewById(R.id.trackdownbar);
        findViewById(R.id.elevation_layout).setOnClickListener(this);
        View vTime=findViewById(R.id.ski_time_layout);
        if(vTime!=null){
	        if(!isFromArchive && getResources().getBoolean(R.bool.isTablet))
				vTime.setVisibility(View.GONE);
	        else
	        	vTime.setOnClickListener(this);
	        }
        vTime=findViewById(R.id.ski_distance_layout);
        if(vTime!=null){
	        if(!isFromArchive && getResources().getBoolean(R.bool.isTablet))
	        	vTime.setVisibility(View.GONE);
	        else
	        	vTime.setOnClickListener(this);
        }
        findViewById(R.id.ski_vertical_layout).setOnClickListener(this);
        
        // Explicit intent for TrackService, used for startService and bindService in onResume.
        trackService = new Intent(getApplicationContext(), TrackService.class);
        
        
        findViewById(R.id.deleteTrackButton).setOnClickListener(this);
        // Sharing stays disabled until updateGeneralInfos sees a track with more than one valid
        // point.
        findViewById(R.id.trackShare).setEnabled(false);
        // Each stat dialog is built once here, refreshed by updateGeneralInfos and shown by the
        // matching tile in onClick.
        mSpeedDialog = Utils.createSkiTrackSpeedDialog(this);
        mRunsDialog = Utils.createSkiTrackRunsDialog(this);
        mElevationDialog = Utils.createSkiTrackElevationDialog(this);
        mTimeDialog = Utils.createSkiTrackTimeDialog(this);
        mVerticalDialog = Utils.createSkiTrackVerticalDialog(this);
        mDistanceDialog = Utils.createSkiTrackDistanceDialog(this);
        findViewById(R.id.playbackButton).setOnClickListener(this);
        findViewById(R.id.trackShare).setOnClickListener(this);
         
    }
    
    /**
     * Error alert shown when an empty track name is submitted; OK just cancels it.
     */
    private void showEmptyNameAlertDialog(){
		
		AlertDialog.Builder alertS = new AlertDialog.Builder(this);

		alertS.setTitle(getResources().getString(R.string.error));
		alertS.setMessage(getResources().getString(R.string.alert_insert_name));
		alertS.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.cancel();
					}
				});
		alertS.show();
    
    }
    
    /**
     * Error alert shown when a rename is refused because the name is taken or the commit failed.
     */
    private void showTrackNamePresentAlertDialog(){

		AlertDialog.Builder alertS = new AlertDialog.Builder(this);

		alertS.setTitle(getResources().getString(R.string.error));
		alertS.setMessage(getResources().getString(R.string.alert_track_already_exist));
		alertS.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.cancel();
					}
				});
		alertS.show();

	}
    
    /**
     * Three cases. An empty name alerts and restores the field. An unchanged name commits the
     * track again, saves through SavedData and the service, then finishes or sets TRACKMODIFIED. A
     * different name is applied only when Utils.verifyNameForType(this, name, 3) returns false and
     * commitOnDb then succeeds; otherwise the old name is restored and an alert is shown.
     */
    protected void saveTrackName(String name, View tokenHolder, DialogInterface todismiss){
		String originalName = skiTrack.getTrack().getName();
		if (name.length() == 0){
			showEmptyNameAlertDialog();

			if (trackNameET != null){
				trackNameET.setText(skiTrack.getTrack().getName());
			}
		}else{
			TrackItem trackItem = skiTrack.getTrack();
			if (name.toString().equals(trackItem.getName())){
				trackItem.setName(originalName);
				trackItem.commitOnDb(this, false);
				SavedData sd = new SavedData("NavSkiEUFree");
				sd.trackID = trackItem.dbId;
				sd.doSave();
				mTrackService.saveSkiTrack();
				Utils.closeKeyboard(this, tokenHolder.getWindowToken());
				// A non-null dialog argument closes the activity; with null, the result
				// TRACKMODIFIED carrying "markerId" is only set, and the screen stays open.
				if(todismiss != null)
					finish();
				else{
					Bundle b = new Bundle();
					b.putInt("markerId", trackId);
					Intent i = new Intent();
					i.putExtras(b);
					setResult(TrackDetailsActivity.TRACKMODIFIED, i);
				}

			}
			else {
				originalName = skiTrack.getTrack().getName();
				boolean alreadypresent = Utils.verifyNameForType(this, name.toString(), 3);
				boolean done = false;
				if(!alreadypresent){
					skiTrack.getTrack().setName(name.toString());
					// Clearing temp together with the new name before commitOnDb stores the track
					// as a named one.
					skiTrack.getTrack().temp = false;
					done = skiTrack.getTrack().commitOnDb(this, false);
					mTrackService.saveSkiTrack();
					FlurryAgent.logEvent(FLURRY_TRACK_TRACKNAMEPLAYBACK_PRESSED);
				}
				if(done){
					InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(tokenHolder.getWindowToken(), 0);
					if(todismiss!=null)
						finish();
					else{
						Bundle bu = new Bundle();
						bu.putInt("markerId", trackId);
						Intent i = new Intent();
						i.putExtras(bu);
						setResult(TrackDetailsActivity.TRACKMODIFIED, i);
					}
					
				}else {
					// The in-memory name is rolled back so the TrackItem matches the database
					// after a refused rename.
					skiTrack.getTrack().setName(originalName);
					showTrackNamePresentAlertDialog();
				}
			}
		}
	}
    
    /**
     * Called from the back key and the title back button. An empty name alerts and keeps the
     * screen open. An unchanged name or a missing track just finishes. A changed name is saved and
     * the screen finishes with TRACKMODIFIED only when Utils.verifyNameForType(this, name, 3)
     * returns true; otherwise an alert is shown and the field reverts.
     */
    protected void saveTrackWithNewName(String name){
    	if (name.length() == 0){
			showEmptyNameAlertDialog();

			if (trackNameET != null && skiTrack.getTrack() != null){
				trackNameET.setText(skiTrack.getTrack().getName());
			}
		}else{
			TrackItem trackItem = skiTrack.getTrack();
			if(trackItem != null && !name.equals(trackItem.getName()) ){
				boolean nameFree = Utils.verifyNameForType(this, name.toString(), 3);
				if (nameFree){
					trackItem.setName(name);
					trackItem.commitOnDb(this, false);
					// After the name is committed, finallySave persists the SkiTrack;
					// TRACKMODIFIED then tells the caller to refresh the entry with this markerId.
					skiTrack.finallySave(this, false, false);
					Bundle b = new Bundle();
					b.putInt("markerId", trackId);
					Intent i = new Intent();
					i.putExtras(b);
					setResult(TrackDetailsActivity.TRACKMODIFIED, i);
					finish();
				}
				else{
					showTrackNamePresentAlertDialog();
					if (trackNameET != null && skiTrack.getTrack() != null){
						trackNameET.setText(skiTrack.getTrack().getName());
					}
				}
			}else
				finish();
		}
    }
    
    /**
     * Opens SkiTrackDetailsActivity for this dbId, adding "recording" for a live track; with no
     * runs and no lifts counted, it shows an error dialog instead.
     */
    protected void startDetailActivity() {	
	
    	if(runNum <= 0 && liftNum <=0) {
    		
    		final AlertDialog ad = Utils.buildErrorForMessage(this, "", getString(R.string.notrailsorliftrec));
 			ad.setButton(getString(R.string.close), new DialogInterface.OnClickListener() {
 				@Override
 				public void onClick(DialogInterface dialog, int which) {
 					ad.dismiss();
 				}
 			});
 			ad.show();
    	}
    	else {
	    	Intent i = new Intent(this, SkiTrackDetailsActivity.class);
	    	i.putExtra("dbId", trackId);
	    	if (isRecording) 
	    		i.putExtra("recording", true);
	    	startActivity(i);
    	}     
     
	}
    
    /**
     * Styles a plot with a black grid, white dashed grid lines and a rounded border, and returns a
     * black fill Paint. Domain values are epoch milliseconds shown as "HH:mm" or "hh:mm a"; for
     * example, 14:05 shows as "14:05" in 24-hour mode. The start time is copied when the method is
     * called, so labels stay blank if it was negative then.
     */
    public static Paint setupPlot(XYPlot mySimpleXYPlot,Context c, long stt, boolean is24){
    	
    	float scale = c.getResources().getDisplayMetrics().density;
    	final long startTrackTime = stt;
    	mySimpleXYPlot.setBackgroundColor(Color.TRANSPARENT);
        mySimpleXYPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.BLACK);
        mySimpleXYPlot.getGraphWidget().getDomainGridLinePaint().setColor(Color.WHITE);
        // Dash pattern of 1 px on and 1 px off, with a phase of 1.
        mySimpleXYPlot.getGraphWidget().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[]{1, 1}, 1));
        mySimpleXYPlot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
        Paint rangeOrigin = new Paint();
        rangeOrigin.setColor(Color.WHITE);
        rangeOrigin.setStyle(Paint.Style.STROKE);
	    rangeOrigin.setPathEffect (new DashPathEffect(new float[]{1, 1}, 1));
        // One Paint object is shared as both the range and the domain grid line paint, so changing
        // one also changes the other.
        mySimpleXYPlot.getGraphWidget().setRangeGridLinePaint(rangeOrigin);
        mySimpleXYPlot.getGraphWidget().setDomainGridLinePaint(rangeOrigin);
        mySimpleXYPlot.getGraphWidget().getRangeGridLinePaint().setColor(Color.WHITE);
        
        mySimpleXYPlot.getLegendWidget().setVisible(false);

        // Rounded corners of 10 dp radius and a 2 dp near-black border, in pixels scaled by
        // density.
        mySimpleXYPlot.setBorderStyle(Plot.BorderStyle.ROUNDED, 10*scale, 10*scale);
        mySimpleXYPlot.getBorderPaint().setStrokeWidth(2*scale);
        mySimpleXYPlot.getBorderPaint().setAntiAlias(false);
        mySimpleXYPlot.getBorderPaint().setColor(Color.rgb(15, 15, 15));

        final Paint lineFill = new Paint();
        lineFill.setColor(Color.BLACK);
        
        final Paint linePaint = new Paint();
        linePaint.setColor(Color.rgb(200, 6, 9));
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeWidth(4*scale );
        
        LineAndPointFormatter formatter  = new LineAndPointFormatter(Integer.valueOf(0xFFFFFFFF), Integer.valueOf(0xFFFFFFFF), Color.rgb(200, 6, 9), null);
	    formatter.setFillPaint(lineFill);
	    

	    formatter.setLinePaint(linePaint);
	    
	    mySimpleXYPlot.getGraphWidget().setPaddingRight(2);
	    mySimpleXYPlot.setDomainValueFormat(new Format() {
			private static final long serialVersionUID = 1L;
			
			String pattern = is24?"HH:mm":"hh:mm a";
			SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());

			@Override
			public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
				// no labels until the track start time is known
				if(startTrackTime < 0)
					return new StringBuffer();
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(((Number) obj).longValue());
				return dateFormat.format(c.getTime(), toAppendTo, pos);
			}             
			@Override
			public Object parseObject(String source, ParsePosition pos) {
				return null;
			}
	    });
	    
	    mySimpleXYPlot.setMarkupEnabled(false);
	    
	    return lineFill;
    }

      /**
       * Range labels are rebuilt on every resume so they follow the current distance unit.
       * Starting and then binding the service leads to onServiceConnected and a new loader run.
       * When a track is already loaded from an earlier run, the name field is refilled and the
       * plots are recomputed with adjustPlots false.
       */
      protected void onResume(){    	
    	super.onResume();
    	
    	int distanceUnit = settings.distanceUnits; 
    	String speed = getResources().getString(R.string.speed);
    	speedPlot.setRangeLabel(speed.concat(" (" + Utils.getSpeedLabelNoSpace(distanceUnit) + ")"));
        String altitude = getResources().getString(R.string.altitude);
        altitudePlot.setRangeLabel(altitude.concat(" (").concat(Utils.getSKIDistanceLabel(distanceUnit)).concat(")"));
    	
    	startService(trackService);
    	if(!getApplicationContext().bindService(trackService, this, Context.BIND_AUTO_CREATE))
    	{
    		
    	}
    	try{
    		
    		if ((skiTrack != null) && (skiTrack.getTrack() != null)) {
    			
    			if(skiTrack.getTrack().getName() != null){
    				
    				((EditText)(findViewById(R.id.trackNameET))).setText(skiTrack.getTrack().getName());
    			}
    			((EditText)(findViewById(R.id.trackNameET))).setSingleLine();
    		
    			adjustPlots = false;
        		
            	// The activity is passed as the listener that receives the speedData and
            	// altitudeData callbacks with the computed samples.
            	TrackGraphSource graphSource = new TrackGraphSource(skiTrack,this);
    			graphSource.calculateSpeedSample(); 
    			graphSource.calculateAltitudeSample();
    			
    		}
    		
    	} catch (Exception e){
    		Log.e(TAG,"Exception while creating tracks from DB" + e);
    	}
    	

    }
    

    /**
     * Undoes what the loader and onResume set up; the unbind goes through the application context,
     * matching the bind, and any exception it throws is only printed.
     */
    protected void onPause(){
    	super.onPause();
    	
    	mBroadcastManager.unregisterReceiver(mReceiver);
    	try{
    		getApplicationContext().unbindService(this);
	    	
    	} catch (Exception e){
    		e.printStackTrace();
    	}
	    
    }
    

    /**
     * Stores the flag first, because the speedData and altitudeData callbacks read the field to
     * decide how to fit the axes.
     */
    private void updatePlotInfos(boolean adjustPlots) {
    	
    	this.adjustPlots = adjustPlots;
    	TrackGraphSource graphSource = new TrackGraphSource(skiTrack,this);
		graphSource.calculateSpeedSample(); 
		graphSource.calculateAltitudeSample();
    }
    
    /**
     * Recomputes the ski summary for skiTrack and pushes each value to the bar tiles, the title
     * time and the six stat dialogs. It needs skiTrack and handler to be set. Distances use
     * settings.distanceUnits; the tile elevation and vertical values use depthUnits.
     */
    private void updateGeneralInfos() {
    	
    	// With no runs and no lifts there are no details to show, so the details button is hidden.
    	if(runNum==0 && liftNum==0)
    		handler.hideRightButton();
    	else
    		handler.showRightButton();
    	
		// The summary is a map from string keys to TrackInfoData, built from a one-element Track
		// array holding this track.
		trackInfoData = trackInfoUtility.getTrackInfo(TrackInfoUtility.TrackInfoType.TRACK_INFO_SUMMARY_SKI, new Track[] {skiTrack.getTrack().getTrack()});
    
        if (trackInfoData != null) {
       	
        	Utils.setSKIRuns(trackupbar,trackInfoData.get("key_NumberOfDescents"));
        	
        	TrackInfoData maxSpeed = trackInfoData.get("key_MaxSpeed");
        	Utils.setSKIMaxSpeed(findViewById(R.id.max_speed_layout), maxSpeed, settings.distanceUnits);
        	TrackInfoData elevation = trackInfoData.get("key_MaxElevation");
        	Utils.setSKIAltitude(trackupbar,elevation,settings.depthUnits);
        	
        	
        	TrackInfoData skiTime = trackInfoData.get("key_TotalDuration");
        	Utils.setSKITime(trackdownbar,skiTime);
        	TrackInfoData skiDistance = trackInfoData.get("key_Total_Distance");
        	Utils.setSKIDistance(trackdownbar,skiDistance,settings.distanceUnits);
        	TrackInfoData skiSteps = trackInfoData.get("key_DescentsVertical");
        	Utils.setSKIVerticalValues(trackdownbar,skiSteps,settings.depthUnits);
        	
        	
        	TrackInfoData time = trackInfoData.get("key_TotalDuration");
        	// The running total duration goes to the title bar only while recording.
        	if(isRecording)
        		Utils.setSKITime(handler,time );
        	
        	// sharing is enabled only for tracks with more than one valid point
        	if (skiTrack != null) {
	        	TrackItem trackItem = skiTrack.getTrack();
	        	if (trackItem != null && trackItem.getTrack() != null && trackItem.getTrack().getValidPointCount() > 1)
	        		findViewById(R.id.trackShare).setEnabled(true);
        	}
        	
        	//updateDialogs
        	TrackInfoData avgRun = trackInfoData.get("key_AverageOfDescents");
        	TrackInfoData maxSpeedLastRun = trackInfoData.get("key_LastDescentMaxSpeed");
        	// Speed dialog: overall maximum, average run and the last run's maximum.
        	Utils.updateSkiTrackSpeedDialog(mSpeedDialog, maxSpeed, settings.distanceUnits, avgRun , maxSpeedLastRun, null, false);
        	
        	TrackInfoData descents = trackInfoData.get("key_NumberOfDescents");
        	TrackInfoData ascents = trackInfoData.get("key_NumberOfAscents");
        	Utils.updateSkiTrackRunsDialog(mRunsDialog, descents, ascents);
        	
        	TrackInfoData totalTime = trackInfoData.get("key_TotalDuration");
        	TrackInfoData stopDuration = trackInfoData.get("key_StopAndBreakDuration");
        	// Time dialog: duration, stop and break time, and the total, reusing the
        	// key_TotalDuration value as both skiTime and totalTime.
        	Utils.updateSkiTrackTimeDialog(mTimeDialog, skiTime, stopDuration, totalTime, false);
        	
        	TrackInfoData maxElevation = trackInfoData.get("key_MaxElevation");
        	TrackInfoData minElevation = trackInfoData.get("key_MinElevation");
        	TrackInfoData liftVertical = trackInfoData.get("key_DescentsVertical");
        	TrackInfoData totalVertical = trackInfoData.get("key_DescentsAscentsVertical");
        	// Elevation dialog: combined descent and ascent vertical, descent vertical, and the
        	// current, maximum and minimum elevation.
        	Utils.updateSkiTrackElevationDialog(mElevationDialog, totalVertical, liftVertical, elevation, maxElevation ,minElevation, settings.distanceUnits, false);
        	
        	TrackInfoData liftDistance = trackInfoData.get("key_AscentsDistance");
        	TrackInfoData totalDistance = trackInfoData.get("key_Total_Distance");
        	Utils.updateSkiTrackDistanceDialog(mDistanceDialog, skiDistance, settings.distanceUnits, liftDistance, totalDistance, false);
        	
        	// Vertical dialog: descent vertical, ascent vertical and combined vertical.
        	Utils.updateSkiTrackVerticalDialog(mVerticalDialog, skiSteps, settings.distanceUnits, trackInfoData.get("key_AscentsVertical"), totalVertical);
        	
        	
        }
 
		
    }
    
    /**
     * Once the latest sample is more than 3 minutes (180000 ms) past the start, the domain is
     * stretched from startTrackTime to that sample; for example, start T and latest T+5 min gives
     * [T, T+5 min]. The range is pinned to the sample min and max, and the old series is removed
     * so that only one remains.
     */
    private void updateAltitudePlot(long time,double minAltitude, double maxAltitude, Number[] timeSamplesNumber, Number[] altitudeSamplesNumber){

    	if(time > startTrackTime + 3 * 60 * 1000)//3 minute window
    		altitudePlot.setDomainBoundaries(startTrackTime, time, BoundaryMode.FIXED);
    	altitudePlot.setRangeBoundaries(minAltitude, maxAltitude, BoundaryMode.FIXED);   	
        
    	if(altitudeSeries != null)
    		altitudePlot.removeSeries(altitudeSeries);
		refreshAltitudePlot(timeSamplesNumber, altitudeSamplesNumber);
	}
    
    /**
     * Builds the altitude series from parallel time and altitude arrays and draws it as a 4 dp
     * blue line. The fill is a gradient from blue at the top to transparent at 200 dp, mirrored
     * below that, with alpha 220 of 255. It does nothing if either array is null.
     */
    private void refreshAltitudePlot(Number[] timeSamplesNumber, Number[] altitudeSamplesNumber){
    	
    	
		if( timeSamplesNumber != null && altitudeSamplesNumber != null){
			// Create a formatter to use for drawing a series using LineAndPointRenderer:
			altitudeSeries = new SimpleXYSeries(Arrays.asList(timeSamplesNumber), Arrays.asList(altitudeSamplesNumber), "");
			LineAndPointFormatter formatter  = new LineAndPointFormatter(Color.rgb(2, 115, 225), Integer.valueOf(0), Color.rgb(2, 115, 225), null);
			 // create a paint object which will be used to fill the area under the plot:
			Paint lineFill = new Paint();
			lineFill.setAlpha(220);
			float scale = getResources().getDisplayMetrics().density;
			lineFill.setShader(new LinearGradient(0, 0, 0, 200*scale, Color.rgb(2, 115, 225), 0, Shader.TileMode.MIRROR));
		    
			// draw the plot itself with a thicker line than default:
		    final Paint linePaint = new Paint();
		    linePaint.setColor(Color.rgb(2, 115, 225));
		    linePaint.setStyle(Paint.Style.STROKE);
		    linePaint.setAntiAlias(true);
		    linePaint.setStrokeJoin(Paint.Join.ROUND);
		    linePaint.setStrokeWidth(4*scale );
		    formatter.setLinePaint(linePaint);
		    formatter.setFillPaint(lineFill);
		    
		   
			((XYPlotHCS)altitudePlot).setCurrentSamples(altitudeSamplesNumber, timeSamplesNumber, 0);
		    // The plot is redrawn after the series is added so the new samples appear at once.
		    altitudePlot.addSeries(altitudeSeries, formatter);
		    altitudePlot.redraw();
		}
	}
	
	/**
	 * Same as refreshAltitudePlot but in red for speed; it removes no old series itself, which
	 * updateSpeedPlot does before calling it.
	 */
	private void refreshSpeedPlot(Number[] timeSpeedSamplesNumber, Number[] speedSamplesNumber){
		
    	if(speedSamplesNumber != null && timeSpeedSamplesNumber != null) {
			
			speedSeries = new SimpleXYSeries(Arrays.asList(timeSpeedSamplesNumber), Arrays.asList(speedSamplesNumber), "");
			LineAndPointFormatter formatter  = new LineAndPointFormatter(Color.rgb(200, 6, 9), Integer.valueOf(0), Color.rgb(200, 6, 9), null);
			 // create a paint object which will be used to fill the area under the plot:
			Paint lineFill = new Paint();
			lineFill.setAlpha(220);
			
			float scale = getResources().getDisplayMetrics().density;
			lineFill.setShader(new LinearGradient(0, 0, 0, 200*scale, Color.rgb(200, 6, 9), 0, Shader.TileMode.MIRROR));
		    
			// draw the plot itself with a thicker line than default:
		    final Paint linePaint = new Paint();
		    linePaint.setColor(Color.rgb(200, 6, 9));
		    linePaint.setAntiAlias(true);
		    linePaint.setStrokeJoin(Paint.Join.ROUND);
		    linePaint.setStyle(Paint.Style.STROKE);

		    linePaint.setStrokeWidth(4*scale );
		    formatter.setLinePaint(linePaint);
		    formatter.setFillPaint(lineFill);
		    
			((XYPlotHCS)speedPlot).setCurrentSamples(speedSamplesNumber, timeSpeedSamplesNumber, 1);
		    speedPlot.addSeries(speedSeries, formatter);
		    speedPlot.redraw();
			
    	}
	}
	/**
	 * Uses the same 3-minute domain stretch as the altitude plot. A maximum of 0 leaves the speed
	 * range as it was, such as the 0 to 20 default set by the loader, instead of collapsing it to
	 * 0 to 0.
	 */
	private void updateSpeedPlot(long time,double currentMaxSpeed, Number[] timeSpeedSamplesNumber, Number[] speedSamplesNumber){
    	if(time > startTrackTime + 3 * 60 * 1000)//3 minute window
    		speedPlot.setDomainBoundaries(startTrackTime, time, BoundaryMode.FIXED);
    	if(currentMaxSpeed !=0)
    		speedPlot.setRangeBoundaries(Double.valueOf(0), currentMaxSpeed, BoundaryMode.FIXED);
    	
    	if(speedSeries != null)
    		speedPlot.removeSeries(speedSeries);
		refreshSpeedPlot(timeSpeedSamplesNumber, speedSamplesNumber);
	}
	
	

//====================== OnClickListener Methods ======================//
	
	
	private void showDeleteDialog(){

		// Shows a single red delete action; choosing it calls deleteTrack, and any other command
		// is ignored.
		ActionWidgetFactory factory=new ActionWidgetFactory(this);
		ActionSheet.BaseAction[] deleteAction = new ActionSheet.BaseAction[] {
				factory.createRedAction(MenuCommand.DELETE_SKI_TRACK, getString(R.string.del))};

		actionSheet = factory.createActionSheet(deleteAction, ActionSheet.ActionSheetAlign.CENTER,
				false);
		// On tablets the sheet is resized to the translucent content area and given a transparent
		// panel background.
		if(getResources().getBoolean(R.bool.isTablet)) {
			Window actionSheetWindow = actionSheet.getWindow();
			actionSheetWindow.setLayout(TranslucentContentManager.getTranslucentWidth(), TranslucentContentManager.getTranslucentHeight());
			actionSheetWindow.setBackgroundDrawableResource(R.drawable.panel_background_empty_transp);
		}
		actionSheet.setActionListener(new ActionSheet.OnActionClickListener() {
			@Override
			public void onClick(ActionSheet.BaseAction action) {
				switch (action.getCommand()) {

				case DELETE_SKI_TRACK: {

					deleteTrack();
					break;

				}

				default:
					break;
				}
			}
		});
		actionSheet.show();
	}
	
	/**
	 * A live track is deleted through the service and an archived one directly. Either way the
	 * result is TRACK_DELETE with empty extras, and the activity finishes.
	 */
	private void deleteTrack(){
		
		if(isRecording)
			mTrackService.deleteSkiTrack();
		else
			skiTrack.delete(this);
		Bundle b = new Bundle();
		Intent result = new Intent();
		result.putExtras(b);
		setResult(TRACK_DELETE, result);
		
		finish();
	}
	
	 /**
     * Handles a back button click
     */

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	     // Back goes through saveTrackWithNewName so a changed name is checked and saved before
	     // leaving; an empty or refused name keeps the screen open. The event is consumed either
	     // way.
	     if (keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	if(trackNameET != null){
	    		String nameTrk = trackNameET.getText().toString();
				saveTrackWithNewName(nameTrk);
	    	}else
	    		finish();
	        return true;
	    }

	    return super.onKeyDown( keyCode, event );

	}
	
	
	@Override
    public void onClick(View v) {
    	// Click dispatch for the title buttons, action buttons and stat tiles; each case logs its
    	// analytics event first.
    	final int id=v.getId();
		switch (id) {
		case R.id.titleBackButton:{
			// The title back button behaves like the back key after logging its event.
			FlurryAgent.logEvent(FLURRY_TRACK_MAP_PRESSED);
			if(trackNameET != null){
				String nameTrk = trackNameET.getText().toString();
				saveTrackWithNewName(nameTrk);
			}else{
				finish();
			}
		}
		break;
		
		case R.id.titleRightButton: 
		{
			// The same button logs a different event name for live and archived tracks.
			if(isRecording){
				FlurryAgent.logEvent(FLURRY_TRACK_DETAILS_PRESSED);
			}
			else
				FlurryAgent.logEvent(FLURRY_TRACK_DETAILSPLAYBACK_PRESSED);
			startDetailActivity();
		}
		break;

		case R.id.deleteTrackButton: 
		{
			if(isRecording)
				FlurryAgent.logEvent(FLURRY_TRACK_DELETE_PRESSED);
			else
				FlurryAgent.logEvent(FLURRY_TRACK_DELETEPLAYBACK_PRESSED);
			showDeleteDialog();

		}
		break;
		
		case R.id.trackShare:
		{
			// The track is committed before ShareActivity opens, so that activity gets this
			// track's dbId from the stored record. The local trackId here comes from skiTrack, not
			// from the field.
			if(skiTrack != null && skiTrack.getTrack() != null){
				skiTrack.getTrack().commitOnDb(this, false);
				if(isRecording)
					FlurryAgent.logEvent(FLURRY_TRACK_SHARE_PRESSED);
				else
					FlurryAgent.logEvent(FLURRY_TRACK_SHAREPLAYBACK_PRESSED);
				Bundle qiBundle = new Bundle();                     
                Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
                int trackId = skiTrack.getTrack().dbId;
                qiBundle.putInt("dbId", trackId);
                qiBundle.putInt("ActivityId", 1);
                intent.putExtras(qiBundle);                
                startActivity(intent);		
			}
		}
		break;
		
		case R.id.playbackButton:
		{
			FlurryAgent.logEvent(FLURRY_TRACK_PLAYBACK_PRESSED);
			
			// Same guard as startDetailActivity: playback needs at least one run or lift.
			if(runNum <= 0 && liftNum <=0) {
	    		final AlertDialog ad = Utils.buildErrorForMessage(this, "", getString(R.string.notrailsorliftrec));
	 			ad.setButton(getString(R.string.close), new DialogInterface.OnClickListener() {
	 				@Override
	 				public void onClick(DialogInterface dialog, int which) {
	 					ad.dismiss();
	 				}
	 			});
	 			ad.show();
	    	}
	    	else {
	    		SharedPreferences prefs=getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0);
				String mapHolderName=prefs.getString("MAP_OVERLAY", "MainActivity");
				Class<? extends Activity> c=PlaybackMainActivity.class;
				if (mapHolderName.equals("GoogleMapsMainActivity"))
					c=PlaybackMainActivity.class;
				Intent i = new Intent(this, c);  
		    	i.putExtra("dbId", trackId);
		    	// Playback opens with this custom action and the track's dbId.
		    	i.setAction("it.brinotor.track.PLAYBACK_ACTION");
				startActivity(i);
				
	    	}
			
			
		}
		break;
		
		
		case R.id.ski_time_layout:
			FlurryAgent.logEvent(FLURRY_TRACK_SKITIME_PRESSED);
			// Tile clicks only show dialogs; their contents come from the last updateGeneralInfos
			// call.
			mTimeDialog.show();
		break;
		
		case R.id.ski_vertical_layout:
			FlurryAgent.logEvent(FLURRY_TRACK_SKIVERTICAL_PRESSED);
			mVerticalDialog.show();
		break;
		
		case R.id.ski_distance_layout:
			FlurryAgent.logEvent(FLURRY_TRACK_SKIDISTANCE_PRESSED);
			mDistanceDialog.show();
		break;
		
		
		case R.id.max_speed_layout:
			FlurryAgent.logEvent(FLURRY_TRACK_MAX_SPEED_PRESSED);
			mSpeedDialog.show();
		break;
		
		case R.id.runs_layout:
			FlurryAgent.logEvent(FLURRY_TRACK_RUNS_PRESSED);
			mRunsDialog.show();
		break;
		
		case R.id.elevation_layout:
			FlurryAgent.logEvent(FLURRY_TRACK_ELEVATION_PRESSED);
			mElevationDialog.show();
		break;
		}
    }

    
    
    
    /**
     * The argument is inverted: the loader calls this only when the service reports paused, as
     * setPause(false), so togglePause receives true.
     */
    private void setPause(boolean b){

    	mTrackService.togglePause(!b);
    	
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 
		// Only request code 8 is handled; any other result code for it except RESULT_CANCELED,
		// including RESULT_OK, goes to the photo path.
		super.onActivityResult(requestCode, resultCode, data); 
		switch (requestCode) 
		{
			// picture taken with the camera
			case 8:
				switch (resultCode) {
				default:
					// The static picture Uri is consumed and cleared even when processing fails
					// and shows the camera error alert.
					GeoPhoto photo = Utils.processImage(data, this, picture, mSavedLastX, mSavedLastY);
					picture = null;
					
					if (photo==null)
						Utils.showCameraErrorAlert(this);
					else{
						idPhoto = photo.dbId;
						//manually adding pic to track
						
						if(mTrackService!= null){
							SkiTrack skt=mTrackService.getSkiTrack();
							if(skt!=null){
								TrackItem activeT = mTrackService.getSkiTrack().getTrack();
								if (activeT!=null){
									activeT.addPhotoDbId(idPhoto);
									activeT.commitOnDb(this);
								}
								// Reset even when the TrackItem is null, so a photo is never
								// attached twice.
								idPhoto = -1;
								
							}
						}
					}
					break;
					
				case RESULT_CANCELED:
					Log.w("PICTURE_RESULT", "cancel button pressed");
					break;
	
				}
			
			
		}
		
	}
	
    /**
     * A touch inside either plot's on-screen bounds goes to both plots, so their marked positions
     * stay in step; only the altitude plot gets the lower bar view. super is always called, so
     * normal touch dispatch continues.
     */
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		altitudePlot.getGlobalVisibleRect(tmpRect);
		if(tmpRect.contains((int)ev.getX(),(int)ev.getY())) {
			//moving on altitude plot
			((XYPlotHCS)altitudePlot).touched(ev, findViewById(R.id.trackdownbar));
			((XYPlotHCS)speedPlot).touched(ev, null);
			return super.dispatchTouchEvent(ev);
		}
		else
		{
			speedPlot.getGlobalVisibleRect(tmpRect);
			if(tmpRect.contains((int)ev.getX(),(int)ev.getY())) {
				//moving on speed plot
				((XYPlotHCS)altitudePlot).touched(ev,findViewById(R.id.trackdownbar));
				((XYPlotHCS)speedPlot).touched(ev, null);
				return super.dispatchTouchEvent(ev);
			}
			else
				return super.dispatchTouchEvent(ev);
		}
		
	}
    
    /**
     * Releases the title bar handler if one was created.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if(handler!=null)
    		handler.closeHandler();
    }
    
    /**
     * Runs off the UI thread after each service connection. It decides whether the screen shows
     * the live track or an archived one, loads the data, then posts three runnables in this order:
     * archive-only UI, plot setup, and showing the plots.
     */
    private class skiTrackLoader extends Thread
    {
		@Override
		public void run() {
			boolean shouldSetDefValues = true;
			boolean getInitialUpdate = true;
			// Live case: the service has a current track whose dbId equals this screen's trackId.
			if(mTrackService.getSkiTrack() != null && mTrackService.getSkiTrack().getTrack().dbId == trackId) {
	           skiTrack = mTrackService.getSkiTrack();
	           isRecording = true;
	           if(skiTrack == null)
	        	   isRecording = false;
	        }
			else
			{
				// Archived case: the track comes from the cache, is built from the database and
				// cached on a miss, or has its track data loaded here on the worker thread when
				// the cached item is not loaded yet.
				TrackItem item = BrinotorApplication.getTrackCacheManager().getTrackItem(trackId);
				if(item == null)
	        	{
					item = (TrackItem) Utils.buildGenericItemFromId(getApplicationContext(), trackId);
					BrinotorApplication.getTrackCacheManager().addTrackItemToCache(trackId, item);
				} else if(item.getTrack()!=null && !item.getTrack().isTrackLoaded()) {
    				//we need to load the actual track
    				item.getTrack().loadTrack();
    			}
	        	isRecording = false;
	        	// Clearing this makes the second runnable skip receiver registration and the live
	        	// default bounds.
	        	shouldSetDefValues = false;
	        	skiTrack = new SkiTrack(item);
	        	if(skiTrack.getTrack().getTrack()!=null && skiTrack.getTrack().getTrack().isTrackLoaded()){
					// The summary is reused if one was already computed, and it is only computed
					// when the track data is loaded.
					if(trackInfoData==null){
						trackInfoData = trackInfoUtility.getTrackInfo(TrackInfoUtility.TrackInfoType.TRACK_INFO_SUMMARY_SKI,
								new Track[] { skiTrack.getTrack().getTrack() });
					}
					
					String runsString = Utils.getValidDataOf(trackInfoData.get("key_NumberOfDescents"),TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString);
					String liftsString = Utils.getValidDataOf(trackInfoData.get("key_NumberOfAscents"),TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString);
					// An empty string counts as 0; for example, runsString "3" gives runNum 3.
					runNum = runsString.length()>0?Integer.parseInt(runsString):0;
					liftNum = liftsString.length()>0?Integer.parseInt(liftsString):0;
				}else{
					
					runNum = 0;
					liftNum = 0;
					
				}
	        	final TrackItem itemf = item;
	        	// First runnable, archive only: sets the start time, fills the stats and fitted
	        	// plots, shows the playback button and labels the elevation tile as maximum
	        	// elevation.
	        	SkiTrackActivity.this.runOnUiThread(new Runnable(){

					@Override
					public void run() {
						startTrackTime = skiTrack.getTrackStartTime();
			        	updateGeneralInfos();
			        	updatePlotInfos(true);
			        	findViewById(R.id.trackPlaybackButton).setVisibility(View.VISIBLE);
			        	
			        	TextView tv = ((TextView)findViewById(R.id.elevationString));
			        	String maxElevation = getResources().getString(R.string.max_elevation);
			        	tv.setText(maxElevation);
			        	
			        	LayoutInflater inf = LayoutInflater.from(SkiTrackActivity.this);
			        	// The name editor is inflated once into the title bar; later loader runs
			        	// only refresh its text.
			        	if (trackNameET == null) {
				    		View mview = inf.inflate(R.layout.track_name, null);
				    		
				    		trackNameET = (EditText)mview.findViewById(R.id.TrackNameEditText);
				    		trackNameET.setSingleLine();
				    		trackNameET.setOnEditorActionListener(mEditorActionListener);
				    		handler.setTitle(mview);
				    		
				    		// This replaces mEditorActionListener. It also accepts an actionId
				    		// equal to KeyEvent.KEYCODE_ENTER, and it clears focus after hiding
				    		// the keyboard.
				    		trackNameET.setOnEditorActionListener( new TextView.OnEditorActionListener() {
								
								@Override
								public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
									boolean handled = false;
									if (actionId == EditorInfo.IME_ACTION_DONE || actionId == KeyEvent.KEYCODE_ENTER) {
										InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
										trackNameET.clearFocus();
										handled = true;
									}
									return handled;
								}
				    		});
			        	}
			    		
			    		if ((trackNameET != null) && (itemf != null)){
			    			trackNameET.setText(itemf.getName());
			    		}
			    		
					}
	        		
	        	});
			}
			// Copied into finals so the posted runnable can read them.
			final boolean defValues = shouldSetDefValues;
			final boolean getInUps = getInitialUpdate;
			// Second runnable. For a live track it registers the receiver and sets defaults:
			// domain [start, start+3 min], altitude 0 to 1000 and speed 0 to 20. For both kinds it
			// redoes the plot styling with the now-known start time and attaches any pending
			// photo.
			SkiTrackActivity.this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if(defValues) {
						mBroadcastManager.registerReceiver(mReceiver, trackFilter);
						// When the service is paused, setPause(false) calls togglePause(true).
						if(mTrackService.getPauseStatus())
							setPause(!mTrackService.getPauseStatus());
						
						startTrackTime = skiTrack.getTrackStartTime();
						 speedPlot.setDomainBoundaries(startTrackTime, startTrackTime + 3 * 60 * 1000, BoundaryMode.FIXED);
						 altitudePlot.setDomainBoundaries(startTrackTime, startTrackTime + 3 * 60 * 1000, BoundaryMode.FIXED);
						 altitudePlot.setRangeBoundaries((double)0, 1000.0, BoundaryMode.FIXED);
						 speedPlot.setRangeBoundaries((double)0, 20.0, BoundaryMode.FIXED);
						 // While paused, the service is asked to send an update, which the
						 // broadcast receiver above then handles.
						 if(getInUps && mTrackService.getPauseStatus())
						 	mTrackService.sendUpdatedNotif();
					}
					
					boolean is24 = DateFormat.is24HourFormat(SkiTrackActivity.this);
					// setupPlot runs again because the label formatter copied startTrackTime when
					// it was created; with the real start time, the time labels now appear.
					setupPlot(speedPlot, SkiTrackActivity.this,startTrackTime, is24);
					setupPlot(altitudePlot, SkiTrackActivity.this, startTrackTime, is24);
					((XYPlotHCS)altitudePlot).setShouldShowPunctualValue(!isRecording);
					((XYPlotHCS)speedPlot).setShouldShowPunctualValue(isRecording?false:true);
					((XYPlotHCS)altitudePlot).setIsSpeed(false);
					((XYPlotHCS)altitudePlot).setColor(Color.rgb(2, 115, 225));
					((XYPlotHCS)speedPlot).setColor(Color.rgb(200, 6, 9));
					// Attaches a photo that onActivityResult could not attach because no service
					// track was available then.
					if(idPhoto > 0 && mTrackService.getSkiTrack() != null){
						TrackItem activeT = mTrackService.getSkiTrack().getTrack();
						if (activeT!=null){
							activeT.addPhotoDbId(idPhoto);
							activeT.commitOnDb(SkiTrackActivity.this);
						}
						idPhoto = -1;
					}
					
				}});
			
			// Posted last, so the plots become visible and the loading view hides only after the
			// two setup runnables have run.
			SkiTrackActivity.this.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					
			    	findViewById(R.id.altitudePlot).setVisibility(View.VISIBLE);
			    	findViewById(R.id.speedPlot).setVisibility(View.VISIBLE);
			    	findViewById(R.id.loadingLayout).setVisibility(View.GONE);
				}});
		}

    }

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Every connection, including the one after each onResume bind, starts a new loader thread
		// that reloads the track.
		mTrackService = ((TrackService.TrackServiceBinder) service).getService();
		skiTrackLoader tl = new skiTrackLoader();
		tl.start();
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Old drawing caches on both plots are invalidated before the configuration change is
		// handled.
		if(speedPlot!=null)
			((XYPlotHCS)speedPlot).invalidateOldDraw();
		if(altitudePlot!=null)
			((XYPlotHCS)altitudePlot).invalidateOldDraw();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Cleared so that code checking mTrackService, such as onActivityResult, sees there is no
		// service.
		mTrackService = null;
	}

	@Override
	public void speedData(Number[] timeSpeedSamplesNumber, Number[] speedSamplesNumber,
			TrackGraph speedDataSource) {
		// Empty or null sample arrays are ignored. When adjusting, the range is 0 to the maximum
		// sample. With at least two samples, the domain spans first to last, widened to 4 min
		// (240000 ms) when not adjusting; samples from 10:00:00 to 10:02:30 give a domain of
		// 10:00:00 to 10:04:00.
		if(speedSamplesNumber != null && timeSpeedSamplesNumber != null && timeSpeedSamplesNumber.length > 0 && speedSamplesNumber.length > 0){
			double pdMaxSpeed = speedDataSource.getMaxYSample().getY();
			if(adjustPlots)
				speedPlot.setRangeBoundaries((double)0, pdMaxSpeed, BoundaryMode.FIXED);
			if(timeSpeedSamplesNumber.length > 1){
				long firstValue = timeSpeedSamplesNumber[0].longValue();
				long lastValue = timeSpeedSamplesNumber[timeSpeedSamplesNumber.length - 1].longValue();
				if(lastValue - firstValue < 4 * 60 * 1000 && !adjustPlots)
					lastValue = firstValue + 4 * 60 * 1000;
				speedPlot.setDomainBoundaries(firstValue, lastValue, BoundaryMode.FIXED);
			}
			
			// updateSpeedPlot may then override the domain with the start-based window and set the
			// range to 0 to max whenever max is not 0.
			updateSpeedPlot(timeSpeedSamplesNumber[timeSpeedSamplesNumber.length - 1].longValue(), pdMaxSpeed,timeSpeedSamplesNumber, speedSamplesNumber);
			
		}
	}

	@Override
	public void altitudeData(Number[] timeSamplesNumber,
			Number[] altitudeSamplesNumber, TrackGraph altitudeDataSource) {
		// Same as speedData for altitude; the range is pinned to the sample minimum and maximum,
		// and updateAltitudePlot sets it again regardless of adjustPlots.
		if( altitudeSamplesNumber != null && timeSamplesNumber != null && timeSamplesNumber.length > 0 && altitudeSamplesNumber.length > 0){
			double minAltitude = altitudeDataSource.getMinYSample().getY();
			double maxAltitude = altitudeDataSource.getMaxYSample().getY();
			if(adjustPlots)
				altitudePlot.setRangeBoundaries(minAltitude, maxAltitude, BoundaryMode.FIXED);
			if(timeSamplesNumber.length > 1){
				long firstValue = timeSamplesNumber[0].longValue();
				long lastValue = timeSamplesNumber[timeSamplesNumber.length - 1].longValue();
				if(lastValue - firstValue < 4 * 60 * 1000 && !adjustPlots)
					lastValue = firstValue + 4 * 60 * 1000;
				altitudePlot.setDomainBoundaries(firstValue, lastValue, BoundaryMode.FIXED);
			}
			
			// The last time sample decides whether updateAltitudePlot replaces this domain with
			// the window from startTrackTime.
			updateAltitudePlot(timeSamplesNumber[timeSamplesNumber.length - 1].longValue(), minAltitude, maxAltitude,timeSamplesNumber, altitudeSamplesNumber);
			
		}
	}
    
}
