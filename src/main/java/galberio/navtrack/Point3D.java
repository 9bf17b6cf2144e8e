package galberio.navtrack;

import java.io.Serializable;

/**
 * A track position in map-space units (x, y) with altitude z in metres.
 */
public class Point3D implements Comparable<Point3D>, Serializable {
	private static final long serialVersionUID = 1L;
	private int x;
	private int y;
	private int z;

	public Point3D(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	/**
	 * Orders by x, then y, then z.
	 */
	@Override
	public int compareTo(Point3D another) {
		if (x != another.x)
			return Integer.compare(x, another.x);
		if (y != another.y)
			return Integer.compare(y, another.y);
		return Integer.compare(z, another.z);
	}
}
