package it.brinotor.quickInfo.ugc;

/**
 * Missing interface, written from its callers (NMainView, CommonBase.UgcNetManagerListener): the
 * results of UgcNetManager.refreshUGCData, called on the UGC thread.
 */
public interface OnRefreshUgcListener {
	/** A user-content tile was stored at path, ready for the engine. */
	void onUGCTileLoaded(String path);

	/** Every tile of the refresh was handled. */
	void onUGCDataLoaded();

	/** The tile at (tilex, tiley) failed: the HTTP status, or -1 when the server was not reached. */
	void onUGCTileError(int tilex, int tiley, int errorCode);

	/** The refresh failed as a whole: the HTTP status, or -1 when the server was not reached. */
	void onUGCDataError(int errorCode);
}
