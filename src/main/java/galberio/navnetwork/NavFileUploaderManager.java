package galberio.navnetwork;

import galberio.NativeObject;

/**
 * Java side of the native file uploader. One instance per process; native code reports the end
 * of each upload through onUploadCompleted/onUploadFailed, which reach the registered listener.
 */
public class NavFileUploaderManager extends NativeObject {
	private static NavFileUploaderManager mInstance = null;
	private OnFileUploaderManagerListener mListener;

	public interface OnFileUploaderManagerListener {
		void onFileUploaderManagerListenFailed(int httpCode);
		void onFileUploaderManagerListenCompleted();
	}

	private NavFileUploaderManager(OnFileUploaderManagerListener listener) {
		mListener = listener;
		init(this);
	}

	/**
	 * The first call creates the instance; later calls only replace the listener.
	 */
	public static synchronized void initialize(OnFileUploaderManagerListener listener) {
		if (mInstance == null)
			mInstance = new NavFileUploaderManager(listener);
		else
			mInstance.mListener = listener;
	}

	public static NavFileUploaderManager getInstance() {
		return mInstance;
	}

	/**
	 * Starts the upload of localFile to baseUrl + serverPath. The result comes back through the
	 * listener; the return value only tells whether the request was started.
	 */
	public boolean RequestFileUpload(String baseUrl, String serverPath, String localFile) {
		return requestUpload(baseUrl, serverPath, localFile);
	}

	private void onUploadCompleted() {
		if (mListener != null)
			mListener.onFileUploaderManagerListenCompleted();
	}

	private void onUploadFailed(int httpCode) {
		if (mListener != null)
			mListener.onFileUploaderManagerListenFailed(httpCode);
	}

	private native void init(NavFileUploaderManager uploader);
	private native boolean requestUpload(String baseUrl, String serverPath, String localFile);
	@Override
	protected native void free();
}
