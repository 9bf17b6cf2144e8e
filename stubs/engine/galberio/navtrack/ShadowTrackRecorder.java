// Stand-in for the native engine libnavnative: the track recorder. It feeds the locations it is
// handed into the inserted track, follows start/pause events and calls the Java side back by name
// after each location or event it handles.
package galberio.navtrack;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import galberio.EngineStandIn;

@Implements(TrackRecorder.class)
public class ShadowTrackRecorder {
	@RealObject
	private TrackRecorder real;
	private final Map<Integer, Track> tracks = new HashMap<Integer, Track>();
	private int nextId = 1;
	private int current = -1;
	private boolean paused;
	private int timeZoneOffset, daylightOffset;
	private String timeZoneName;

	@Implementation
	protected boolean create() {
		return true;
	}

	@Implementation
	protected void free() {
	}

	@Implementation
	protected synchronized int insert(Track inTrack) {
		if (inTrack == null)
			return -1;
		int id = nextId++;
		tracks.put(id, inTrack);
		current = id;
		paused = false;
		return id;
	}

	@Implementation
	protected synchronized boolean remove(int inTrackId) {
		if (tracks.remove(inTrackId) == null)
			return false;
		if (current == inTrackId)
			current = -1;
		return true;
	}

	@Implementation
	protected synchronized boolean isPaused() {
		return paused;
	}

	@Implementation
	protected synchronized void setTimezone(int timeZoneOffset, int daylightOffset, String timeZoneName) {
		this.timeZoneOffset = timeZoneOffset;
		this.daylightOffset = daylightOffset;
		this.timeZoneName = timeZoneName;
	}

	@Implementation
	protected void add(TrackContent inData) {
		Track track;
		synchronized (this) {
			if (inData.getContentType() == TrackContent.ContentType.CONTENT_TYPE_EVENT) {
				track = tracks.get(inData.getTrackID());
				paused = inData.getEventType() == TrackContent.EventType.EVENT_TYPE_PAUSE;
			} else {
				track = current == -1 ? null : tracks.get(current);
				if (paused)
					return;
			}
		}
		if (track == null && inData.getContentType() != TrackContent.ContentType.CONTENT_TYPE_EVENT)
			return;
		switch (inData.getContentType()) {
		case CONTENT_TYPE_EVENT:
			// a stop event may come after its track was taken out (on save): the Java side still hears of it,
			// once the call that sent it has returned
			if (track != null)
				ShadowTrack.of(track).event(inData.getEventType().ordinal(), inData.getTime());
			EngineStandIn.later(new Runnable() {
				@Override
				public void run() {
					EngineStandIn.call(real, "onTrackRecorderUpdate");
				}
			});
			break;
		case CONTENT_TYPE_LOACTION:
			ShadowTrack.of(track).record(inData.getX(), inData.getY(), inData.getZ(), inData.getTime(), inData.getSpeed(),
					inData.getBearing(), inData.getAccuracy());
			EngineStandIn.call(real, "onTrackRecorderUpdate");
			break;
		default:
			// depth readings are not part of a ski track
			break;
		}
	}
}
