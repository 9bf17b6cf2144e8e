package galberio.navnetwork;

/**
 * Callbacks of the native tile manager (called by native code, so names and signatures are fixed).
 */
public interface NavTileManagerListener {
	void onUpdatesInfoReceived(long updatesNum, long numBytes);

	/** inStatus is a NavNetworkCodes.DWNLMGR_REQUEST_STATUS code. */
	void onStatusUpdate(int requestID, int inStatus);

	void onProgressUpdate(int requestID, long currentProgress, long totalProgress);

	/** inStatus is decoded by NavTileManager.Download_Manager_Install_Status.fromInteger. */
	void onInstallTilesUpdate(long currentProgress, int inStatus);

	/** inError holds NavNetworkCodes.DWNLMGR_STATUS_CODE codes. */
	void onErrorUpdate(int requestID, int[] inError);
}
