/*
 * Exports tracks through a native converter. The constructor configures it with KMZ destination
 * and resource paths and throws TrackConverterException if configuration fails. exportTrack then
 * passes the track, output path, format code and photos to native code and returns its string.
 */
package galberio.navtrack;

import android.util.Log;

import it.brinotor.photoManagement.GeoPhoto;

import galberio.NativeObject;

public class TrackConverter extends NativeObject {
	private final String TAG = TrackConverter.class.getSimpleName();

	public TrackConverter(String kmzDestPath, String kmzResPath) throws TrackConverterException {
		boolean rnt = configure(kmzDestPath, kmzResPath);
		if (!rnt) {
			Log.e(TAG, "Error configuring TrackConverter ");
			throw new TrackConverterException("Unable to configure the native object");
		}
	}
	
	public String exportTrack(Track track, String path, TrackXMLType format, GeoPhoto[] geophotos) {
		// The enum becomes its integer code: 0 for GPX, 1 for KMZ.
		return exportingTrack(track, path, format.getValue(), geophotos);
	}
	
	public static class TrackConverterException extends Exception {
		private static final long serialVersionUID = 2178794448817307730L;

		public TrackConverterException(String msg) {
			super(msg);
		}
	}

	private native boolean configure(String kmzDestPath, String kmzResPath);
	private native String exportingTrack(Track track, String path, int format, GeoPhoto[] geophotos);
	@Override
	protected native void free();
	
	/**
	 * These codes cross into native code as plain integers.
	 */
	public enum TrackXMLType {
		GPX_FORMAT(0),
		KMZ_FORMAT(1);
		
		private int value;
		
		private TrackXMLType(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	}
}
