/*
 * Runs one queued sync job (a CacheEntry) against the sync server over HTTP on a worker thread.
 * run reads the tokens from the UdsManager singleton, requires it to exist and be connected, then
 * dispatches on the job's op code to upload a local item (syncObject), fetch the list of items
 * changed since the last sync (getListOfChanges), or download and apply a single item (getObject).
 * Each of these three methods ends in a finally block that closes the HTTP helper and posts
 * exactly one result code, with the job attached, to the manager's response handler. The helper is
 * created per worker and closed after its one request, so a worker instance serves a single job.
 */
package it.brinotor.uds;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hcs.utils.HttpConnectionHelper;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.photoManagement.GeoPhoto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UdsWorker implements Runnable {
	private static final String TAG = "UdsWorker";
	
	/**
	 * The job being executed; it is attached to every posted result, and getObject writes the
	 * downloaded type and sync op back into it.
	 */
	private CacheEntry mJob;
	private HttpConnectionHelper mHttpClient;
	/**
	 * Both tokens stay null until run copies them from the manager; they fill the first two URL
	 * placeholders and are masked in logs.
	 */
	private String mDeviceToken;
	private String mUserToken;
	/**
	 * Copied from the job just before dispatch and used for the URL uuid parameter and log
	 * prefixes.
	 */
	private String itemUUID;

	protected UdsWorker(CacheEntry job) {
		mJob = job;
		mHttpClient = HttpConnectionHelper.getNewIstance();
		mDeviceToken=null;
		mUserToken=null;
	}
	
	protected CacheEntry getmJob() {
		return mJob;
	}
	
	@Override
	public void run() {
		long start=System.currentTimeMillis();
		Log.d(TAG,"Starting job - Thread "+Thread.currentThread().getId());
		//the manager may not be initialized
		if(UdsManager.getInstance()==null){
			sendResponse(UdsConstants.RESPONSE_ERR_NOT_INIT);
			return;
		}	
		else{
			// A missing token ends the job with RESPONSE_ERR_INVALID_TOKEN before any network
			// access.
			mDeviceToken=UdsManager.getInstance().getDeviceToken();
			mUserToken=UdsManager.getInstance().getUserToken();
			if(mDeviceToken==null||mUserToken==null){
				sendResponse(UdsConstants.RESPONSE_ERR_INVALID_TOKEN);
				return;
			}
				
		}
		if(!UdsManager.getInstance().getConnectionState()){
			sendResponse(UdsConstants.RESPONSE_ERR_CONN_UNAVAILABLE);
			return;
		}
		itemUUID = mJob.getItemUUID();
		// There is no default branch, so an unknown op code posts no result at all.
		switch(mJob.getOpCode()){
			case UdsConstants.OP_SYNC_OBJECT:
				syncObject();
				break;
			case UdsConstants.OP_GETLISTOFCHANGES:
				getListOfChanges();
				break;
			case UdsConstants.OP_GET_OBJECT:
				getObject();
				break;
		}
		Log.d(TAG,"Finishing job - Thread "+Thread.currentThread().getId()+
				" in "+(System.currentTimeMillis()-start)+" ms" +
				" - "+mJob.toString());
	}
	
	/**
	 * Posts rc as Message.what and the job as Message.obj; if the manager or its handler is null
	 * the result is dropped silently.
	 */
	private void sendResponse(short rc){
		UdsManager manager = UdsManager.getInstance();
		if(manager==null)
			return;
		Handler response = manager.mResponseHandler;
		if(response!=null) {
			Message msg = Message.obtain(response, rc, mJob);
			response.sendMessage(msg);
		}
	}
	
	/**
	 * Expects a JSON array whose element 0 holds "lastsynchdate" and whose optional element 1 is
	 * an array of entries, each with user_data_sync.uuid; e.g. [{"lastsynchdate":5.0}] gives
	 * RESPONSE_OK_SUCCESSFUL, while a second element with uuids "a" and "b" passes ["a","b"] to
	 * the manager.
	 */
	private synchronized void getListOfChanges(){
		HttpGet httpGet;
		HttpResponse response;
		JSONArray itemsList = null;
		short responseCode = UdsConstants.RESPONSE_ERR_GENERIC;
		httpGet = new HttpGet();
		try {
			// Locale.US keeps '.' as the decimal separator in the %.1f and %.2f fields, whatever
			// the device locale.
			final String uri = String.format(Locale.US,UdsConstants.URL_GETLISTOFCHANGES, 
					mDeviceToken, mUserToken, UdsConstants.UDS_VERSION_NTF, UdsManager.getInstance().getLastSyncDate());
			//tokens are kept out of the log
			Log.i(TAG,mJob.getJobUUID()+": getListOfChanges url: "+uri.replace(mDeviceToken, "***").replace(mUserToken, "***"));
			URI u = URI.create(uri);
			httpGet.setURI(u);
			response =  mHttpClient.execute(httpGet);
			if(response != null) {
				int statusCode = response.getStatusLine().getStatusCode();
				if( statusCode!= HttpStatus.SC_OK) {
					Log.d(TAG,mJob.getJobUUID()+ " getList()-Http status: "+ response.getStatusLine().getStatusCode());
					// 403 means the tokens were rejected and 401 means unauthorized; any other
					// non-200 status is a wrong response.
					if( statusCode == HttpStatus.SC_FORBIDDEN)
						responseCode=UdsConstants.RESPONSE_ERR_INVALID_TOKEN;
					else if(statusCode == HttpStatus.SC_UNAUTHORIZED)
						responseCode=UdsConstants.RESPONSE_ERR_UNAUTHORIZED;
					else
						responseCode=UdsConstants.RESPONSE_ERR_WRONG_RESPONSE;
				}
				else {
					HttpEntity entity = response.getEntity();
					if( entity  != null) {
						InputStream is = entity.getContent();
						// If getContent returns null, getJSON returns null and the result stays
						// RESPONSE_ERR_GENERIC.
						itemsList = getJSON(is);
					}
					else
						responseCode = UdsConstants.RESPONSE_ERR_IO_EXCEPTION;
				}
			}
			else
				responseCode=UdsConstants.RESPONSE_ERR_WRONG_RESPONSE;
			//now check the results
			if(itemsList!=null) {
				// An empty array carries no sync date and is treated as a protocol error.
				if(itemsList.length()<1)
					responseCode=UdsConstants.RESPONSE_ERR_UDS_PROTOCOL;
				else{
					JSONObject date = itemsList.getJSONObject(0);
					double lastSyncDate = date.getDouble("lastsynchdate");
					//save the synch date
					UdsManager.getInstance().setCachedSyncDate(lastSyncDate);
					if(itemsList.length()==1){ //if no data items
						responseCode=UdsConstants.RESPONSE_OK_SUCCESSFUL;
					} else{
						JSONArray data = itemsList.getJSONArray(1);
						//let's populate the objs list
						List<String> objs = new LinkedList<String>();
						for(int i=0;i<data.length();i++){
							JSONObject json = data.getJSONObject(i);
							JSONObject uds = json.getJSONObject("user_data_sync");
							objs.add(uds.getString("uuid"));
						}
						//array is populated
						int modifiedObjs = UdsManager.getInstance().getObject(objs);
						if(modifiedObjs > 0)
							responseCode=UdsConstants.RESPONSE_OK_SYNC_STARTED;
						else
							responseCode=UdsConstants.RESPONSE_OK_SUCCESSFUL;
					}
				}
			}
		}
		catch (ClientProtocolException cpe) {
			responseCode=UdsConstants.RESPONSE_ERR_CLIENT_PROTOCOL;
			cpe.printStackTrace();
		}
		catch(IOException ioe){
			responseCode=UdsConstants.RESPONSE_ERR_IO_EXCEPTION;
			ioe.printStackTrace();
		}
		catch (JSONException e) {
			responseCode=UdsConstants.RESPONSE_ERR_UDS_PROTOCOL;
		}
		catch(Exception e) {
			responseCode=UdsConstants.RESPONSE_ERR_GENERIC;
			e.printStackTrace();
		}
		finally {
			// Runs after every return and exception path, so exactly one response is posted per
			// call.
			if(mHttpClient !=null) 
				mHttpClient.close();
			sendResponse(responseCode);
		}
	}
	
	/**
	 * Downloads one item by uuid and applies it to the local database, unless it is the active
	 * route being edited, its type is unsupported, or the server date is not newer than the last
	 * sync date.
	 */
	private void getObject(){
		HttpGet httpGet;
		HttpResponse response;
		short responseCode = UdsConstants.RESPONSE_ERR_GENERIC;
		JSONArray list = null;
		httpGet = new HttpGet();
		
		try {
			
			//first check if this item is selected for editing
			//in this case return 
			try{
				// A NullPointerException from this lookup (for example a null common base or uuid)
				// is swallowed and the download proceeds.
				Route activeR = UdsManager.getInstance().getCommonBase().getActiveRoute();
				if(activeR!=null&&itemUUID.equals(activeR.getUuid())){
					if(activeR.isInEditMode()){
						// The return still runs the finally block, so this code is what gets
						// posted.
						responseCode = UdsConstants.RESPONSE_OK_DISCARDED;
						return;
					}
				}
			}
			catch(NullPointerException e){
				//ignore
				e.printStackTrace();
			}

			
			final String uri = String.format(Locale.US,UdsConstants.URL_GET_OBJECT, 
					mDeviceToken, mUserToken, UdsConstants.UDS_VERSION_NTF, itemUUID);
			//tokens are kept out of the log
			Log.i(TAG,itemUUID+": getObject url: "+uri.replace(mDeviceToken, "***").replace(mUserToken, "***"));
			URI u = URI.create(uri);
			httpGet.setURI(u);
			response =  mHttpClient.execute(httpGet);
			if(response != null) {
				int statusCode = response.getStatusLine().getStatusCode();
				if( statusCode!= HttpStatus.SC_OK) {
					Log.d(TAG,itemUUID + ": getObj()-Http status: "+ response.getStatusLine().getStatusCode());
					if(statusCode == HttpStatus.SC_UNAUTHORIZED)
						responseCode=UdsConstants.RESPONSE_ERR_UNAUTHORIZED;
					else
						responseCode=UdsConstants.RESPONSE_ERR_WRONG_RESPONSE;
						
				}
				else {
					HttpEntity entity = response.getEntity();
					if( entity  != null) {
						String responseString = EntityUtils.toString(entity, "UTF-8");
						list = new JSONArray(responseString);
					}
					else
						responseCode = UdsConstants.RESPONSE_ERR_IO_EXCEPTION;
				}
			}
			else
				responseCode=UdsConstants.RESPONSE_ERR_WRONG_RESPONSE;
			// Array layout read here: element 1 holds "type", 2 holds "op", 3 holds
			// "lastsynchdate", 5 holds "user_data_sync"; a missing element or key throws
			// JSONException, which becomes RESPONSE_ERR_UDS_PROTOCOL.
			if(list!=null){
				JSONObject json = list.getJSONObject(1);
				short type = (short)json.getInt("type");
				// The type is stored in the job before the support check, so even an unsupported
				// result carries it.
				mJob.setObjType(type);
				
				if(type!=UdsConstants.TYPE_MARKER&&
						type!=UdsConstants.TYPE_ROUTE&&
						type!=UdsConstants.TYPE_MEDIA&&
						type!=UdsConstants.TYPE_TRACK){
					responseCode = UdsConstants.RESPONSE_OK_UNSUPPORTED;
					return;
				}
					
				json= list.getJSONObject(2);
				short op = (short) json.getInt("op");
				mJob.setSyncType(op);
				
				json= list.getJSONObject(3);
				double serverDate = json.getDouble("lastsynchdate");
				
				// Equal dates are rejected too: with last sync date 1000.5 and server date 1000.5
				// the item is reported as RESPONSE_OK_OLD_ITEM without touching the database.
				if(serverDate <= UdsManager.getInstance().getLastSyncDate()){
					responseCode = UdsConstants.RESPONSE_OK_OLD_ITEM;
					Log.i(TAG, itemUUID+": Rejected item: already updated");
					return;
				}
					
				json = list.getJSONObject(5);
				JSONObject objData = json.getJSONObject("user_data_sync");
				int modifyDate = objData.getInt("modified_at");
				String xmlData = objData.getString("contents");
				/*
				 *the item object parsed from the server data
				 */
				GeoItems dbObject = null;
				boolean success = false;
				//now checks for the item operation
				switch(op){
				case UdsConstants.SYNC_OP_CREATE:
				case UdsConstants.SYNC_OP_MODIFY:
					/*
					 * NOTE: in the future we should keep track of all
					 * the item changes details through a hash map, in order
					 * to avoid resending all the item data every time.
					 * I.E., if we modify a track note the change hash map 
					 * should be: {Track.UUID, {trackPoint#1.UUID, TrackPoint#95.UUID}}
					 * where "trackPoint#x.UUID" is the UUID of each trackpoint
					 * which was modified 
					 */
					if(type==UdsConstants.TYPE_MARKER){
						dbObject = GpxParser.importMarker(xmlData);
					}
					else if(type==UdsConstants.TYPE_ROUTE){
						dbObject = GpxParser.importRoute(xmlData);
					}
					else if(type==UdsConstants.TYPE_MEDIA){
						dbObject = GpxParser.importGeoPhoto(xmlData);
					}
					else if(type==UdsConstants.TYPE_TRACK){
						dbObject = GpxParser.importTrack(xmlData);
					}
					// A null parse result is a protocol error; a parsed item that the manager
					// refuses to commit is reported as RESPONSE_OK_OLD_ITEM.
					if(dbObject!=null){
						dbObject.setModDate(modifyDate);
						success = UdsManager.getInstance().commitItemOnDb(dbObject);
						if(success)
							responseCode = UdsConstants.RESPONSE_OK_SUCCESSFUL;
						else
							responseCode = UdsConstants.RESPONSE_OK_OLD_ITEM;
					}
					else
						responseCode = UdsConstants.RESPONSE_ERR_UDS_PROTOCOL;
					break;
				// The result is RESPONSE_OK_SUCCESSFUL whatever removeItemFromDb returns; files
				// whose names carry the uuid are deleted from the routes folder as well.
				case UdsConstants.SYNC_OP_DELETE:
					success = UdsManager.getInstance().removeItemFromDb(itemUUID,type);
					//delete associated files
			    	String routesFolder=ApplicationCommonPaths.rootPath+"/NavSkiEUFree/";
			    	Utils.deleteAllFilesWithUUID(routesFolder, itemUUID);
			    	responseCode = UdsConstants.RESPONSE_OK_SUCCESSFUL;
					break;
				// Any other op code leaves the result as RESPONSE_ERR_GENERIC.
				default:;
				}
				Log.d(TAG, itemUUID+" - Commit successful: "+success);
			}
		}
		catch (ClientProtocolException cpe) {
			responseCode=UdsConstants.RESPONSE_ERR_CLIENT_PROTOCOL;
			cpe.printStackTrace();
		}
		catch(IOException ioe){
			responseCode=UdsConstants.RESPONSE_ERR_IO_EXCEPTION;
			ioe.printStackTrace();
		}
		catch(JSONException je){
			responseCode=UdsConstants.RESPONSE_ERR_UDS_PROTOCOL;
			je.printStackTrace();
		}
		catch(Exception e) {
			responseCode=UdsConstants.RESPONSE_ERR_GENERIC;
			e.printStackTrace();
		}
		finally {
			if(mHttpClient !=null) 
				mHttpClient.close();
			sendResponse(responseCode);
		}
		
	}
	
	/**
	 * Uploads one local item: for a delete only the URL is sent, carrying uuid, type, op and date
	 * from the job; otherwise the item is reloaded from the database and exported as XML, in a
	 * file for media and as a UTF-8 string for the other types.
	 */
	private synchronized void syncObject() {
		HttpPost httpPost;
		HttpResponse response;
		short responseCode = UdsConstants.RESPONSE_ERR_GENERIC;
		httpPost = new HttpPost();
		BasicHeader contentType = new BasicHeader("Content-Type","application/xml; charset=utf-8");
		httpPost.setHeader(contentType);
		String xml="";
		File xmlFile = null;
		try {
			final String uri = String.format(Locale.US,UdsConstants.URL_SYNC_OBJECT, 
					mDeviceToken, mUserToken, UdsConstants.UDS_VERSION_NTF, itemUUID,
					mJob.getObjType(), mJob.getSyncType(), mJob.getModDate());
			//tokens are kept out of the log
			Log.i(TAG,itemUUID+": synchObj url: "+uri.replace(mDeviceToken, "***").replace(mUserToken, "***"));
			if(mJob.getSyncType()!=UdsConstants.SYNC_OP_DELETE){
				//get data from db if the item still exists
				GeoItems item = UdsManager.getInstance().getItemFromDb(itemUUID);
				// The result is success without any request, because there is nothing left to
				// upload.
				if(item==null){
					//the item has been deleted meanwhile: nothing to send
					responseCode = UdsConstants.RESPONSE_OK_SUCCESSFUL;
					return;
				}
		    	// The export format follows the type of the stored item, while the URL type
		    	// parameter comes from the job.
		    	short type=UdsManager.getObjType(item);
		    	
	    		switch(type){
		    		case UdsConstants.TYPE_MARKER:
		    			xml = GpxParser.exportMarker(item);
		    			Log.d(TAG,itemUUID+": "+xml);
		    			break;
		    		case UdsConstants.TYPE_ROUTE:
		    		case UdsConstants.TYPE_TRACK:
		    			// Routes and tracks share the track exporter, so a route item must be a
		    			// TrackItem.
		    			xml = GpxParser.exportTrack((TrackItem)item);
		    			break;
		    		case UdsConstants.TYPE_MEDIA:
		    			xmlFile = GpxParser.exportPhoto((GeoPhoto)item);
		    			//this is the case in which we should find the file but we don't
		    			if(xmlFile==null){
		    				// The result stays RESPONSE_ERR_GENERIC and no request is made.
		    				return;
		    			}
		    			else{
		    				Log.d(TAG,itemUUID+": "+xml);
		    				break;
		    			}
		    		default:
		    			responseCode = UdsConstants.RESPONSE_OK_UNSUPPORTED;
		    			return;
            	}
	    		// xmlFile is non-null only on the media path; all other types send the xml string.
	    		if(xmlFile!=null){
	    			HttpEntity fileEntity = new FileEntity(xmlFile, "application/xml");
	    			httpPost.setEntity(fileEntity);
	    		}
	    		else {
					StringEntity body = new StringEntity(xml, UdsConstants.UDS_DEFAULT_ENCODING);
					httpPost.setEntity(body);
	    		}
			}
			URI u = URI.create(uri);
			httpPost.setURI(u);
			response =  mHttpClient.execute(httpPost);
			if(response != null) {
				int statusCode = response.getStatusLine().getStatusCode();
				// 200 maps to success, 204 to RESPONSE_OK_OLD_ITEM, 401 to unauthorized, and
				// anything else to a wrong response.
				if( statusCode == HttpStatus.SC_OK) {
					responseCode=UdsConstants.RESPONSE_OK_SUCCESSFUL;
				}
				else if(statusCode == HttpStatus.SC_NO_CONTENT){
					responseCode=UdsConstants.RESPONSE_OK_OLD_ITEM;
				}
				else if(statusCode == HttpStatus.SC_UNAUTHORIZED)
					responseCode=UdsConstants.RESPONSE_ERR_UNAUTHORIZED;
				else
					responseCode=UdsConstants.RESPONSE_ERR_WRONG_RESPONSE;
				Log.d(TAG, "synchObj()-Http status: "+ response.getStatusLine().getStatusCode());
				return;
			}
			// Reached only when the helper returns a null response.
			responseCode=UdsConstants.RESPONSE_ERR_WRONG_RESPONSE;;
		}
		catch (ClientProtocolException cpe) {
			responseCode=UdsConstants.RESPONSE_ERR_CLIENT_PROTOCOL;
			cpe.printStackTrace();
		}
		catch(IOException ioe){
			responseCode=UdsConstants.RESPONSE_ERR_IO_EXCEPTION;
			ioe.printStackTrace();
		}
		catch(Exception e) {
			responseCode=UdsConstants.RESPONSE_ERR_GENERIC;
			e.printStackTrace();
		}
		finally {
			if(mHttpClient !=null) 
				mHttpClient.close();
			sendResponse(responseCode);
		}
	}
	
	/**
	 * Reads the whole stream into memory in 32 KB chunks, closes it, and parses it as a JSON
	 * array; a null stream or a read failure yields null, while malformed JSON throws
	 * JSONException to the caller.
	 */
	private JSONArray getJSON(InputStream is) throws JSONException {
		JSONArray json = null;
		if(is == null) return json;
		final int TEMP_BUFFER_SIZE = 1024 * 32;
		int len;
		byte[] reqBuffer = new byte[TEMP_BUFFER_SIZE];
		ByteArrayOutputStream everything = new ByteArrayOutputStream();
		try {
			// Stops only at end of stream (-1); a zero-length read writes nothing and loops again.
			while( (len = is.read(reqBuffer,0,reqBuffer.length)) >= 0)
				everything.write(reqBuffer, 0, len);
		}
		catch(IOException ioe) {
			//read failed: no result
			return json;
		}
		finally {
			try { is.close(); } catch(IOException ioe) { ioe.printStackTrace(); }
		}
		// The bytes are decoded with the platform default charset by
		// ByteArrayOutputStream.toString().
		json=new JSONArray(everything.toString());
		return json;
	}
	
}
