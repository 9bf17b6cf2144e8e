/*
 * Shows a menu screen over the map, with tappable rows for snow report, archive, settings,
 * feedback and help, plus a footer of download and purchase buttons when a stored preference
 * enables it. Each row carries an integer id as its view tag, and onClick passes that tag to
 * handleMenuEntry. handleMenuEntry either starts the target screen and closes the menu, or starts
 * it for a result that onActivityResult hands back to this menu's caller before closing.
 * updateDownloadButtons sets the footer's visibility, first in onCreate from the tile manager and
 * basemap downloader busy state, then from their listener callbacks posted to the UI thread. A
 * connection notifier added in onResume and removed in onPause restyles the download buttons as
 * connectivity comes and goes.
 */
package it.brinotor.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import it.brinotor.CommonBase;
import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.digitalSearch.FavouriteSearch;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.infos.InfoActivity;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.NavInAppUtility;
import it.brinotor.navinapp.ProductListActivity;
import it.brinotor.newsstand.NewsStandActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavTileManager;
import galberio.navnetwork.NavTileManagerListener;

/**
 * Results handed to the caller are 15 after a map download is requested, RESULT_CANCELED for the
 * back key or the title map button, or whatever result a child screen returned.
 */
public class MenuActivity extends TranslucentActivity implements View.OnClickListener {

    private static final String TAG = "MenuActivity";

    /**
     * These ids are stored as view tags and dispatched by handleMenuEntry. onCreate builds rows
     * only for weather, archive, settings, feedback and help, and the footer button uses
     * DOWNLOAD_ID. The newsstand, shop and map options ids are handled by the switch, but no row
     * is created for them here.
     */
    public static final int NEWSSTAND_ID = 1000;
    public static final int WEATHER_ID   = 1001;
    public static final int SHOP_ID      = 1002;
    public static final int ARCHIVE_ID   = 1003;
    public static final int SETTINGS_ID  = 1004;
    public static final int HELP_ID      = 1005;
    public static final int DOWNLOAD_ID  = 1006;
    public static final int FEEDBACK_ID  = 1007;
	public static final int MAP_OPTIONS_ID = 1009;
	
    /**
     * Released and nulled in onDestroy, and refreshed in onConfigurationChanged only when it
     * already exists.
     */
    private ChartSelectorHandler mSonarChartsHandler; // sonar charts manager, created lazily
    /**
     * These footer views are assigned only in createDownloadEntry, so updateDownloadButtons may
     * run only after the footer has been built.
     */
    private View downloadInProgressBanner;
    private TextView downloadButton;
    private Button brinotorPlusButton;
    private Button updateAllButton;

    /**
     * Set only when the footer is shown, which is why onDestroy checks it for null before removing
     * the listener.
     */
    private NavTileManager tileManager;
    private NavTileManagerListener tileManagerListener;
    private SharedPreferences mPreferences;
    private BasemapDownloadListener basemapDownloadListener;
	private Point screenCenter;
    
    /**
     * Mirrors the last value given to updateDownloadButtons. onDownloadMapButtonClick does nothing
     * while it is true, and Settings receives it as an extra.
     */
    private boolean downloadActive;
    private boolean mDownloadButtonIsBuyChart = false;
	/**
	 * Read from the intent in onCreate before createDownloadEntry runs, because that method and
	 * updateDownloadButtons both branch on it.
	 */
	private boolean mIs57AvailableFlag = false;
    private int chartsPurchasable                         = 0;


	private ConnectionNotifier notifier;

	
	/**
	 * Both purchase flags are computed in createDownloadEntry, before the first call to
	 * updateDownloadButtons reads them.
	 */
	private boolean isAtLeastOneNavPlusPurchasedAndNotExpired = false;
	private boolean isAtLeastOneChartPurchased = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_layout);

        /* Setup and open titlebar */
        TitleBarHandler handler = TitleBarHandler.createHandler(this);
        // The left title button is wired to this activity and is recognised in onClick by its view
        // id, not by a tag.
        if (handler != null) {
            handler.setTitle(getString(R.string.menum));
            handler.setLeftButton(R.string.map, this);
            handler.closeHandler();
        }

        /* Setup Entries */
        LinearLayout entries = (LinearLayout) findViewById(R.id.menuEntriesList);
        // Rows appear in the list in the order they are added.
        entries.addView(createMenuEntry(R.string.snowrep, R.drawable.snowflake, WEATHER_ID));
        entries.addView(createMenuEntry(R.string.archivemenu, R.drawable.archive_icn, ARCHIVE_ID));
        if (getIntent() != null) {
            mIs57AvailableFlag = getIntent().getBooleanExtra("s57available", false);
        }
        entries.addView(createMenuEntry(R.string.settings, R.drawable.settings_icn, SETTINGS_ID));
        entries.addView(createMenuEntry(R.string.submit_feedback, R.drawable.user_feedback_icn, FEEDBACK_ID));
        entries.addView(createMenuEntry(R.string.help, R.drawable.help_icn, HELP_ID));
        
        // The footer and its download listeners exist only when this preference flag is true, and
        // it defaults to false, so without the flag no download UI or listeners are set up.
        mPreferences = getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0);
		boolean ski_download_button = mPreferences.getBoolean("show_download_button_SP", false);
		if(ski_download_button){
			/* Setup Footer */
	        LinearLayout footer = (LinearLayout) findViewById(R.id.menuFooterList);
		    // Must come before updateDownloadButtons on the last line of this block, since it
		    // assigns the banner and button fields that method changes.
		    View downloadView = createDownloadEntry(DOWNLOAD_ID);
	        footer.addView(downloadView);
	        tileManager = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
	        tileManager.addListener(tileManagerListener = new MenuTileManagerListener());
	        BrinotorApplication.getNavBasemapsDownloader().addListener(basemapDownloadListener = new BasemapDownloadListener());
	        // Starts in the downloading state if the tile manager is in any status other than
	        // IDLE, or if the basemap downloader reports itself busy.
	        updateDownloadButtons(tileManager.getStatus() != NavTileManager.Status.IDLE || BrinotorApplication.getNavBasemapsDownloader().isModuleBusy());
		}
		
        // Missing extras give 0 for each coordinate, so the centre becomes (0, 0). The point is
        // later passed to the Update All check.
        screenCenter = new Point();
        Intent menuIntent = getIntent();
        screenCenter.x = menuIntent.getIntExtra("centerX", 0);
        screenCenter.y = menuIntent.getIntExtra("centerY", 0);
    }

    /**
     * Records the state first so later clicks see it: onDownloadMapButtonClick does nothing while
     * a download runs, and Settings receives it as an extra. Downloading shows only the progress
     * banner. Otherwise the download button is shown. With no chart purchased, the Brinotor Plus
     * button shows only if the s57 flag is set. With a chart purchased, an unexpired Nav+ swaps
     * that button for Update All.
     */
    private void updateDownloadButtons(boolean downloading) {
        downloadActive = downloading;
        if(downloadActive){
        	downloadInProgressBanner.setVisibility(View.VISIBLE);
        	downloadButton.setVisibility(View.GONE);
        	brinotorPlusButton.setVisibility(View.GONE);
        	updateAllButton.setVisibility(View.GONE);
        	
        }
        else{
        	
        	downloadInProgressBanner.setVisibility(View.GONE);
        	
            if(!isAtLeastOneChartPurchased){
            	downloadButton.setVisibility(View.VISIBLE);
            	brinotorPlusButton.setVisibility(mIs57AvailableFlag ? View.VISIBLE : View.GONE);
            	updateAllButton.setVisibility(View.GONE);
            }
            else{
            	downloadButton.setVisibility(View.VISIBLE);
            	if(isAtLeastOneNavPlusPurchasedAndNotExpired){
                	brinotorPlusButton.setVisibility(View.GONE);
                	updateAllButton.setVisibility(View.VISIBLE);
            	}
            	else{
                	brinotorPlusButton.setVisibility(View.VISIBLE);
                	updateAllButton.setVisibility(View.GONE);            		
            	}
            }
        }
    }
    
    /**
     * After the connection check, a tap while downloadActive is true does nothing. Otherwise it
     * logs the event, makes sure the first-download marker file exists, returns 15 to the caller
     * and closes the menu.
     */
    public void onDownloadMapButtonClick(View view) {

        Log.i(TAG, "onDownloadMapButtonClick()");
       boolean connection = ConnectionBroadcastReceiver.isConnectionEnabled(this);
   	   if(!connection){
   		   alertConnectionFailed();
   		   return;
   	   }
      
       
       if(!downloadActive){
	        FlurryAgent.logEvent("Settings - Download map selected");
	        // set firstDown flag
	        File firstDown = new File(ApplicationCommonPaths.firstDownPath);
	        // The marker file is created only when absent. If creation fails, the error is logged
	        // and the result is still returned.
	        if (!firstDown.exists()) {
	            try {
	                firstDown.createNewFile();
	            } catch (IOException e) {
	                Log.e(TAG, "Can't create " + firstDown);
	            }
	        }
	        setResult(15);
	        finish();
	    }
    }

    public void onGetBrinotorPlusButtonClick(View view) {
        Log.i(TAG, "onGetBrinotorPlusButtonClick()");
        boolean connection = ConnectionBroadcastReceiver.isConnectionEnabled(this);
   	    if(!connection){
   		   alertConnectionFailed();
   		   return;
   	    }
        FlurryAgent.logEvent("Menu Access Get Brinotor Plus");
        // Logs the event and opens the product page only when a connection is available. Otherwise
        // it shows the connection alert and stops.
        NavInAppUtility.openSeeAllPage(this, 4);
    }

    
    public void onUpdateAllButtonClick(View view){
    	FlurryAgent.logEvent("Nav+ Update All");
    	// Unlike the other footer handlers, this one has no connection check and passes the view
    	// and the stored screen centre straight to the chart handler.
    	getSonarChartsHandler().initiateManualCheckForUpdates(view, screenCenter);
    }
    
	/**
	 * Builds the handler on first use, so activities that never tap Update All never create one.
	 */
	private ChartSelectorHandler getSonarChartsHandler() {
		if (mSonarChartsHandler == null) {
			mSonarChartsHandler = new ChartSelectorHandler(this);
		}
		return mSonarChartsHandler;
	}
    
    @Override
    protected void onDestroy() {
    	// Listeners are detached here so the tile manager and basemap downloader stop calling back
    	// into this activity after it is gone.
    	if (mSonarChartsHandler != null) {
            mSonarChartsHandler.onDestroy();
            mSonarChartsHandler = null;
        }
        if (tileManager != null && tileManagerListener != null) {
            tileManager.removeListener(tileManagerListener);
            tileManagerListener = null;
            tileManager = null;
        }
        NavBasemapsDownloader basemapDownloader = BrinotorApplication.getNavBasemapsDownloader();
        if (basemapDownloader != null) {
            basemapDownloader.removeListener(basemapDownloadListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is tied to the visible period. onPause removes the same notifier, so
        // connection changes only restyle the buttons while the menu is in the foreground.
        ConnectionBroadcastReceiver.addNotifier(notifier);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	ConnectionBroadcastReceiver.removeNotifier(notifier);
    }
    
    /**
     * Wraps the inflated row in a FrameLayout with a gray background and bottom padding, so the
     * gray shows as a divider line under the row. The row gets the id as its tag and this activity
     * as its click listener.
     */
    private View createMenuEntry(int titleID, int imgID, int idString) {
        // Setup Entries
        Resources res = getResources();
        // About 2dp in pixels, truncated. At density 1.5 this is 3px, and at density 2.625 it is
        // (int)5.25 = 5px.
        int pixel = (int)(2 * res.getDisplayMetrics().density);
        LayoutInflater inflater = LayoutInflater.from(this);
        FrameLayout frame = new FrameLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 0.25f;
        frame.setLayoutParams(params);
        frame.setPadding(0, 0, 0, pixel);
        frame.setBackgroundColor(res.getColor(android.R.color.darker_gray));
        ViewGroup entry = (ViewGroup) inflater.inflate(R.layout.new_settings_row, null);

        TextView title = (TextView) entry.findViewById(R.id.settingsName);
        ImageView img = (ImageView) entry.findViewById(R.id.settingsImg);
        title.setText(getString(titleID));
        img.setImageResource(imgID);

        entry.setTag(idString);
        entry.setOnClickListener(this);

        frame.addView(entry);
        return frame;
    }

    /**
     * Expects the inflated root to be a LinearLayout whose child 0 is the green download view and
     * child 1 the Brinotor Plus Button. It also fixes the purchase flags that
     * updateDownloadButtons reads.
     */
    private View createDownloadEntry(int id) {
        View entry = LayoutInflater.from(this).inflate(R.layout.new_settings_download_button, null);
    	
    	Vector<InAppBillingProduct> purchasedVector = InAppProductsManager.getAllNavProductsPurchased();

    	
    	View greenButton = ((LinearLayout) entry).getChildAt(0);
    	brinotorPlusButton = (Button) ((LinearLayout) entry).getChildAt(1);
    	// The notifier is created here, so it exists only when the footer was built.
    	notifier = new ConnectionNotifier(greenButton);
    	downloadButton = (TextView) greenButton;
    	updateAllButton = (Button) entry.findViewById(R.id.updateAllButton);
    	downloadInProgressBanner = entry.findViewById(R.id.downloadInProgressBanner);
    	isAtLeastOneChartPurchased = InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("chart");
    	// ORs over every purchased product, so the flag becomes true if any product is Nav+ and
    	// not expired. An empty vector leaves it false.
    	for (InAppBillingProduct p : purchasedVector) isAtLeastOneNavPlusPurchasedAndNotExpired |= p.isNavPlus() && !p.ismExpired();
    	
    	
        // Relabels a button only when boating with no Brinotor product purchased. With the s57
        // flag the blue button is relabelled, otherwise the green one.
        if (ApplicationCommonCostants.isBoating() && purchasedVector.isEmpty()) {
    
        	if (mIs57AvailableFlag) {
        		Button blueButton = (Button) ((LinearLayout) entry).getChildAt(1);
        		blueButton.setText(getResources().getString(R.string.tutorial_buy_brinotor_plus));
       	
        	} else {
        		((Button) greenButton).setText(getResources().getString(R.string.tutorial_buy_brinotor_plus));
        		mDownloadButtonIsBuyChart = true;
        	}
        }

        // Only the green view is tagged. Its tap goes through onClick to the DOWNLOAD_ID case of
        // handleMenuEntry, not to onDownloadMapButtonClick.
        greenButton.setTag(id);
        greenButton.setOnClickListener(this);
        
    return entry;
    }
    
    /**
     * The dialog is shown only while the activity is not finishing, so it is never attached to a
     * window that is being torn down.
     */
    private void alertConnectionFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.alert_connection_failed));
        builder.setNegativeButton(getString(R.string.close), null);
        AlertDialog alert = builder.create();
        if(!isFinishing()){
        	alert.show();
        }
        
    }
    
    private void generalAlertConnectionFailed() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.snowreportsnetworkerrormessage));
        builder.setNegativeButton(getString(R.string.close), null);
        AlertDialog alert = builder.create();
        if(!isFinishing()){
        	alert.show();
        }
    }
    /**
     * A requestCode of -1 means start the screen and close the menu. Any other value keeps the
     * menu open until onActivityResult forwards the child's result. For example, Settings uses
     * request 9: when it returns, its result code and data go to this menu's caller and the menu
     * closes. Download and feedback return early and bypass this dispatch.
     */
    private void handleMenuEntry(int id) {
        Intent intent = new Intent();
        int requestCode = -1;
        switch (id) {
        case NEWSSTAND_ID:
     	   // Tells in-process receivers to disable the location button before leaving for the
     	   // newsstand or snow report.
     	   disableLocationButton();
     	   FlurryAgent.logEvent("Home Screen - Newsstand button pressed");
     	   // The true argument starts a timed event.
     	   FlurryAgent.logEvent("3 - Time spent in NewsStand", true);
     	   intent.setClass(this, NewsStandActivity.class);
     	   break;
        case WEATHER_ID:
     	   disableLocationButton();
     	   FlurryAgent.logEvent("Menu - Snow Report button pressed");
     	   intent.setClass(this, InfoActivity.class);
         break;
        case SHOP_ID:
     	   intent.setClass(this, ProductListActivity.class);
            requestCode = 1010;
            break;
        case ARCHIVE_ID:
        	FlurryAgent.logEvent("Menu - Archive button pressed");
     	   intent.setClass(this, FavouriteSearch.class);
     	   intent.putExtra("shouldShowFooterKey", true);
     	   requestCode = 30;
            break;
        case SETTINGS_ID:
     	   FlurryAgent.logEvent("Home Screen - Settings button pressed");
            // Lets Settings know whether a download is running, using the state last passed to
            // updateDownloadButtons.
            intent.putExtra("SETTINGS_DOWNLOAD_ACTIVE", downloadActive);
            intent.setClass(this, SettingsActivity.class);
            requestCode = 9;
            break;
        case HELP_ID:
     	   FlurryAgent.logEvent("Menu - Help button pressed");
     	   intent.setClass(this, HelpActivity.class);
     	   break;
        case DOWNLOAD_ID:{
     	   // This check goes through the application's connection manager, while the footer button
     	   // handlers use ConnectionBroadcastReceiver.
     	   boolean connection = BrinotorApplication.getConnectionManager().isActiveNetworkConnected();
     	   if(!connection){
     		   alertConnectionFailed();
     		   return;
     	   }
   	   // Sets the static flag for whatever reads it after the menu closes. No setResult is called
   	   // on this path, so the caller gets the activity's default result.
   	   ApplicationCommonCostants.DOWLOAD_SKI_RESORT = true;
     	   finish();
     	  }
            return;
        case FEEDBACK_ID:{
        	// Re-reads the centre from the extras into a local that hides the field of the same
        	// name. scaleText is null when the extra is absent.
        	Point screenCenter = new Point();
            Intent menuIntent = getIntent();
            screenCenter.x = menuIntent.getIntExtra("centerX", 0);
            screenCenter.y = menuIntent.getIntExtra("centerY", 0);
            String scaleText = menuIntent.getStringExtra("scaleText");
            
        	final UserFeedbackBuilder userFeed = new UserFeedbackBuilder(ApplicationCommonCostants.getAppVersion(this), screenCenter, scaleText, ApplicationCommonCostants.getDeviceId());
        	// Opens a chooser for the feedback intent and leaves the menu open.
        	intent = Intent.createChooser(userFeed.buildIntent(), getString(R.string.submit_feedback));
        	startActivity(intent);
        	return;
        }
        case MAP_OPTIONS_ID:
    		FlurryAgent.logEvent("Home Screen - Map Options button pressed");
			intent.setClass(this, MapOptionsActivity.class);
            requestCode = CommonBase.MAP_OPTIONS_ACTIVITY;
            // Broadcasts handle_attention with shouldShowAttention set to true before the options
            // screen is started for a result.
            broadcastChanges();
			break;
        default:
            break;
        }
        if (intent != null) {
            if (requestCode == -1) {
                startActivity(intent);
                finish();
            } else {
                startActivityForResult(intent, requestCode);
            }
        }
    }
    
	/**
	 * LocalBroadcastManager delivers only to receivers registered in this app's process.
	 */
	private void disableLocationButton() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        if (localBroadcastManager != null) {
            Intent attention = new Intent("disable_location_button");
            localBroadcastManager.sendBroadcast(attention);
        }
	}

    private void broadcastChanges() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        if (localBroadcastManager != null) {
            Intent attention = new Intent("handle_attention");
            attention.putExtra("shouldShowAttention", true);
            localBroadcastManager.sendBroadcast(attention);
        }
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // The back key always returns RESULT_CANCELED, closes the menu and consumes the event.
        // Every other key goes to the superclass.
        boolean res = false;
        switch (keycode) {
        case KeyEvent.KEYCODE_BACK:
            setResult(RESULT_CANCELED);
            finish();
            res = true;
            break;
        default:
            res = super.onKeyDown(keycode, e);
            break;
        }
        return res;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
        case R.id.titleLeftButton:
            setResult(RESULT_CANCELED);
            finish();
            FlurryAgent.logEvent("Menu - Map button pressed");
            break;
        default:
            // Views without an Integer tag are ignored, and a null tag also fails the instanceof
            // test.
            Object tag = view.getTag();
            if (tag != null && tag instanceof Integer) {
                handleMenuEntry((Integer) tag);
            }
            break;
        }
    }

    /**
     * Every child result is forwarded unchanged, whatever the request code, and the menu then
     * closes. The child screen's outcome therefore becomes the menu's own result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The chart handler is told to refresh its views only if it has already been created.
        if (mSonarChartsHandler != null) {
			mSonarChartsHandler.updateViews();
		}
    }

    /**
     * Its downloadButton is the view given to the constructor and hides the activity field of the
     * same name. brinotorPlusButton is still the activity's field.
     */
    private class ConnectionNotifier implements ConnectionBroadcastReceiver.ConnectionNotifier{
    	
    	TextView downloadButton;

		public ConnectionNotifier(View buttonView){
			this.downloadButton = (TextView)buttonView;
		}
    	
		@Override
		public void onConnectionGone() {
		     Resources resources = getResources();
	            Drawable fakeBackground = resources.getDrawable(R.drawable.fake_disabled_button);
	            downloadButton.setTextColor(Color.parseColor("#80FFFFFF"));
	            brinotorPlusButton.setTextColor(Color.parseColor("#80FFFFFF"));
	            downloadButton.setBackgroundDrawable(fakeBackground);
	        
		}

		@Override
		public void onConnectionActive(int connectionType) {
			    /* Set button enabled */
	            Drawable newDrawable = getResources().getDrawable(R.drawable.green_button_glow);
	            downloadButton.setTextColor(Color.parseColor("#FFFFFFFF"));
	            brinotorPlusButton.setTextColor(Color.parseColor("#FFFFFFFF"));
	            downloadButton.setBackgroundDrawable(newDrawable);
			
		}
	    	    	             
    }
    /**
     * Every callback that reacts here posts updateDownloadButtons(false) to the UI thread, because
     * the views may be touched only there. Nothing in either listener passes true, so the busy
     * state can only be set in onCreate.
     */
    private class BasemapDownloadListener implements NavBasemapsDownloader.OnDownloadBasemapListener {
        public void basemapsModuleDidReceiveProgressUpdateWithReqID(int reqID, int tileNum, int progress) {
        }

        /**
         * Status values 8, 7 and 5 clear the downloading state. Other values are ignored.
         */
        public void basemapsModuleDidReceiveStatusUpdateWithReqID(int reqID, int updateStatus) {
            switch (updateStatus) {
            case 8:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDownloadButtons(false);
                    }
                });
                break;
            case 7:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDownloadButtons(false);
                    }
                });
                break;
            case 5:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDownloadButtons(false);
                    }
                });
                break;
            default:
                break;
            }
        }

        public void basemapsModuleDidReceiveErrorUpdateWithReqID(int reqID, int errorType) {
            switch (errorType) {
            // Error values 7 and 5 clear the downloading state. Other errors leave the buttons
            // unchanged.
            case 7:
            case 5:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDownloadButtons(false);
                    }
                });
                break;
            default:
                break;
            }
        }

        public void basemapInstalled() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDownloadButtons(false);
                }
            });
        }

    }

    /**
     * Info, status and progress callbacks are ignored. Only a finished tile install or any error
     * clears the downloading state.
     */
    private class MenuTileManagerListener implements NavTileManagerListener {
        public void onUpdatesInfoReceived(long numUpdates, long numBytesToDownload) {
        }

        public void onStatusUpdate(int requestID, int newStatus) {
        }

        public void onProgressUpdate(int requestID, long totalBytesDownloaded, long totaBytesToDownload) {
        }

        public void onInstallTilesUpdate(long bytesProgress, int installStatus) {
            // Converts the raw install status to the enum so the switch can match DM_FINISHED.
            NavTileManager.Download_Manager_Install_Status status = NavTileManager.Download_Manager_Install_Status.fromInteger(installStatus);
            switch (status) {
            case DM_FINISHED:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDownloadButtons(false);
                    }
                });
                break;
            default:
                break;
            }
        }

        /**
         * Any error clears the downloading state, whatever its type.
         */
        public void onErrorUpdate(int errorType, int[] info) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDownloadButtons(false);
                }
            });
        }
    }

}
