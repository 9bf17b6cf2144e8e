package it.brinotor.map.singleapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import galberio.NavGeoPoint;
import it.brinotor.map.MapInfos;

/**
 * The area selection laid over the map while the user picks resorts to download (install mode,
 * green frame) or to remove (uninstall mode, red frame). The frame stays in the middle of the
 * screen and the user moves the map under it; the area is the map under the frame.
 */
public class SingleAppMainView extends View {

	/** Side of the frame as a share of the view's shorter side. */
	private static final float FRAME_SHARE = 0.6f;

	/** Whether the distance pins were on when the selection opened. */
	public boolean pinsEnabled;

	private final MapInfos extents;
	private final Paint shade = new Paint();
	private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF frame = new RectF();
	private float angle;

	public SingleAppMainView(Context context, MapInfos extents) {
		super(context);
		this.extents = extents;
		shade.setColor(Color.argb(0x66, 0, 0, 0));
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
		setInstallMode();
	}

	public void setInstallMode() {
		border.setColor(Color.rgb(0x2e, 0xa0, 0x3c));
		invalidate();
	}

	public void setUninstallMode() {
		border.setColor(Color.rgb(0xd9, 0x1e, 0x1e));
		invalidate();
	}

	/** Places the frame in the middle of the view. */
	public void initialize() {
		float side = Math.min(getWidth(), getHeight()) * FRAME_SHARE;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		frame.set(cx - side / 2, cy - side / 2, cx + side / 2, cy + side / 2);
		invalidate();
	}

	public void resetCanvas() {
		frame.setEmpty();
		invalidate();
	}

	/** The map changed: the frame keeps its place on screen. */
	public void scaleSingleAppMainView() {
		if (!frame.isEmpty()) {
			initialize();
		}
	}

	/** The map is being moved under the frame; angle is the map rotation in degrees. */
	public void scroll(double scrollX, double scrollY, double scale, float focusX, float focusY, float centerX,
			float centerY, float angle) {
		this.angle = angle;
		invalidate();
	}

	/** The frame's corners in map units: lower left, lower right, upper right, upper left. */
	public Point[] getPointsMM() {
		if (frame.isEmpty()) {
			initialize();
		}
		float[] pts = { frame.left, frame.bottom, frame.right, frame.bottom, frame.right, frame.top, frame.left,
				frame.top };
		if (angle != 0) {
			Matrix m = new Matrix();
			m.setRotate(-angle, getWidth() / 2f, getHeight() / 2f);
			m.mapPoints(pts);
		}
		Point[] out = new Point[4];
		for (int i = 0; i < 4; i++) {
			out[i] = new Point();
			extents.fxyToMM(pts[2 * i], pts[2 * i + 1], out[i]);
		}
		return out;
	}

	public NavGeoPoint getLowerLeftCorner() {
		Point[] p = getPointsMM();
		int x = Math.min(Math.min(p[0].x, p[1].x), Math.min(p[2].x, p[3].x));
		int y = Math.min(Math.min(p[0].y, p[1].y), Math.min(p[2].y, p[3].y));
		return new NavGeoPoint(x, y);
	}

	public NavGeoPoint getUpperRightCorner() {
		Point[] p = getPointsMM();
		int x = Math.max(Math.max(p[0].x, p[1].x), Math.max(p[2].x, p[3].x));
		int y = Math.max(Math.max(p[0].y, p[1].y), Math.max(p[2].y, p[3].y));
		return new NavGeoPoint(x, y);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed && !frame.isEmpty()) {
			initialize();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (frame.isEmpty()) {
			return;
		}
		int w = getWidth();
		int h = getHeight();
		canvas.drawRect(0, 0, w, frame.top, shade);
		canvas.drawRect(0, frame.bottom, w, h, shade);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, shade);
		canvas.drawRect(frame.right, frame.top, w, frame.bottom, shade);
		canvas.drawRect(frame, border);
	}
}
