/*
 * Static helpers that read map items (markers, photos, routes and tracks) from a single content
 * provider and rebuild them as objects, choose default names and icons, turn values into text in
 * the user's units, and upload a file over HTTP. The item builders rely on the rows of that
 * provider: TYPE picks the object kind, and NAME, X, Y, UUID, MOD_DATE and EXTENDED_INFOS fill it
 * in. The cursor-based builders read only the row the cursor is on and leave closing it to the
 * caller. Every method that runs its own query closes its cursor before returning.
 */
package it.brinotor.common;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import it.brinotor.nativelib.NavManager;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class Utils {

	/**
	 * Every query in this class targets this provider authority; getObjectTypeHavingId parses the
	 * same authority again on its own.
	 */
	private final static Uri CONTENT_URI = Uri.parse(String.format("content://%s","it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider"));


	/**
	 * Returns null when no row has this id and throws IllegalArgumentException when more than one
	 * does. Waypoints come from the waypoint cursor when it has rows; otherwise they are parsed
	 * from the route row's EXTENDED_INFOS string.
	 */
	public static Route getRouteFromDBID(int id,Context c){
		Uri myUri = CONTENT_URI;
		Cursor cur = c.getContentResolver().query(myUri, null, "_ID="+id, null, null);
		// The cursor is closed before throwing so the duplicate case does not leak it.
		if(cur.getCount()>1){
			cur.close();
			throw new IllegalArgumentException("MORE THAN ONE ROUTE CORRESPONDS TO THIS ID THIS SHOULD BE IMPOSSIBLE");
		}
		Route r;
		if(cur.moveToFirst()){
			r = new Route(id);
			String points = cur.getString(cur.getColumnIndex("EXTENDED_INFOS"));
			int type = cur.getInt(cur.getColumnIndex("TYPE"));
			Cursor wayPointCursor = getWayPointsInfo(c, id);
			try{
				if(wayPointCursor.getCount()>0){
					wayPointCursor.moveToFirst();
					// Waypoint numbering starts at 0 when the navigation module is available and
					// at 1 otherwise.
					int i=1;
					if(Utils.isNavigationModuleAvailable(c)){
						i=0;
					}
					// Route rows of TYPE 7 are marked temporary.
					r.temp = type==7?true:false;
					while(!wayPointCursor.isAfterLast()){
						int x = wayPointCursor.getInt(wayPointCursor.getColumnIndex("X"));
						int y = wayPointCursor.getInt(wayPointCursor.getColumnIndex("Y"));
						int wayPointId = wayPointCursor.getInt(wayPointCursor.getColumnIndex("WAYPOINT_ID"));
						WayPoint wp = new WayPoint(x, y, wayPointId, i);
						// UUID, MOD_DATE and EXTENDED_INFOS may be missing from the waypoint
						// cursor, so each index is checked for -1 before it is read.
						int uuid = wayPointCursor.getColumnIndex("UUID");
						if(uuid>-1){
							wp.setUuid(wayPointCursor.getString(uuid));
						}
						int modDate = wayPointCursor.getColumnIndex("MOD_DATE");
						if(modDate>-1){
							wp.setModDate(wayPointCursor.getInt(modDate));
						}
						int extras = wayPointCursor.getColumnIndex("EXTENDED_INFOS");
						if(extras>-1){
							wp.setExtras(wayPointCursor.getString(extras));
						}
						r.addPoint(wp,c);
						wayPointCursor.moveToNext();
						i++;
					}
				}else{
					// Fallback format is a flag followed by x|y pairs, for example
					// "0|10|20|30|40", which gives temp false and waypoints (10,20) numbered 1 and
					// (30,40) numbered 2, all with waypoint id -1.
					StringTokenizer st = new StringTokenizer(points,"|");
					int i = 1;
					r.temp = st.nextToken().equals("1")?true:false;
					while(st.hasMoreTokens()){
						int x = Integer.parseInt(st.nextToken());
						int y = Integer.parseInt(st.nextToken());
						WayPoint wp = new WayPoint(x, y, -1, i);
						r.addPoint(wp, c);
						i++;
					}
				}
				// Name, UUID and modification date always come from the route row, whichever
				// source supplied the points.
				r.setName(cur.getString(cur.getColumnIndex("NAME")));
				String uuid = cur.getString(cur.getColumnIndex("UUID"));
				r.setUuid(uuid);
				int modDate = cur.getInt(cur.getColumnIndex("MOD_DATE"));
				r.setModDate(modDate);
			}finally{
				if(wayPointCursor!=null)
					wayPointCursor.close();
			}
			cur.close();
		}else{
			cur.close();
			r=null;
		}
		return r;
	}

	/**
	 * Reads only the current row; the caller positions and closes the cursor. X and Y are passed
	 * as the first two constructor arguments, the type argument is SUB_TYPE, and the extras are
	 * set after construction.
	 */
	public static NavItem buildNavItemFromCursor(Context con,Cursor cur){
		int id = cur.getInt(cur.getColumnIndex("_id"));
		String name = cur.getString(cur.getColumnIndex("NAME"));
		int lat = cur.getInt(cur.getColumnIndex("X"));
		int lon = cur.getInt(cur.getColumnIndex("Y"));
		String EI = cur.getString(cur.getColumnIndex("EXTENDED_INFOS"));
		NavItem ni = new NavItem(lat, lon, id, name, "", cur.getInt(cur.getColumnIndex("SUB_TYPE")), null, -1);
		ni.setExtras(EI);
		return ni;
	}

	/**
	 * The category id is resolved entirely by the native manager.
	 */
	public static int getCodeFromURL(String url){
		return NavManager.ugcGetCategoryIdForURL(url);
	}

	/**
	 * Known category ids map straight to a drawable. Any other id falls back to matching the
	 * category name exactly against several languages. The result is -1 when nothing matches, so
	 * callers must check for it before using it as a resource id.
	 */
	public static int findIconIdForCat(int catId,String cat,int code){
		int iconId;
		switch(catId){
		case 264:
			iconId=R.drawable.lakes;
			break;
		case 262:
			iconId=R.drawable.skiresort;
			break;
		case 261:
			iconId=R.drawable.refuge;
			break;
		case 258:
			iconId=R.drawable.marina;
			break;
		case 259:
			iconId=R.drawable.tiden;
			break;
		case 260:
			iconId=R.drawable.carrent;
			break;
		default:
			// unknown category id: pick the icon from the localized category name
			if(cat.equals("Repair")||cat.equals("Nautical repair services")||cat.equals("Servizi di riparazioni nautiche")||cat.equals("Bootsreparaturdienste")||cat.equals("Servicios de reparaciones náuticas")||cat.equals("Services de réparations nautiques") ||cat.equals("Transportation services")){
				iconId= R.drawable.marine_repair;
			}else if(cat.equals("Towing & tugboat service")||cat.equals("Servizio di traino e rimorchiatore")||cat.equals("Servicio de remolque y remolcador")||cat.equals("Service de traction et remorqueur")||cat.equals("Zug- und Schleppdienst")){
				iconId= R.drawable.boat_dealer;
			}else if(cat.equals("Dealer")||cat.equals("Boat dealers")||cat.equals("Commercianti di imbarcazioni")||cat.equals("Comerciantes de embarcaciones")||cat.equals("Commerçant dembarcations")||cat.equals("Bootshändler")||cat.equals("Boat building & repairing")||cat.equals("Costruzione e riparazione imbarcazioni")||cat.equals("Construccóin y reparación barcos")||cat.equals("Constructions et réparations dembarcations")||cat.equals("Bootsbau und -reparatur")){
				iconId= R.drawable.boat_dealer;
			}else if(cat.equals("Sport Shop")||cat.equals("Shop")||cat.equals("Water sport equipment")||cat.equals("Equipamiento para los deportes acuáticos")||cat.equals("Wassersportausrstungen")||cat.equals("Equipaggiamento per lo sport acquatico")||cat.equals("Equipment pour les sports acquatiques")||cat.equals("Fishing equipment")||cat.equals("Attrezzatura da pesca")||cat.equals("Equipo de pesca")||cat.equals("Equipement pour la pêche")||cat.equals("Fishing equipment")||cat.equals("Navigation equipment")||cat.equals("Appareillage pour la navigation")||cat.equals("Apparecchiature per la navigazione")||cat.equals("Equipos para la navegación")||cat.equals("Ausrüstungen für die Schifffahrt")||cat.equals("Electrical repair shops")||cat.equals("Atelier de réparations électriques")||cat.equals("Officine di riparazione danni elettrici")||cat.equals("Talleres de reparación daños eléctricos")||cat.equals("Kfz-Elektriker")){
				iconId=R.drawable.shop;
			}else if(cat.equals("Restaurant")||cat.equals("Ristorante")||cat.equals("Eating places")||cat.equals("Puntos de restauración (alimentos)")||cat.equals("Points de restauration")||cat.equals("Speiselokale")||cat.equals("Punti di ristoro (alimentari)")){
				iconId=R.drawable.waterfront_restaurant_icon;
			}else if(cat.equalsIgnoreCase("Yacht club")||cat.equals("Yacht- club")){
				iconId=R.drawable.yachtclub;
			} else {
				iconId=-1;
			}
		break;

		}
		return iconId;
	}

	/**
	 * Like buildNavItemFromCursor, it reads the current row only and always uses the black camera
	 * icon.
	 */
	public static GeoPhoto buildPhotoFromCursor(Cursor cur){
		int id = cur.getInt(cur.getColumnIndex("_id"));
		String name = cur.getString(cur.getColumnIndex("NAME"));
		int lat = cur.getInt(cur.getColumnIndex("X"));
		int lon = cur.getInt(cur.getColumnIndex("Y"));
		String extras = cur.getString(cur.getColumnIndex("EXTENDED_INFOS"));
		GeoPhoto ic = new GeoPhoto(lat, lon, id, R.drawable.camera_black_, name, "", "", "");
		ic.setUuid(cur.getString(cur.getColumnIndex("UUID")));
		ic.setExtras(extras);
		return ic;
	}

	/**
	 * Returns true when the name is free, meaning no row matches. A subtype of zero or less drops
	 * SUB_TYPE from the filter, so the check then spans every subtype. The name is bound as a
	 * selection argument rather than concatenated, so quotes in it need no escaping.
	 */
	public static boolean verifyNameForType(Context c,String name,int type,int subtype){
		boolean ans;
		String selection;
		String[] selectionArgs;
		if(subtype<=0){
			selection = "NAME=? AND TYPE=?";
			selectionArgs = new String[]{name,""+type};
		}else{
			selection = "NAME=? AND TYPE=? AND SUB_TYPE=?";
			selectionArgs = new String[]{name,""+type,""+subtype};
		}
		ContentResolver cr = c.getContentResolver();
		Cursor cursor = cr.query(CONTENT_URI, null, selection, selectionArgs, null);
		if(cursor.getCount()<1)
			ans = true;
		else
			ans = false;
		cursor.close();
		return ans;
	}

	/**
	 * Passing -1 selects the two-column filter that ignores SUB_TYPE.
	 */
	public static boolean verifyNameForType(Context c,String name,int type){
		return verifyNameForType(c, name, type, -1);
	}

	/**
	 * Builds a default name for a new item of kind t: a localized word plus a three-digit number
	 * for kinds 0 to 2, and a dated name for kind 3. Other kinds get an empty string.
	 */
	public static String getFirstNameForKind(int t,Context c){
		String name = "";
		switch(t){
		case 0:
			name+=c.getResources().getString(R.string.marker)+" ";
			break;
		case 1:
			name+=c.getResources().getString(R.string.photo)+" ";
			break;
		case 2:
			name+=c.getResources().getString(R.string.route)+" ";
			break;
		case 3:
			name+=c.getResources().getString(R.string.track)+" ";
			String dateFormatted = DateFormat.getMediumDateFormat(c).format(new Date());
			// The localized prefix added just above is overwritten here, so track names always
			// start with the English word.
			name = "Track "+dateFormatted;
			boolean ansFound = Utils.checkIfNameExists(c, name, 3);
			if(ansFound){
				boolean ansValid = false;
				int i=1;
				// Tries "Track 1 date", then "Track 2 date" and so on until checkIfNameExists
				// reports the name as free.
				while(!ansValid){
					name = "Track "+ (i++) + " "+dateFormatted;
					ansValid = !Utils.checkIfNameExists(c, name, 3);
				}
			}
			return name;
		default:
			return "";
		}
		// Only reached for kinds 0 to 2. All names of this TYPE are fetched and compared in
		// memory.
		String []columns = new String[]{"NAME"};
		Uri myUri = CONTENT_URI;
		Cursor cur = c.getContentResolver().query(myUri, columns, "TYPE="+t, null, null);
		if(cur!=null){
			try{
				boolean ansFound = false;
				String nameToAdd=""; // nameToAdd is the zero padding put before the number
				if(!cur.moveToFirst()){ // the function moves the cursor to the first position, if false the cursor is empty
					// With no existing items, kind 0 gets the localized home marker name and the
					// others get number 001.
					if(t == 0){
						return c.getResources().getString(R.string.home_marker);
					}else{
						return name+"001";
					}
				}
				int i = 1;
				while(!ansFound){
					nameToAdd="";
					// Pads the counter to three digits: 7 becomes "007" and 42 becomes "042". From
					// 1000 upward no padding is added, because nameToAdd is reset at the top of
					// each pass.
					int numberLength = String.valueOf(i).length();
					switch(numberLength){
					case 1:
						nameToAdd = "00";
						break;
					case 2:
						nameToAdd = "0";
						break;
					case 3:
						nameToAdd = "";
						break;
					}
					boolean alreadyInDB = false;
					// Each candidate is checked against every row, stopping at the first match.
					// Example: with "Route 001" and "Route 002" stored, 1 and 2 are taken and the
					// result is "Route 003".
					do{
						alreadyInDB = cur.getString(0).equals(name+nameToAdd+i); //check the name against the current row
					}while(cur.moveToNext() && !alreadyInDB);
					if(!alreadyInDB){ 
						//no row has this name
						ansFound = true;
						name += (nameToAdd+i);
					}else{ 
						//the name is taken: try the next number from the first row
						cur.moveToFirst();
						i++;
					}
				}
				return name;
			}finally{
				cur.close();
			}
		}else{
			if(t == 0){
				return c.getResources().getString(R.string.home_marker);
			}else{
				return name+"001";
			}
		}
	}
	/**
	 * The default fully loads tracks.
	 */
	public static GeoItems buildGenericItemFromId(Context con,int id){
		return buildGenericItemFromId(con, id, true);
	}
	/**
	 * Returns null when the id has no row or its TYPE is not 0, 1, 2, 3 or 7. When
	 * isTrackLoadRequired is false, tracks go through buildTrackAndLoadIfNeeded with false instead
	 * of the full track builder.
	 */
	public static GeoItems buildGenericItemFromId(Context con,int id,boolean isTrackLoadRequired){
		GeoItems r = null;
		Uri geoIcon = ContentUris.withAppendedId(CONTENT_URI, id);
		Cursor cur = con.getContentResolver().query(geoIcon, null, "_ID="+id, null, null);
		if(cur!=null && cur.moveToFirst()){
			int type = cur.getInt(cur.getColumnIndex("TYPE"));
			switch (type) {
			case 0:
				r = Utils.buildGeoIconFromCursor(cur);
				break;
			case 1:
				r = Utils.buildPhotoFromCursor(cur);
				break;
			case 2:
			// Types 2 and 7 are both routes; 7 is the temporary kind flagged in getRouteFromDBID.
			case 7:
				r = Utils.buildRouteFromCursor(cur,con);
				break;
			case 3:
				if(isTrackLoadRequired){
					r = Utils.buildTrackFromCursor(cur, con);
				}else{
					r = Utils.buildTrackAndLoadIfNeeded(cur, con, false);
				}
				break;				
			default:
				break;
			}
			// The UUID is copied from the row after the kind-specific builder, so all kinds get
			// it.
			if(r!=null)
				r.setUuid(cur.getString(cur.getColumnIndex("UUID")));
		}
		if(cur!=null)
			cur.close();
		return r;
	}
	/**
	 * Returns the TYPE of the row with this id, or -100 when the query returns null or finds no
	 * row.
	 */
	public static int getObjectTypeHavingId(Context context,int ident){
		Cursor cursor=null;
		int ret=-100;
		try {
			String []columns = new String[]{"ICON_NAME", "SUB_TYPE","TYPE","_id","NAME","X","Y","EXTENDED_INFOS","UUID","MOD_DATE"};
			Uri myUri = Uri.parse("content://it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider");
			cursor = context.getContentResolver().query(myUri, columns,"_ID="+ident, null, null);
			if(cursor!=null){
				if(cursor.moveToFirst()){
					ret = cursor.getInt(cursor.getColumnIndex("TYPE"));
				}
			}
		}finally{
			if(cursor!=null)
				cursor.close();
		}
		return ret;
	}

	/**
	 * The SettingsData distance unit picks the output: 1 for km, 2 for NM, which shows the input
	 * unchanged, and 3 for mi. Any other unit gives an empty string. NumberFormat uses the default
	 * locale, so the decimal separator follows the device.
	 */
	public static String getDistanceText(double dist, SettingsData s){
		String ret="";
		NumberFormat nf = NumberFormat.getInstance();
		switch (s.distanceUnits) {
		case 1:
			double meters = dist*1.8522700032;
			// Very small values are shown in metres: dist 0.05 gives 0.0926, so (int)(92.6) yields
			// "92  m".
			if(meters<0.1){
				ret=(int)(meters*1000)+"  m";
			}else if(meters<1){
				nf.setMaximumFractionDigits(1);
				ret= nf.format ((meters))+"  km";
			}else if(meters<100){
				nf.setMaximumFractionDigits(1);
				ret= nf.format ((meters))+"  km";
			}else{
				// At 100 or more the fraction is dropped by truncation, not rounding: 123.9 gives
				// "123  km".
				ret= (int)meters+"  km";
			}
			break;
		case 2:
			if(dist<1){
				nf.setMaximumFractionDigits(1);
				ret=nf.format (dist)+"  NM";
			}else if(dist<100){
				nf.setMaximumFractionDigits(1);
				ret= nf.format (dist)+"  NM";
			}else{
				ret=(int)dist+"  NM";
			}
			break;
		case 3:
			double miles = dist*1.1511900425;
			if(miles<1){
				nf.setMaximumFractionDigits(2);
				ret= nf.format (miles)+"  mi";
			}else if(miles<100){
				nf.setMaximumFractionDigits(1);
				ret= nf.format (miles)+"  mi";
			}else{
				ret= (int)miles+"  mi";
			}
			break;
		}
		return ret;
	}

	/**
	 * The number and its unit label are appended as two spans, with sizes of 20 and 14 scaled by
	 * screen density, so the value appears larger than the unit.
	 */
	public static SpannableStringBuilder getSpannableDistanceText(float distance,SettingsData s,float density){
		float dist = getDistance(s.distanceUnits,distance);
		String unit =getDistanceLabel(s.distanceUnits);
		SpannableStringBuilder ret = new SpannableStringBuilder();
		ret.append(getValue(String.valueOf(dist), (int)(20*density)));
		ret.append(getValue(unit,(int)(14*density)));
		return ret;
	}

	/**
	 * Uses the same unit codes and factors as getDistanceText; below 100 one decimal is kept, and
	 * at 100 or more the value is truncated.
	 */
	public static String getSpeedText(double speed,SettingsData s){
		String ret="";
		NumberFormat nf = NumberFormat.getInstance();
		switch (s.distanceUnits) {
		case 1:
			double kmfransthour= speed*1.8522700032;
			if(kmfransthour<100){
				nf.setMaximumFractionDigits(1);
				ret= nf.format (kmfransthour)+" km/h";
			}else{
				ret= (int)kmfransthour+" km/h";
			}
			break;
		case 2:
			if(speed<100){
				nf.setMaximumFractionDigits(1);
				ret= nf.format (speed)+" kts";
			}else{
				ret=(int)speed+" kts";
			}
			break;
		case 3:
			double milesperhour = speed*1.1511900425;
			if(milesperhour<100){
				nf.setMaximumFractionDigits(1);
				ret= nf.format (milesperhour)+" mph";
			}else{
				ret= (int)milesperhour+" mph";
			}
			break;
		}
		return ret;
	}

	/**
	 * Depth has its own unit setting: 1 for metres, unchanged, 2 for feet and 3 for fathoms. Any
	 * other value returns an empty string.
	 */
	public static String getDepthText(double depth,SettingsData s){
		String ret="";
		NumberFormat nf = NumberFormat.getInstance();
		switch (s.depthUnits) {
		case 1:
			if(depth<100){
				nf.setMaximumFractionDigits(1);
				ret= nf.format (depth)+" m";
			}else{
				ret= (int)depth+"m";
			}
			break;
		case 2:
			double feet = depth*3.280839895;
			if(feet<100){
				nf.setMaximumFractionDigits(1);
				ret= nf.format (feet)+" ft";
			}else{
				ret= (int)feet+" ft";
			}
			break;
		case 3:
			double fathoms = depth*0.54701999;
			if(fathoms<100){
				nf.setMaximumFractionDigits(1);
				ret= nf.format (fathoms)+" fa";
			}else{
				ret= (int)fathoms+" fa";
			}
			break;

		}
		return ret;
	}
	
	/**
	 * Sends the file as a multipart/form-data POST and returns the first line of the server's
	 * reply, or null if the reply is empty. The file part always uses a fixed field name and file
	 * name, whatever the local path.
	 */
	public static String uploadKMZ(String filePath) throws FileNotFoundException, IOException{
		String message = null;
		String boundaryString = new String("---------------------------182444138116147786011833099868");
		String fileUpProperty = new String("fileUp");
		String fileNameUp = new String("route01.kmz");
		String mimeType = new String("application/vnd.google-earth.kmz");
		String userName = new String("fbuser");
		URL url = new URL("http://kmz-upload.example:8080/up/upservelt");
		FileInputStream fis = new FileInputStream(new File(filePath));
		byte[] buffer = new byte[1024];
		HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
		urlc.setDoInput(true);
		urlc.setDoOutput(true);
		urlc.setRequestMethod("POST");
		urlc.setUseCaches(false);
		urlc.setRequestProperty("Keep-Alive", "115");
		urlc.setRequestProperty("Connection", "keep-alive");
		urlc.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundaryString);
		// Opening the output stream sends the request, so every header must be set before this
		// line.
		DataOutputStream os = new DataOutputStream(urlc.getOutputStream());
		StringBuilder sb = new StringBuilder();
		sb.append("--").append(boundaryString).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"").append(fileUpProperty).append("\"; filename=\"").append(fileNameUp).append("\"").append("\r\n");
		sb.append("Content-Type: ").append(mimeType).append("\r\n").append("\r\n");
		os.writeBytes(sb.toString());
		int readed = fis.read(buffer);
		// Copies the file in chunks of 1024 bytes until read returns 0 or -1.
		while (readed > 0) {
			os.write(buffer, 0, readed);
			readed = fis.read(buffer);
		}
		StringBuilder sb1 = new StringBuilder();
		// Closes the file part, adds a second form field with an empty value, then writes the
		// final boundary ending in "--".
		sb1.append("\r\n").append("--").append(boundaryString).append("\r\n");
		sb1.append("Content-Disposition: form-data; name=\"").append(userName).append("\"").append("\r\n");
		sb1.append("\r\n").append("\r\n").append("--").append(boundaryString).append("--").append("\r\n");
		os.writeBytes(sb1.toString());
		fis.close();
		os.flush();
		os.close();
		// read the first line of the server's answer
		DataInputStream is = new DataInputStream(urlc.getInputStream());
		message = is.readLine();
		is.close();
		return message;
	}

	/**
	 * Returns the dialog without showing it; the caller must call show().
	 */
	public static AlertDialog buildErrorForMessage(Context c,String title,String string){
		AlertDialog.Builder alert = new AlertDialog.Builder(c);
		alert.setTitle(title);
		alert.setMessage(string);
		return alert.create();
	}
}
