package galberio.navinterface;

/**
 * A map-space rectangle reported by native code (tile coverage).
 */
public class NavGeoRect {
	private int llx;
	private int lly;
	private int urx;
	private int ury;

	public NavGeoRect(int llx, int lly, int urx, int ury) {
		this.llx = llx;
		this.lly = lly;
		this.urx = urx;
		this.ury = ury;
	}
}
