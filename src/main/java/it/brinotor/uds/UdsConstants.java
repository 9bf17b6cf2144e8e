/*
 * Shared constants for the user data sync code: the three sync state values, thread and timeout
 * limits, the operation and object type codes exchanged with the server, the job operation codes
 * that UdsWorker dispatches on, the result codes it posts back to the manager's handler, and the
 * format templates for the three server endpoints.
 */
package it.brinotor.uds;

import it.brinotor.target.TargetCostants;

public class UdsConstants {
	public static final String UDS_STATE="UDS_STATE";
	/**
	 * UDS_STATE is followed by three ordered values, 0 to 2.
	 */
	public static final int UDS_OFF = 0;
	public static final int UDS_SILENT = 1;
	public static final int UDS_ON = 2;
	public static final String UDS_DATA_FILE="udsData.ser";
	
	static final int MAX_UDS_THREADS = 5;
	static final int WORKER_EXEC_TIMEOUT=15000;
	/**
	 * Computed as 15000 * 40 = 600000 ms, which is 10 minutes; the product is evaluated as an int
	 * and then widened to long, and it stays well inside int range.
	 */
	static final long SYNC_EXEC_TIMEOUT = WORKER_EXEC_TIMEOUT * 40;
	static final int ACTIONS_RETRY_DELAY = 5000; //ms
	
	public static final String UDS_DEFAULT_ENCODING = "UTF-8";
	//set to 90 sec, the sync timer while running
	public static final int UDS_SYNC_TIMER = 90*1000;
	/**
	 * Sent through a %.1f placeholder, so it appears as "udsversion=1.4" in every request.
	 */
	public static final float UDS_VERSION_NTF = 1.4f;
	
	/**
	 * These codes go into the "op" query parameter on upload and are read back from the server's
	 * "op" field in UdsWorker.getObject.
	 */
	public static final short SYNC_OP_INVALID = 0;
	public static final short SYNC_OP_CREATE = 1;
	public static final short SYNC_OP_MODIFY = 2;
	public static final short SYNC_OP_DELETE = 3;

	/**
	 * UdsWorker handles only MARKER, ROUTE, TRACK and MEDIA; a downloaded item with any other type
	 * code, including TYPE_GEOITEM, ends as RESPONSE_OK_UNSUPPORTED.
	 */
	public static final short TYPE_INVALID = -1;
	public static final short TYPE_GEOITEM = 0;
	public static final short TYPE_MARKER = 1;
	public static final short TYPE_ROUTE = 2;
	public static final short TYPE_TRACK = 3;
	public static final short TYPE_MEDIA = 4;
	
	/**
	 * Job op codes that UdsWorker.run switches on to pick the request to perform.
	 */
	public static final short OP_SYNC_OBJECT 			= 100;
	public static final short OP_GETLISTOFCHANGES		= 101;
	public static final short OP_GET_OBJECT				= 102;
	
	/**
	 * Result codes are posted as Message.what together with the job; by name, ERR_ codes are
	 * failures and OK_ codes are accepted outcomes.
	 */
	public static final short RESPONSE_ERR_NOT_INIT 		= 1;
	public static final short RESPONSE_ERR_CONN_UNAVAILABLE = 2;
	public static final short RESPONSE_ERR_SYNC_TIMEOUT		= 3;
	public static final short RESPONSE_ERR_IO_EXCEPTION		= 4;
	public static final short RESPONSE_ERR_CLIENT_PROTOCOL  = 5;
	public static final short RESPONSE_ERR_WRONG_RESPONSE  	= 6;
	public static final short RESPONSE_ERR_INVALID_TOKEN  	= 7;
	public static final short RESPONSE_ERR_UDS_PROTOCOL  	= 8;
	public static final short RESPONSE_ERR_GENERIC		  	= 9;
	
	public static final short RESPONSE_OK_SUCCESSFUL  	     = 10;
	public static final short RESPONSE_OK_SYNC_STARTED 		 = 11;
	public static final short RESPONSE_OK_UNSUPPORTED		 = 12;
	public static final short RESPONSE_OK_OLD_ITEM		     = 13;
	public static final short RESPONSE_OK_DISCARDED			 = 14;
	
	public static final short RESPONSE_ERR_UNAUTHORIZED  	=15;
	
	public static final short UDS_ALLOWED_ATTEMPTS  = 10;
	
	
	static final String UDS_SERVER_URL = TargetCostants.BASE_URL;
	
	//parameters: TOKEN, USERTOKEN, V, UUID, TYPE, OP, MODDATE
	public static final String URL_SYNC_OBJECT = UDS_SERVER_URL + "/uds/synchobj?" +
																		"token=%s&" +	//security token
																		"usertoken=%s&" +	//user login identifier
																		"udsversion=%.1f&" + //protocol version
																		"uuid=%s&" + 	//object identifier
																		"type=%s&" + //user data objext type
																		"op=%s&" + //synch operation code
																		"moddate=%.2f";//last modification date
																		
	//parameters: TOKEN, USERTOKEN, V, LSDATE
	public static final String URL_GETLISTOFCHANGES = UDS_SERVER_URL + "/uds/getlistofchanges?" + 
																				"token=%s&" + //security token
																				"usertoken=%s&" + //user login identifier
																				"udsversion=%.1f&" + //protocol version
																				"lastsynchdate=%.2f"; //last sync date
	//parameters: TOKEN, USERTOKEN, V, UUID	
	public static final String URL_GET_OBJECT = UDS_SERVER_URL + "/uds/getobj?" + 
																			"token=%s&" + //security token
																			"usertoken=%s&" + //user login identifier
																			"udsversion=%.1f&" +	//protocol version
																			"uuid=%s"; //object identifier
}
