package galberio.navnetwork;

/////////////////////////////////////////////////////////////////////////////////
// Status Codes
/////////////////////////////////////////////////////////////////////////////////

public final class NavNetworkCodes {
	
	/*
	 * Codes of functions's return value when using Instincts ResourcesManager
	 */
	public class DWNLMGR_STATUS_CODE {
		/**
		 * configureWithRequestParameters treats only eCONFIG_OK (0) as success; any other code
		 * leaves the module unconfigured.
		 */
		public static final int eCONFIG_OK 					= 0;
		public static final int eSERVERADDRESS_INVALID	 	= 1;
		public static final int eDEVICEID_INVALID 			= 2;
		public static final int eBUNDLE_NAME_INVALID		= 3;
		public static final int eBUNDLEVERSION_INVALID	 	= 4;
		public static final int eAPPREGION_INVALID 			= 5;
		public static final int eLANGUAGE_INVALID 			= 6;
		public static final int eIOSVERSION_INVALID 		= 7;
		public static final int eDESTFOLDER_PATH_ERROR 		= 8;
		public static final int eAPPTOKEN_INVALID 			= 9;
		public static final int eAPP_GROUP_INVALID			= 10;
		public static final int eNOT_CONFIGURED 			= 11; //Specified when module was not yet configured
		public static final int eREQUEST_OK 				= 12;
		public static final int eREQUEST_REJECTED 			= 13; //Specified when request to install/uninstall an already installing/uninstalling resource arise
		public static final int eREQUEST_INVALID 			= 14;
		public static final int eINTERNAL_ERROR 			= 15;
		public static final int eNOTHING_TO_DO 				= 16; //Specified when install/uninstall results in no operation to perform
		public static final int ePARTIAL_DOWNLOAD 			= 17;
		public static final int eCONNECTION_PROBLEM 		= 18;
		public static final int eTIMEOUT_PROBLEM 			= 19;
		public static final int eFILES_NOT_FOUND 			= 20;
		public static final int eFILES_FORBIDDEN 			= 21;
		public static final int eOUT_OF_REGIONS 			= 22;
		public static final int eUNDEFINED_ERROR 			= 23;
	}
	
	/*
	 * Codes for the status of each ResourcesManager installation request
	 */
	public class DWNLMGR_REQUEST_STATUS {
	
		/**
		 * refreshDownloadedRegions acts only on DOWNLOAD_ENDED and ignores every other status.
		 */
		public static final int DESCRIPTION_REQUEST_STARTED		= 0; //Specified when Instincts request to server a description for installed resources
		public static final int DESCRIPTION_REQUEST_ENDED		= 1; //Specified when Instincts finished to receive a description from the server
		public static final int DESCRIPTION_REQUEST_ABORTED		= 2; //Specified when Instincts aborted description receiving from the server
		public static final int DESCRIPTION_EMPTY				= 3; //Specified when the server sent a empty description
		public static final int DESCRIPTION_INVALID				= 4; //Specified then the server sent a description but Instincts failed in decrypting it
		public static final int NOTHING_TO_DOWNLOAD				= 5; //Specified when tiles list in current/update descriptions is equal so that Instincts cannot download any tile
		public static final int DOWNLOAD_STARTED				= 6; //Specified when Instincts has passed correctly NOTHING_TO_DOWNLOAD status and starts downloading some tiles
		public static final int DOWNLOAD_ENDED					= 7; //Specified when Instincts finished downloading missing tiles
		public static final int DOWNLOAD_ABORTED				= 8; //Specified when Instincts interrupted downloading missing tiles
		public static final int SUSPENDED						= 9;
		public static final int STATUS_NONE						= 10;
		public static final int eREQ_STARTED					= 11; //Specified when a Request for global update start
		public static final int eREQ_ENDED						= 12; //Specified when a Request for global update is correctly terminated
		public static final int eREQ_ABORTED					= 13; //Specified when a Request for global update is interrupted.
	}
	
	/*
	 * Codes for the tiles installation status
	 */
	public class DWNLMGR_INSTALL_STATUS {

		/**
		 * The basemap installer copies files for RUNNING or any value other than FINISHED and
		 * FINISHED_WITH_PENDING. Those two make it return false without touching files.
		 */
		public static final int RUNNING						= 0;
		public static final int FINISHED					= 1;
		public static final int FINISHED_WITH_PENDING		= 2; //Specified when installation tiles is finished, but there are some tiles which cannot be installed, either because there in a different frequency or because are coming from a different inland region 
	}
	
	public class DWNLMGR_USER_TYPE {
		
		/**
		 * Same numbers as the ordinals of NavBasemapsDownloader.userType: BASIC_USER 0,
		 * PREMIUM_USER 1.
		 */
		public static final int BASIC_USER 					= 0;
		public static final int PREMIUM_USER 				= 1;
	}
	
	public class NAVNET_APP_GROUP {

		public static final int eUNKNOWN_APP_GROUP   		= 0;
		public static final int eMARINE_APP_GROUP    		= 1;
		public static final int eSKI_APP_GROUP       		= 2;
		public static final int eFLY_APP_GROUP      		= 3; 
		public static final int eHIKE_AND_BIKE_APP_GROUP	= 4;
	}
	
	public class NAVNET_REGIONS_GROUP {

		public static final int MOBILE						= 0;
		public static final int PLOTTER               		= 1;
	}
	
	public class NAVNET_RESOURCE_TYPE {

		public static final int eNONE						= 0;
		public static final int eSKI_RESORT					= 1;
		public static final int eGOLD3D_DATA				= 2;
		public static final int eTILE                		= 3;
		public static final int eBRINOTOR_UGD_COVERAGE 	= 4; 
		public static final int eDAM_DATASET         		= 5;
		public static final int eDAM_TILE      				= 6; 
		public static final int eREGIONS_ARCHIVE       		= 7;
		public static final int eBASEMAP_ARCHIVE          	= 8;
		public static final int eGENERIC_FILE           	= 9;
	}

	public class NAVNET_RESOURCE_OPERATION {

		public static final int eINSTALL   					= 0;
		public static final int eUNINSTALL 					= 1;
	}
	
	public class NAVNET_LANGUAGE {

		/**
		 * Numbering starts at 1; no language has the value 0.
		 */
		public static final int eENGLISH_LANGUAGE       	= 1;
		public static final int eITALIAN_LANGUAGE       	= 2;
		public static final int eFRENCH_LANGUAGE        	= 3;
		public static final int eGERMAN_LANGUAGE        	= 4;
		public static final int eNORWEGIAN_LANGUAGE     	= 5;
		public static final int eDUTCH_LANGUAGE         	= 6;
		public static final int eSPANISH_LANGUAGE       	= 7;
	}
	
	public class NAVNET_APP_PLATFORM {

		public static final int ePLATFORM_IOS       		= 0;
		public static final int ePLATFORM_ANDROID   		= 1;
	}


}
