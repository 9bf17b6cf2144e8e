package it.brinotor.quickInfo.ugc;

/**
 * The outcome of the uploads UgcNetManager sends (the callback type of addUgcObject,
 * deleteUgcObject, undeleteUgcObject, moveObjectTo, reportSpam and uploadAllData; the app's
 * it.brinotor.account.UploadUgcData implements it). Called on the UGC thread.
 */
public interface OnUploadUgcListener {
	/** An upload was accepted; pending is the number still queued. */
	void onUgcUploaded(int pending);

	/** An upload failed and stays queued: the HTTP status, or -1 when the server was not reached. */
	void onUgcUploadError(int errorCode);
}
