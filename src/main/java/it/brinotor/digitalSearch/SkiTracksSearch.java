/*
 * Lists the user's stored ski tracks (provider rows with TYPE=3), newest first, and lets the user
 * switch between a flat list and groups by day, month or season. Each onResume binds to
 * TrackService, and onServiceConnected starts LoadTracksList. That task either takes all tracks
 * from the application cache or, when the cache count differs from the database count, rebuilds
 * the cache while streaming rows into the shared items vector. Every adapter is built over that
 * vector, and the service's current track is kept out of it and shown as a fixed header row at
 * list position 0. onPause unbinds the service and onDestroy cancels an unfinished load.
 */
package it.brinotor.digitalSearch;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.brinotor.quickInfo.TrackDetailsActivity;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.GeoItems;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.resources.R;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.SkiTrackActivity;
import it.brinotor.track.TrackInfoData;
import it.brinotor.track.TrackService;
import it.brinotor.track.TracksIdContainer;
import it.brinotor.widgets.SegmentController;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import galberio.navtrack.Track;
import galberio.navtrack.TrackInfoUtility;

public class SkiTracksSearch extends FavouriteSearch implements ServiceConnection{

	/**
	 * Replaced on every service connection and kept so that onDestroy can cancel a load that has
	 * not finished.
	 */
	private LoadTracksList loadTracksAsync;
	
	/**
	 * Shared backing list for every adapter the activity builds; it is filled only from
	 * LoadTracksList's UI-thread callbacks and is kept newest first.
	 */
	private Vector<GeoItems> items= new Vector<GeoItems>(); 
	private GroupedTracksAdapter dayAdapter, monthAdapter, seasonAdapter;	
	private View headerView;
	private SegmentController segButton;
	private TrackService mTrackService;
	private Intent trackService;
	private TrackInfoUtility trackInfoUtility  = null;
	/**
	 * The header is added before any adapter is set, since the list view takes headers added ahead
	 * of setAdapter; it starts hidden until a current track is known.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackInfoUtility = new TrackInfoUtility();
		trackService = new Intent(getApplicationContext(), TrackService.class);
		headerView = addHeaderView();
		headerView.setVisibility((View.GONE));		
		segButton = (SegmentController) findViewById(R.id.sortController);
        if(segButton !=null){
        	// Each change of the checked segment rebuilds the list adapter for the chosen mode.
        	segButton.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        		
        		@Override
        		public void onCheckedChanged(RadioGroup group, int checkedId) {
        			setAdapterForId(checkedId);
        		}
        	});
        	
        }
	}
	
	@Override
	public void onResume(){
		
		// Binding here, paired with the unbind in onPause, means every return to the screen
		// triggers onServiceConnected and so a fresh load.
		realOnResume();
		hideDelButton();
		if( !getApplicationContext().bindService(trackService,this, Context.BIND_AUTO_CREATE)){
			
		}
	}
	
	/**
	 * Always builds a new adapter over items rather than refreshing the old one, so each progress
	 * update or mode switch shows the current contents; the grouped adapters are stored for
	 * onListItemClick and onClick, and an unknown id leaves the current adapter in place.
	 */
	private void setAdapterForId(int checkedId){
		switch(checkedId){
		case R.id.listSort: 
			// scale is passed to the flat adapter only when it is set.
			if(scale!=null)
				adapter =new SkiTracksAdapter(items, SkiTracksSearch.this,SkiTracksSearch.this, scale );
			else 
				adapter =new SkiTracksAdapter(items, SkiTracksSearch.this,SkiTracksSearch.this);
			setListAdapter(adapter);
			
			adapter.notifyDataSetChanged();
			break;
		case R.id.daySort: 
			dayAdapter = new GroupedTracksAdapter(this, items, GroupedTracksAdapter.Mode.Day);
			setListAdapter(dayAdapter);
			dayAdapter.notifyDataSetChanged();
			break;
		case R.id.monthSort: 
			monthAdapter = new GroupedTracksAdapter(this, items, GroupedTracksAdapter.Mode.Month);
			setListAdapter(monthAdapter);
			monthAdapter.notifyDataSetChanged();
			break;
		case R.id.seasonSort: 
			seasonAdapter = new GroupedTracksAdapter(this, items, GroupedTracksAdapter.Mode.Season);
			setListAdapter(seasonAdapter);
			seasonAdapter.notifyDataSetChanged();
			break;
		};
	}
	
	@Override
	protected int getTitleID() {
	
		return R.string.tracks;
	}

	
	
	@Override
	protected int getBackButtonLabelID() {
		
		return R.string.back;
	}

	@Override
	protected int getLayout() {
		return  R.layout.skitracksearch;
	}

	@Override
	protected Vector<GeoItems> getObjects() {
		
		return getObjects(true);
	}


        /**
         * Callback through which getTracksWithAsync hands out each track as soon as it is built.
         */
        public interface OnItemUpdateListener{
           void onItemUpdate(GeoItems item);
        }

        /**
         * Runs the same TYPE=3 query as getObjects but keeps every non-temporary track, including
         * those with no start time, and neither sorts nor alerts; results reach the caller only
         * through the listener, and because it blocks on the content provider LoadTracksList calls
         * it from doInBackground.
         */
        public void getTracksWithAsync(OnItemUpdateListener adapterChangeListener, boolean showAlert) {

              final String[] columns={
		"ICON_NAME", "SUB_TYPE", "TYPE", "_id",
		"NAME", "X", "Y", "EXTENDED_INFOS",
		"UUID", "MOD_DATE"};

		final Uri myUri=Uri.parse("content://it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider");
		Vector<GeoItems> v=new Vector<GeoItems>();


                Cursor cur=getContentResolver().query(myUri, columns, "TYPE=3", null, null);
		if(cur.moveToFirst()){
			do{
				TrackItem item = Utils.buildTrackAndLoadIfNeeded(cur, this, false);
				// Temporary tracks are skipped, so they never enter the cache or the list.
				if( !item.temp) {
				  v.add(item);
				  adapterChangeListener.onItemUpdate(item);
				}
			}while(cur.moveToNext());
		}
		cur.close();

	}
	
	/**
	 * Synchronous load of the whole track list; unlike the cached path it also drops tracks whose
	 * start time is 0.
	 */
	protected Vector<GeoItems> getObjects(boolean showAlert){
		
		final String[] columns={
				"ICON_NAME", "SUB_TYPE", "TYPE", "_id", 
				"NAME", "X", "Y", "EXTENDED_INFOS", 
				"UUID", "MOD_DATE"};
		
		final Uri myUri=Uri.parse("content://it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider");
		Vector<GeoItems> v=new Vector<GeoItems>();
		
		
		Cursor cur=getContentResolver().query(myUri, columns, "TYPE=3", null, null);
		if(cur.moveToFirst()){
			do{
				TrackItem item = Utils.buildTrackAndLoadIfNeeded(cur, this, false);
				if(Utils.getStartTimeAsLong(item.getTrack())!=0 && !item.temp) 
				  v.add(item);
			}while(cur.moveToNext());
		}
		
		// With no tracks and showAlert set, both the dialog's OK button and cancelling it close
		// the activity, and the empty vector is still returned.
		if(v.size()==0 && showAlert){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	    alert.setTitle(getString(R.string.search));
    	    alert.setMessage(getString(R.string.alert_no_res_found));
    	    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {
    	        	dialog.cancel();
    	    		finish();
    	      }
    	    });
    	    alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
    	    	public void onCancel(DialogInterface arg0) {
    	        	finish();
    	    	}
    	    });
    	    alert.show();
		}else{
			// Negating compareTo sorts newest first: for start times 100 and 200, compare(100,
			// 200) returns 1, so 200 is placed before 100.
			Collections.sort(v, new Comparator<GeoItems>() {
				public int compare(GeoItems obj1, GeoItems obj2) {
					return -Long.valueOf(((TrackItem)obj1).getTrackStartTime()).compareTo(Long.valueOf(((TrackItem)obj2).getTrackStartTime()));
				}
				
			});
		}
		cur.close();
		return v;

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// position 0 is the "current track" header
		if(position > 0 )
		{
		// Shifts past the header so that position indexes the adapter; with one header, list row 3
		// maps to adapter item 2.
		position--;
		TracksIdContainer container = new TracksIdContainer();
		List<Integer> ids;
		String title;
		// The action follows the mode checked on the sort control: a single track opens its detail
		// screen, and a group opens its summary screen.
		switch(((SegmentController)findViewById(R.id.sortController)).getCheckedRadioButtonId()){
		case R.id.listSort:
				
				TrackItem track = (TrackItem) adapter.getItem(position);
				Intent intent = new Intent(this, SkiTrackActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("dbId", track.dbId);
				// A row is flagged as the current track only when it is the service's current track.
				if(track!=null && mTrackService!=null && mTrackService.getSkiTrack()!=null && track.dbId == mTrackService.getSkiTrack().getTrack().dbId)
					bundle.putBoolean("isCurrentTrack", true);
				intent.putExtras(bundle);
				// Request code 6 is the one that onActivityResult checks for edits to this track.
				startActivityForResult(intent, 6);
			break;
		case R.id.daySort: 
			 // The title and the group's tracks both come from the grouped adapter at the same
			 // index; the month and season cases repeat this with their own adapters.
			 title = dayAdapter.getTitleForIndex(position);
			 ids = (List<Integer>) dayAdapter.getItemIds(position); 
			 intent = new Intent(this, TrackGroupedActivity.class);
			 intent.putExtra("title", title);
			 putTracksData(intent,(List<TrackInfoData>) dayAdapter.getItem(position));
			 startActivity(intent);
			break;
		case R.id.monthSort: 
			 title = monthAdapter.getTitleForIndex(position);
			 ids =(List<Integer>) monthAdapter.getItemIds(position); 
			 intent = new Intent(this, TrackGroupedActivity.class);
			 intent.putExtra("title", title);
			 putTracksData(intent,(List<TrackInfoData>) monthAdapter.getItem(position));
			 startActivity(intent);
			break;
		case R.id.seasonSort: 
			 title = seasonAdapter.getTitleForIndex(position);
			 ids =(List<Integer>) seasonAdapter.getItemIds(position); 
			 intent = new Intent(this, TrackGroupedActivity.class);
			 intent.putExtra("title", title);
			 putTracksData(intent,(List<TrackInfoData>) seasonAdapter.getItem(position));
			 startActivity(intent);
			break;
		}
		}else{
			// The header row opens the track screen with dbId -1 instead of a stored track id.
			Intent i = new Intent(this, SkiTrackActivity.class);
			i.putExtra("dbId",-1 );
			startActivity(i);

		}
		
		
	}
	
	
	/**
	 * Turns the group's tracks into one ski summary map keyed by statistic name and attaches it as
	 * the "tracks" extra, which TrackGroupedActivity reads back with getSerializableExtra.
	 */
	private void putTracksData(Intent intent, List<TrackInfoData> tracks){
		HashMap<String,TrackInfoData> trackInfoHashMap =trackInfoUtility.getTrackInfo(TrackInfoUtility.TrackInfoType.TRACK_INFO_SUMMARY_SKI,tracks.toArray(new Track[tracks.size()]));
		intent.putExtra("tracks", trackInfoHashMap);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// After the delete button is pressed, the list is reloaded off the UI thread without the
		// empty-list alert, and the three grouped adapters are then refreshed on the UI thread;
		// any mode never shown has its adapter created first.
		if(v.getId()==R.id.deleteFavoritesButton){
			new Thread(new Runnable() {
				
				public void run() {
					final Vector<GeoItems> obj = getObjects(false);


					runOnUiThread(new Runnable() {
						
						public void run() {
							if(dayAdapter==null)
								dayAdapter=getAdapted(GroupedTracksAdapter.Mode.Day);
							dayAdapter.updateItem(obj,GroupedTracksAdapter.Mode.Day );
							if(monthAdapter==null)
								monthAdapter=getAdapted(GroupedTracksAdapter.Mode.Month);
							monthAdapter.updateItem(obj, GroupedTracksAdapter.Mode.Month);
							if(seasonAdapter==null)
								seasonAdapter=getAdapted(GroupedTracksAdapter.Mode.Season);
							seasonAdapter.updateItem(obj, GroupedTracksAdapter.Mode.Season);
							dayAdapter.notifyDataSetChanged();
			                monthAdapter.notifyDataSetChanged();
			                seasonAdapter.notifyDataSetChanged();
							// Once the last track is deleted nothing is left to show, so the
							// activity closes.
							if(obj.isEmpty()){
								finish();
							}
							
						}
					});
				}
			}).start();
		}
			
	}
	
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the track screen started in onListItemClick are handled; a modified
		// track is rebuilt from its markerId and swapped into the flat list adapter.
		if(requestCode==6){
			if(resultCode==TrackDetailsActivity.TRACKMODIFIED){
				int id = data.getExtras().getInt("markerId");
				GeoItems i = Utils.buildGenericItemFromId(this, id);
				adapter.substituteItem(i);
				adapter.notifyDataSetChanged();
			}
			// This result code from the track screen closes the list as well.
			if(resultCode==1225342)
				finish();
		}
		
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		// unbindService throws IllegalArgumentException when no binding is registered, so a
		// failure here is caught and logged.
		try{
		getApplicationContext().unbindService(this);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no adapter is
		// rebuilt for the destroyed activity.
		if(loadTracksAsync!=null){
			if(loadTracksAsync.getStatus() != AsyncTask.Status.FINISHED){
				loadTracksAsync.cancel(true);
			}
		}
	}

	
	/**
	 * Loads the list for the service state at connection time; currentTrack is null when the
	 * service has no current track.
	 */
	class LoadTracksList extends AsyncTask<Void, GeoItems, Vector<TrackItem>> {

		private SkiTrack currentTrack;
		/**
		 * Set by the first progress update so that the old list is cleared once, not before each
		 * track.
		 */
		private boolean itemsCleared;

		public LoadTracksList(SkiTrack currenttrack) {

			currentTrack  = currenttrack;
		}


		/**
		 * Runs on the UI thread before loading: it clears checked selections and shows the header
		 * only when a current track exists.
		 */
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			if(checkedItems!=null)
				checkedItems.removeAllElements();
			if(currentTrack!=null)
				headerView.setVisibility(View.VISIBLE);
			else 
				headerView.setVisibility((View.GONE));

			
		}
		@Override
		protected Vector<TrackItem> doInBackground(Void... params) {
			Vector<TrackItem> vector;
			// reload from the database when the cache is out of sync, publishing each track as it loads
			if(BrinotorApplication.getTrackCacheManager().getSize() != Utils.getTrackItemCountOnDb(SkiTracksSearch.this, 3)){
				// Clearing first lets the cache be rebuilt from exactly the rows the query
				// returns; the null result tells onPostExecute that items were already filled
				// through progress updates.
				BrinotorApplication.getTrackCacheManager().clearTracksCache();
				getTracksWithAsync(new OnItemUpdateListener() {
					
					public void onItemUpdate(GeoItems item) {
						BrinotorApplication.getTrackCacheManager().addTrackItemToCache(item.dbId, (TrackItem)item);
						publishProgress(item);
					}
				}, true);
				vector = null;
			}else{
				vector = BrinotorApplication.getTrackCacheManager().getAllTracks();
			}
			return vector;
		}
		@Override
		protected void onProgressUpdate(GeoItems... values) {
			
			super.onProgressUpdate(values);
			
			// The first published track replaces whatever list was shown before, so stale entries
			// disappear only once new data arrives.
			if(!itemsCleared){
				items.clear();
				itemsCleared = true;
			}
			items.add(values[0]);
			// The current track appears in the header, so a published copy of it is added and
			// immediately removed; a dbId of 0 or less is never matched.
			if(currentTrack!=null && currentTrack.getTrack().dbId >0){
                TrackItem toRem = null;
				if(values[0].dbId == currentTrack.getTrack().dbId){
				    toRem = (TrackItem)values[0];
                }
				if(toRem!=null)
					items.remove(toRem);
			}
			// Re-sorting and rebuilding the adapter after every track keeps the list ordered as it
			// grows.
			sortTracks();
			setAdapterForId(segButton.getCheckedRadioButtonId());
			
			
		}
		@Override
		protected void onPostExecute(Vector<TrackItem> result) {
			
			super.onPostExecute(result);
			// A null result means the progress updates already filled items; otherwise the cached
			// tracks replace the list.
			if(result!=null){
				items.clear();
                items.addAll(result);
				if(currentTrack!=null && currentTrack.getTrack().dbId >0){
					// Walks backwards so that removals do not shift the indexes still to be
					// visited.
					for(int i=items.size()-1;i>=0;i--)
						if(items.get(i).dbId == currentTrack.getTrack().dbId)
							items.remove(i);
				}
				sortTracks();
				setAdapterForId(segButton.getCheckedRadioButtonId());
			}
          // Runs on both paths, so an empty result from either one brings up the alert that closes
          // the activity.
          checkForTracks();			
		}
	}
	
	
	/**
	 * Each connection starts a new load with the service's current track, which decides whether
	 * the header is shown and which track is left out of the list.
	 */
	public void onServiceConnected(ComponentName name, IBinder service) {
        mTrackService = ((TrackService.TrackServiceBinder)service).getService();
        SkiTrack  currentTrack=mTrackService.getSkiTrack();
		loadTracksAsync = new LoadTracksList(currentTrack);
		loadTracksAsync.execute();	
	}

	public void onServiceDisconnected(ComponentName name) {
	}
	
	
	/**
	 * Grouped adapter over the shared items, used by onClick when that mode has not been shown
	 * yet.
	 */
	private GroupedTracksAdapter getAdapted(GroupedTracksAdapter.Mode mode)
	{
		return new GroupedTracksAdapter(this, items, mode);
	}
	/**
	 * Adds the current-track row as a non-selectable list header and returns only its trackName
	 * TextView, so later visibility changes hide the text while the inflated row stays in the
	 * list.
	 */
	private View addHeaderView(){
		View header = getLayoutInflater().inflate(R.layout.current_track_trackitem, null);
		getListView().addHeaderView(header,null, false);
		((TextView)header.findViewById(R.id.trackName)).setText(R.string.current_track);
		return header.findViewById(R.id.trackName);
	}

	
	
	/**
	 * Same newest-first order as getObjects, applied in place to the shared items.
	 */
	private void sortTracks(){
		Collections.sort(items, new Comparator<GeoItems>() {
            public int compare(GeoItems obj1, GeoItems obj2) {
                return -Long.valueOf(((TrackItem)obj1).getTrackStartTime()).compareTo(Long.valueOf(((TrackItem)obj2).getTrackStartTime()));
            }
            
        });

	}
	
	/**
	 * Called after each load; OK and cancel both close the activity when no track remains.
	 */
	private void checkForTracks(){
		if(items.size()==0 ){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
    		alert.setTitle(getString(R.string.search));
    		alert.setMessage(getString(R.string.alert_no_res_found));
    		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				dialog.cancel();
        			finish();
    			}
    		});
    		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			
    			public void onCancel(DialogInterface dialog) {
    				finish();
    				
    			}
    		});
    		alert.show();
		}
	}
}
