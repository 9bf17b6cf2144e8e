package galberio;

/**
 * A point in the engine's map-space ("mm", spherical Mercator) coordinates.
 */
public class NavGeoPoint {
	private float x;
	private float y;

	public NavGeoPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setCoords(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
