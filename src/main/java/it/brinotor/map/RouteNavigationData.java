/*
 * Holds one navigation update as plain fields; each setter stores its value as given, with no
 * check, and each getter returns it unchanged.
 */
package it.brinotor.map;

/**
 * One update of the route navigation console: the target waypoint, distance and time to it and
 * to the route end (in the user's units), bearing to the target, speed and course over ground.
 */
public class RouteNavigationData {
	/**
	 * Stored as the caller gives it; nothing here checks it against a route.
	 */
	private int activeWaypoint;
	/**
	 * Both unit labels stay null until their setters are called.
	 */
	private String distanceUnits;
	private String speedUnits;
	/**
	 * Starts at -1 rather than 0, so a time never set can be told apart from a real zero; the
	 * distances, bearing, speed and course start at 0 instead.
	 */
	private int timeToWaypointSeconds = -1;
	private float distanceToWaypoint;
	/**
	 * Also starts at -1 until setTimeToEndSeconds is called.
	 */
	private int timeToEndSeconds = -1;
	private float distanceToEnd;
	private float brg;
	private float speed;
	private float cog;

	public int getActiveWaypoint() {
		return activeWaypoint;
	}

	public void setActiveWaypoint(int activeWaypoint) {
		this.activeWaypoint = activeWaypoint;
	}

	public String getDistanceUnits() {
		return distanceUnits;
	}

	public void setDistanceUnits(String distanceUnits) {
		this.distanceUnits = distanceUnits;
	}

	public String getSpeedUnits() {
		return speedUnits;
	}

	public void setSpeedUnits(String speedUnits) {
		this.speedUnits = speedUnits;
	}

	public int getTimeToWaypointSeconds() {
		return timeToWaypointSeconds;
	}

	public void setTimeToWaypointSeconds(int seconds) {
		this.timeToWaypointSeconds = seconds;
	}

	public float getDistanceToWaypoint() {
		return distanceToWaypoint;
	}

	public void setDistanceToWaypoint(float distance) {
		this.distanceToWaypoint = distance;
	}

	public int getTimeToEndSeconds() {
		return timeToEndSeconds;
	}

	public void setTimeToEndSeconds(int seconds) {
		this.timeToEndSeconds = seconds;
	}

	public float getDistanceToEnd() {
		return distanceToEnd;
	}

	public void setDistanceToEnd(float distance) {
		this.distanceToEnd = distance;
	}

	public float getBrg() {
		return brg;
	}

	public void setBrg(float brg) {
		this.brg = brg;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getCog() {
		return cog;
	}

	public void setCog(float cog) {
		this.cog = cog;
	}
}
