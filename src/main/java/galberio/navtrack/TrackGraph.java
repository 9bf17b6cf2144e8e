/*
 * Builds speed or altitude graph samples natively. The graph type is fixed at construction,
 * fillGraphSamples loads a track, and the remaining methods resample, limit, reset and read the
 * samples and their ranges.
 */
package galberio.navtrack;

import galberio.NativeObject;

public class TrackGraph extends NativeObject {
	private final String TAG = TrackGraph.class.getSimpleName();
	
	public TrackGraph(TrackGraphType graphType) {
		// Only the type's integer code reaches the native create call.
		create(graphType.getValue());
	}
	
	private native boolean create(int graphType);
	public native boolean fillGraphSamples(Track track);
	public native boolean downSample();
	public native boolean setSamplesCountAVG(long newSampleCount);
	public native boolean setMaxGraphVisibleSamples(long newMaxGraphVisibleSamples);
	public native void resetGraph();
	public native TrackGraphSample getOrigin();
	public native int getSamplesCount();
	public native TrackGraphSample getSampleAtIndex(int index);
	public native TrackGraphSample getMaxYSample();
	public native TrackGraphSample getMinYSample();
	public native double getXRange();
	public native double getYRange();
	@Override
	protected native void free();
	
	/**
	 * Code 0 means no graph; 1 is speed and 2 is altitude.
	 */
	public enum TrackGraphType {
		TRACK_GRAPH_TYPE_NONE(0),
		TRACK_GRAPH_TYPE_SPEED(1),
		TRACK_GRAPH_TYPE_ALTITUDE(2);
		
		private int value;
		private TrackGraphType(int v) {
			value = v;
		}
		
		public int getValue() {
			return value;
		}
	}
}
