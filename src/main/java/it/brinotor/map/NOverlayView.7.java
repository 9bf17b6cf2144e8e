package it.brinotor.map;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.hcs.widget.Baloon;
import com.hcs.widget.BaloonBase;
import com.hcs.widget.LateralBaloon;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.NavItem;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.enm.EditRouteController;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GeoItemView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.TrackPinView;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.nativelib.NavManager;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.photoManagement.PhotoActivity;
import it.brinotor.quickInfo.AddMarkerActivity;
import it.brinotor.quickInfo.QuickInfoDetails;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TideActivity;
import it.brinotor.weather.WindViewController;

import java.io.File;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navigationfeatures.NavigationData;
import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;

@TargetApi(11)
public class NOverlayView extends ViewGroup implements View.OnTouchListener, NavGpsListener, View.OnClickListener, 
GestureDetector.OnGestureListener, RouteManager.OnRouteChangeListener, RouteManager.OnRouteModeChangedListener, GestureDetector.OnDoubleTapListener, Animator.AnimatorListener {
	
	public static final String TAG = NOverlayView.class.getSimpleName();
	
	Point mStartPoint;
	private boolean routeInConsole = false;
	public int itemId;    //the id of the item in database
	public NavItem balNI;

    private boolean toggledPin;
    private LateralBaloon baloonRoute;
    private BaloonBase baloonDistance;
    private View scaleText;
    private boolean invalidated = false;
    TextView routeDistanceTextView = null;
    private boolean isArticleShown = false;
    private PinView baloonPin = null;
    public PinView pin1;
    public PinView pin2;
    private int distanceUnits;

    /******************************* UGC Objects  **************************************/

    public boolean isMovingUGCObjects() {
			// True while the UGC move control is visible.
			return ugc_move.getVisibility() == View.VISIBLE;
		}
    private View ugc_move;
    /*******************************************************************************/

    private TrackItem activeTrack;
    private Track track; 
    private MapInfos mExtents;
    public float angle;


    private boolean isTidePinEnabled, isCurrentPinEnabled;
    private NavigationData navData;
    private EditRouteController mEditRouteController;
    private WindViewController winds;
    private boolean isPlayback;
    private LinearLayout routeInfoContainer;
    
    private boolean routeEditing;


    GeoItemView movingView;
    private Point tmpPoint;
    private Rect tmpRect;
	private SharedPreferences mPreferences;
	private Button undo;
	private Baloon baloon;
	private TrackPinView trackPinView;
	private CanvasView canvasView;
	
	private Vector<GeoIconView> markers;
	private GpsIconView gpsIconView;
	
	public void hideRouteUndoButton() {
		if (undo!=null)
			undo.setVisibility(View.GONE);
	}
	
	public boolean isEditingRoute() {
		return routeEditing;
	}
	
	public void setDistanceForPins() {
		// The values are read only when pin1 is visible. pin2 must then hold an item too, and any
		// exception here is swallowed.
		if (pin1.getVisibility() == View.VISIBLE) {
			int x1 = pin1.item.getPoint().x;
			int y1 = pin1.item.getPoint().y;
			int x2 = pin2.item.getPoint().x;
			int y2 = pin2.item.getPoint().y;
			int bear = (int)Utils.getAngle(x1, y1, x2, y2);
			String distance = Utils.getDistance(distanceUnits, x1, y1, x2, y2);
			
			try {
				PinView tmp = baloonPin;
				
				if (tmp == null) {
					
					// toggledPin skips one text update of the distance balloon and is then reset.
					// When baloonPin is set, the balloon is rebuilt at that pin as type 3 instead.
					if (!toggledPin) {
						if (baloonDistance != null) {
							TextView baloonTitle = (TextView) baloonDistance.findViewById(R.id.baloon_title);
							if (baloonTitle != null)
								baloonTitle.setText(distance);
							TextView baloonSubtitle = (TextView) baloonDistance.findViewById(R.id.baloon_subtitle);
							if (baloonSubtitle != null) 
								baloonSubtitle.setText(bear+"°");
						}
					}
					else {
						this.toggledPin = false;
					}
				}
				else {
					setBaloon(tmp.getPoint().x, tmp.getPoint().y, -1, distance, bear+"°", 3, null, null);
				}
			}
			catch (Exception e) {
			}
		}
	}

    
    public void refreshWindBaloon(WindViewController.WindInfo wi) {
		Log.i(TAG, "refreshWindBaloon is wi null? "+(wi==null)+" mmp  "+mExtents.metersPerPixel);
    	// No wind balloon is shown above 1618 metres per pixel or without wind info.
    	if (mExtents.metersPerPixel>1618.0 || wi==null)
    		return;
    	float lastWindX = wi.latitude;
    	float lastWindY = wi.longitude;
  		int[]p = NavManager.syncLatLongToMm(lastWindX, lastWindY);
        Point mm = new Point(p[0], p[1]);
    	// This Location only carries the position for Utils.LatLongRep.
    	Location l = new Location("");
    	l.setLatitude(wi.latitude);
    	l.setLongitude(wi.longitude);
    	Log.i(TAG, "refreshWindBaloon "+wi.latitude+" - "+wi.longitude+", angle: "+wi.angle);
        setBaloon(mm.x, mm.y, R.drawable.nil_icon, 
        		getResources().getString(R.string.wind)+"\n"+(int)wi.speed+" kts - "+(int)wi.angle+" ° "+wi.nswe, 
        		(String)Utils.LatLongRep(l).elementAt(0)+" - "+(String)Utils.LatLongRep(l).elementAt(1), 2, "", null);
        RotableImageView im = (RotableImageView)findViewById(R.id.baloon_image);
		im.setRotation((int)wi.angle+180);
		Matrix matrix=new Matrix();
        Rect bound = wi.icon.getBounds();
        // The icon is rotated by angle + 180 about its centre. Bounds 0,0,40,40 give the pivot
        // (20,20). The matrix applies only with the MATRIX scale type set below.
        matrix.postRotate(wi.angle+180, (bound.right-bound.left)/2, (bound.bottom-bound.top)/2);
		im.setImageMatrix(matrix);
		im.setImageDrawable(wi.icon);
		im.setScaleType(ImageView.ScaleType.MATRIX);
    }
    
    /**
     * With force set, p is used as is instead of being tested against the route.
     */
    public void loadDistanceBetweenRoutePins(Point p, boolean force) {
		SkiRouteManager manager = SkiRouteManager.getInstance();
		if (manager != null) {
			int state = manager.getCurrentState();
			NavGeoPoint intersect = null;
			if (!force)
				intersect = checkIfRouteIntersectPoint(p);
			else {
				intersect = new NavGeoPoint(p.x, p.y);
			}
			// The distance balloon is shown only in state 5 with an intersection. Otherwise only
			// the route balloon is hidden.
			if (intersect != null && 
					state == 5) {
				if (baloonRoute.getVisibility() == VISIBLE) 
					baloonRoute.setVisibility(GONE);
				float distance = manager.getRouteLength();
				setBaloon((int)intersect.getX(), (int)intersect.getY(), null, String.valueOf(distance), 
						"", 8, "", null);
				FlurryAgent.logEvent("152. Route - distance balloon on the screen");
			}
			else {
				if (baloonRoute.getVisibility() == VISIBLE) 
					baloonRoute.setVisibility(GONE);
			}
		}
    }
    
    public void loadDistanceBetweenRoutePins(Point p) {
    	loadDistanceBetweenRoutePins(p, false);
    }
    
	public boolean singleTap(MotionEvent e) {
		SkiRouteManager mRouteManager = SkiRouteManager.getInstance();
		if (mRouteManager != null) {
			int state = mRouteManager.getCurrentState();
			// In states 1 and 2 a tap sets the first or second route point in map coordinates. It
			// returns true, so no other tap handling runs.
			if (state == 1) {
				Point p = new Point();
				mExtents.fxyToMM(e.getX(), e.getY(), p);
				NavGeoPoint gp = new NavGeoPoint(p.x, p.y);
				mRouteManager.setFirstPoint(gp, this);

				return true;
			} else if (state == 2) {
				Point p = new Point();
				mExtents.fxyToMM(e.getX(), e.getY(), p);
				NavGeoPoint gp = new NavGeoPoint(p.x, p.y);
				mRouteManager.setSecondPoint(gp, this);

				return true;
			}
		}
		// While a current or tide pin or an article is shown, a tap can only hide the distance
		// balloon and is never passed on.
		if (isCurrentPinEnabled || isTidePinEnabled || isArticleShown) {
			if(baloonDistance.getVisibility() == View.VISIBLE) {
				baloonDistance.setVisibility(View.INVISIBLE);
				return false;
			}
			return false;
		}
		
		float x = e.getX();
		float y = e.getY();	
		// undo the map rotation so the touch matches the unrotated views
		if (angle !=0) {
			// The local angle shadows the field: it is this.angle in degrees, negated and turned
			// into radians so the touch is rotated back by the map's rotation.
			float angle = (float) -Math.toRadians(this.angle);	
		    float cx = getWidth()/2;
		    float cy = getHeight()/2;

		    // Rotates the touch about the view centre. With angle 90, centre (100,100) and a touch
		    // at (200,100), cos is 0 and sin is -1, so the point becomes (100,0).
		    x = FloatMath.cos(angle) * (e.getX()-cx) - FloatMath.sin(angle) * (e.getY()-cy) + cx;
		    y = FloatMath.sin(angle) * (e.getX()-cx) + FloatMath.cos(angle) * (e.getY()-cy) + cy;
		}
		// tmpRect is reused on every tap. getHitRect fills it in this view's coordinates, so it is
		// compared with the unrotated x and y.
		Rect r = tmpRect;
		baloon.getHitRect(r);
		boolean hitted = r.contains((int)x, (int)y);
		// While a balloon is shown it takes the tap: outside the balloon it is hidden, inside it
		// acts like the balloon button. Both cases return false.
		if (isBallonVisible()) {
				if (!hitted) {
					hideBaloon();
				}
				else {
					onClick(findViewById(R.id.baloon_button));
				}
			return false;

		}
		
		if (routeInConsole) {
			tmpPoint.set((int)e.getX() , (int)e.getY());
			movingView = getTouchedObject(tmpPoint);
			if (movingView != null && movingView instanceof WayPointView) {
				WayPointView tmpView = (WayPointView) movingView;
				int no = ((WayPoint)tmpView.item).getNo();
				
				//handle first point hyp 
				if (no == 0)
					no = 1;
				if (no != 0 && navData != null) {
					setCurrentWaypointIndex(no);
	            }
				invalidate();
			}
            return true;
		}
		else if (winds != null ) {
			WindViewController.WindInfo wi = winds.getWindInfo((int)x, (int)y);
			if (wi != null)
				refreshWindBaloon(wi);
			return true;
		}
	
		return false;
	}
	
	public void changeWPInEditMode(int activeLeg) {
		if (mEditRouteController != null) {
			mEditRouteController.updateRouteData();
		}
		hideBaloonWaypoint();
		invalidate();
	}

	public void setWinds(WindViewController wi) {
		winds = wi;
	}

	public void unsetPlaybackMode() {
		try {
			isPlayback = false;
			removeView(trackPinView);
			setViewsInPosition();
			invalidate();
		}
		catch (Exception e) {}
	}
	
    public void setTrack(TrackItem track, boolean isPlayback) {
    	activeTrack = track;
    	this.isPlayback = isPlayback;
    	if (isPlayback)
    		removeAllMarkers();
    	if (track != null) {  
    		this.track = track.getTrack();  
        	if (isPlayback) {
        		// getFirstAndLast fills these two points. Only the first one places the playback
        		// pin.
        		TrackPoint outFirst = new TrackPoint(0, 0, 0, 0l);
        		TrackPoint outLast = new TrackPoint(0, 0, 0, 0l);
        		this.track.getFirstAndLast(outFirst, outLast);
        		trackPinView.setXY(outFirst.getX(), outFirst.getY());
        		try {
        			// addView throws if the pin already has a parent. The error is logged and
        			// positioning goes on.
        			addView(trackPinView);
        		}
        		catch (Exception e) {
        			e.printStackTrace();
        		}
        		
        		setViewsInPosition();
        		invalidate();
        	}
    	}
    	else {
    		this.track = null;
    	}
    	// Redrawn on every call, also when the track is cleared.
    	canvasView.invalidate();
	}
    
    public void setTrack(TrackItem track) {
    	setTrack(track, false);
    }
    
    public void refreshMarkers() {
    	
    	Drawable prova = getContext().getResources().getDrawable(R.drawable.icon_);
        prova.setBounds(0, 0, prova.getIntrinsicHeight(), prova.getIntrinsicWidth());
        
        //Get markers and photos from db
        String columns[] = new String[] {"_id","NAME","X","Y","EXTENDED_INFOS", 
        		"TYPE", "UUID"};
		
        // All marker views are dropped and rebuilt from the rows of TYPE 0 and 1.
        removeAllMarkers();
		
        Uri myUri = Uri.parse("content://it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider");
		Cursor cur = getContext().getContentResolver().query(myUri,columns,"TYPE=0 OR TYPE=1", null, null);
		
		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					do {
						GeoIconView itemProv = null;
						int type = cur.getInt(cur.getColumnIndex("TYPE"));
						GeoIcon ic = null;
						if (type == 1) {
							ic = Utils.buildPhotoFromCursor(cur);
		           			File photo = new File(((GeoPhoto)ic).getPhotoPath() + ".jpg");
		           			// A photo marker whose .jpg file is gone is skipped. Its row is
		           			// deleted only when external storage is readable, so entries survive
		           			// while the storage cannot be read.
		           			if (!photo.exists()) {
		           				if (Environment.getExternalStorageDirectory().canRead()) {
		           					Log.w(TAG, "NOverlayView Removing photomarker from db, id: " + ic.dbId);
		           					ic.removeFromDb(getContext());
		           				}
		           				ic = null;
		           			}	    
						}
						else
							ic = Utils.buildGeoIconFromCursor(cur);
		           			
		           		if (ic != null) {
	           				itemProv = (GeoIconView) ic.createView(getContext());
							markers.add(itemProv);
							addView(itemProv);
							// This layout only gives the icon size. setViewsInPosition places the
							// markers afterwards.
							itemProv.layout(0, 0, prova.getIntrinsicHeight(), prova.getIntrinsicWidth());
	           		} 
				} while (cur.moveToNext());
				}  
			}
			finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
		
		addGPSView();
		
		if (!showGpsIcon(true))
			hideGpsIcon();

		// The GPS view is added last to markers, after the rows from the database.
		this.markers.add(this.gpsIconView);
		invalidated = true;
		try {
			// Removing and re-adding the balloon makes it the last child, so it is drawn above the
			// markers added before it. Removing a view that is not a child does nothing.
			removeView(this.baloon);
			this.addView(this.baloon);

		}
		catch (Exception e) {
		}
		
		setViewsInPosition();		
    }
    
    public void setRouteLayout(LinearLayout l) {
    	routeInfoContainer = l;
        if (routeInfoContainer != null) {
        	routeInfoContainer.setVisibility(GONE);
        }

    }

    public void setRouteLayout(LinearLayout l, LinearLayout info, RelativeLayout routeInConsole) {
		setRouteLayout(l);
	}
    
    /*
     *     NavigationData getter 
     */
    public int getTargetIndex() {
        int activeLeg = -1;
        if (navData != null) {
        	
            // Returns -1 both without navData and when the target index is 0.
            if (navData.getTargetWPIndex() == 0) {
                activeLeg = -1;
            }
            else {
                activeLeg = navData.getTargetWPIndex();

            }
        }
        return activeLeg;
    }
      
    public NavItem getNavItem() {
        NavItem nav = null;
        try { 
            // Returns null when the tag is missing or is not a NavItem.
            nav = (NavItem) baloon.getTag();
        } catch (Exception e) {}
        return nav;
    }
    
    public void addNavItemToFav () {
    	
    	NavItem nav = null;
    	try { 
    		nav = (NavItem) baloon.getTag();
    		if (nav == null)
    			return;
    	}
    	catch (Exception e) {return;}
    	nav.commitOnDb(getContext());
    }

    public void setNavItem (NavItem item ) {
    	if (baloon != null) {
    		// balNI and the balloon tag are kept in step. Nothing is stored when there is no
    		// balloon.
    		balNI = item;
    		baloon.setTag(item);
    	}
    }

	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.route_edit_console_container) {
		}
		else if (v.getId() == R.id.routeUndoButton) {
			Vector<WayPointView> rout = getCurrentRoute().getPointViews(getContext());
			// With one point left, the undo button, distance text and info container are hidden
			// before that point is removed.
			if (rout.size() == 1) {
				if (undo != null)
					undo.setVisibility(INVISIBLE);
				if (routeDistanceTextView != null)
					routeDistanceTextView.setVisibility(INVISIBLE);
				if (routeInfoContainer != null)
					routeInfoContainer.setVisibility(GONE);
			}
			if(rout.size() > 0 && mStartPoint == null) {
				// The last waypoint view is removed before the route point, while the view list
				// still matches the route. Nothing is removed while mStartPoint is set.
				this.removeView(rout.elementAt(rout.size()-1));
				getCurrentRoute().removeLastPoint();
				updateRouteDistanceTextView(getCurrentRoute().getPoints());
				recalculate();
	            setViewsInPosition();
	            invalidate();
	            requestLayout();
			}
		}
		
		// Balloon type 1 opens quick info at the anchor. Types 0 and 10 open the item: a static
		// icon when balNI is set, otherwise the UGC item by itemId.
		if (v.getId() == R.id.baloon_button || v.getId() == R.id.baloon_img) {
			int baloonType = baloon.baloonType;

			if (baloonType == 1) {
				doGCQuickInfo(baloon.getAnchorX(), baloon.getAnchorY());
			}
			else if (baloonType == 0 || baloonType == 10) {
				Activity owner = (Activity)getContext();
				// case user tapped on static icon
				if (balNI != null) {
					NavItem nav = balNI;
					
					Vector<String> mUrls = nav.getUrls();
					boolean hasUrls = !nav.getUrls().isEmpty();
					// Only the first URL is passed on. It is empty when there is none.
					String url = hasUrls ? nav.getUrls().elementAt(0) : "";
					
					for (String s : mUrls)
						Log.i(TAG, "POI url: " + s);
					
					if (!hasUrls) {
						String alertTitle = getResources().getString(R.string.error);
						String alertText = getResources().getString(R.string.alert_unable_retrieve_info);
						
						int categoryId = nav.getCategoryId();
						// For these categories a missing URL just hides the balloon, with no error
						// dialog.
						if (categoryId == 264 || categoryId == 257 || categoryId == 256) {
							hideBaloon();
							return;
						}
						
						final AlertDialog ad = Utils.buildErrorForMessage(getContext(), alertTitle, alertText);
						ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int which) {
								ad.dismiss(); 
								
							} 
						});
						ad.show();
						return;
					} else if (nav.getCategoryId() == 260) {
						Intent i1 = new Intent(owner, CurrentActivity.class);
						Bundle qiBundle = new Bundle();
						qiBundle.putInt("X", nav.getX());
						qiBundle.putInt("Y", nav.getY());
						qiBundle.putString("scale", ((TextView)scaleText).getText().toString());
						qiBundle.putString("CurrentURL", url);
						i1.putExtras(qiBundle);
						owner.startActivity(i1);
						
					} else if (nav.getCategoryId() == 259) {
						Intent i1 = new Intent(owner, TideActivity.class);
						Bundle qiBundle = new Bundle();
						qiBundle.putInt("X", nav.getX());
						qiBundle.putInt("Y", nav.getY());
						qiBundle.putString("scale", ((TextView)scaleText).getText().toString());
						qiBundle.putString("TideURL", url);
						
						i1.putExtras(qiBundle);
						owner.startActivity(i1);
						
					} else {
						Intent i1 = new Intent(getContext(), QuickInfoDetails.class);
						Bundle qiBundle = new Bundle();
						String []detInfos = new String[nav.getUrls().size()];
						// Each URL is resolved in turn, so detInfos keeps the order of getUrls.
						for (int x=0; x<detInfos.length; x++) {
							SharedPreferences mPreferences = getContext().getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree",0);
							boolean ugcOn = mPreferences.getBoolean("UGC_ON",true);
							detInfos[x] = BrinotorApplication.getAppConfig().getNavManager().syncGetDetailedInfoForUrl(nav.getUrls().elementAt(x),nav.getName(),nav.geoPoint.x, nav.geoPoint.y, ugcOn);
						}
						
						qiBundle.putString("url", url);
						qiBundle.putStringArray("detInfos", detInfos);
						qiBundle.putInt("Position", -1);
						qiBundle.putInt("x", nav.getX());
						qiBundle.putInt("y", nav.getY());
						qiBundle.putString("category", nav.getCategory());
						qiBundle.putInt("categoryId", nav.getCategoryId());
						qiBundle.putInt("subtype", nav.getSubType());
						qiBundle.putString("scale", ((TextView)scaleText).getText().toString());
						
						Bitmap icon = nav.fetchAndGetBitmap();
						if (icon != null) { 				
							QuickInfoDetails.setIconBitmap(icon);
						}
						else {
							// Set to null on purpose, so the icon of an earlier item is not
							// reused.
							QuickInfoDetails.setIconBitmap(null);
						}
						
						// An icon id that is not positive falls back to nil_icon.
						if (nav.getIconId() > 0) {
							qiBundle.putInt("iconId", nav.getIconId());
						}
						else {
							qiBundle.putInt("iconId", R.drawable.nil_icon);
						}
						qiBundle.putString("name", nav.getName());
						qiBundle.putInt("dbId", nav.dbId);
						i1.putExtras(qiBundle);
						owner.startActivityForResult(i1, 3);
					}
				}
				// case when user tapped on UGC icon
				else {
					GeoItems i1 = Utils.buildGenericItemFromId(getContext(), itemId);
					// These are exact class checks, not instanceof, so a subclass of GeoIcon does
					// not open the marker screen.
					if (i1 != null && i1.getClass().equals(GeoIcon.class))
					{
						Intent inte = new Intent(getContext(), AddMarkerActivity.class);
						Log.i(TAG, "MARKER INFO");
						Bundle qiBundle = new Bundle();
						qiBundle.putInt("dbId", itemId);
						qiBundle.putInt("XCoord", i1.getX());
						qiBundle.putInt("YCoord", i1.getY());
						inte.putExtras(qiBundle);
						owner.startActivityForResult(inte,1);
			
					}
					if (i1 !=null && i1.getClass().equals(GeoPhoto.class))
					{
						Intent inte = new Intent(getContext(), PhotoActivity.class);
						Bundle qiBundle = new Bundle();
						GeoPhoto photo= (GeoPhoto)i1;
						qiBundle.putInt("dbId", i1.dbId);
						qiBundle.putInt("XCoord", i1.getX());
						qiBundle.putInt("YCoord", i1.getY());
						qiBundle.putDouble("altitude", i1.getAltitude());
						qiBundle.putString("path", photo.getPhotoPath());
						qiBundle.putString("Name", photo.getName());
						qiBundle.putString("descr", photo.getDescr());
						boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
						qiBundle.putString("Date", photo.getDate(is24HourFormat));
						inte.putExtras(qiBundle);
						owner.startActivityForResult(inte,4);
					}
				}
				// The tag is set back to balNI and then balNI is cleared. After the UGC path balNI
				// was already null, so the tag ends up null.
				baloon.setTag(balNI);
				balNI = null;
			}
			hideBaloon();
		} 
	}

}
