/*
 * Holds a named map location, its list of info items and the ski resort shown for it, and tracks
 * whether anything has changed since the flag was last cleared. Items are built through a factory
 * or set directly, and every mutator raises the changed flag. Position, resort, changed flag and
 * tide/current lists are transient, so after deserialization they reset and are rebuilt or set
 * again. The tide and current station lists are built together, on first access, from a navigation
 * search around the stored coordinates.
 */
package it.brinotor.myinfo;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.BrinotorApplication;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.myinfo.skiweather.SkiStationObject;
import it.brinotor.myinfo.skiweather.SkiWeatherObject;
import it.brinotor.nativelib.NavManager;

import java.io.Serializable;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class MyInfoDescriptor implements Serializable
{
	private static final long serialVersionUID = -104509401564408177L;
	String descriptorName = null;
	private String name;
	private Vector<MyInfoItem> items;
	/**
	 * Transient, so a deserialized descriptor has no resort until setCurrentResort is called
	 * again.
	 */
	private transient NaviItemAppSkiResort currentResort;
	/**
	 * Cached by getPosition from x and y; rebuilt after deserialization because it is not
	 * serialized.
	 */
	transient Point _point;
	private int x, y;
	/**
	 * Reads false after deserialization, since transient booleans default to false.
	 */
	private transient boolean mChanged;
	/**
	 * Null until createStations runs, which fills both this and currents in one pass.
	 */
	private transient Vector<StationInfo> tides;
	private transient Vector<StationInfo> currents;
	private static final String TAG = "MyInfoDescriptor";
	
	//ski methods
		
	public int getFirstPositionForType(int type)
	{
		// Linear scan that stops at the first item whose type matches; stays -1 when items is null
		// or nothing matches.
		int position = -1;
		
		if(items != null)
		{
			boolean found = false;
			for(int i=0;!found && i<items.size() ;i++)
			{
				if(items.elementAt(i).getType() == type) 
				{
					position = i;
					found = true;
				}
			}
		}
		
		return position; 
	}
	
	/**
	 * A null item vector is replaced by an empty one; the changed flag is cleared last because
	 * setName has just set it.
	 */
	public MyInfoDescriptor( int x, int y,String locationname, Vector<MyInfoItem> items)
	{
		this.items = items;
		this.x = x;
		this.y = y;
		if (this.items==null)
			this.items = new Vector<MyInfoItem>();
		setName(locationname);
		mChanged = false;
	}
	
	/**
	 * An empty or null name falls back to the manager's findName; six default items are added,
	 * with third arguments counting 0 to 5, and the result starts marked as changed.
	 */
	public static MyInfoDescriptor createInfoDescriptor(int x, int y, String locatioName, Context context)
	{
		MyInfosManager manager = new SkiMyInfoManager(context);
		
		String name = (locatioName==null) || (locatioName!=null && locatioName.equals("")) ? manager.findName() :locatioName;
			
		MyInfoDescriptor  descriptor = new MyInfoDescriptor(x, y, name, null);
		
		int type = 0;
		MyInfoItem item = new MyInfoItem(0,null,type);
		descriptor.items.add(item);
		type++;
		item = new MyInfoItem(4,null,type);
		descriptor.items.add(item);
		type++;
		item = new MyInfoItem(5,null,type);
		descriptor.items.add(item);
		type++;
		item = new MyInfoItem(6,null,type);
		descriptor.items.add(item);
		type++;
		item = new MyInfoItem(7,null,type);	
		descriptor.items.add(item);
		type++;
		item = new MyInfoItem(8,null,type);	
		descriptor.items.add(item);
		type++;
		
		descriptor.mChanged = true;
		return descriptor;
	}
	
	public void setCurrentResort(NaviItemAppSkiResort resort)
	{
		currentResort = resort;
	}
	
	public NaviItemAppSkiResort getResort()
	{
		return currentResort;
	}
	
	/**
	 * Null-safe, unlike the two station getters below, which need a current resort already set.
	 */
	public Date getDate()
	{
		return currentResort==null ? null : currentResort.timestamp;
	}
	
	public Vector<SkiStationObject> getSkiStation()
	{		
		return currentResort.stationList;	
	}
	
	public Vector<SkiWeatherObject> getWeatherStation()
	{		
		return currentResort.weatherList;	
	}
	
	
	/**
	 * Created lazily from x and y and reused on later calls.
	 */
	public Point getPosition()
	{
		if( _point == null)
			_point = new Point(x,y);
		
		return _point;
	}
	public void setName( String n )
	{
		name = n;
		mChanged = true;
	}
	public String getName()
	{
		return name;
	}
	public void setItems(Vector<MyInfoItem> its)
	{
		items = its;
		mChanged = true;
	}
	/**
	 * Items already present, by equals, are ignored and leave the changed flag as it was.
	 */
	public void addItem(MyInfoItem item)
	{
		if(items.contains(item))
		{
			return;
		}
		
		items.add(item);
		mChanged = true;
	}
	/**
	 * Vector.remove throws ArrayIndexOutOfBoundsException for an index outside 0..size-1.
	 */
	public void removeItemAt(int pos)
	{
		items.remove(pos);
		mChanged = true;
	}
	public void removeItem(MyInfoItem item)
	{
		items.remove(item);
		mChanged = true;
	}

	public void forceChanged() {
		mChanged = true;
	}

	public void forceUnchanged() {
		mChanged = false;
	}

	public int getItemsNo()
	{
		return items.size();
	}
	public MyInfoItem getItemAt(int pos)
	{
		return items.elementAt(pos);
	}
	public boolean isChanged()
	{
		return mChanged;
	}
	
	public static MyInfoDescriptor createNewInfo(int x, int y, Context context, String optional_name)
	{
		return null;
	}
	
	public static class StationInfo {
		public static final int TypeTide = 0;
		public static final int TypeCurrent = 1;
		public String name;
		public String url;
		public float distance;
		public Point position;
		public int type;
	}
	public Vector<StationInfo> getTides() {
		if (tides==null) {
			createStations();
		}
		return tides;
	}
	
	/**
	 * Runs two category searches around x,y and keeps each list sorted by ascending distance
	 * through insertion. Example: with distances 10 and 20 stored, a new 15 stops at index 1,
	 * giving 10, 15, 20; a new 20 stops before the existing 20, so equal distances go ahead of
	 * older entries. Unparseable results are skipped.
	 */
	private void createStations() {
		tides    = new Vector<StationInfo>();
		currents = new Vector<StationInfo>();
		NavManager nav = BrinotorApplication.getAppConfig().getNavManager();
		String exceptionId = "";
		int maxTides = 50000;
		String[] searchRes = nav.searchInCategoryAround(exceptionId, ApplicationCommonCostants.getLocalizedCategoryName(1), maxTides, x, y);
		if (searchRes!=null) {
			for (String s : searchRes) {
				StationInfo si = info(s);
				if (si == null) continue;
				si.type = StationInfo.TypeTide;
				float distanceToCenter = NavManager.syncGetDistance(si.position.x, si.position.y, x, y);
				si.distance = distanceToCenter;
				int n=0; while ((n<tides.size()) && (distanceToCenter > tides.elementAt(n).distance)) n++;
				tides.add(n,si);
			}
		}
		searchRes = nav.searchInCategoryAround(exceptionId, ApplicationCommonCostants.getLocalizedCategoryName(2), maxTides, x, y);
		if (searchRes!=null) {
			for (String s : searchRes) {
				StationInfo si = info(s);
				if (si == null) continue;
				si.type = StationInfo.TypeCurrent;
				float distanceToCenter = NavManager.syncGetDistance(si.position.x, si.position.y, x, y);
				si.distance = distanceToCenter;
				int n=0; while ((n<currents.size()) && (distanceToCenter > currents.elementAt(n).distance)) n++;
				currents.add(n,si);
			}
		}
	}
	
	/** 
	 * Parses the first valid ":::"-separated station record out of a '|'-separated list.
	 */
	private StationInfo info(String str) {
		StationInfo si = new StationInfo();
		StringTokenizer st = new StringTokenizer(str, "|"); // records are separated by '|'
		boolean ok = false;
		while (st.hasMoreElements() && !ok) {
			try {
	    		String[] ss = st.nextToken().split(":::");
	   			// Tokens with fewer than six fields are passed over; fields 0, 2 and 3 give name
	   			// and coordinates, and a seventh field, when present, gives the url. A parse
	   			// failure is logged and the next token is tried.
	   			if (ss!=null && ss.length>=6) {
	    			si.name  = ss[0];
	    			int startx = Integer.parseInt(ss[2]);
	    			int starty = Integer.parseInt(ss[3]);
	    			si.position = new Point(startx, starty);
 	    			if (ss.length>6) {
	    				String url = ss[6];
	    				si.url = url;
	    			}
	    			ok = true;
	    		}
			} catch (Exception e) {
				Log.e(TAG, "StationInfo info Exception while parsing:"+str, e);
			}
		}
		if (!ok) {
			Log.e(TAG, "StationInfo info error while parsing:"+str);
			si = null;
		}
		return si;
	}
	
	/**
	 * Both checks build the station lists on first use, so the first call runs the navigation
	 * searches.
	 */
	public boolean hasCurrents() {
		if (currents==null) createStations();
		return currents.size()>0;
	}
	public boolean hasTides() {
		if (tides==null) createStations();
		return tides.size()>0;
	}
	public Vector<StationInfo> getCurrents() {
		if (currents==null) {
			createStations();
		}
		return currents;
	}
	
}
