/*
 * Computes speed and altitude graph data for one ski track on background threads and delivers it
 * to a listener on the main thread. The constructor takes the track and its start time from the
 * SkiTrack, creates one TrackGraph per graph type, and builds a main-looper Handler. Each
 * calculate method starts a thread that fills, down-samples and copies its graph into parallel
 * time/value arrays. It wraps them in a TrackGraphSourceData and posts it to the Handler, which
 * uses the graph type to pick the listener callback.
 */
package it.brinotor.track;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.Serializable;

import galberio.navtrack.Track;
import galberio.navtrack.TrackGraph;
import galberio.navtrack.TrackGraph.TrackGraphType;
import galberio.navtrack.TrackGraphSample;

public class TrackGraphSource {
	private static final String TAG = TrackGraphSource.class.getSimpleName ();
	private TrackGraph speedGraphDataSource = null;
	private TrackGraph altitudeGraphDatasource = null;
	private Track activeTrack = null;
	/**
	 * Track start time read once in the constructor; every abscissa value is offset by it.
	 */
	long startTrackTime = 0;
	private TrackGraphSourceDataListener listener = null;
	
	/**
	 * Both callbacks run on the main thread and receive two arrays of equal length, where time[i]
	 * pairs with data[i], plus the TrackGraph they were built from.
	 */
	public interface TrackGraphSourceDataListener
	{ 
		public void speedData(Number[] time, Number[] data, TrackGraph graphDataSource);
		public void altitudeData(Number[] time, Number[] data, TrackGraph graphDataSource);
	}
	
	//handler delivering the computed graph data to the listener on the main thread
	Handler handler = null;
	
	/**
	 * Create the speed and altitude graph sources of the given ski track
	 * @param skiTrack ski track to draw
	 * @param inListener listener receiving the graph data
	 */
	public TrackGraphSource(SkiTrack skiTrack, TrackGraphSourceDataListener inListener) 
	{		
		//get track
		activeTrack = skiTrack.getTrack().getTrack();
		listener = inListener;
		
		//create speed graph source
		speedGraphDataSource = new TrackGraph(TrackGraphType.TRACK_GRAPH_TYPE_SPEED);
		
		//create altitude graph source
		altitudeGraphDatasource = new TrackGraph (TrackGraphType.TRACK_GRAPH_TYPE_ALTITUDE);
		
		startTrackTime = skiTrack.getTrackStartTime();
		
		// Binding to the main looper makes handleMessage run on the main thread, whichever worker
		// thread posts the message.
		handler = new Handler(Looper.getMainLooper()) {
            /*
             * handleMessage() defines the operations to perform when the
             * Handler receives a new Message to process.
             */            
            @Override
            public void handleMessage(Message inputMessage) {
				// Messages without a payload, or arriving while no listener is set, are dropped.
				// The graph type alone selects the callback, and any type other than speed or
				// altitude is ignored.
				if (inputMessage.obj==null) return;
				TrackGraphSourceData data = (TrackGraphSourceData)inputMessage.obj;
				if  (data == null || listener == null)return;				
				if (data.getGraphDataType() ==  TrackGraphType.TRACK_GRAPH_TYPE_SPEED) listener.speedData(data.getAbscissaValues(), data.getOrdinateValues(), speedGraphDataSource);
				if (data.getGraphDataType() ==  TrackGraphType.TRACK_GRAPH_TYPE_ALTITUDE) listener.altitudeData(data.getAbscissaValues(), data.getOrdinateValues(), altitudeGraphDatasource);
            }
        };
	}
	
	/**
	 * Returns at once after starting a new thread; the result reaches the listener later through
	 * the handler. Each call starts another thread working on the same speedGraphDataSource.
	 */
	public void calculateSpeedSample ()
	{
		Thread t = new Thread (new Runnable() {
			
			@Override
			public void run() {
		
				int i = 0;
				
				//fill speed graph
				speedGraphDataSource.fillGraphSamples(activeTrack);
				// Down-sampling runs before the sample count is read, so the arrays below are
				// sized to the reduced sample set.
				speedGraphDataSource.downSample();
				// The cast truncates the X range, e.g. 12.9 becomes 12 visible samples.
				speedGraphDataSource.setMaxGraphVisibleSamples((long) speedGraphDataSource.getXRange());
				
				//create  array of samples
				int samplesCount = speedGraphDataSource.getSamplesCount();
				// With zero samples both arrays are empty and are still posted to the listener.
				Number[] resultOrdinateSamples = new Number[samplesCount];
				Number[] resultAbscissaSamples = new Number[samplesCount];
				
				//copy samples
				TrackGraphSample sample = null;
				for (i = 0; i < samplesCount; i++)
				{
					sample = speedGraphDataSource.getSampleAtIndex(i);
					// The sample X is scaled by 1000 and added to the start time, e.g. start 1000
					// and X 2.5 give 1000 + 2500 = 3500.
					resultAbscissaSamples[i] = (double) startTrackTime + sample.getX() * 1000d;
					resultOrdinateSamples[i] = sample.getY();
				}
				
				TrackGraphSourceData list = new TrackGraphSourceData (resultAbscissaSamples, resultOrdinateSamples,
						TrackGraphType.TRACK_GRAPH_TYPE_SPEED);
				
				// Message.obtain takes a message from the platform pool instead of allocating one.
				Message msg = Message.obtain();
				msg.obj = list;
				handler.sendMessage(msg);
			}
		});
		t.start();
	}
	
	/**
	 * Same steps as calculateSpeedSample, applied to the altitude graph and tagged with the
	 * altitude type so the handler calls altitudeData.
	 */
	public void calculateAltitudeSample ()
	{
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {		
				int i = 0;
				
				//fill altitude graph
				altitudeGraphDatasource.fillGraphSamples(activeTrack);
				altitudeGraphDatasource.downSample();
				altitudeGraphDatasource.setMaxGraphVisibleSamples((long) altitudeGraphDatasource.getXRange());
				
				//create  array of samples
				int samplesCount = altitudeGraphDatasource.getSamplesCount();
				Number[] resultOrdinateSamples = new Number[samplesCount];
				Number[] resultAbscissaSamples = new Number[samplesCount];
				
				//copy samples
				TrackGraphSample sample = null;
				for (i = 0; i < samplesCount; i++)
				{
					sample = altitudeGraphDatasource.getSampleAtIndex(i);
					resultAbscissaSamples[i] = (double) startTrackTime + sample.getX() * 1000d;
					resultOrdinateSamples[i] = sample.getY();
				}
				
				TrackGraphSourceData list = new TrackGraphSourceData (resultAbscissaSamples, resultOrdinateSamples,
						TrackGraphType.TRACK_GRAPH_TYPE_ALTITUDE);
				Message msg = Message.obtain();
				msg.obj = list;
				handler.sendMessage(msg);
			}
		}) ;
		t.start();
	}
	
	/**
	 * Inner class that carries one graph's result from a worker thread to the handler; it keeps
	 * the given array references without copying them.
	 */
	public class TrackGraphSourceData implements Serializable
	{			
		private static final long serialVersionUID = -4388186183392729884L;
		private Number[] abscissaValues = null;
		private Number[] ordinateValues = null;
		private TrackGraphType graphType = null;
		
		public TrackGraphSourceData (Number[] inAbscissaValues, Number[] inOrdinateValues, TrackGraphType inGraphType)	
		{
			abscissaValues = inAbscissaValues;
			ordinateValues = inOrdinateValues;
			graphType = inGraphType;
		}
		
		public Number[] getAbscissaValues() {
			return abscissaValues;
		}
		
		public Number[] getOrdinateValues() {
			return ordinateValues;
		}
		public TrackGraphType getGraphDataType() {
			return graphType;
		}
	}
}
