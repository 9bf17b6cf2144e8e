/*
 * Fetches ski weather data over HTTP on five worker threads that share one blocking queue of
 * requests. addRequest queues a request unless stopThread has run, and each worker takes a
 * request, builds a GET URL from its coordinates and parses the XML reply with a SAX handler. The
 * worker then reports to the request's listener: the whole list when resortId is empty, otherwise
 * only the matching resort. The outer thread's run just waits on syncs until stopThread interrupts
 * the workers, clears the queue and clears condition. The workers start in the constructor, so
 * requests are served even if this thread is never started.
 */
package it.brinotor.myinfo.skiweather;

import it.brinotor.target.TargetCostants;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.SAXException;

public class GetWeatherInfoThread extends Thread{
	private static final int WORKERS_NUM	= 5;
	
	/**
	 * Lock for condition and for offering and clearing requests; it is also the monitor that run()
	 * waits on.
	 */
	private Object syncs = new Object();
	private boolean condition = true;
	private LinkedBlockingQueue<WeatherRequests> requests = new LinkedBlockingQueue<WeatherRequests>();
	Vector<WorkerThread> workers;
	
	public GetWeatherInfoThread(){
		setName("GetWeatherInfoThread");
		
		// Capacity is twice the worker count, but only WORKERS_NUM workers are ever added.
		workers = new Vector<WorkerThread>(WORKERS_NUM * 2);
		for(int i = 0; i < WORKERS_NUM; i++){
			WorkerThread t = new WorkerThread(i);
			t.start();
			workers.add(t);
		}
	}
	
	public void addRequest(WeatherRequests req){
		synchronized (syncs) {
			// Once stopThread has cleared condition, new requests are silently dropped.
			if (condition) {
				requests.offer(req);
				// Wakes only the waiter in run(); workers are woken by the queue's own take(), not
				// by this monitor.
				syncs.notifyAll();
			}
		}
	}
	
	public void clearRequest(){
		synchronized (syncs) {
			requests.clear();
		}
	}
	
	public void run() {
		// Each notifyAll from addRequest or stopThread wakes this loop, which then rechecks
		// condition.
		while (condition) {
			synchronized (syncs) {
				try {
					syncs.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}	
		}
	}
	
	/**
	 * Must be called once: the workers vector is emptied below, so a second call's elementAt(0)
	 * would throw.
	 */
	public void stopThread() {
		for(int i = 0; i < WORKERS_NUM; i++) {
			WorkerThread t = workers.elementAt(i);
			t.stopThread();
		}
		workers.clear();
		
		synchronized (syncs) {
			condition = false;
			requests.clear();
			syncs.notifyAll();
		}
	}

	private class WorkerThread extends Thread{
		private boolean	condition = true;
		
		public WorkerThread(int i) {
			setName("WorkerThread_" + i);
		}

		/**
		 * The interrupt breaks a blocked take(); a worker busy with an HTTP call finishes that
		 * item before the loop sees the cleared flag.
		 */
		public void stopThread() {
			condition = false;
			interrupt();
		}

		public void run() {
			while(condition) {
				WeatherRequests item;
				DefaultHttpClient client = null;
				
				try {
					// Blocks until a request arrives; an interrupt from stopThread ends this
					// worker through the catch below.
					item = requests.take();
					if (item == null) continue;
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					condition = false;
					continue;
				}
				
				try {
					
					// For lat 45.1 and lon 7.6 this gives BASE_URL followed by
					// "/ski_weather?lat=45.1&long=7.6".
					String url = String.format("%s/ski_weather?lat=%s&long=%s",
							TargetCostants.BASE_URL,
							String.valueOf(item.lat),
							String.valueOf(item.lon));
					
					client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					HttpResponse res;
					res = client.execute(get);
					
					InputStream is = res.getEntity().getContent();
					Vector<NaviItemAppSkiResort> results = parseResults(is);
					// Execution continues after onError, so with an empty resortId the listener
					// also gets onResultsRetrieved(null).
					if (results == null) {
						item.listener.onError("resorts null");
					}
					
					String resortId = item.resortId;
					if (resortId == null || resortId.equals("")) {
						item.listener.onResultsRetrieved(results);	
						// The continue still runs the finally block, so the client is shut down.
						continue;
					}
					// Null results count as zero entries; if no resort matches, the listener gets
					// no callback for this request.
					int size = (results != null) ? results.size() : 0;
					for (int i = 0; i < size; i++) {
						NaviItemAppSkiResort r = results.elementAt(i);
						if (resortId.equals(r.resort_id)) {
							item.listener.onResultRetrieved(r);
							break;
						}
					}

					
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					item.listener.onException("ClientProtocolException");
				} catch (IOException e) {
					e.printStackTrace();
					item.listener.onException("IOException");
				} finally {
					// A new client is made for each request, so its connections are released here
					// after every request.
					if (client != null) {
						client.getConnectionManager().shutdown();
					}
				}
			}
		}
		
		// Returns null when parsing fails
		private Vector<NaviItemAppSkiResort> parseResults(InputStream is) {
			// The handler collects resorts while parsing; its results are read only after a
			// successful parse.
			WeatherSaxParser handler = new WeatherSaxParser();
			
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				parser.parse(is, handler);
			} catch (SAXException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return null;
			} finally {
				try {
					// The response stream is closed on every path, including parse failures.
					is.close();
				} catch (IOException e) {
				}				
			}
			return handler.getResults();
		}
	}

}
