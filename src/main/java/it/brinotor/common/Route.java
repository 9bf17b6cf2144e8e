/*
 * Holds a route as an ordered list of waypoints, plus an optional parallel list of map views, a
 * selected index, a mode (none, editing or navigating) and a changed flag. The edit methods set
 * that flag, and a successful commit or a load clears it. Each edit changes the points, renumbers
 * and re-flags them, adjusts the selection and then notifies the registered listeners. Persistence
 * uses the GeoItems base for the route row and commitPointsOnDb for the waypoint rows. The
 * target-waypoint navigation methods need navData, which starts null and is built by
 * initNavigationDataObject (commitPointsOnDb calls it first).
 */
package it.brinotor.common;

import android.content.Context;
import android.database.SQLException;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.settings.SettingsData;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONObject;

import galberio.NavGeoPoint;
import galberio.navigationfeatures.NavTripInfo;
import galberio.navigationfeatures.NavigationData;

public class Route extends GeoItems {
    public static final String TAG = "Route";
    // stringhe per i Titoli dei dialog x le routes
    public static final CharSequence NEWROUTE = "New Route";
    public static final CharSequence EDITROUTE = "Edit Current Route";
    public static final CharSequence SAVEROUTE = "Save Current Route";
    public static final CharSequence DELETEROUTE = "Delete Current Route";

    // stati possibili della route
    private RouteManager.RouteMode currentMode = RouteManager.RouteMode.NONE;

    /**
     * Set by the edit methods and by construction; cleared only by a successful commitOnDb or by
     * loadRoute.
     */
    private boolean changed = false;

    private String name;
    /**
     * Index into points of the selected waypoint, or -1 when nothing is selected.
     */
    private int selectedIdx;
    private float totDistance = 0f;
    /**
     * Starts at -1, changes through setActiveLeg, and is set to 1 by resetRoute and by loading
     * into an existing route.
     */
    private int activeLegIdx = -1;
    /*
     * cache lookup table caching dei points
     */
    private Vector<WayPoint> points = new Vector<WayPoint>();
    /**
     * Null until getPointViews first builds it. After that, each add, insert, move, reverse and
     * remove keeps it parallel to points, index for index; before that, those methods skip it.
     */
    private Vector<WayPointView> pointViews;
    // Listeners
    private List<RouteManager.OnRouteChangeListener> listeners = new ArrayList<RouteManager.OnRouteChangeListener>();
    /**
     * true e' una route temporanea non andra' nel db, puo' essere sovrascritta
     */
    public boolean temp = true;

    // navigation variables
    private boolean activeLeg = false;
    /**
     * Target waypoint index and activeLeg are both handed to navData whenever it is rebuilt or
     * retargeted.
     */
    private int targetWpIndex = 0;
    private NavTripInfo navigationInfo = new NavTripInfo();

    /**
     * Dati di navigazione (NavigationData) della route che deve essere navigata
     */
    private NavigationData navData = null;

    /**
     * Marks the new route as changed, so it reports unsaved changes until its first successful
     * commit.
     */
    public Route(int id) {
        super(-1, -1, id);
        setChanged();
    }

    public boolean isInEditMode() {
        return currentMode == RouteManager.RouteMode.EDITING;
    }

    public boolean isInNavigationMode() {
        return currentMode == RouteManager.RouteMode.NAVIGATING;
    }

    public void enableEditMode() {
        this.currentMode = RouteManager.RouteMode.EDITING;
    }

    public void disableEditMode() {
        this.currentMode = RouteManager.RouteMode.NONE;
    }

    public void enableNavigationMode() {
        this.currentMode = RouteManager.RouteMode.NAVIGATING;
    }

    public void disableNavigationMode() {
        this.currentMode = RouteManager.RouteMode.NONE;
    }

    public boolean savedExplicitly() {
        return !temp;
    }

    @Override
    public void setName(String n) {
        this.name = n;
        setChanged();
        this.notifyListeners();
    }

    /**
     * The changed flag is cleared only when the superclass commit returns true.
     */
    @Override
    public boolean commitOnDb(Context con) {
        boolean committed = super.commitOnDb(con);
        if (committed)
            changed = false;
        return committed;
    }

    @Override
    public String getName() {
        // Falls back to the database id, so a route with id 12 and no name is shown as "Route 12".
        return name != null ? name : "Route " + dbId;
    }

    // 7: route temporanea, 2: route salvata nel db
    @Override
    protected int getType() {
        return temp ? 7 : 2;
    }

    public Vector<WayPoint> getPoints() {
        return this.points;
    }

    public boolean isEmpty() {
        return (points == null) || points.isEmpty();
    }

    public int getPointCount() {
        return (points == null) ? 0 : points.size();
    }

    /**
     * Views are built lazily on the first call; the point mutators only keep them in step once
     * they exist.
     */
    public Vector<WayPointView> getPointViews(Context con) {
        if (pointViews == null)
            resetViews(con);
        return pointViews;
    }

    private void resetViews(Context con) {
        // The module check is made once for the whole rebuild, and every view is of the navigation
        // subclass or every one is of the plain class.
        boolean isNavigationModuleAvailable = Utils.isNavigationModuleAvailable(con);
        pointViews = new Vector<WayPointView>();
        for (int i = 0; i < points.size(); i++) {
            if (isNavigationModuleAvailable)
                pointViews.add(new WayPointViewModuleNavigation(con, points.elementAt(i)));
            else
                pointViews.add(new WayPointView(con, points.elementAt(i)));
        }
    }

    @Override
    public boolean removeFromDb(Context con) {
        // Waypoint rows are deleted before the route row itself.
        removeWayPointFromDb(con);
        return super.removeFromDb(con);
    }

    private void removeWayPointFromDb(Context con) {
        // Without waypoint ids for this route, no delete is issued at all.
        Vector<Integer> idList = Utils.getWayPointID(con, this.dbId);
        Log.i("ROUTE", " waypoint " + idList.size() + " per route: " + dbId);
        int result = -1;
        if (!idList.isEmpty()) {
            Uri wpUri = Uri.parse(String.format("content://%s/WAYPOINT",
                    "it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider"));
            // The first delete matches rows by their ROUTE_ID column.
            String wpDeleteSel = "ROUTE_ID=" + dbId;
            result = con.getContentResolver().delete(wpUri, wpDeleteSel, null);
            Log.i("ROUTE", "waypoint removed from ROUTE_DETAILS: " + result);

            String clausole = "";
            int size = idList.size();
            // Joins the ids into a single OR selection; for ids 4 and 7 the clause is "_ID='4' OR
            // _ID='7'", with no trailing OR after the last id.
            for (int i = 0; i < size; i++) {
                if (i + 1 == size)
                    clausole += "_ID='" + String.valueOf(idList.get(i)) + "'";
                else
                    clausole += "_ID='" +
                            String.valueOf(idList.get(i)) + "' OR ";
            }
            Log.i("ROUTE", "removing from db: " + clausole);

            Uri markerDeleteUri = Uri.parse(String.format("content://%s/WAYPOINT",
                    "it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider"));

            // The second delete goes to the same WAYPOINT URI, this time selecting by the
            // collected _ID values.
            result = con.getContentResolver().delete(markerDeleteUri, clausole, null);
            Log.i("ROUTE", "waypoint removed from Markers: " + result);
        }
    }



    /**
     * Reads the extras as JSON first. If parsing fails, it reads a pipe-separated form: a leading
     * flag, then x|y pairs that are each added as a waypoint, with the fourth constructor argument
     * counting up from 1. For example, "1|100|200|300|400" sets temp to true and adds (100,200)
     * and (300,400). A trailing x with no y makes nextToken throw.
     */
    public void setExtras(String extras, Context c) {
        try {
            this.extras = new JSONObject(extras);
        } catch (Exception e) {
            this.extras = new JSONObject();
            StringTokenizer st = new StringTokenizer(extras, "|");
            int i = 1;
            boolean b = st.nextToken().equals("1");
            while (st.hasMoreTokens()) {
                int x = Integer.parseInt(st.nextToken());
                int y = Integer.parseInt(st.nextToken());
                WayPoint wp = new WayPoint(x, y, -1, i);
                addPoint(wp, c);
                i++;
            }
            // temp is applied only after all points are added, and only on the non-JSON path.
            this.temp = b;
        }
    }

    @Override
    public void setExtras(String extras) {
    }

    public boolean commitPointsOnDb(Context con) {
        // Rebuilding navData here means a commit always leaves the navigation data matching the
        // committed points.
        initNavigationDataObject();
        boolean completed = false;
        int i = 0;
        try {
            // Existing waypoint rows are cleared first, so the rows written below replace them
            // instead of adding to them.
            removeWayPointFromDb(con);
            synchronized (points) {
                int size = points.size();
                Log.i("ROUTE", " waypoint # " + size);
                for (i = 0; i < size; i++) {
                    WayPoint wp;
                    wp = points.get(i);
                    // Stops at the first waypoint that fails and returns false; rows already
                    // written in this pass stay in the database.
                    if (!wp.commitOnDb(con, dbId))
                        return false;
                }
                completed = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return completed;
    }

    @Override
    protected String serialize() {
        return getExtras().toString();
    }

    public void insertPoint(WayPoint p, int i, Context con) {
        setChanged();
        points.add(i, p);
        // Only the numbers after the insert position are shifted by one; the first/last flags and
        // the selection are left as they were.
        for (int ii = i + 1; ii < points.size(); ii++) {
            WayPoint tmp = points.get(ii);
            tmp.setNo(ii);
        }
        boolean isNavigationModuleAvailable = false;
        if (con != null) {
            isNavigationModuleAvailable = Utils.isNavigationModuleAvailable(con);
        }
        if (pointViews != null) {
            WayPointView tmp;
            if (isNavigationModuleAvailable) {
                tmp = new WayPointViewModuleNavigation(con, p);
            }
            else {
                tmp = new WayPointView(con, p);
            }
            // A new view is given its minimum size at the origin, so it has a size before it is
            // added to the list.
            tmp.layout(0, 0, tmp.getSuggestedMinimumWidth(), tmp
                    .getSuggestedMinimumHeight());
            pointViews.add(i, tmp);
        }
        // The route's inherited geoPoint follows the waypoint that was just touched.
        this.geoPoint = p.geoPoint;
        this.notifyListeners();
    }

    public void movePointAt(Point p, int i, Context con) {
        setChanged();
        WayPoint toChange = points.get(i);
        toChange.setXY(p.x, p.y);
        if (pointViews != null) {
            // The view at the same index is moved too, which relies on pointViews being parallel
            // to points.
            WayPointView toDisplay = pointViews.get(i);
            toDisplay.setXY(p.x, p.y);
            toDisplay.layout(0, 0, toDisplay.getSuggestedMinimumWidth(),
                    toDisplay.getSuggestedMinimumHeight());
        }
        this.geoPoint = toChange.geoPoint;

        this.notifyListeners();
    }

    public void reverse(Context con) {
        setChanged();
        Collections.reverse(points);
        resetFlagsAndNumbers();
        setFirstAndLastFlags();
        // Mirrors the selection; with 5 points, index 1 becomes 3. A selection of -1 maps to 5,
        // which is out of range, and setSelectedWaypoint turns it back into -1.
        selectedIdx = points.size() - selectedIdx - 1;
        setSelectedWaypoint(selectedIdx, false, false);
        if (pointViews != null)
            Collections.reverse(pointViews);
        // A reversal is written through the route commit right away instead of only being marked
        // as changed.
        commitOnDb(con);
        notifyListeners();
    }

    /*
     * Calcola e restituisce i punti reali che servono per determinare il centro
     * geografico della route
     */
    public Point getRouteCenter() {
        // recupero gli estremi della route (bbox)
        Point[] boundingBox = getRouteBoundingBox();
        Point minPoint = boundingBox[0];
        Point maxPoint = boundingBox[1];

        // Using half of the span instead of the sum of both ends keeps the intermediate values
        // within the coordinate range. Integer division truncates, so min (10,20) and max (15,30)
        // give a centre of (12,25).
        int x_mid = minPoint.x + (maxPoint.x - minPoint.x) / 2;
        int y_mid = minPoint.y + (maxPoint.y - minPoint.y) / 2;
        Point routeCenter = new Point(x_mid, y_mid);
        return routeCenter;
    }

    /*
     * Restituisce un Point[] dove Point[0] rappresenta il punto di minima
     * distanza(= SOUTH-WEST), Point[1] quello di max distanza (= NORTH-EAST)
     */
    public Point[] getRouteBoundingBox() {
        // Starting values are replaced by any point beyond them; a route with no points returns
        // the starting values unchanged.
        int x_max = -20038301;
        int x_min = 20038301;
        int y_max = 8499999;
        int y_min = 13000001;

        for (int i = 0; i < points.size(); i++) {
            if (points.get(i).getX() > x_max)
                x_max = points.get(i).getX();
            if (points.get(i).getX() < x_min)
                x_min = points.get(i).getX();
            if (points.get(i).getY() > y_max)
                y_max = points.get(i).getY();
            if (points.get(i).getY() < y_min)
                y_min = points.get(i).getY();
        }
        Point routeMin = new Point(x_min, y_min);
        Point routeMax = new Point(x_max, y_max);
        Point[] limit = {routeMin, routeMax};
        return limit;
    }


    public NavigationData getNavData() {
        return navData;
    }

    public NavTripInfo getNavigationInfo() {
        return navigationInfo;
    }

    public WayPointView addPoint(WayPoint p, Context con) {
        // Appending is an insert at position size, so it goes through the same renumbering,
        // flagging and selection steps.
        return addPointAt(p, con, points.size());
    }

    public WayPointView addPointAt(WayPoint p, Context con, int position) {
        setChanged();
        points.add(position, p);
        // Stays null when the views have not been built yet, so callers of addPoint or addPointAt
        // can get null back.
        WayPointView view = null;
        boolean isNavigationModuleAvailable = false;
        if (con != null) {
            isNavigationModuleAvailable = Utils.isNavigationModuleAvailable(con);
        }
        if (pointViews != null) {
            if (isNavigationModuleAvailable)
                view = new WayPointViewModuleNavigation(con,p);
            else
                view = new WayPointView(con,p);
            view.layout(0, 0, view.getSuggestedMinimumWidth(), view
                    .getSuggestedMinimumHeight());
            pointViews.add(position, view);
        }
        // Renumbers every point to its index and clears all flags, then sets first/last again. The
        // select call passes no clear flag because this reset has already cleared every selection.
        resetFlagsAndNumbers();
        setFirstAndLastFlags();
        setSelectedWaypoint(position, false, false);
        this.geoPoint = p.geoPoint;
        notifyListeners();
        return view;
    }


    public void removePoint(WayPoint pointToDelete) {
        // The point is found by indexOf, which uses equals, so an unknown point is only logged and
        // nothing is changed.
        int pos = points.indexOf(pointToDelete);
        if(pos < 0) {
            Log.e(TAG, "Trying to delete waypoint that does not exist");
            return ;
        }

        setChanged();
        points.remove(pos);
        if (pointViews != null)
            pointViews.remove(pos);

        resetFlagsAndNumbers();

        selectedIdx = -1;
        if(!points.isEmpty()) {
            // The selection moves to the point before the removed one, or stays at 0 when the
            // first point was removed; for example, removing index 3 selects 2.
            setSelectedWaypoint(pos == 0 ? pos : pos - 1, false, false);
            setFirstAndLastFlags();
        }

        notifyListeners();
    }

    private void setFirstAndLastFlags() {
        if (!points.isEmpty()) {
            points.firstElement().setFirst(true);
            // A route with one point has its first flag set but not its last flag.
            points.lastElement().setLast(points.size() > 1);
        }
    }

    private void resetFlagsAndNumbers() {
        for (int i = 0; i < points.size(); i++) {
            WayPoint point = points.get(i);
            point.setNo(i);
            point.setFirst(false);
            point.setLast(false);
            point.setSelect(false);
        }
    }

    public void setSelectedWaypoint(int index) {
        // The public form clears every other selection and notifies listeners when the index
        // changes.
        setSelectedWaypoint(index, true, true);
    }

    private void setSelectedWaypoint(int index, boolean clear, boolean needToNotifyListeners) {
        boolean changed = false;
        if(clear) {
            for (int i = 0; i < points.size(); i++) {
                WayPoint point = points.get(i);
                point.setSelect(false);
            }
        }
        // An index out of range sets the selection to -1; only an index that is too large is
        // logged, and a negative index is dropped without a log.
        if(index >= 0 && index < points.size()) {
            if(selectedIdx != index)
                changed = true;
            selectedIdx = index;
            points.get(selectedIdx).setSelect(true);
            // Listeners are notified only when notification is requested and the index actually
            // differs from the previous selection.
            if(needToNotifyListeners && changed)
                notifyListeners();
        } else {
            selectedIdx = -1;
            if(index >= points.size())
                Log.e(TAG, "Trying to select OutOfBounds index: " + selectedIdx);
        }
    }

    public int getSelectedWaypointIndex() {
        return selectedIdx;
    }

    public WayPoint getSelectedWaypoint() {
        WayPoint selectedWP;
        // Returns null, and logs, whenever no valid point is selected.
        if(selectedIdx < points.size() && selectedIdx != -1) {
            selectedWP = points.get(selectedIdx);
        } else {
            Log.e(TAG, "Selected waypoint index is bad: " + selectedIdx);
            selectedWP = null;
        }
        return selectedWP;
    }

    public void setActiveLeg(int index) {
        // The shared static field on the navigation view class is always written, but listeners
        // are notified only on a change.
        WayPointViewModuleNavigation.activeLegIndex = index;
        if(this.activeLegIdx != index) {
            this.activeLegIdx = index;
            this.notifyListeners();
        }
    }

    public int getActiveLeg() {
        return this.activeLegIdx;
    }

    public void initNavigationDataObject() {
        // navData is replaced on every call. Points and the target index are set on it only when
        // the route has at least one point.
        navData = new NavigationData();

        Vector<NavGeoPoint> pointsVect = new Vector<NavGeoPoint>();
        for (int i = 0; i < points.size(); i++) {
            NavGeoPoint tmp = new NavGeoPoint(points.get(i).getX(), points
                    .get(i).getY());
            pointsVect.add(tmp);
        }
        if (!pointsVect.isEmpty()) {
            navData.setRoutePoints(pointsVect);
            navData.setTargetWPIndex(targetWpIndex, activeLeg);
        }
    }

    /* Se ritorna "true" c'e stato un cambiamento del targetIndex */
    public boolean checkTargetWPUpdate(Route.LoactionInfo newLocation) {
            boolean ret = false;
            GpsLocation locInfo = new GpsLocation();
            int tmpTargetWPIndex = 0;

            locInfo.gpsPoint = new NavGeoPoint(0, 0);
            locInfo.gpsPoint.setCoords(newLocation.lat, newLocation.lon);
            locInfo.speed = newLocation.speed;
            locInfo.course = newLocation.course;

            // Needs navData to be built already, or this call throws. Returns false without
            // touching the target when navData reports no update.
            if (!navData.updateRouteNavigationData(locInfo.gpsPoint, locInfo.speed, locInfo.course))
                return ret;

            tmpTargetWPIndex = targetWpIndex;
            targetWpIndex = navData.getTargetWPIndex();
            // Clamps the target to the last waypoint; with 4 points, a reported index of 6 becomes
            // 3.
            targetWpIndex = targetWpIndex > points.size() - 1 ? points.size() - 1 : targetWpIndex;
            if(targetWpIndex != tmpTargetWPIndex)
                ret = true;
        return ret;
    }

    public void setNearestTargetWP(Route.LoactionInfo newLocation) {
        GpsLocation locInfo = new GpsLocation();
        locInfo.gpsPoint = new NavGeoPoint(0, 0);
        locInfo.gpsPoint.setCoords(newLocation.lat, newLocation.lon);
        locInfo.speed = newLocation.speed;
        locInfo.course = newLocation.course;
        // Needs navData to be built. activeLeg is set to true only when the nearest-waypoint
        // search moves the target.
        navData.setNearestTargetWP(locInfo.gpsPoint, locInfo.speed,	locInfo.course, 1);
        if(targetWpIndex != navData.getTargetWPIndex()) {
            targetWpIndex = navData.getTargetWPIndex();
            activeLeg = true;
        }
    }

    // setto il target waypoint da obiettivo: gotoHere
    public void setGotoTargetWPIndex(int wpIndex) {
        // Clamps to the range 0 through size-1; with 5 points, 9 becomes 4 and -3 becomes 0. An
        // empty route gives -1, which the next line turns into 0.
        targetWpIndex = wpIndex >= points.size() ? points.size() - 1 : wpIndex;
        targetWpIndex = targetWpIndex < 0 ? 0 : targetWpIndex;
        activeLeg = true;
        // Needs navData to be built already.
        navData.setTargetWPIndex(targetWpIndex, activeLeg);
    }

    @Override
    public int getIconId() {
        return R.drawable.route_icon;
    }

    public void removeLastPoint() {
        if (!points.isEmpty()) {
            points.remove(points.size() - 1);
            if (pointViews != null)
                pointViews.remove(pointViews.size() - 1);
        }
        resetFlagsAndNumbers();
        setFirstAndLastFlags();
        // Keeps the selection in range after the last point is dropped. With 5 points and index 4
        // selected, index 3 is selected afterwards; an empty route ends with -1.
        setSelectedWaypoint(selectedIdx >= points.size() ? points.size() - 1 : selectedIdx, false, false);

        setChanged();
        if (!points.isEmpty()) {
            this.geoPoint = points.get(points.size() - 1).geoPoint;
        }
        notifyListeners();
    }

    public float getTotDistance() {
        return totDistance;
    }

    public float calculateTotalDistance() {
        float dist = 0;
        Vector<WayPoint> v = points;
        synchronized (points) {
            // Adds up the distance of each consecutive leg, so a route with 0 or 1 points has a
            // total of 0. The result is also cached for getTotDistance.
            for (int i = 0; i < v.size() - 1; i++) {
                dist += NavManager.syncGetDistance(v.elementAt(i).getX(), v
                        .elementAt(i).getY(), v.elementAt(i + 1).getX(), v
                        .elementAt(i + 1).getY());
            }
        }
        totDistance = dist;
        return dist;
    }

    public int getWaypointSelected() {
        return selectedIdx;
    }

    public boolean isChanged() {
        return changed;
    }

    private void setChanged() {
        changed = true;
    }

    public void export() {
        Vector<String> info = new Vector<String>();
        SettingsData s = SettingsData.getInstance(null);
        // Adds two entries per leg, a distance text and then a bearing with a degree sign
        // formatted to at most two fraction digits, so 3 points give 4 entries.
        for (int i = 0; i < points.size() - 1; i++) {
            Point p1 = points.elementAt(i).getPoint();
            Point p2 = points.elementAt(i + 1).getPoint();
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(2);
            info.add(Utils.getDistanceText(NavManager.syncGetDistance(p1.x, p1.y,
                    p2.x, p2.y), s));
            info.add(nf.format(NavManager.syncGetBearing(p1.x, p1.y, p2.x, p2.y))
                    + "\u00B0");
        }
        try {
            String path = RouteExport.routeExportKmz(points, info, "0");
            if (path != null) {
                File source = new File(path);
                // The exported file is moved into the debug directory and named after the route,
                // for example "Route 12.kmz".
                File target = new File(ApplicationCommonPaths.debug, getName()
                        + ".kmz");
                source.renameTo(target);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * When both routes exist, the loaded points are copied into oldRoute and oldRoute is returned,
     * so its listeners and name stay the same. If oldRoute is null, the loaded route is returned.
     * If the load gives null, null is returned even when an oldRoute was passed.
     */
    public static Route loadRoute(int id, Context context, Route oldRoute) {
        Route result = Utils.getRouteFromDBID(id, context);
        Route returnValue = oldRoute;
        if (result != null)
            result.changed = false;

        if (result != null && oldRoute != null)
            updateOldRouteFromLoaded(oldRoute, result);
        else
            returnValue = result;
        return returnValue;
    }

    private static void updateOldRouteFromLoaded(Route oldRoute, Route result) {
        // The vectors are shared by reference, not copied. The loaded route must have at least one
        // point, or the select step on index 0 throws.
        oldRoute.points = result.points;
        oldRoute.pointViews = result.pointViews;
        oldRoute.resetFlagsAndNumbers();
        oldRoute.setFirstAndLastFlags();
        // reselect the first waypoint
        oldRoute.selectedIdx = 0;
        // Listeners are not notified here.
        oldRoute.activeLegIdx = 1;
        oldRoute.points.get(oldRoute.selectedIdx).setSelect(true);
    }

    public void unselectAll() {
        for(WayPoint point : points) {
            point.setSelect(false);
        }
    }

    public void resetRoute() {
        // Unlike loading, this does not renumber the points or clear other selections; on an empty
        // route it does nothing.
        if(!points.isEmpty()) {
            setFirstAndLastFlags();
            this.selectedIdx = 0;
            this.activeLegIdx = 1;
            points.get(selectedIdx).setSelect(true);
        }
    }

    /**
     * This is an inner class, not a static one, so it needs an enclosing Route instance to be
     * created.
     */
    public class GpsLocation {
        public NavGeoPoint gpsPoint;
        public float speed;
        public float course;
    }

    /**
     * This is also an inner class; callers create it through a route instance, as route.new
     * LoactionInfo(lat, lon, speed, course).
     */
    public class LoactionInfo {
        float lat, lon;
        int speed;
        float course;

        public LoactionInfo(float inLat, float inLon, int inSpeed, float inCourse) {
            lat = inLat;
            lon = inLon;
            speed = inSpeed;
            course = inCourse;
        }
    }


    // Listeners Management
    public void addListener(RouteManager.OnRouteChangeListener l) {
        synchronized (listeners) {
            // A listener that is already registered is not added again.
            if(!this.listeners.contains(l))
                this.listeners.add(l);
        }
    }

    public void removeListener(RouteManager.OnRouteChangeListener l) {
        synchronized (listeners) {
            this.listeners.remove(l);
        }
    }

    public void notifyListeners() {
        for(RouteManager.OnRouteChangeListener l: listeners)
            l.onRouteChanged();
    }

    public void setListeners(List<RouteManager.OnRouteChangeListener> listeners) {
        // The given list is used as it is, not copied, so later changes to it are seen by this
        // route.
        this.listeners = listeners;
    }

    @Override
    public String toString() {
        return String.format("%d ('%s')", dbId, getName());
    }

    public String getSummary() {
        // The class name and toString are joined with no space; for example, "Route12 ('Route
        // 12'); Waypoint count: 3; Total distance: 0.00; Mode: NONE". The distance is the cached
        // value and reads 0 until calculateTotalDistance runs.
        String output = this.getClass().getSimpleName();
        output += toString();
        output += "; " + String.format("Waypoint count: %d", getPointCount());
        output += "; " + String.format("Total distance: %.2f", getTotDistance());
        output += "; " + String.format("Mode: %s", currentMode.toString());
        return output;
    }
}
