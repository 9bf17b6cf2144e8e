/*
 * Keeps a snapshot of map state (the four bounds from a MapInfos, route and track ids, a distance
 * flag and two x/y points) and stores it with Java object serialization, as a Hashtable of boxed
 * values in mapData.ser under ApplicationCommonPaths.rootPath and the app name. One constructor
 * fills the fields for a later doSave; the other reads the file at once, and stateReaded tells
 * whether that read succeeded. Both methods use the same string keys, so a key renamed in one must
 * be renamed in the other.
 */
package it.brinotor.map;

import android.util.Log;

import it.brinotor.ApplicationCommonPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public class SavedData {
	private final String TAG = SavedData.class.getSimpleName();
	
	private String appName = "NavSkiEUFree";
	
	/**
	 * Set true only once every value has been read from the file, so callers should check
	 * stateReaded before trusting the public fields.
	 */
	private boolean readed = false;
	
	public int west;
	public int east;
	public int north;
	public int south;
	public int x1;
	public int y1;
	public int x2;
	public int y2;
	public int safetyD;
	
	public int routeID;
	public int trackID;
	
	public boolean distEnabled;
	
	private static final long serialVersionUID=1L;
	
	/**
	 * Copies the bounds from map without touching disk; nothing is stored until doSave is called.
	 */
	public SavedData(MapInfos map,int rID,int tID, boolean distance, int x1,int y1, int x2, int y2,String appName) {
		this.appName = appName;
		this.readed = false;
		this.east = map.getEast();
		this.south = map.getSouth();
		this.north = map.getNorth();
		this.west = map.getWest();
		this.routeID = rID;
		this.trackID = tID;
		this.distEnabled = distance;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}
	
	/**
	 * Reads the saved file immediately; if that fails, the fields keep their Java defaults of zero
	 * and false.
	 */
	public SavedData(String appName) {
		this.appName = appName;
		this.readed = false;
		doLoad();
	}
	
	public boolean stateReaded() {
		return readed;
	}
	
	private void doLoad() {
		File file=null;
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		try {

			file = new File(ApplicationCommonPaths.rootPath + "/" + appName + "/mapData.ser");
			fileIn = new FileInputStream(file);
			in = new ObjectInputStream(fileIn);
			// A key missing from the map yields null, and unboxing it throws NullPointerException,
			// which none of the catch clauses below handle.
			Hashtable<String,Object> data = (Hashtable<String,Object>) in.readObject();
			in.close();
			fileIn.close();
			
			east = (Integer) data.get("east");
			west = (Integer) data.get("west");
			north = (Integer) data.get("north");
			south = (Integer) data.get("south");
			routeID = (Integer) data.get("route");
			trackID = (Integer) data.get("track");
			
			// The flag is stored as an int: 1 means enabled, and any other value reads as
			// disabled.
			distEnabled = (Integer) data.get("distance") == 1;
			x1 = (Integer) data.get("x1");
			y1 = (Integer) data.get("y1");
			x2 = (Integer) data.get("x2");
			y2 = (Integer) data.get("y2");

			readed = true;

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.w(TAG,"mapData.ser not found: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			// corrupted file: drop it
			if (file != null && file.exists())
			{
				// Removing the unreadable file makes the next load end in the not-found branch
				// instead.
				file.delete();
			}
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (fileIn != null) {
					fileIn.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "Error when closing map data file: " + e.getMessage(), e);
			}
		}
	}
	
	public void doSave() {
			
		// Values are autoboxed to Integer, matching the casts doLoad applies to the same keys.
		Hashtable<String,Object> data = new Hashtable<String,Object>();
		
		data.put("east", east);
		data.put("west", west);
		data.put("north", north);
		data.put("south", south);
		data.put("route", routeID);
		data.put("track", trackID);
		
		data.put("x1", x1);
		data.put("y1", y1);
		data.put("x2", x2);
		data.put("y2", y2);
		
		if (distEnabled) {
			data.put("distance",1);
		}
		else {
			data.put("distance",0);
		}

		FileOutputStream fos = null;
		ObjectOutputStream out = null;
		
		
		File file = null;
		try {

			file = new File(ApplicationCommonPaths.rootPath + "/" + appName + "/mapData.ser");
			// The old file is deleted before it is recreated; if the appName directory does not
			// exist, createNewFile throws IOException, which is logged and leaves no file behind.
			if (file.exists())
			{
				file.delete();
			}
			Log.i(TAG, "Creating File/" + file.getPath());
			file.createNewFile();
			fos = new FileOutputStream(file);

			out = new ObjectOutputStream(fos);
			out.writeObject(data);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, "Map data file not found: " + (file != null ? file.getAbsolutePath() : "null"), e);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "IO error in map data file: " + e.getMessage(), e);
		} finally {
			try {
				// Closing the object stream flushes its buffered bytes into the file, so it is
				// closed before the file stream.
				if (out != null) {
					out.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "Error when closing map data file: " + e.getMessage(), e);
			}
		}
	}

}
