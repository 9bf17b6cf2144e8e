package galberio.navtrack;

/**
 * One item handed to the native recorder: a location, a depth or an event. Native code reads the
 * fields through the getters.
 */
public class TrackContent {
	public enum ContentType {
		CONTENT_TYPE_LOACTION, CONTENT_TYPE_DEPTH, CONTENT_TYPE_EVENT
	}

	/** Ordinals match Track.EventType values: start 0, pause 1. */
	public enum EventType {
		EVENT_TYPE_START, EVENT_TYPE_PAUSE
	}

	private final ContentType contentType;
	private int trackID = -1;
	private int x;
	private int y;
	private int z;
	private int accuracy;
	private float speed;
	private float bearing;
	private double depth;
	private EventType eventType;
	private final long time = System.currentTimeMillis();

	public TrackContent(ContentType contentType) {
		this.contentType = contentType;
	}

	public ContentType getContentType() { return contentType; }
	public int getTrackID() { return trackID; }
	public void setTrackID(int trackID) { this.trackID = trackID; }
	public int getX() { return x; }
	public void setX(int x) { this.x = x; }
	public int getY() { return y; }
	public void setY(int y) { this.y = y; }
	public int getZ() { return z; }
	public void setZ(int z) { this.z = z; }
	public int getAccuracy() { return accuracy; }
	public void setAccuracy(int accuracy) { this.accuracy = accuracy; }
	public float getSpeed() { return speed; }
	public void setSpeed(float speed) { this.speed = speed; }
	public float getBearing() { return bearing; }
	public void setBearing(float bearing) { this.bearing = bearing; }
	public double getDepth() { return depth; }
	public void setDepth(double depth) { this.depth = depth; }
	public EventType getEventType() { return eventType; }
	public void setEventType(EventType eventType) { this.eventType = eventType; }
	/** Creation time in ms: the recorder thread may run later than the fix arrived. */
	public long getTime() { return time; }
}
