/*
 * Shows a recorded track as a list of rows, one per ascent, descent, flat or stop segment, with
 * each row's distance, vertical, speed and duration figures. onCreate resolves the track from the
 * "dbId" extra through the app's track cache and then starts SkiLoader on a background thread. In
 * that thread, loadSegments fills three parallel lists: kept segments, per-segment info maps and
 * per-segment RunInfo groups. The UI thread then attaches SkiAdapter, which draws row N from
 * segments and takes that row's figures from trackInfoHashMapList at the same index, so the two
 * lists must stay aligned. A row with one RunInfo is drawn by fillView, and a row with several is
 * drawn by aggregateData as a strip of small icons.
 */
package it.brinotor.track;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.BrinotorApplication;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.resources.R;
import it.brinotor.track.MapObjectInfo.MapObjType;
import it.brinotor.widgets.TitleBarHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import galberio.navtrack.Track;
import galberio.navtrack.TrackInfoUtility;
import galberio.navtrack.TrackInfoUtility.TrackInfoType;
import galberio.navtrack.TrackSegment;
import galberio.navtrack.TrackSegment.SegmentType;

public class TrackDetailsListActivity extends TranslucentListActivity {
    /**
     * Track record for the "dbId" extra, taken from the cache or built and cached in onCreate;
     * SkiLoader reads it on the background thread.
     */
    private TrackItem item;
    private LayoutInflater inflater = null;
    /**
     * Alternating row backgrounds set in onCreate: even positions get gray, odd ones white.
     */
    private int gray;
    private int white;
    private TitleBarHandler handler = null;
    /**
     * Kept segments of the four handled types, in track order; filled by the first pass of
     * loadSegments and read by its second pass.
     */
    private Vector<TrackSegment> listOfSegments;
    /**
     * One RunInfo group per kept segment, in the same order as listOfSegments; loadSegments
     * returns this vector and it becomes segments.
     */
    private Vector<Vector<RunInfo> >genericListOfRuns;
    private TrackInfoUtility trackInfoUtility = null;
    /**
     * Info map per kept segment, keyed by strings such as "key_Total_Distance"; index i describes
     * the same segment as element i of genericListOfRuns.
     */
    private List<HashMap<String, TrackInfoData>> trackInfoHashMapList = null;
    
    /**
     * View type ids returned by getItemViewType; they run from 1 to 6 and SIZE is reported as the
     * type count, so every id stays below it as ListView requires.
     */
    private static final int LIFT_VIEW = 1;
    private static final int RUN_VIEW = 2;
    private static final int MULTI_VIEW_LIFT = 3;
    private static final int MULTI_VIEW_RUN = 4;
    private static final int HORIZONTAL_VIEW = 5;
    private static final int STOP_VIEW = 6;
    private static final int SIZE = 7;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                     
        inflater = LayoutInflater.from(this);
        
                    
        // Without a track id there is nothing to show, so the activity closes before any layout or
        // loader is set up.
        int trackId = getIntent().getIntExtra("dbId", -1);
        if( trackId == -1 ){
            this.finish();
            return;
        }
  

        gray = Color.argb(255, 230,230,230);
        white = Color.argb(255, 255,255,255);
        setContentView(R.layout.skitracklistdetails);
        
        // A cached item whose track is null is treated as a miss; it is rebuilt from the id and
        // the rebuilt item replaces it in the cache.
        item = BrinotorApplication.getTrackCacheManager().getTrackItem(trackId);
        if( item == null || item.getTrack() == null ){
            item = (TrackItem)Utils.buildGenericItemFromId(getApplicationContext(), trackId);
            BrinotorApplication.getTrackCacheManager().addTrackItemToCache(trackId, item);
        }  

        
        // The title bar handler may be null, in which case the back button and the title are
        // skipped.
        handler = TitleBarHandler.createHandler(this);
        if(handler!=null){
            handler.setBackButton(TrackDetailsListActivity.this.getString(R.string.back), new OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            handler.setTitle(R.string.runs_and_lifts);
            handler.closeHandler();
        }
        
       
        //start loading track
        trackInfoUtility = new TrackInfoUtility();
        listOfSegments = new Vector<TrackSegment>();
        genericListOfRuns = new Vector<>();
        trackInfoHashMapList = new ArrayList<HashMap<String,TrackInfoData>>();
        // Started last because SkiLoader uses item, trackInfoUtility and the three lists
        // initialised just above; the loading layout stays up until the loader posts the adapter.
        SkiLoader ski = new SkiLoader();
        ski.start();
        
    }
    
    /**
     * Adapter over segments: one row per segment group, drawn from skidetails_base_cell, with the
     * figures taken from trackInfoHashMapList at the same position.
     */
    private class SkiAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return segments.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the whole RunInfo group for the row, not a single RunInfo.
            return segments.elementAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public int getViewTypeCount() {
            return SIZE;
        }
        
        @Override
        public int getItemViewType(int position) {
            // The row type follows the segment type of the group's first RunInfo; loadSegments
            // gives every group at least one entry, so firstElement does not meet an empty vector.
            // Any type not matched keeps STOP_VIEW.
            Vector<RunInfo> currentCell = segments.get(position);
            int viewType = STOP_VIEW;
            TrackSegment.SegmentType segmentType = currentCell.firstElement().getSegmentType();
            switch (segmentType){
            case Descent: viewType = RUN_VIEW; break;
            case Ascent: viewType = LIFT_VIEW; break;
            case Horizontal: viewType = HORIZONTAL_VIEW; break;
            case Stop: viewType = STOP_VIEW; break;
            default:
                break;
            }
            return viewType;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	int type = getItemViewType(position);
        		
            // A recycled cell is reused as is; fillView and aggregateData clear verticalContainer
            // before adding content, so old sub-views do not pile up.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.skidetails_base_cell, null);
            }  
            
            Vector<RunInfo> currentCell = segments.get(position);
            RunInfo cell = currentCell.firstElement();
            
            TextView tv = (TextView) convertView.findViewById(R.id.title);
            if(tv!=null)
                tv.setText(cell.getRunName()); 
            
            // Only the last row shows the shadow view; it is hidden on every other row so that a
            // recycled last-row cell does not keep it.
            if(position != getCount()-1)
                convertView.findViewById(R.id.ombra).setVisibility(View.GONE);
            else
                convertView.findViewById(R.id.ombra).setVisibility(View.VISIBLE);
                
            TextView liftOrRun = (TextView)convertView.findViewById(R.id.liftOrRun);
            // Example: position 0 is gray, 1 is white, 2 is gray.
            convertView.setBackgroundColor(((position%2)==0 ? gray : white));
            switch( type ){
                case LIFT_VIEW: 
                case MULTI_VIEW_LIFT:           
                    // The label number is the per-kind counter from loadSegments, so a track of
                    // descent, ascent, descent reads Run 1, Lift 1, Run 2. MULTI_VIEW_LIFT shares
                    // this branch and is drawn as LIFT_VIEW.
                    liftOrRun.setText("Lift ".concat(String.valueOf(cell.getSegmentIndex()))); 
                    fillView(convertView, currentCell,LIFT_VIEW,trackInfoHashMapList.get(position),SegmentType.Ascent);
                    break;
                case HORIZONTAL_VIEW:
                    liftOrRun.setText("Flat ".concat(String.valueOf(cell.getSegmentIndex()))); 
                    fillView(convertView, currentCell,HORIZONTAL_VIEW,trackInfoHashMapList.get(position),SegmentType.Horizontal);
                    break;
                case RUN_VIEW: 
                case MULTI_VIEW_RUN:         
                    liftOrRun.setText("Run ".concat(String.valueOf(cell.getSegmentIndex()))); 
                    fillView(convertView,currentCell,RUN_VIEW,trackInfoHashMapList.get(position),SegmentType.Descent); 
                    break;
                case STOP_VIEW:
                	liftOrRun.setText("Stop ".concat(String.valueOf(cell.getSegmentIndex()))); 
                    fillView(convertView,currentCell,STOP_VIEW,trackInfoHashMapList.get(position),SegmentType.Stop); 
                    break;
                default: 
                    break;
            }
            return convertView;
        }
              
        /**
         * Fills the row's container for one segment group. A group of one RunInfo gets a full view
         * with icon, name and figures, and larger groups go to aggregateData. viewType picks the
         * arrow rotations and the speed block, while type picks the vertical key and the stop
         * layout.
         */
        private void fillView(View convertView, Vector<RunInfo>currentCell, int viewType,HashMap<String, TrackInfoData> trackInfoHashMap,SegmentType type ) {
           
            LinearLayout verticalContainer = (LinearLayout)convertView.findViewById(R.id.verticalContainer);
            verticalContainer.removeAllViews();
            //multiple selector            
            int layout = R.layout.skidetails_multiple;
            if( currentCell.size() > 1){
                layout = R.layout.skidetails_multiple;
            } else
                layout = R.layout.skidetails_run_layour;
            // Groups with more than one entry take the aggregateData branch, so the loop below
            // only runs for a single RunInfo and always inflates skidetails_run_layour.
            boolean iconGroup = currentCell.size() > 1;
            if(!iconGroup){
                for (RunInfo cell : currentCell) {                   
                    String name = cell.getRunName();
                    RunKind kind = cell.getRunType();
                    View view = inflater.inflate(layout, null);                                                            
                    int iconDifficultyRes = Utils.getIconForRunDifficulty(cell.getDifficulty());                   
                    ImageView liftIcon = (ImageView)view.findViewById(R.id.liftIcon); 
                    // Icon choice: an unknown-down kind, or a descent whose difficulty maps to an
                    // icon, shows the difficulty icon; flat uses the flat difficulty icon;
                    // anything else uses getIconForType. A descent with difficulty -1 therefore
                    // falls through to getIconForType and gets run_gray.
                    if(kind == RunKind.UNKNOWN_DOWN || (kind == RunKind.DESCENT_TYPE && iconDifficultyRes != -1)){
                    	liftIcon.setImageResource(Utils.getIconForRunDifficulty(cell.getDifficulty()));
                    }else {
                    	if ( kind == RunKind.FLAT_TYPE){
                            liftIcon.setImageResource(Utils.getIconForFlatDifficulty(cell.getDifficulty()));
                        }else{
                	        int icon = getIconForType(kind);
                        	// Lifts are told apart by name: a segment with no map objects is named
                        	// with R.string.lift by loadSegments and shows lift_gray, while any
                        	// other name shows lift_blue.
                        	if(kind == RunKind.CLIMB_TYPE || kind == RunKind.UNKNOWN_UP){
                                if(name.equals(TrackDetailsListActivity.this.getString(R.string.lift)))
                                    icon = R.drawable.lift_gray;
                                else
                                    icon = R.drawable.lift_blue;
                            }
                        	// getIconForType returns -1 for kinds it has no icon for, such as the
                        	// club kinds; these show run_gray.
                        	if(icon != -1)
                                liftIcon.setImageResource(icon);
                            else
                                liftIcon.setImageResource(R.drawable.run_gray);
                        }
                    	
                    }
                                     
                    TextView title = (TextView)view.findViewById(R.id.title);
                    title.setText(name);
                    if(type != SegmentType.Stop){
                        //distance
                        TextView distance = (TextView) view.findViewById(R.id.distance);

                        // Figures come from the segment's info map; Utils.getValidDataOf receives
                        // whatever get returns, including null for a missing key.
                        TrackInfoData data = trackInfoHashMap.get("key_Total_Distance");
                        distance.setText(Utils.getValidDataOf(data, TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
                        ImageView img = (ImageView)view.findViewById(R.id.arrow);
                        img.setImageResource(R.drawable.trackdetails_arrow);
                        // Arrow angles: -45 for runs, -135 for lifts, -90 for flats; a stop never
                        // reaches this branch.
                        if(viewType == RUN_VIEW)
                        	img.setRotation(-45);
                        else if (viewType == LIFT_VIEW)
                        	img.setRotation(-135);
                        else if (viewType == HORIZONTAL_VIEW)
                        	img.setRotation(-90);

                        //vertical
                        data = trackInfoHashMap.get(getVerticalKey(type));	
                        // data now holds the vertical figure under the key getVerticalKey gives
                        // for this type; type is not Stop in this branch, so that key is never
                        // null.
                        distance = (TextView) view.findViewById(R.id.distance2);
                        distance.setText(Utils.getValidDataOf(data, TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
                        img = (ImageView)view.findViewById(R.id.arrow2);
                        img.setImageResource(R.drawable.trackdetails_arrow);
                        // The vertical arrow is turned 180 degrees only for lifts.
                        if(viewType == LIFT_VIEW)
                        	img.setRotation(180);

                        //speed
                        if(viewType == RUN_VIEW){
                            // Only runs show max and average speed; other moving segments hide the
                            // speed container entirely.
                            TextView speed = (TextView) view.findViewById(R.id.maxSpeed);
                            data = trackInfoHashMap.get("key_MaxSpeed");
                            speed.setText(Utils.getValidDataOf(data, TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
                             speed = (TextView) view.findViewById(R.id.avgSpeed);
                            data = trackInfoHashMap.get("key_AvgSpeed");
                            speed.setText(Utils.getValidDataOf(data, TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
                        }else{
                            view.findViewById(R.id.speedContainerLayout).setVisibility(View.GONE);
                        }
                    }else{
                        // Stops hide the distance, vertical and speed blocks with INVISIBLE, which
                        // keeps their space in the layout, but drop the speed container with GONE.
                        view.findViewById(R.id.distanceLayout).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.verticalSpeedLayout).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.speedLayout).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.speedContainerLayout).setVisibility(View.GONE);
                    }
                    
                    // Duration is shown for every segment type, stops included.
                    TrackInfoData data = trackInfoHashMap.get("key_TotalDuration");
                    SpannableStringBuilder s = Utils.formatSKITime(TrackDetailsListActivity.this, data, 15, 10);
                    TextView time = (TextView)view.findViewById(R.id.time);
                    time.setText(s);
                    verticalContainer.addView(view);
                }
            }else{
                aggregateData(convertView, currentCell, viewType,trackInfoHashMap,type);                
            } 
        }              
        
        /**
         * Draws a group of several RunInfo entries as one skidetails_multiple view. Each entry
         * adds a small skidetails_littleicon view (icon plus name) to multiIconsContainer, and the
         * segment's figures are then filled once from the shared info map.
         */
        private void aggregateData(View convertView, Vector<RunInfo>currentCell, int viewType,HashMap<String, TrackInfoData> trackInfoHashMap,SegmentType type){
        	LinearLayout verticalContainer = (LinearLayout)convertView.findViewById(R.id.verticalContainer);
            verticalContainer.removeAllViews();
            //multiple selector            
            int layout = R.layout.skidetails_multiple;
            int imageLayout = R.layout.skidetails_littleicon;
        	LinearLayout view = (LinearLayout)inflater.inflate(layout, null);
        	LinearLayout placeholder = (LinearLayout)view.findViewById(R.id.multiIconsContainer);
            for (RunInfo cell : currentCell) {
                RunKind kind = cell.getRunType();                
                String name = cell.getRunName();                
                                               
	            if(imageLayout != -1){
	                View subView = inflater.inflate(R.layout.skidetails_littleicon, null);
	                if(subView != null){
	                	ImageView img = (ImageView)subView.findViewById(R.id.arrowM);
	                	// Descent entries use the difficulty icon or run_gray, and fall back to
	                	// the run string when unnamed.
	                	if(kind == RunKind.DESCENT_TYPE){ 	 
		                	int difficulty = Utils.getIconForRunDifficulty(cell.getDifficulty());
		                	img.setImageResource(difficulty != -1 ? difficulty : R.drawable.run_gray);
		                	TextView rtitle = (TextView)subView.findViewById(R.id.distanceM);
		                	if(rtitle != null)	    
	                            rtitle.setText(name ==null ? getString(R.string.run) : name);	
	                	}else if(kind != RunKind.FLAT_TYPE){
	                		//lift, stop and the other kinds
	                		int id = TrackDetailsListActivity.this.getIconForType(kind);
	                		// Same lift rule as fillView: a name equal to R.string.lift gets
	                		// lift_gray, and any other name, including null, gets lift_blue.
	                		if(kind == RunKind.CLIMB_TYPE || kind == RunKind.UNKNOWN_UP){
	                            if(TrackDetailsListActivity.this.getString(R.string.lift).equals(name))
	                                id = R.drawable.lift_gray;
	                            else
	                                id = R.drawable.lift_blue;
	                        }	                		
	                		img.setImageResource(id != -1 ? id : R.drawable.run_gray);
	                		TextView rtitle = (TextView)subView.findViewById(R.id.distanceM);
		                	// Unnamed entries get a generic label from getRunName for their kind.
		                	if(rtitle != null)	            	
		                		rtitle.setText(name ==null ? getRunName(kind) : name);	                		
	                		
	                	}else{
	                		//flat
	                		int difficulty = Utils.getIconForFlatDifficulty(cell.getDifficulty());
		                	// Flat entries set the flat difficulty icon directly, with no -1
		                	// fallback.
		                	img.setImageResource(difficulty);
	                		TextView rtitle = (TextView)subView.findViewById(R.id.distanceM);
		                	if(rtitle != null)	    
		                		rtitle.setText(name ==null ? "Flat" : name);
	                	}
	                	placeholder.addView(subView);
	                }
	            }
            }
            
	          //distance
            if(type != SegmentType.Stop){
            	// Moving segments other than descents hide the speed container, though the max
            	// speed text inside it is still filled.
            	if(type != SegmentType.Descent){
            		view.findViewById(R.id.speedContainerLayout).setVisibility(View.GONE);
            	}
                TextView speed = (TextView) view.findViewById(R.id.maxSpeed);
                TrackInfoData data = trackInfoHashMap.get("key_MaxSpeed");
                speed.setText(Utils.getValidDataOf(data, TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
            	
            	TextView distance = (TextView) view.findViewById(R.id.distance2);
            	// type is not Stop in this branch, so getVerticalKey returns a key.
            	data = trackInfoHashMap.get(getVerticalKey(type));
            	distance.setText(Utils.getValidDataOf(data, TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
            	ImageView img = (ImageView)view.findViewById(R.id.arrow2);
                img.setImageResource(R.drawable.trackdetails_arrow);
                if(viewType == LIFT_VIEW)
                	img.setRotation(180);
                
            	distance = (TextView) view.findViewById(R.id.distance);
                data = trackInfoHashMap.get("key_Total_Distance");               
                distance.setText(Utils.getValidDataOf(data, TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
                img = (ImageView)view.findViewById(R.id.arrow);
                img.setImageResource(R.drawable.trackdetails_arrow);
                if(viewType == RUN_VIEW)
                    	img.setRotation(-45);
                    else if (viewType == LIFT_VIEW)
                    	img.setRotation(-135);
                    else if (viewType == HORIZONTAL_VIEW)
                    	img.setRotation(-90);

                speed = (TextView) view.findViewById(R.id.avgSpeed);
                data = trackInfoHashMap.get("key_AvgSpeed");
               speed.setText(Utils.getValidDataOf(data, TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
            }else{
                // For a stop the distance and speed blocks become invisible and the speed
                // container is removed.
                view.findViewById(R.id.distanceLayout).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.speedLayout).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.speedContainerLayout).setVisibility(View.GONE);
            }

            TrackInfoData data = trackInfoHashMap.get("key_TotalDuration");
            SpannableStringBuilder s = Utils.formatSKITime(TrackDetailsListActivity.this, data, 15, 10);
            TextView time = (TextView)view.findViewById(R.id.time);
            time.setText(s);
            verticalContainer.addView(view);
        	
        }
        
        /**
         * Fallback label for unnamed entries in aggregateData: huts and descents read as a run,
         * climbs as a lift, flats as "Flat", and stops and every other kind as "Stop".
         */
        private String getRunName(RunKind kind){
        	 String name = "";
	                		switch(kind){	                		
	                		case HUT_TYPE:
	                		case DESCENT_TYPE: name = TrackDetailsListActivity.this.getString(R.string.run); break;
	                		case CLIMB_TYPE: name = TrackDetailsListActivity.this.getString(R.string.lift); break;
	                		case STOP_TYPE: name = "Stop"; break;
	                		case FLAT_TYPE: name = "Flat"; break;
	                		default: name = "Stop";
	                		}
        	 return name;
        }
    }    
        
    /**
     * Row data for SkiAdapter: SkiLoader assigns it on its own thread before posting the adapter
     * setup, and the adapter reads it on the UI thread after that.
     */
    Vector<Vector<RunInfo> > segments;  
    private class SkiLoader extends Thread{
 
        @Override
        public void run() {
            // Loading the track and building the segment lists run off the UI thread; only the
            // adapter and list view work is posted back with runOnUiThread.
            SkiTrack trackSki = new SkiTrack(item);
            Track _track = trackSki.getTrack().getTrack();
            segments = loadSegments(_track);
            runOnUiThread(new Runnable() {                
                @Override
                public void run() {
                    SkiAdapter skiAdapter = new SkiAdapter();
                    ListView listview = TrackDetailsListActivity.this.getListView();
                    listview.setAdapter(skiAdapter);
                    // A 1-pixel divider in a mid gray separates the alternating gray and white
                    // rows.
                    listview.setDividerHeight(1);
                    ColorDrawable divider = new ColorDrawable(Color.argb(255, 170,170,170));
                    listview.setDivider(divider); 
                    skiAdapter.notifyDataSetChanged();
                    // The loading layout is hidden last, so it stays visible until the adapter is
                    // attached.
                    TrackDetailsListActivity.this.findViewById(R.id.loadingLayout).setVisibility(View.GONE);
                    
                }
            });
        }
        
    }
    
    /**
     * Builds one RunInfo group per ascent, descent, flat or stop segment of the track, in two
     * passes. The first pass loads each segment, keeps only those four types and appends each kept
     * segment's info map to trackInfoHashMapList. The second pass turns each kept segment into
     * RunInfo entries numbered per kind. Only listOfSegments is cleared here; the other two lists
     * keep what was appended, and the single call comes from SkiLoader.
     */
    public Vector<Vector<RunInfo> > loadSegments(Track _track){
        int liftNumber = 0;
        int runNumber = 0;
        int flatNumber = 0;
        int stopNumber = 0;
        listOfSegments.clear();
        for (int i = 0, size = _track.getSegmentCount();i<size;i++) {
            // A fresh TrackSegment is made for each index because each kept one is stored in
            // listOfSegments.
            TrackSegment trackSegment = new TrackSegment();
            _track.loadTrackSegment(i, trackSegment);
            TrackSegment.SegmentType type =  trackSegment.getType();
            //keep ascent, descent, horizontal and stop segments
            if(type == SegmentType.Ascent || type == SegmentType.Descent || type == SegmentType.Horizontal || type == SegmentType.Stop){
            	// The info map is added in the same step as the segment, keeping
            	// trackInfoHashMapList index-aligned with listOfSegments and, through the second
            	// pass, with the adapter's rows.
            	trackInfoHashMapList.add(trackInfoUtility.getTrackSegmentInfoData(getTrackInfoSegmentType(type), _track, i));
                listOfSegments.add(trackSegment);	
            }           
        }

        for (int i=0; i<listOfSegments.size(); i++) {           
            TrackSegment trackSegment = listOfSegments.get(i);            
            Vector<MapObjectInfo> listItem = trackSegment.getListOfMapObjectInfo();
            Vector<RunInfo>listRunInfo = new Vector<RunInfo>();            
            SegmentType type =  trackSegment.getType();
            int segmentNumber = 0;
            // Per-kind counters: the segment gets the next number for its own kind, so ascent,
            // descent, ascent gives lifts 1 and 2 and run 1.
            if( type == SegmentType.Ascent ) segmentNumber = ++liftNumber;
            else if( type == SegmentType.Descent ) segmentNumber = ++runNumber;
            else if( type == SegmentType.Horizontal ) segmentNumber = ++flatNumber;
            else if( type == SegmentType.Stop )segmentNumber = ++stopNumber;
            // A segment with map objects gives one RunInfo per object, all sharing the segment
            // number; with two or more objects it becomes a multi-icon row in the adapter.
            if(!listItem.isEmpty()){               
                for (MapObjectInfo itemTemp : listItem) {
                    RunInfo infoItem = new RunInfo(segmentNumber, trackSegment.getType());
                    infoItem.runName = itemTemp.getName();
                    // Difficulty comes from the object's TRAIL_DIFFICULTY detail, cast to String;
                    // setDifficulty turns a missing or unlisted value into -1.
                    infoItem.setDifficulty((String)itemTemp.getObjectInfos().get(MapObjectInfo.MapObjDetail.TRAIL_DIFFICULTY));
                    MapObjType objType = itemTemp.getType();
                    switch(objType){
                    case LIFT: infoItem.runType = RunKind.CLIMB_TYPE; break;
                    case TRAIL: infoItem.runType = RunKind.DESCENT_TYPE; break;
                    case HUT: infoItem.runType = RunKind.HUT_TYPE; break;
                    case MOUNTAIN_PEAKS: infoItem.runType = RunKind.MOUNTAIN_PEAKS_TYPE; break;
                    case RESORT: infoItem.runType = RunKind.RESORT_TYPE; break;
                    case PSG_GENERIC: infoItem.runType = RunKind.GENERIC_TYPE; break;
                    case PSG_EATING_PLACES: infoItem.runType = RunKind.EATING_PLACES_TYPE; break;
                    case PSG_DRINKING_PLACES: infoItem.runType = RunKind.DRINKING_PLACES_TYPE; break;
                    case PSG_BIVOUAC: infoItem.runType = RunKind.BIVOUAC_TYPE; break;
                    case PSG_SKISCHOOL: infoItem.runType = RunKind.SKISCHOOL_TYPE; break;
                    case PSG_SNOWPARK: infoItem.runType = RunKind.SNOWPARK_TYPE; break;
                    case PSG_BABY_AREA: infoItem.runType = RunKind.BABY_AREA_TYPE; break;
                    case PSG_MOUNTAIN_PASS: infoItem.runType = RunKind.MOUNTAIN_PASS_TYPE; break;
                    case PSG_YATCH_CLUB: infoItem.runType = RunKind.YATCH_CLUB_TYPE; break;
                    case PSG_BOAT_CLUB: infoItem.runType = RunKind.BOAT_CLUB_TYPE; break;
                    case PSG_SAILING_CLUB: infoItem.runType = RunKind.SAILING_CLUB_TYPE; break;
                    default: infoItem.runType = RunKind.UNKNOWN_TYPE; break;                    
                    }
                    listRunInfo.add(infoItem);
                }              
            }else{
                // A segment with no map objects gets a single RunInfo named and typed after the
                // segment; "default" is not a listed difficulty, so it becomes -1.
                RunInfo infoItem = new RunInfo(segmentNumber, trackSegment.getType());
                switch(type){
                case Descent: infoItem.runName = getString(R.string.run); infoItem.runType = RunKind.DESCENT_TYPE;break;
                case Ascent: infoItem.runName = getString(R.string.lift); infoItem.runType = RunKind.CLIMB_TYPE;break;
                case Horizontal: infoItem.runName = "Flat"; infoItem.runType = RunKind.FLAT_TYPE;break;
                case Stop: infoItem.runName = getString(R.string.stop); infoItem.runType = RunKind.STOP_TYPE;break;
                default: infoItem.runName = "unknown";infoItem.runType = RunKind.UNKNOWN_TYPE;
                }                
                infoItem.setDifficulty("default");
                listRunInfo.add(infoItem);
            }
            // listRunInfo always holds at least one entry here, so every kept segment adds a group
            // and genericListOfRuns stays the same length as trackInfoHashMapList.
            if(listRunInfo.size() > 0)
                genericListOfRuns.add(listRunInfo);    
        }
        
        return genericListOfRuns;
    }
    
    /**
     * One entry of a row: the name, kind and difficulty of a map object (or of the bare segment),
     * plus the segment's per-kind number and type. loadSegments writes runName and runType
     * directly.
     */
    public class RunInfo{
        private String runName;
        private int difficulty;
        private int segmentIndex;
        private RunKind runType;        
        private SegmentType segmentType;

        public RunInfo(int _segmentIndex, SegmentType _segmentType){
        	segmentType = _segmentType;
        	segmentIndex = _segmentIndex;
        	difficulty = 0;
        }   
        
        /**
         * Maps a difficulty label to the number passed to the Utils icon lookups: Green 3, Blue 4,
         * Red 5, Black 6, Black_Diamond 8, Double_Black_Diamond 9, Triple_Black_Diamond 10. Null,
         * empty, the other listed labels and any unknown string give -1.
         */
        public void setDifficulty(String diff){
            if(diff==null || diff.isEmpty()) this.difficulty = -1;           
            else if(diff.equals("Tourist")) this.difficulty = -1;
            else if(diff.equals("Amateur")) this.difficulty = -1;
            else if(diff.equals("Expert")) this.difficulty = -1; 
            else if(diff.equals("High_Route")) this.difficulty = -1;
            else if(diff.equals("Green")) this.difficulty = 3;
            else if(diff.equals("Blue")) this.difficulty = 4;
            else if(diff.equals("Red")) this.difficulty = 5;
            else if(diff.equals("Black")) this.difficulty = 6;
            else if(diff.equals("Nursery")) this.difficulty = -1;
            else if(diff.equals("Black_Diamond")) this.difficulty = 8;
            else if(diff.equals("Double_Black_Diamond")) this.difficulty = 9;
            else if(diff.equals("Triple_Black_Diamond")) this.difficulty = 10;
            else this.difficulty = -1;                     
        }
        
        public int getDifficulty(){
            return this.difficulty;
        }

        public int getSegmentIndex() {
            return segmentIndex;
        }
        
        public SegmentType getSegmentType(){
        	return segmentType;
        }
        
        public String getRunName(){
        	return runName;          
        }
        
        public RunKind getRunType(){
        	return runType;
        }
        
        public void setSegmentIndex(int index){
        	this.segmentIndex = index;
        }      
        
    }
    
    /**
     * Maps a segment type to the TrackInfoUtility query type; any type other than the four handled
     * ones falls back to the ascent query, though loadSegments only passes those four.
     */
    public TrackInfoType getTrackInfoSegmentType(SegmentType segmentType){
		TrackInfoType type = TrackInfoType.TRACK_INFO_SEGMENT_ASCENT;
		switch(segmentType){
        case Ascent: type = TrackInfoType.TRACK_INFO_SEGMENT_ASCENT; break; 
        case Descent: type = TrackInfoType.TRACK_INFO_SEGMENT_DESCENT; break;
        case Horizontal: type = TrackInfoType.TRACK_INFO_SEGMENT_HORIZONTAL; break;
        case Stop: type = TrackInfoType.TRACK_INFO_SEGMENT_STOP; break;
        default: type = TrackInfoType.TRACK_INFO_SEGMENT_ASCENT; break;
		}
		return type;
	}
    
    /**
     * Returns the info-map key for the vertical figure; Stop and any other type give null, so
     * callers use it only for moving segments.
     */
    public String getVerticalKey(SegmentType segmentType){
		String key = null;
		switch(segmentType){
        case Ascent: key = "key_AscentsVertical"; break; 
        case Descent: key = "key_DescentsVertical"; break;
        case Horizontal: key = "key_FlatVertical"; break;
        case Stop: break;
        default: break;
		}
		return key;
	}
    
    /**
     * Icon resource for a RunKind, or -1 for kinds not listed; callers replace -1 with run_gray.
     * Climb and unknown-up kinds get lift_blue here, which the adapter may switch to lift_gray by
     * name.
     */
    public int getIconForType(RunKind kind){
        int id = -1;
        switch(kind){        
        case CLIMB_TYPE: id=R.drawable.lift_blue; break;
        case HUT_TYPE: id=R.drawable.hut; break;
        case DESCENT_TYPE: id = R.drawable.run_gray; break;
        case FLAT_TYPE: id = R.drawable.flat_gray; break;
        case STOP_TYPE: id = R.drawable.ski_stop_coffee; break;
        case MOUNTAIN_PEAKS_TYPE: id=R.drawable.mountain_peak;break;
        case RESORT_TYPE: id=R.drawable.ski_resort_white; break;
        case EATING_PLACES_TYPE: id=R.drawable.ski_eating_places; break;
        case DRINKING_PLACES_TYPE: id=R.drawable.ski_drinking_places; break;
        case BIVOUAC_TYPE: id=R.drawable.bivouac; break;
        case SKISCHOOL_TYPE: id=R.drawable.ski_school_park; break;
        case SNOWPARK_TYPE: id=R.drawable.ski_snowpark; break;
        case BABY_AREA_TYPE: id=R.drawable.ski_baby_area; break;
        case MOUNTAIN_PASS_TYPE: id=R.drawable.ski_mountain_peak; break;
        case UNKNOWN_UP: id=R.drawable.lift_blue; break;
        case UNKNOWN_DOWN: id = R.drawable.run_gray; break;
        default: id = -1; break;
        }
        return id;
    }   
    
}
