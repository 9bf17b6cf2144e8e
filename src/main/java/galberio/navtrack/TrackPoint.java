/*
 * Holds one recorded position of a track: the Point3D coordinates plus a timestamp cut to whole
 * seconds, motion and depth readings, a bit set marking which readings are valid, and the device's
 * default time zone captured at construction. Serialization writes and reads its own fixed
 * sequence of values, so writeObject and readObject must keep the same order. Comparison orders
 * track points by time and falls back to the Point3D order otherwise.
 */
package galberio.navtrack;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.TimeZone;

public class TrackPoint extends Point3D implements Serializable {
	/**
	 * Each validity flag is one bit of ValidationFlags: GPS error 64, temperature 32, wind bearing
	 * 16, wind speed 8, bearing 4, speed 2, depth 1.
	 */
	private static final short GPSERROR_IS_VALID      = (1<<6);
	private static final short TEMP_IS_VALID          = (1<<5);
	private static final short WINDBEARING_IS_VALID   = (1<<4);
	private static final short WINDSPEED_IS_VALID     = (1<<3);
	private static final short BEARING_IS_VALID    	  = (1<<2);
	private static final short SPEED_IS_VALID   	  = (1<<1);
	private static final short DEPTH_IS_VALID     	  = 1;
	
	/**
	 * Union of every flag, 127.
	 */
	private static final short ALL = (GPSERROR_IS_VALID | TEMP_IS_VALID | WINDBEARING_IS_VALID | WINDSPEED_IS_VALID | BEARING_IS_VALID | SPEED_IS_VALID | DEPTH_IS_VALID);

	// Default validation flags
	public static final short DEFAULT_FLAGS = (GPSERROR_IS_VALID | BEARING_IS_VALID | SPEED_IS_VALID | DEPTH_IS_VALID);

	private boolean afterPause = false;
	private long time; // time stamp
	private double speed;
	private int depth;
	private double bearing;
	private int gpsError;
	/**
	 * Bit set built from the *_IS_VALID constants; the short constructor stores 0, so no reading
	 * counts as valid there.
	 */
	private short ValidationFlags;
	private long elapsedSeconds; //Seconds since start of the track
	private int timeZoneOffset;
	private int daylightOffset;
	private String timeZoneName;

	/**
	 * Leaves the readings at zero and the time zone fields unset, so timeZoneName is null.
	 */
	private TrackPoint(){
		super(0, 0, 0);
		time = 0L;
	}

	public TrackPoint(int x, int y, int z, long time) {
		super(x, y, z);
		// Integer division drops the milliseconds, e.g. 1234567 becomes 1234000.
		this.time = (time/1000)*1000;  // truncate to whole seconds
		this.speed = 0d;
		this.depth = 0;
		this.bearing = 0d;
		this.gpsError = 0;
		this.ValidationFlags = (short) 0;
		this.elapsedSeconds = 0L;
		setUpTimezone();
	}

	public TrackPoint(int x, int y, int z, long time, int depth, double speed, double bearing, int gpsError, short ValidationFlags, long elapsedSeconds) {
		super(x, y, z);
		this.time = (time/1000)*1000;  // truncate to whole seconds
		this.speed = speed;
		this.depth = depth;
		this.bearing = bearing;
		this.gpsError = gpsError;
		this.ValidationFlags = ValidationFlags;
		this.elapsedSeconds = elapsedSeconds;
		setUpTimezone();
	}

	public boolean isAfterPause() {
		return afterPause;
	}

	public short getValidationFlags(){
		return ValidationFlags;
	}

	public long getTime() {
		return time;
	}

	public double getSpeed() {
		return speed;
	}

	public double getBearing() {
		return bearing;
	}

	public int getGpsError() {
		return gpsError;
	}

	public int getDepht() {
		return depth;
	}

	public long getElapsedSeconds(){
		return elapsedSeconds;
	}

	public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public int getDaylightOffset() {
        return daylightOffset;
    }

    public String getTimeZoneName() {
        return timeZoneName;
    }

    private void setTimeZoneInfo(int cTimeZoneOffset, int cDaylightOffset, String cTimeZoneName) {
    	timeZoneOffset = cTimeZoneOffset;
    	daylightOffset = cDaylightOffset;
    	timeZoneName = cTimeZoneName;
    }

    /**
     * TimeZone reports milliseconds and the division turns them into seconds, e.g. a raw offset of
     * 3600000 becomes 3600, and a zone without daylight saving gives a daylight offset of 0.
     */
    private void setUpTimezone(){
		TimeZone tz = TimeZone.getDefault();
		timeZoneName = tz.getID();
		timeZoneOffset = tz.getRawOffset();
		timeZoneOffset = timeZoneOffset / (1000);
		daylightOffset = tz.getDSTSavings() / (1000);
	}
    /**
	 * Used when the TrackPoint object is written through the Serializable interface
	 */
	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		// readObject reads these values back in exactly this order, so adding or moving one here
		// needs the same change there.
		out.writeLong(time);
		out.writeDouble(speed);
		out.writeInt(depth);
		out.writeInt(gpsError);
		out.writeShort(ValidationFlags);
		out.writeLong(elapsedSeconds);
		out.writeInt(timeZoneOffset);
		out.writeInt(daylightOffset);
		// writeUTF throws NullPointerException on a null name, which the private no-arg
		// constructor leaves unset.
		out.writeUTF(timeZoneName);
	}

	/**
	 * Used when we read from ObjectInputStream
	 */
	private void readObject(java.io.ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		time = in.readLong();
		speed = in.readDouble();
		depth = in.readInt();
		gpsError = in.readInt();
		ValidationFlags = in.readShort();
		elapsedSeconds = in.readLong();
		timeZoneOffset = in.readInt();
		daylightOffset = in.readInt();
		timeZoneName = in.readUTF();
	}

	private void readObjectNoData() throws ObjectStreamException {
	}

	/**
	 * Compare this TrackPoint to another TrackPoint (by time) or another Point3D
	 */
	@Override
	public int compareTo(Point3D another) {
		// Two TrackPoints with different times sort by time, e.g. 1000 before 2000; equal times or
		// a plain Point3D use the Point3D order.
		if(another instanceof TrackPoint) {
			long timeAnother = ((TrackPoint)another).getTime();
			if(time!=timeAnother)
				return Long.compare(time, timeAnother);
		}
		
		return super.compareTo(another);
	}
}
