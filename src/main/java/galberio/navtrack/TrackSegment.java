/*
 * Describes one stretch of a track: its points, summary figures such as distance, speeds, elapsed
 * time and elevation, a kind of movement, and the map objects linked to it. The private fill
 * methods store the figures and map objects, and two native methods return MercatorPoints for the
 * segment's boundary. The difficulty is derived from the trail difficulty of the linked map
 * objects, and the display name falls back to a lift or run label chosen by the segment type.
 */
package galberio.navtrack;

import android.util.Log;

import com.google.android.maps.GeoPoint;

import it.brinotor.track.MapObjectInfo;
import it.brinotor.utils.MercatorPoint;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import galberio.NativeObject;

public class TrackSegment extends NativeObject implements Serializable {

	private static final long serialVersionUID = -1482458854228047995L;
	public enum SegmentType {
				Ascent, 
				Descent, 
				Horizontal, 
				Stop, 
				Unknown
	}
	/**
	 * getPointsInsideSegment hands out a read-only view of this Vector, which still shows later
	 * changes.
	 */
	private Vector<TrackPoint>	points = new Vector<TrackPoint>();
	/**
	 * Overwritten by every fillMapObject call, so it holds the last object's name; empty means
	 * getName picks a label.
	 */
	private String name ="";
	private Vector<MapObjectInfo> listMapObjects = new Vector<MapObjectInfo>();
	private SegmentType type = SegmentType.Unknown;
	private long elapsedTime = 0;
	private double distance = 0;
	private double maxSpeed = 0;
	private double avgSpeed = 0;
	private double elevation = 0;
	
	@Override
	protected native void free();
	public synchronized native MercatorPoint segmentBoundaryLL();
	public synchronized native MercatorPoint segmentBoundaryUR();

	public long getPointCount() {
		return points.size();
	}
	
	public List<TrackPoint> getPointsInsideSegment() {
		return Collections.unmodifiableList(points);
	}

	public double getDistance() {
		return distance;
	}
	
	public double getMaxSpeed() {
		return maxSpeed;
	}

	public double getAvgSpeed() {
		return avgSpeed;
	}
	
	public SegmentType getType() {
		return type;
	}
	
	public double getElevation() {
		return elevation;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	private void fillSegmentDetails(double inDistance, long inElapsedTime, double inMaxSpeed, double inAvgSpeed, double inElevation, int typeInt ) {
		
			// Integer codes map to types, e.g. 2 gives Horizontal; any code outside 0 to 3, such
			// as 7 or -1, gives Unknown.
			switch (typeInt) {
			case 0:
				type = SegmentType.Ascent;
				break;
			case 1:
				type = SegmentType.Descent;
				break;
			case 2:
				type = SegmentType.Horizontal;
				break;
			case 3:
				type = SegmentType.Stop;
				break;
			default:
				type = SegmentType.Unknown;
				break;
			
			
			}
		
		distance = inDistance;
 		maxSpeed = inMaxSpeed;
 		avgSpeed = inAvgSpeed;
 		elapsedTime = inElapsedTime;
 		elevation = inElevation;
	}
	
	public void setElevation(double elevation) {
		this.elevation = elevation;
	}
	
	private void fillMapObject (final String inName, double lat, double lon, int type, int symbol, int recoveryIndex, String mapObjRecoveryDefaultString, String inTempRecoveryString) {
		MapObjectInfo mapObjectInfo = new MapObjectInfo();
		mapObjectInfo.setName(inName);
		name = inName;
		// The int casts drop any fraction of the coordinates before the GeoPoint is built.
		mapObjectInfo.setPosition(new GeoPoint((int)lat, (int)lon));
		mapObjectInfo.setSource(symbol);
		if (mapObjRecoveryDefaultString == null || mapObjRecoveryDefaultString.isEmpty())
			mapObjRecoveryDefaultString = "default";
		// recoveryIndex must lie between 0 and the number of MapObjDetail values minus one,
		// otherwise this throws ArrayIndexOutOfBoundsException before the object is added.
		MapObjectInfo.MapObjDetail mod =  MapObjectInfo.MapObjDetail.values()[recoveryIndex];
		mapObjectInfo.setObjectInfos(mod, mapObjRecoveryDefaultString);
		mapObjectInfo.setTempRecoveryString(inTempRecoveryString);
		mapObjectInfo.setType(type);
		listMapObjects.add(mapObjectInfo);
		
	}
	
	public Vector<MapObjectInfo> getListOfMapObjectInfo(){
		 Log.i("tracksegment", "listMapObjects size  = "+listMapObjects.size());
		 // Returns the live Vector, so changes made by a caller alter this segment's list.
		 return listMapObjects;
	 }
	
	// Maps a trail difficulty name to its level, -1 when it has none
	private int calculateDifficulty (String trailDifficulty) {
		// Only Green 3, Blue 4, Red 5, Black 6, Black_Diamond 8, Double_Black_Diamond 9 and
		// Triple_Black_Diamond 10 have levels; other names, null and empty give -1.
		int difficultyLevel = -1;
		if (trailDifficulty != null && !trailDifficulty.isEmpty()) {
			if (trailDifficulty.equals("Tourist")) {
				difficultyLevel = -1;
			} else if (trailDifficulty.equals("Amateur")) {
				difficultyLevel = -1;
			} else if (trailDifficulty.equals("Expert")) {
				difficultyLevel = -1;
			} else if (trailDifficulty.equals("High_Route")) {
				difficultyLevel = -1;
			} else if (trailDifficulty.equals("Green")) {
				difficultyLevel = 3;
			} else if (trailDifficulty.equals("Blue")) {
				difficultyLevel = 4;
			} else if (trailDifficulty.equals("Red")) {
				difficultyLevel = 5;
			} else if (trailDifficulty.equals("Black")) {
				difficultyLevel = 6;
			} else if (trailDifficulty.equals("Nursery")) {
				difficultyLevel = -1;
			} else if (trailDifficulty.equals("Black_Diamond")) {
				difficultyLevel = 8;
			} else if (trailDifficulty.equals("Double_Black_Diamond")) {
				difficultyLevel = 9;
			} else if (trailDifficulty.equals("Triple_Black_Diamond")) {
				difficultyLevel = 10;
			}
		}
		return difficultyLevel;
	}
	
	public int getDifficulty() {
		int difficultyLevel = -1;
		Vector<MapObjectInfo> listMapObjectInfo = getListOfMapObjectInfo();
		// The first object whose trail difficulty has a level wins; if none has one the result
		// stays -1.
		if (listMapObjectInfo.size() > 0) {
			for (MapObjectInfo mapObjectInfo : listMapObjectInfo) {
				difficultyLevel = calculateDifficulty((String)mapObjectInfo.getObjectInfos().get(MapObjectInfo.MapObjDetail.TRAIL_DIFFICULTY));
				if (difficultyLevel != -1) {
					break;
				}
			}
		} else {
			// "default" matches no name, so a segment without map objects gets -1.
			difficultyLevel = calculateDifficulty("default");
		}
		return difficultyLevel;
	}
	
	 public String getName(String lift, String run) {
		 // A name taken from a map object wins; otherwise Ascent and Unknown segments get the lift
		 // label and Descent, Horizontal and Stop get the run label.
		 if(!name.isEmpty()) return name;
		 if(type == SegmentType.Ascent || type == SegmentType.Unknown) return lift;
		 return run;
	 }
}
