/*
 * A map item for one route waypoint, holding its position in the route (no) and display flags that
 * callers set: selected, first, last and overshot. The route-aware commitOnDb first commits the
 * base item, then links it to a route by inserting a row with ROUTE_ID and WAYPOINT_ID through a
 * content provider.
 */
package it.brinotor.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.graphics.Point;
import android.net.Uri;

import it.brinotor.geoViews.GeoItemView;

public class WayPoint extends GeoItems {

	private int wayPointId;
    private int no; 
    /**
     * The flags are plain fields that start as false until a setter is called.
     */
    private boolean isSelect ;
    private boolean isFirst ;
    private boolean isLast ;
    private boolean isOvershot;
    
	public WayPoint(int x, int y, int id , int no) {
		super(x, y, id);
		// Both constructors record wayPointId, so getId returns the id passed in.
		wayPointId = id;
		this.no = no;
	}
	public WayPoint(Point p , int id , int no){
		
		super(p,id);
		wayPointId = id;
		this.no= no;
	}
	public boolean isOvershot() {
		return isOvershot;
	}
	public void setOvershot(boolean isOvershot) {
		this.isOvershot = isOvershot;
	}
	public boolean isLast() {
		return isLast;
	}
	public void setLast(boolean isLast) {
		this.isLast = isLast;
	}
	public boolean isFirst() {
		return isFirst;
	}
	public void setFirst(boolean isFirst) {
		this.isFirst = isFirst;
	}
	public boolean isSelect() {
		return isSelect;
	}
	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
		
	}
	public int getNo() {
		return no;
	}
	public void setNo(int no){
		this.no =no;
	}
	
	@Override
	public GeoItemView createView(Context c) {
	
		return null;
	}
	public int getId(){
		return wayPointId;
	}
	@Override
	public int getType() {
	
		return 6;
	}

	@Override
	protected String serialize() {
	
		return "hello there! I m a waypoint";
	}
	/**
	 * The route link row is inserted only after the base commit succeeds. An SQLException there is
	 * printed, and false is returned.
	 */
	public boolean commitOnDb(Context con, int routeId){
		boolean committed = false;
		// Calls the base overload that takes only the context. No route link is written unless
		// that call succeeds.
		if (super.commitOnDb(con))
		{
			try
			{  Uri uri = Uri.parse(String.format("content://%s/WAYPOINT", "it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider"));
				ContentValues values = new ContentValues();
				values.put("ROUTE_ID", routeId);
				// Reads dbId after the base commit, so the link row uses whatever id the item has
				// at that moment.
				values.put("WAYPOINT_ID",dbId);
				con.getContentResolver().insert(uri, values);
				committed = true;
			} catch (SQLException e){
				e.printStackTrace();
			}
		}
		return committed;
	}
	
}
