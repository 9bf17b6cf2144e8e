/*
 * Holds the description of one map object: a name, a GeoPoint position, a type, a source, a
 * segment index, a temporary string and a table of text details keyed by MapObjDetail. The type
 * and source are set from integer codes, which the setters turn into enum constants and turn into
 * the unknown constant for any code they do not list. The detail map is created with the object,
 * so setObjectInfos can be called before any other setter.
 */
package it.brinotor.track;

import com.google.android.maps.GeoPoint;

import java.util.HashMap;
import java.util.Map;

public class MapObjectInfo {
	
  /**
   * Declaration order is not the code order used by setType: ANCHORAGE is declared last but is
   * code 7, so ordinal() cannot stand in for the integer code.
   */
  public enum MapObjType { UNKNOWN, TRAIL, LIFT, HUT, MERINA, MOUNTAIN_PEAKS, RESORT,
  						   PSG_GENERIC,PSG_EATING_PLACES,PSG_DRINKING_PLACES,PSG_BIVOUAC,PSG_SKISCHOOL,
  		 				   PSG_SNOWPARK,PSG_BABY_AREA,PSG_MOUNTAIN_PASS, PSG_YATCH_CLUB,PSG_BOAT_CLUB,
  		 				   PSG_SAILING_CLUB,ANCHORAGE };
  
  enum MapObjSource { SOURCE_UNKNOWN, SOURCE_NAVAIONICS };
  
  /**
   * Each constant carries an integer equal to its declaration position, from 0 for HAS_DETAIL up
   * to 12 for TRAIL_DIFFICULTY.
   */
  public enum MapObjDetail { HAS_DETAIL(0),DESCRIPTION(1),TELEPHONE_NUMBER(2), 
		  					  STREET_NAME(3),CITY_NAME(4),ZIP_CODE(5),STATE(6),VHF(7),
		  					  BRAND(8),EMAIL(9),WEB(10),INFORMATIONS(11),
		  					  TRAIL_DIFFICULTY(12);
	  								
	  									private int detail;
	  									private MapObjDetail(int detail) {
	  										this.detail = detail;
	  									}
	  								}
  
  private String              name;
  private GeoPoint            position;
  private MapObjType          type;
  private MapObjSource        source;
  private Map<MapObjDetail,String> objectInfos = new HashMap<MapObjDetail,String>();
  private int                 segmentIndex;
  private String              tempRecoveryString;

  
  public int getSegmentIndex(){
	  return segmentIndex;
  }
  
  public void setSegmentIndex(int segmentIndex){
	  this.segmentIndex = segmentIndex;
  }
  
  public String getName() {
    return name;
  }
  public GeoPoint getPosition() {
    return position;
  }
  public MapObjType getType() {
    return type;
  }
  public MapObjSource getSource() {
    return source;
  }
  
  /**
   * Returns the map itself rather than a copy, so changes made by the caller alter this object's
   * details.
   */
  public Map<MapObjDetail,String> getObjectInfos() {
    return objectInfos;
  }
  
  public String getTempRecoveryString() {
	return tempRecoveryString;
  }
  public void setName(String name) {
    this.name = name;
  }
  public void setPosition(GeoPoint position) {
    this.position = position;
  }
  /**
   * Codes 0 to 18 map to a constant, and anything else, negative values included, becomes UNKNOWN;
   * for example 7 gives ANCHORAGE and 8 gives PSG_GENERIC.
   */
  public void setType(int type) {
    switch (type) {
      case 0: this.type = MapObjType.UNKNOWN; break;
      case 1: this.type = MapObjType.TRAIL; break;
      case 2: this.type = MapObjType.LIFT; break;
      case 3: this.type = MapObjType.HUT; break;
      case 4: this.type = MapObjType.MERINA; break;
      case 5: this.type = MapObjType.MOUNTAIN_PEAKS; break;
      case 6: this.type = MapObjType.RESORT; break;
      case 7: this.type = MapObjType.ANCHORAGE; break;
      case 8: this.type = MapObjType.PSG_GENERIC; break;
      case 9: this.type = MapObjType.PSG_EATING_PLACES; break;
      case 10: this.type = MapObjType.PSG_DRINKING_PLACES; break;
      case 11: this.type = MapObjType.PSG_BIVOUAC; break;
      case 12: this.type = MapObjType.PSG_SKISCHOOL; break;
      case 13: this.type = MapObjType.PSG_SNOWPARK; break;
      case 14: this.type = MapObjType.PSG_BABY_AREA; break;
      case 15: this.type = MapObjType.PSG_MOUNTAIN_PASS; break;
      case 16: this.type = MapObjType.PSG_YATCH_CLUB; break;
      case 17: this.type = MapObjType.PSG_BOAT_CLUB; break;
      case 18: this.type = MapObjType.PSG_SAILING_CLUB; break;
      default: this.type = MapObjType.UNKNOWN; break;
    }
  }
  /**
   * Only code 1 selects SOURCE_NAVAIONICS; 0 and every other value give SOURCE_UNKNOWN.
   */
  public void setSource(int source) {
    switch (source) {
      case 0: this.source = MapObjSource.SOURCE_UNKNOWN;
        break;
      case 1: this.source = MapObjSource.SOURCE_NAVAIONICS;
        break;
      default: this.source = MapObjSource.SOURCE_UNKNOWN;
    }
  }
  /**
   * A second call with the same key replaces the earlier value, since HashMap keeps one entry per
   * key.
   */
  public void setObjectInfos(MapObjDetail key, String strValue) {
	  objectInfos.put(key, strValue);
  }
  
  public void setTempRecoveryString(String tempRecoveryString) {
	 this.tempRecoveryString = tempRecoveryString;		  
  }


}
