/*
 * Groups a sequence of track items into runs that share a calendar day, month or year, and shows
 * each run as one row of a list. updateItem walks the input once and reads each track's start date
 * from its ski summary. It opens a new group whenever the date fields compared for the chosen Mode
 * differ from those of the previous dated track. The three lists grow in step, so one index gives
 * a label, its tracks and their database ids, and getView turns each group into a ski summary row.
 */
package it.brinotor.digitalSearch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.brinotor.common.GeoItems;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.resources.R;
import it.brinotor.track.TrackInfoData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import galberio.navtrack.Track;
import galberio.navtrack.TrackInfoUtility;

public class GroupedTracksAdapter extends BaseAdapter 
{
	/**
	 * Month and day names come from the default locale, so in an English locale a Month label
	 * reads like "July 2011".
	 */
	private static String SEASON_TITLE_FORMAT = "yyyy";
	private static String MONTH_TITLE_FORMAT = "MMMM yyyy";
	private static String DAY_TITLE_FORMAT = "dd MMM yyyy";
	//2011-07-08T12:33:44Z"
	private static String UTC_DATE_FORMAT =	"yyyy-MM-dd'T'HH:mm:ss'Z'";
	private String TAG = getClass().getName();
	
    public enum Mode {Day, Month, Season};
	private TrackInfoUtility trackInfoUtility = null;
	/**
	 * These are parallel lists indexed by group position: each add to one is matched by an add to
	 * the others, and any change must keep them aligned.
	 */
	private List<String> mLabels = new ArrayList<String>();
	private List<List<Track>> mGroupedTracks = new ArrayList<List<Track>>();
	private List<List<Integer>> mGroupedTracksIds = new ArrayList<List<Integer>>();

	public GroupedTracksAdapter(Activity activity, Vector<GeoItems> geo, Mode mode)
    {
		
		trackInfoUtility = new TrackInfoUtility();
		updateItem(geo,mode);
    }

	/**
	 * Rebuilds all groups from scratch, and every element of geo must be a TrackItem or the cast
	 * fails. Items with no track, no start date entry, an empty date or an unparsable date join no
	 * group. Only neighbouring items are merged, so two same-day tracks separated by another day
	 * form two groups. Observers are not notified here.
	 */
	@SuppressLint("SimpleDateFormat") public void updateItem(Vector<GeoItems> geo, Mode mode) 
	{
		this.mGroupedTracks.clear();
		this.mGroupedTracksIds.clear();
		this.mLabels.clear();
		TrackInfoData t_info_data = null;
		String t_datestring = null;
		
		boolean consecutive;
		// The fields start at -1, a value no calendar field takes, so the first dated track always
		// opens a group.
		int currentDay = -1;
		int currentYear = -1;
		int currentMonth = -1;
		
		for(GeoItems myGeoItems : geo)
		{
			Track track = null;
			track = ((TrackItem)myGeoItems).getTrack();
			if(track!=null)
			{
				HashMap<String, TrackInfoData> trackInfo = trackInfoUtility.getTrackInfo(TrackInfoUtility.TrackInfoType.TRACK_INFO_SUMMARY_SKI, new Track[] {track});
				t_info_data = trackInfo.get("key_StartDate");
				if (t_info_data != null)
				{
					t_datestring = t_info_data.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString);
	                if (!t_datestring.isEmpty()) 
	                {
	                    SimpleDateFormat t_utc_df = new SimpleDateFormat(UTC_DATE_FORMAT);
	                    t_utc_df.setTimeZone(TimeZone.getTimeZone("UTC"));
	                    Date startDate = null;
	                    try {
	                        startDate = t_utc_df.parse(t_datestring);
	                    } catch (ParseException e) {
	                        Log.e(TAG, e.getMessage(), e);
	                        continue;
	                    }
	                    
	                	// Fields are read in the default time zone, so with a zone two hours ahead
	                	// of UTC, a start of 2011-07-08T23:30:00Z counts as 9 July.
	                	Calendar c = Calendar.getInstance(); 
	                	c.setTime(startDate);
	                	int day = c.get(Calendar.DATE);
	                	int month = c.get(Calendar.MONTH);
	                	int year = c.get(Calendar.YEAR);
	                	
		                consecutive = true;
		                // finer modes fall through to also compare the coarser fields
	                	switch(mode)
	                	{
	                	case Day:
	                		consecutive &= day == currentDay;
	                	case Month:
	                		consecutive &= month == currentMonth;
	                	case Season:
	                		consecutive &= year == currentYear;
	                		break;
	                	default:
	                		break;
	                	}
	                	// For example, in Day mode starts on 8, 8 and 9 July 2011 give groups of
	                	// two tracks and one track. In Month mode all three share month and year
	                	// and make one group.
	                	if(consecutive==false)
	                	{
	    	                SimpleDateFormat sdf = null;
	    	                this.mGroupedTracks.add(new ArrayList<Track>());
	    	                this.mGroupedTracksIds.add(new ArrayList<Integer>());
	    	                
	    	                switch(mode)
	    	                {
	    	                case Day:
	        	                sdf = new SimpleDateFormat(DAY_TITLE_FORMAT, Locale.getDefault());
	        	                break;
	    	                case Month:
	        	                sdf = new SimpleDateFormat(MONTH_TITLE_FORMAT, Locale.getDefault());
	        	                break;
	    	                case Season:
	    	                	sdf = new SimpleDateFormat(SEASON_TITLE_FORMAT, Locale.getDefault());
	    	                	break;
	    	                default:
	    	                	break;
	    	                }
	    	                this.mLabels.add(sdf.format(startDate));
	                	}
	                	
	                	// These are updated after every dated track, not only at group starts, so
	                	// each comparison is with the immediately preceding track.
	                	currentDay = day;
	                	currentMonth = month;
	                	currentYear = year;
		                
	                	// The last group always exists here, because the first dated track always
	                	// passes through the branch above.
	                	this.mGroupedTracks.get(this.mGroupedTracks.size()-1).add(track);
	                	this.mGroupedTracksIds.get(this.mGroupedTracksIds.size()-1).add(myGeoItems.dbId);
	                }
				}
			}
		}
	}

	@Override
	public int getCount() {
		return this.mGroupedTracks.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the group's List of Tracks, not a single track.
		return this.mGroupedTracks.get(position);
	}
	/**
	 * Holds the dbId values of the group's items, in the same order as getItem's tracks.
	 */
	public Object getItemIds(int position) {
		return this.mGroupedTracksIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift whenever updateItem regroups.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = null;
		
		ViewHolder viewHolder;
		// Text views are looked up only for a freshly inflated row; recycled rows reuse the holder
		// stored in their tag.
		if (convertView == null) 
		{
		    LayoutInflater convertViewInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    view = convertViewInflater.inflate(R.layout.item_season_summary, parent, false);
		    viewHolder = new ViewHolder();
		    viewHolder.speedMaxView = (TextView) view.findViewById(R.id.summary_speed_max);
		    viewHolder.verticalSkiView = (TextView) view.findViewById(R.id.summary_vertical_ski);
		    viewHolder.distanceSkiView = (TextView) view.findViewById(R.id.summary_distance_ski);
		    viewHolder.durationSkiView = (TextView) view.findViewById(R.id.summary_duration_ski);
		    viewHolder.runsView = (TextView) view.findViewById(R.id.summary_runs_ski);
		    viewHolder.titleView = (TextView) view.findViewById(R.id.item_season_title);
		    view.setTag(viewHolder);
		}
		else {
		    view = convertView;
		    viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The summary is recomputed over all of the group's tracks each time the row is bound.
		HashMap<String, TrackInfoData> trackInfo = trackInfoUtility.getTrackInfo(TrackInfoUtility.TrackInfoType.TRACK_INFO_SUMMARY_SKI, this.mGroupedTracks.get(position).toArray(new Track[this.mGroupedTracks.get(position).size()]));
		TrackInfoData speedMaxData = trackInfo.get("key_DescentsMaxSpeed");
		TrackInfoData verticalSkiData = trackInfo.get("key_DescentsVertical");
		TrackInfoData distanceSkiData = trackInfo.get("key_DescentsDistance");
		TrackInfoData durationSkiData = trackInfo.get("key_DescentsMotionDuration");
		TrackInfoData runsData = trackInfo.get("key_NumberOfDescents");
		
		Utils.setSpeedLabel(viewHolder.speedMaxView, speedMaxData);
		Utils.setVerticalLabel(viewHolder.verticalSkiView, verticalSkiData);
		Utils.setDistanceLabel(viewHolder.distanceSkiView, distanceSkiData);
		Utils.setDurationLabel(viewHolder.durationSkiView, durationSkiData);
		viewHolder.runsView.setText(runsData.getStringValueForKey(TrackInfoData.TrackInfoDataKey.TrackInfoDataFullString));
		viewHolder.titleView.setText(this.mLabels.get(position));
		
		return view;
	}
    
	private class ViewHolder {
	    public TextView speedMaxView;
	    public TextView verticalSkiView;
	    public TextView distanceSkiView;
	    public TextView durationSkiView;
	    public TextView runsView;
	    public TextView titleView;
	}
	public String getTitleForIndex(int position) {
		return this.mLabels.get(position);
	}
}
