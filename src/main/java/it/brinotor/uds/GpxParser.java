/*
 * Converts map items (markers, geotagged photos, routes and tracks) between the app's objects and
 * GPX-style XML for synchronisation. Each import method runs a SAX parser over a string. Its
 * handler clears one shared text buffer on every start tag, appends character data, and copies the
 * text into the item on each end tag. Items with no uuid are rejected. Exports build the XML by
 * string concatenation or with an XmlSerializer, writing integer coordinates, ISO 8601 dates and
 * escaped names. Photo and track files travel Base64-encoded inside the XML, and tracks pass
 * through a scratch folder per uuid under zipBasePath that is deleted afterwards.
 */
package it.brinotor.uds;

import android.util.Log;
import android.util.Xml;

import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;
import com.hcs.utils.ioperations.StreamUtils;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.resources.R;
import it.brinotor.utils.FileUtils;
import it.brinotor.utils.ISO8601DateParser;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import galberio.navtrack.Track;
import galberio.navtrack.TrackInfoUtility;

/**
 * Utility class used for parsing and exporting GPX files used by the UDS service
 */
public class GpxParser {

	/**
	 * Only ordinals go into the XML, so constant order is part of the format: ITEMTYPE_MARKER is 3
	 * and ITEMTYPE_ROUTE is 4. Inserting or reordering constants changes what is written and what
	 * importMarker accepts.
	 */
	public enum ItemType {ITEMTYPE_BASE,
		ITEMTYPE_MEDIAPHOTO,
		ITEMTYPE_MEDIAVIDEO,
		ITEMTYPE_MARKER,
		ITEMTYPE_ROUTE,
		ITEMTYPE_TRACK,
		ITEMTYPE_GEOSTANDARD,
		ITEMTYPE_GEOTC,
		ITEMTYPE_GEOPPHOTO,
		ITEMTYPE_TEMP,
		ITEMTYPE_ARTICLE,
		ITEMTYPE_BUOY}

	/**
	 * Ordinals are written to and read from markerType elements: StandardMarker is 0, WPMarker is
	 * 1 and CompoundMarker is 2. importMarker accepts only 0, and exportRoute uses 1 as the
	 * default for route points.
	 */
	public enum MarkerType {StandardMarker,
		WPMarker,
		CompoundMarker}

	protected final static String TAG = GpxParser.class.getSimpleName();
	/**
	 * Every member is static, so instances are never needed.
	 */
	private GpxParser() {}

    /**
     * Only the starting capacity of the StringWriter in exportTrack; it grows as the Base64
     * payloads are added.
     */
    private static final int STRING_BUFFER_SIZE = 200;
    /**
     * Scratch folder shared by importTrack and exportTrack. Because of the trailing slash,
     * zipBasePath + uuid names one subfolder per track, which isDirectChild checks on import.
     */
    private static final String zipBasePath = ApplicationCommonPaths.appPath + "/zipped/";

	/**
	 * Parses a single wpt document into a GeoIcon. It returns null unless the uuid is non-empty
	 * and the markerType and itemType extras parse as 0 (StandardMarker) and 3 (ITEMTYPE_MARKER).
	 * This is the inverse of exportMarker, which always writes itemType 3.
	 */
	public static GeoItems importMarker(String inputStr) throws ParserConfigurationException, SAXException, IOException {
		// One buffer serves every callback. It is final so the anonymous handler can reach it, and
		// the per-element clearing in startElement keeps values from running together.
		final StringBuilder contentBuffer = new StringBuilder();
		//Lat/long start at 0, they're replaced when loaded by SAX
		final GeoItems items = new GeoIcon(0, 0, -1, R.drawable.icon_, "", "");
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(inputStr));
		DefaultHandler2 handler = new DefaultHandler2() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				// Coordinates must be plain integers. Integer.valueOf also throws on a missing
				// attribute (null). If lat fails, lon is never read and both stay 0. If only lon
				// fails, x keeps the parsed lat and y stays 0.
				if (localName.equals("wpt")){
					String lat, lon;
					lat = attributes.getValue("lat");
					lon = attributes.getValue("lon");
					int x = 0, y = 0;
					try{
						x = Integer.valueOf(lat);
						y = Integer.valueOf(lon);
					} catch(NumberFormatException e) {
						//Coordinates that can't be parsed are left at 0
						Log.e(TAG,  "Error parsing coords");
					}
					items.setXY(x, y);
				}
				//Clean the buffer
				contentBuffer.delete(0, contentBuffer.length());
			}
			// SAX may deliver one text node in several chunks, so chunks are appended rather than
			// assigned.
			public void characters(char[] ch, int start, int length) throws SAXException {
				//Add the chars found between nodes to the buffer
				contentBuffer.append(String.copyValueOf(ch, start, length));
			}
			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				// Each recognised end tag overwrites the same single item, so a document with
				// several wpt elements leaves the values from the last one.
				if (localName != null){
					String value = contentBuffer.toString();
					if (localName.equals("ele")){
						items.setExtras("ele", value);
					} else if (localName.equals("time")){
						// The raw text is kept as an extra and also converted to milliseconds; an
						// unparsable time gives a date of -1 through ISOToTimestamp.
						items.setExtras("time", value);
						((GeoIcon)items).setDate(ISOToTimestamp(value));
					} else if (localName.equals("name")){
						items.setName(value);
					} else if (localName.equals("desc")){
						items.setExtras("desc", value);
					} else if (localName.equals("uuid")){
						items.setUuid(value);
					} else if (localName.equals("itemType")){
						items.setExtras("itemType", value);
					} else if (localName.equals("iconType")){
						items.setExtras("iconType", value);
					} else if (localName.equals("markerType")){
						items.setExtras("markerType", value);
					} else if (localName.equals("guid")){
						items.setExtras("guid", value);
					}
				}
			}
		};
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser sp = spf.newSAXParser();
		sp.parse(is, handler);
		GeoItems result = items;
		// Rejects documents whose uuid element was absent or empty.
		if (result.getUuid().equals(""))
			result = null; //Without uuid it's not a valid item
		else {
			//Only standard markers are accepted
			try {
				// markerType is checked first. A missing or non-numeric markerType or itemType
				// makes parseInt throw, and the catch turns that into a null result.
				int markerType = Integer.parseInt(result.getExtras("markerType"));
				if (markerType != MarkerType.StandardMarker.ordinal()) {
					result = null;
				} else {
					//Let's check it's a valid Marker...
					int itemType = Integer.parseInt(result.getExtras("itemType"));
					if (itemType != ItemType.ITEMTYPE_MARKER.ordinal()) {
						result = null;
					}

				}
			} catch (NumberFormatException e) {
				result = null;
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Parses a photoItem document into a GeoPhoto and, as a side effect, writes the decoded photo
	 * bytes twice under photosPath: once as the named file and once as <base>_small.jpg. The files
	 * are written even if the document later turns out to have no uuid. Decoding or write failures
	 * surface as SAXException.
	 */
	public static GeoItems importGeoPhoto(String inputStr) throws ParserConfigurationException, SAXException, IOException{
		final StringBuilder contentBuffer = new StringBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(inputStr));
		final GeoPhoto photo = new GeoPhoto(0, 0, -1, R.drawable.camera_black_, "", "", "", "");
		DefaultHandler2 handler = new DefaultHandler2() {
			// Set by photoFileName. That element must come before photoFile, which reads this
			// field to decide where to write.
			File tmpPhotoFileName = null;
			// Milliseconds from mod_date: 0 until seen and -1 if unparsable. Only a positive value
			// is applied to the written files, and only if mod_date precedes photoFile.
			long mod;
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				if (localName.equals("photoItem")){
					int x, y;
					double alt = 0.0;
					// Unlike the marker import, a missing or non-integer lat or lon throws
					// NumberFormatException here, and it is not caught. A bad alt is only
					// swallowed and leaves 0.0.
					x = new Integer(attributes.getValue("lat"));
					y = new Integer(attributes.getValue("lon"));
					try{
						alt = Double.valueOf(attributes.getValue("alt"));
					}
					catch(Exception e){

					}
					photo.setAltitude(alt);
					photo.setXY(x, y);
				}
				//Clean the buffer
				contentBuffer.delete(0, contentBuffer.length());
			}
			public void characters(char[] ch, int start, int length) throws SAXException {
				//Add the chars found between nodes to the buffer
				contentBuffer.append(String.copyValueOf(ch, start, length));
			}
			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if (localName != null){
					String value = contentBuffer.toString();
					if (localName.equals("ele")){
						photo.setExtras("ele", value);
					} else if (localName.equals("creation_date")){
						photo.setExtras("creationDate", value);
						long modDate = ISOToTimestamp(value);
						photo.setDate(modDate);
						// The date is kept in milliseconds and the modification date in whole
						// seconds: 1500000000000 ms becomes 1500000000. A failed parse (-1) is
						// stored unchanged.
						photo.setModDate((int)(modDate > 0 ? modDate / 1000L : modDate));
					} else if (localName.equals("mod_date")){
						// Only the timestamp is kept; it is applied to the files when photoFile is
						// handled.
						Log.e(TAG, "mod_date " + value);
						long modDate = ISOToTimestamp(value);
						mod = modDate;
					}  else if (localName.equals("name")){
						photo.setName(value);
					} else if (localName.equals("desc")){
						photo.setExtras("desc", value);
					} else if (localName.equals("uuid")){
						photo.setUuid(value);
					} else if (localName.equals("guid")){
						photo.setExtras("guid", value);
					} else if (localName.equals("photoFileName")){
						// Only the last name component of value is kept, so "a/b/IMG_1.jpg" is
						// written to photosPath/IMG_1.jpg whatever folders the sender named.
						tmpPhotoFileName = new File(ApplicationCommonPaths.photosPath, new File(value).getName());
					} else if (localName.equals("photoFile")){
						FileOutputStream os = null;
						FileOutputStream os2 = null;
						//Image parsing
						String filename = tmpPhotoFileName.getName();
						// The base name stops at the last dot. For example, "IMG_1.jpg" becomes
						// "IMG_1" and the small copy becomes "IMG_1_small.jpg".
						int w = filename.lastIndexOf(".");
						// The file name must contain a dot; otherwise lastIndexOf gives -1 and
						// substring throws.
						filename = filename.substring(0, w);
						// The stored path has no extension. exportPhoto appends ".jpg" and
						// "_small.jpg" to it to find the two files.
						String photoPath = tmpPhotoFileName.getParent() + "/" + filename;
						photo.setExtras("photoPath", photoPath);
						photo.setPhotoPath(photoPath);
						Log.e(TAG, "filename "+photoPath);
						try{
							//Decode and store the photo and its small copy, applying the modification date
							os = new FileOutputStream(tmpPhotoFileName);
							// The whole element text is decoded at once, and the same bytes go to
							// both files; no resizing happens here.
							byte[] arr = Base64.decode(value);
							os.write(arr);
							filename = filename + "_small.jpg";
							File tmpPath = new File(ApplicationCommonPaths.photosPath, filename);
							os2 = new FileOutputStream(tmpPath);
							os2.write(arr);
							if(mod>0){
								tmpPhotoFileName.setLastModified(mod);
								tmpPath.setLastModified(mod);
							}
						}
						catch(Base64DecoderException e){
							e.printStackTrace();
							throw new SAXException(e);
						}
						catch(FileNotFoundException e){
							e.printStackTrace();
							throw new SAXException(e);
						}
						catch(IOException e){
							e.printStackTrace();
							throw new SAXException(e);
						}
						finally{
							if(os!=null)
								StreamUtils.close(os);
							if(os2!=null)
								StreamUtils.close(os2);
						}
					}
				}
			}
		};
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser sp = spf.newSAXParser();
		sp.parse(is, handler);
		GeoPhoto result = photo;
		if (result.getUuid().equals(""))
			result = null; //Without uuid it's not a valid item
		return result;
	}

	/**
	 * Writes a photo as a GPX file named <currentTimeMillis>.xml in tmpXML under external storage
	 * and returns that file. It returns null when the item or uuid is missing or any step fails.
	 * The photoFileName element names the .jpg, but the embedded bytes are read from the
	 * _small.jpg copy.
	 */
	public static File exportPhoto(GeoPhoto item){
		String uuid="";
		if(item != null)
			 uuid = item.getUuid();
		File dir = null;
		if (item != null && uuid != null && !uuid.equals("")) {
			BufferedWriter xmlFile = null;
			try {
				//Preliminar steps: create working directory
				dir = new File(BrinotorApplication.getAppConfig().getExternalStorage(), "tmpXML");
				if (!dir.exists())
					dir.mkdirs();
				//Let's create a temporary XML file
				File tmpXmlFile = new File(dir, System.currentTimeMillis()+".xml");
				xmlFile = new BufferedWriter(new FileWriter(tmpXmlFile));
				xmlFile.write("<?xml version=\"1.0\" ?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\">\n\t");
				xmlFile.write("<extensions>");
				// Coordinates are written as the integers stored in the item, matching the integer
				// parsing in importGeoPhoto.
				xmlFile.write("<photoItem lat=\"" + item.getX() +"\" lon=\"" + item.getY() + "\" alt=\""+item.getAltitude()+"\" >\n\t\t");
				// A non-integer ele extra such as "12.5", or a missing one, is written as 0.
				int ele = parseToInt(item.getExtras("ele"), 0);
				xmlFile.write("<ele>"+ele+"</ele>\n\t\t");
				Date d = null;
				GeoPhoto p = item;
				// The cast to long comes before the multiply: 1500000000 s * 1000 fits in a long
				// but would overflow int arithmetic.
				d = new Date((long)p.getModDate()*1000L);
				String photoPath = p.getPhotoPath();
				String filename = photoPath+"_small.jpg";
				photoPath = photoPath+".jpg";
				File photoFile = new File(photoPath);
				// mod_date is the .jpg file's own timestamp. A missing file reports 0, which
				// formats as the epoch.
				long modifDateMs = photoFile.lastModified();
				Date mdDate = new Date(modifDateMs);
				String formatted = ISO8601DateParser.toString(d);
				xmlFile.write("<creation_date>"+formatted+"</creation_date>\n\t\t");
				formatted = ISO8601DateParser.toString(mdDate);
				xmlFile.write("<mod_date>"+formatted+"</mod_date>\n\t\t");
				String name = p.getName();
				name = StringEscapeUtils.escapeXml(name);
				xmlFile.write("<name>"+name+"</name>\n\t\t");
				xmlFile.write("<photoItemList />\n\t\t");
				// The uuid is written unescaped, unlike the name fields.
				xmlFile.write("<uuid>"+uuid+"</uuid>\n\t\t");
				File fsmall = new File(filename);
				name = photoFile.getName();
				name = StringEscapeUtils.escapeXml(name);
				xmlFile.write("<photoFileName>"+name+"</photoFileName>\n\t\t");
				name = fsmall.getName();
				name = StringEscapeUtils.escapeXml(name);
				xmlFile.write("<smallPhotoFileName>"+name+"</smallPhotoFileName>\n\t\t");
				xmlFile.write("<photoFile><![CDATA[");
				FileInputStream inp = null;
				try{
					File tmpf = new File(filename);
					inp = new FileInputStream(tmpf);
					// The small copy is streamed in chunks of up to 3000 bytes, each
					// Base64-encoded and appended inside the CDATA section.
					byte[] tmp = new byte[3000];
					int r = inp.read(tmp);
					while(r>0){
						String tmpStr = Base64.encode(tmp, 0, r, Base64.ALPHABET, true);
						xmlFile.write(tmpStr);
						r = inp.read(tmp);
					}
				}
				catch(FileNotFoundException e){
					e.printStackTrace();
					// On a read error the partly written XML file stays in tmpXML; the outer
					// finally still closes the writer.
					return null;
				}
				catch(IOException e){
					e.printStackTrace();
					return null;
				}
				finally{
					if(inp != null)
						StreamUtils.close(inp);
				}
				xmlFile.write("]]></photoFile>\n\t\t");
				xmlFile.write("</photoItem>\n\t</extensions>\n</gpx>");
				xmlFile.flush();
				xmlFile.close();
				return tmpXmlFile;
			} catch (Exception e) {
				dir = null;
			} finally {
				if (xmlFile != null) {
					try {
						xmlFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// dir is always null on this path: either the item was invalid or the catch reset it.
		return dir;
	}

	/**
	 * Builds a one-waypoint GPX string for a marker, or returns null when the item or its uuid is
	 * missing. importMarker reads it back.
	 */
	public static String exportMarker(GeoItems item) {
		if (item != null && item.getUuid() != null && !item.getUuid().equals("")) {
			StringBuilder strForm = new StringBuilder();
			strForm.append("<?xml version=\"1.0\" ?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\">\n\t");
			strForm.append("<wpt lat=\"" + item.getX() +"\" lon=\"" + item.getY() + "\">\n\t\t");
			int ele = parseToInt(item.getExtras("ele"), 0);
			strForm.append("<ele>"+ele+"</ele>\n\t\t");
			//Marker timestamp when set, otherwise the modification date
			Date d = null;
			// A timestamp of -1 means unset. The modification date is then used instead, stored in
			// seconds and scaled to milliseconds.
			if (item instanceof GeoIcon && ((GeoIcon)item).getTimestamp() != -1L)
				d = new Date(((GeoIcon)item).getTimestamp());
			else 
				d = new Date((long)item.getModDate()*1000L);
			String formatted = ISO8601DateParser.toString(d);
			strForm.append("<time>"+formatted+"</time>\n\t\t");
			strForm.append("<name>" + StringEscapeUtils.escapeXml(item.getName()) + "</name>\n\t\t");
			strForm.append("<desc>" + StringEscapeUtils.escapeXml(item.getExtras("desc")) + "</desc>\n\t\t");
			strForm.append("<extensions>\n\t\t\t");
			strForm.append("<uuid>" + item.getUuid() + "</uuid>\n\t\t\t");
			// itemType is always written as 3 whatever the extras hold. markerType defaults to 0
			// when absent, so a marker with no extras round-trips through importMarker.
			strForm.append("<itemType>" + ItemType.ITEMTYPE_MARKER.ordinal() + "</itemType>\n\t\t\t");
			int iconType = parseToInt(item.getExtras("iconType"), 0);
			strForm.append("<iconType>" + iconType + "</iconType>\n\t\t\t");
			int markerType = parseToInt(item.getExtras("markerType"), 0);
			strForm.append("<markerType>" + markerType + "</markerType>\n\t\t\t");
			// guid is written as an integer; any non-numeric value becomes 0.
			int guid = parseToInt(item.getExtras("guid"), 0);
			strForm.append("<guid>" + guid + "</guid>\n\t\t");
			strForm.append("</extensions>\n\t</wpt>\n</gpx>");
			return strForm.toString();
		}
		return null;
	}

	/**
	 * Parses an rte document into a Route with one WayPoint per rtept. Once the first rtept
	 * starts, isWayPoint stays true, so route-level name, uuid, lat, lon and the other fields are
	 * read only from elements before the first rtept. exportRoute writes them in that order.
	 * Returns null when the route has no uuid.
	 */
	public static Route importRoute (String inputStr) throws ParserConfigurationException, SAXException, IOException{
		
		final StringBuilder contentBuffer = new StringBuilder();
		final Route route = new Route(-1);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser sp = spf.newSAXParser();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(inputStr));
		DefaultHandler handler = new DefaultHandler() {
			private boolean isWayPoint = false;
			private WayPoint p;
			/** Progressive number of the current point **/
            private int pointNo = 0;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				if (localName.equals("rtept")){
					isWayPoint = true;
                    pointNo++;
					String lat, lon;
					lat = attributes.getValue("lat");
					lon = attributes.getValue("lon");
					int x = 0, y = 0;
					try{
						x = Integer.valueOf(lat);
						y = Integer.valueOf(lon);
					} catch(NumberFormatException e) {
						Log.e(TAG,  "Error parsing coordinates");
					}
					// A fresh point is built for each rtept. Child elements then fill this point
					// until the rtept end tag adds it to the route.
					p = new WayPoint(x, y, -1, pointNo);
				}
				//Clean the buffer
				contentBuffer.delete(0, contentBuffer.length());
			}
			public void characters(char[] ch, int start, int length) throws SAXException {
				//Add the chars found between nodes to the buffer
				contentBuffer.append(String.copyValueOf(ch, start, length));
			}
			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if (localName != null){
					String value = contentBuffer.toString();
					// "rtept" matches none of the names below, so the following unchained if has
					// no effect on that tag.
					if (localName.equals("rtept")){
						//End of a new Point, add it to the route
						route.addPoint(p, null);
					}if (!isWayPoint){
						if (localName.equals("name")){
							route.setName(value);
						} else if (localName.equals("lat")){
							// Route coordinates come from lat and lon child elements. A
							// non-integer value throws NumberFormatException out of the parse.
							route.setXY(Integer.parseInt(value), route.getY());
						} else if (localName.equals("lon")){
							route.setXY(route.getX(), Integer.parseInt(value));
						} else if (localName.equals("uuid")){
							route.setUuid(value);
						} else if (localName.equals("itemType")){
							route.setExtras("itemType", value);
						} else if (localName.equals("totalDistance")){
							//Ignored
						} else if (localName.equals("ele")){
							route.setExtras("ele", value);
						} else if (localName.equals("time")){
							route.setExtras("time", value);
						}
					} else if (localName.equals("ele")){
						p.setExtras("ele", value);
					} else if (localName.equals("time")){
						p.setExtras("time", value);
					} else if (localName.equals("name")){
						//Ignored, unnamed points get a name built from the route name on export
					} else if (localName.equals("desc")){
						p.setExtras("desc", value);
					} else if (localName.equals("uuid")){
						p.setUuid(value);
					} else if (localName.equals("itemType")){
						p.setExtras("itemType", value);
					} else if (localName.equals("iconType")){
						p.setExtras("iconType", value);
					} else if (localName.equals("markerType")){
						p.setExtras("markerType", value);
					} else if (localName.equals("guid")){
						p.setExtras("guid", value);
					} 
				}
			}
		};
		sp.parse(is, handler);
		// A route without a uuid is dropped. Points without a uuid are still accepted here,
		// although exportRoute refuses them.
		if (route.getUuid().equals("")) {
			return null;
		}
		else{ 
			route.disableEditMode();
			route.temp=false;
		}
		return route;
	}
	
	/**
	 * Builds an rte GPX string with route fields first, then one rtept per point. The whole export
	 * returns null if the route or any point lacks a uuid.
	 */
	public static String exportRoute(Route route) {
		if (route != null && route.getUuid() != null && !route.getUuid().equals("")) {
			StringBuilder strForm = new StringBuilder();
			strForm.append("<?xml version=\"1.0\" ?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\">\n\t");
			strForm.append("<rte>\n\t\t");
			strForm.append("<name>" + StringEscapeUtils.escapeXml(route.getName()) + "</name>\n\t\t");
			strForm.append("<extensions>\n\t\t\t");
			strForm.append("<lat>" + route.getX() + "</lat>\n\t\t\t");
			strForm.append("<lon>" + route.getY() + "</lon>\n\t\t\t");
			strForm.append("<uuid>" + route.getUuid()+ "</uuid>\n\t\t\t");
			strForm.append("<itemType>" + ItemType.ITEMTYPE_ROUTE.ordinal() + "</itemType>\n\t\t\t");
			// The distance is rounded to a whole number; importRoute ignores it.
			long totDistance = Math.round(route.calculateTotalDistance());
			strForm.append("<totalDistance>" + totDistance + "</totalDistance>\n\t\t\t");
			int ele = parseToInt(route.getExtras("ele"), 0);
			strForm.append("<ele>"+ele+"</ele>\n\t\t\t");
			Date d = null;
			d = new Date((long)route.getModDate()*1000L);
			String formatted = ISO8601DateParser.toString(d);
			strForm.append("<time>"+formatted+"</time>\n\t\t");
			strForm.append("</extensions>\n\t");
			Vector<WayPoint> points = route.getPoints();
			for (WayPoint wp:points){
				if (wp.getUuid().equals("")){
					//A point without uuid can't be exported
					return null;
				}
				strForm.append("<rtept lat=\"" + wp.getX() +"\" lon=\"" + wp.getY() + "\">\n\t\t\t");
				ele = parseToInt(wp.getExtras("ele"), 0);
				strForm.append("<ele>"+ele+"</ele>\n\t\t\t");
				d = new Date((long)wp.getModDate()*1000L);
				formatted = ISO8601DateParser.toString(d);
				strForm.append("<time>"+formatted+"</time>\n\t\t\t");
				//Unnamed points get the route name followed by a two digits number
				String nameToSet = wp.getName();
				if (nameToSet == null || nameToSet.equals(""))
					nameToSet = StringEscapeUtils.escapeXml(route.getName()) + "wp" + generateProgNum(wp.getNo());
				else
					nameToSet = StringEscapeUtils.escapeXml(nameToSet);
				strForm.append("<name>" + nameToSet + "</name>\n\t\t\t");
				strForm.append("<desc>" + StringEscapeUtils.escapeXml(wp.getExtras("desc")) + "</desc>\n\t\t\t");
				strForm.append("<extensions>\n\t\t\t\t");
				strForm.append("<uuid>" + wp.getUuid()+ "</uuid>\n\t\t\t\t");
				// Defaults for missing extras: itemType 3 (marker), iconType 6 and markerType 1
				// (WPMarker).
				int itemType = parseToInt(wp.getExtras("itemType"), ItemType.ITEMTYPE_MARKER.ordinal());
				strForm.append("<itemType>" + itemType + "</itemType>\n\t\t\t\t");
				int iconType = parseToInt(wp.getExtras("iconType"), 6);
				strForm.append("<iconType>" + iconType + "</iconType>\n\t\t\t\t");
				int markerType = parseToInt(wp.getExtras("markerType"), MarkerType.WPMarker.ordinal());
				strForm.append("<markerType>" + markerType + "</markerType>\n\t\t\t\t");
				int guid = parseToInt(wp.getExtras("guid"), 0);
				strForm.append("<guid>" + guid + "</guid>\n\t\t");
				strForm.append("</extensions>\n\t</rtept>\n\t");
			}
			strForm.append("</rte>\n</gpx>");
			return strForm.toString();
		}
		return null;
	}

	/**
	 * Parses a trk document, then rebuilds the track on disk. The Base64 zip is written into a
	 * per-uuid scratch folder and extracted there. Its .ntf entry is moved to appPath/<uuid>.ntf,
	 * the .nts bytes are written beside it, and the Track is loaded, given photo IDs and saved.
	 * Returns null if any required field is missing, the uuid is not a plain name, or no .ntf
	 * results.
	 */
	public static TrackItem importTrack(String inputStr) throws ParserConfigurationException, SAXException, IOException{
		final StringBuilder contentBuffer = new StringBuilder();
		final TrackDataContainer tData = new TrackDataContainer();
		final List<String> photoUuid = new ArrayList<String>();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(inputStr));
		DefaultHandler2 handler = new DefaultHandler2() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				Log.d(TAG, "startElement()" + localName);
				//Clean the buffer
				contentBuffer.delete(0, contentBuffer.length());
				// exportTrack names these elements OBJ1, OBJ2 and so on. Each adds its UUID
				// attribute, or null if that attribute is absent. This check uses qName, while the
				// other callbacks use localName.
				if (qName.startsWith("OBJ")){
					//Object tag found (UUID of photo)
					photoUuid.add(attributes.getValue("UUID"));
				}
			}
			public void characters(char[] ch, int start, int length) throws SAXException {
				//Add the chars found between nodes to the buffer
				contentBuffer.append(String.copyValueOf(ch, start, length));
			}
			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {
				if (localName != null){
					String value = contentBuffer.toString();
					if (localName.equals("name")){
						try {
				            // The name travels as Base64 of its UTF-8 bytes, as exportTrack writes
				            // it. A decode failure leaves trackName null, which later makes the
				            // import return null.
				            byte[] data = android.util.Base64.decode(value, android.util.Base64.DEFAULT);
				            tData.trackName = new String(data, "UTF-8");
				        } catch (IllegalArgumentException e) {
				           Log.e(TAG, "Import Track Exception on decoding track name for NTF format: " + e.toString(), e);
				        } catch (UnsupportedEncodingException e) {
				        	Log.e(TAG, "Import Track Exception while decoding track name: " + e.toString(), e);
				        }
					} else if (localName.equals("uuid")){
						tData.trackUuid = value;
					} else if (localName.equals("time")){
						tData.trackModified = value;
					}  else if (localName.equals("ntf")) {
                        try {
                            // Surrounding whitespace, such as indentation around the CDATA, is
                            // trimmed before decoding.
                            tData.trackData = android.util.Base64.decode(value.trim(), android.util.Base64.DEFAULT);
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "Import Track Exception on decoding trkFile for NTF format: " + e.toString(), e);
                        }
                    } else if (localName.equals("nts")) {
                        try {
                            tData.ntsData = android.util.Base64.decode(value.trim(), android.util.Base64.DEFAULT);
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "Import Track Exception on decoding ntsFile for NTF format: " + e.toString(), e);
                        }
                    } else if (localName.startsWith("trkItemList")){
						// The OBJ uuids are collected only when trkItemList closes. Without that
						// element, photoUuid stays null and no photos are linked.
						tData.photoUuid = photoUuid.toArray(new String[photoUuid.size()]);
					}
				}
			}
		};
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser sp = spf.newSAXParser();
		sp.parse(is, handler);
		TrackItem tItem = null;
		// All five values are required; a missing time element alone rejects the track, even
		// though its value is not used afterwards.
		if ((tData.trackName == null) || (tData.trackUuid == null) || (tData.trackData == null) || (tData.ntsData == null) || (tData.trackModified == null)) {
			Log.e(TAG, "Import Track - Parsing Error. Hence returning null object");
			 return null;
		}
		// Trimmed before use, since the uuid names folders and files; exportTrack trims it the
		// same way.
		tData.trackUuid = tData.trackUuid.trim();
		String appPath = ApplicationCommonPaths.appPath + "/";
		String zipTrackPath = zipBasePath + tData.trackUuid;
		// The uuid must name a direct child of both folders. For example, "../abc" resolves to
		// appPath/abc, whose parent is not zipBasePath, so it is rejected. Anything with a slash
		// is rejected the same way.
		if (!isDirectChild(zipBasePath, new File(zipTrackPath))
				|| !isDirectChild(appPath, new File(appPath + tData.trackUuid + ".ntf"))) {
			Log.e(TAG, "Import Track - invalid track uuid: " + tData.trackUuid);
			return null;
		}
		//Create the folder location for zipped files of the current track
		File zipPath = new File(zipTrackPath);
		// Leftovers from an earlier run are removed so the .ntf search below sees only this
		// archive's files.
		if (zipPath.exists()) {
			deleteZippedTrackFilePathForUds(zipTrackPath);
		}
		// mkdir creates one level only. If zipBasePath is missing, the FileOutputStream below
		// throws and the IOException leaves the method.
		zipPath.mkdir();
		//Create the zip PathName string like "/XXXX-XXX-XXX/XXXX-XXX-XXX.zip"
		File zippedTrackFile = new File(zipTrackPath+"/"+tData.trackUuid+".zip");
		OutputStream outTrack = null;
		try {
			outTrack = new BufferedOutputStream(new FileOutputStream(zippedTrackFile));
			outTrack.write(tData.trackData);
		}
		finally {
			if (outTrack != null) {
				outTrack.close();
			}
		}

		//Now unzip the zipped file
		if (FileUtils.extractFile(zipTrackPath+"/", tData.trackUuid+".zip")) {
			//Search for "ntf" extension and move it to App Path and rename it to the UUID.NTF
			for (String fileName : new File(zipTrackPath).list()) {
				// Every .ntf entry is renamed to the same target name, appPath/<uuid>.ntf.
				if (fileName.endsWith(".ntf")) {
					try {
						File tmpfile = new File(zipTrackPath+"/"+fileName);
						File newNtf = new File(appPath+tData.trackUuid+".ntf");
						tmpfile.renameTo(newNtf);
					} catch (Exception e) {
						Log.e(TAG, "Exception while moving the file after unzipping for UDS: "+fileName, e);
					}
				}
			}
		}
		// The scratch folder is removed whether or not extraction succeeded. The existence check
		// below then decides the outcome.
		deleteZippedTrackFilePathForUds(zipTrackPath);


		File trackFile = new File(appPath+tData.trackUuid+".ntf");
		if (!trackFile.exists()) {
			Log.e(TAG, "Import Track - unable to get ntf file after unzipping");
			return null;
		}

        // The .nts file is written only after the .ntf is confirmed, with the same base name.
        File ntsFile = new File(appPath+tData.trackUuid.trim()+".nts");
        OutputStream outNtsFile = null;
        try {
            outNtsFile = new BufferedOutputStream(new FileOutputStream(ntsFile));
            outNtsFile.write(tData.ntsData);
        }finally{
            if(outNtsFile != null)
                outNtsFile.close();
        }

		try {
			Track newTrack = new Track(trackFile.getAbsolutePath(), 1, false);
			tItem = new TrackItem(newTrack);
			tItem.setName(tData.trackName);
			tItem.setUuid(tData.trackUuid);
			Vector<Integer> photoIds = new Vector<Integer>();
			if (tData.photoUuid != null) {
				for (int i = 0; i < tData.photoUuid.length; i++) {
					// Each listed photo uuid is looked up in the database; negative results are
					// skipped, and only non-negative IDs are attached.
					int photoid = Utils.getDbIdFromUUID(BrinotorApplication.getAppContext(), tData.photoUuid[i].trim());
					Log.i(TAG, "Photo DB ID: "+photoid);
					if (photoid >= 0)  photoIds.add(photoid);
				}
			}
			if (!photoIds.isEmpty()) {
				tItem.setPhotosVector(photoIds);
			}
			// A failed save is only logged; the item is still returned.
			boolean saved = newTrack.saveTrackAs(trackFile.getAbsolutePath());
			if (saved) {
				Log.i(TAG, "Successfully Saved. Track Name: " + tData.trackName + "  Track UUID: " + tData.trackUuid);
			} else {
				Log.e(TAG, "FAILED to Save Track. Track Name: "+ tData.trackName + "  Track UUID: " + tData.trackUuid);
			}
			tItem.temp = false;
			tItem.editing = false;
		} catch (Track.TrackCreateException e) {
			Log.e(TAG, "Exception while creating track from UDS", e);
			return null;
		}
		if (tItem == null) {
			return tItem;
		}

		//Remove any existing snapshot of the imported track
		String filename = tItem.getTrack().getFilename();
		int w = filename.lastIndexOf('.');
		if (w > 0 && filename.substring(w + 1).equalsIgnoreCase("ntf")) {
			String snapShotName = filename.substring(0, w) + ".snap";
			File snapShotFile = new File(snapShotName);
			if (snapShotFile.exists()) {
				snapShotFile.delete();
			}
		}
		return tItem;
	}

	//Checks that the file lies directly inside the given folder
	private static boolean isDirectChild(String baseDir, File file) throws IOException {
		File parent = file.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(new File(baseDir).getCanonicalFile());
	}

	//Delete all files and folders for Zip
	private static boolean deleteZippedTrackFilePathForUds(String zipTrackPath) {
		boolean ret = false;
		File dir = new File(zipTrackPath);
		if (dir.exists()) {
			for (String fileName: dir.list()) {
				File tFile = new File(dir.getPath(), fileName);
				if (tFile.exists()) {
					tFile.delete();
				}
			}
			dir.delete();
			ret = true;
		}
		return ret;
	}

    /**
     * Holds what the importTrack handler collected. Each field stays null until its element is
     * seen, and importTrack uses these nulls to reject incomplete documents.
     */
    private static class TrackDataContainer {
		String trackName;
		String trackUuid;
		byte[] trackData;
		byte[] ntsData;
		String[] photoUuid;
		String trackModified;
	}

	/**
	 * Serialises a track as GPX: time, Base64 name, uuid, OBJn photo references, then the zipped
	 * track file and the matching .nts file as Base64 CDATA. The track file is first put into
	 * zipBasePath/<uuid> and zipped there, and that folder is deleted afterwards. File problems
	 * return null; any other exception is logged and rethrown as RuntimeException.
	 */
	public static String exportTrack(TrackItem item) throws ParserConfigurationException {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter writer = new StringWriter(STRING_BUFFER_SIZE);
        try {
            xml.setOutput(writer);
            xml.startDocument(null, null);
            xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xml.setPrefix("", "http://www.topografix.com/GPX/1/1");
            xml.startTag("http://www.topografix.com/GPX/1/1", "gpx");
            xml.startTag(null, "trk");
            //Date of the track
            xml.startTag(null, "time");
            xml.text(ISO8601DateParser.toString(new Date((long)item.getModDate()*1000L)));
            xml.endTag(null, "time");
            xml.startTag(null, "name");
            String namebase64 = "";
            try {
                // Base64 keeps any characters in the name intact through the XML; importTrack
                // reverses it.
                byte[] data = item.getName().getBytes("UTF-8");
                namebase64 = android.util.Base64.encodeToString(data, android.util.Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
            	Log.e(TAG, "Exception while encoding track name: " + e.toString(), e);
            }
            xml.text(namebase64);
            xml.endTag(null, "name");
            xml.startTag(null, "uuid");
            //trim the uuid (If found the case with space and space appended to it)
            xml.text(item.getUuid().trim());
            xml.endTag(null, "uuid");
            xml.startTag(null, "trkItemList");
            Vector<GeoPhoto> photos = Utils.getPhotosFromTrack(item);
            // Numbering starts at 1, giving OBJ1, OBJ2 and so on; importTrack matches any name
            // starting with "OBJ".
            int index = 1;
            for (GeoPhoto photo : photos) {
                xml.startTag(null, "OBJ" + index);
                xml.attribute(null, "UUID", photo.getUuid().trim());
                xml.endTag(null, "OBJ" + index);
                index++;
            }
            xml.text("");
            xml.endTag(null, "trkItemList");
            xml.startTag(null, "ntf");
            FileInputStream fin = null;
            String trackData;
            try {
                //Export Track File NTF
            	//The track file is zipped and the zip is sent encoded in Base64
            	File trackOnlyFile = null;
    			String uuId = item.getUuid();
    			String zipFileName = "";
    			String filePath = item.getTrack().getFilename();
				// The zip name comes from the track file's base name: "/data/t1.ntf" gives
				// "t1.zip". A path with no slash after index 0, or a file name with no dot after
				// index 0, leaves it empty and the export returns null.
				int lastSlash = filePath.lastIndexOf('/');
				if (lastSlash > 0) {
		        	String absoluteFileName = filePath.substring(lastSlash+1);
					int lastDot = absoluteFileName.lastIndexOf('.');
		        	if (lastDot > 0) {
		        		zipFileName = absoluteFileName.substring(0, lastDot)+".zip";
		        	}
		        }
				if (zipFileName.length() == 0) {
					Log.e(TAG, "Invalid Track File for UDS Sync: "+ filePath);
					return null;
				}
				// A stale folder for this uuid is cleared first so only the current track file
				// gets zipped.
				String zipTrackFilePath = zipBasePath + uuId;
				File zipTrackFolder = new File(zipTrackFilePath);
				if (zipTrackFolder.exists()) {
					deleteZippedTrackFilePathForUds(zipTrackFilePath);
				}
				zipTrackFolder.mkdir();
				//Put the track file in the zip folder
				Utils.moveOrCopyFile(filePath, zipTrackFilePath, true);
				//Zip the Track file
				TrackInfoUtility.zipTracks(zipTrackFilePath, zipFileName, Track.NaviTrackFormat.NAVI_TRACK_FORMAT_NTF);
				trackOnlyFile = new File(zipTrackFilePath+"/"+zipFileName);
				if (!trackOnlyFile.exists()) {
					Log.e(TAG, "Unable to get zipped track file for UDS: "+ filePath);
					return null;
				}

				byte[] b = null;
				fin = new FileInputStream(trackOnlyFile);
				// The buffer is sized to the zip file's length, and a single read fills it.
				b = new byte[(int) trackOnlyFile.length()];
				fin.read(b);
				trackData = android.util.Base64.encodeToString(b, android.util.Base64.DEFAULT);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (fin != null) {
					StreamUtils.close(fin);
				}
			}
            // trackData is always set here, because every failure above returns.
            xml.cdsect(trackData);
            xml.endTag(null, "ntf");
            //Delete the files in the zip directory
            String zipDir = zipBasePath + item.getUuid() + "/";
            deleteZippedTrackFilePathForUds(zipDir);
            xml.startTag(null, "nts");
            fin = null;
            byte[] b;
            String ntsData = "";
            try {
                //Export Track NTS File
                String trackFileName = item.getTrack().getFilename();
                int w = trackFileName.lastIndexOf('.');
                // The .nts file is read only when the track file ends in .ntf; otherwise the nts
                // element stays empty.
                if (w > 0 && trackFileName.substring(w + 1).equalsIgnoreCase("ntf")) {
                    String ntsFilename = trackFileName.substring(0, w) + ".nts";
                    File file = new File(ntsFilename);
                    // A missing .nts file reports length 0, but opening it throws
                    // FileNotFoundException, so the whole export returns null.
                    b = new byte[(int) file.length()];
                    fin = new FileInputStream(file);
                    fin.read(b);
                    ntsData = android.util.Base64.encodeToString(b, android.util.Base64.DEFAULT);
                }
			} catch (FileNotFoundException e) {
				Log.e(TAG, "Exporting NTS files error: "+e.toString(), e);
				return null;
			} catch (IOException e) {
				Log.e(TAG, "Exporting NTS files error: "+e.toString(), e);
				return null;
			} finally {
				if (fin != null) {
					StreamUtils.close(fin);
				}
			}
            xml.cdsect(ntsData);
            xml.endTag(null, "nts");
            xml.endTag(null, "trk");
            xml.endTag("http://www.topografix.com/GPX/1/1", "gpx");
            xml.endDocument();

        } catch (Exception e) {
        	Log.e(TAG, "Exception while exporting tracks ", e);
            throw new RuntimeException(e);
        }
        // The full XML, including both Base64 payloads, is written to the log at error level.
        Log.e(TAG, "Track XML string: " + writer.toString());
        return writer.toString();
    }
	
	//Utility methods	
	private static int parseToInt(String number, int def){
		int result = def;
		try{
			result = Integer.parseInt(number);
		}
		catch (NumberFormatException e) {
			//Return default value
		}
		return result;
	}
	
	/**
	 * Converts ISO 8601 text to milliseconds since the epoch, or -1 when the text can't be parsed.
	 */
	private static long ISOToTimestamp(String ISO){
		long result = -1;
		Date d = null;
		try {
			d = ISO8601DateParser.parse(ISO);
		} catch (ParseException e) {
			return result;
		}
		result = d.getTime();
		return result;
	}
	
	//Useful for the generation of name tags for waypoints when importing/exporting
	private static String generateProgNum (int number){
		String num = "";
		if (number < 10)
			num += "0" + number;
		else 
			num += number;
		return num;
	}
}
