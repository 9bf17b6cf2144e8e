package it.brinotor.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.nio.ByteBuffer;

import it.brinotor.BrinotorApplication;
import it.brinotor.ZoomLevelHandling;
import it.brinotor.common.TrackItem;
import it.brinotor.location.LocationButtonManager.LocationMode;
import it.brinotor.nativelib.NavManager;
import it.brinotor.settings.SettingsData;
import it.brinotor.weather.WindViewController;

/**
 * Shows the engine's map bitmap. The extents (shared with the main view and the overlay) say which
 * area is shown; changing them asks the drawing thread for a new bitmap: it selects the area in
 * the engine, has it draw into the map buffer, and hands the bitmap to the UI thread, which shows
 * it and sends message 0 to the drawing handler so the pending gesture transform is dropped.
 * The bitmap (mapSize pixels) is drawn into a maxSide square centred in this view.
 */
public class NMapView extends View {

	private static final String TAG = NMapView.class.getSimpleName();

	/** Mercator half world side in map units. */
	private static final double WORLD = 20037508.0;

	/** What the engine draws: the whole map, only the points, or tides and currents. */
	public enum DrawStatusType {
		DRAWING_ALL, DRAWING_POINTS, DRAWING_TC
	}

	private final MapInfos extents;
	private final boolean drawKms;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect dst = new Rect();

	private Bitmap shown;
	private MapInfos tmpExtents;
	private DrawingThread drawingThread;
	private Handler drawingHandler;
	private WindViewController winds;
	private TrackItem track;
	private LocationMode locationMode;
	private double minMPP = -1;
	private boolean transparent;
	private boolean touched;
	private boolean mForceDrawing;
	private volatile boolean focused;
	private long requested;
	private long drawn = -1;

	public NMapView(Activity activity, MapInfos extents, boolean drawKms) {
		super(activity);
		this.extents = extents;
		this.drawKms = drawKms;
		setWillNotDraw(false);
	}

	// ------------------------------------------------------------------ drawing thread

	public void startDrawingThread(Handler handler) {
		drawingHandler = handler;
		if (drawingThread == null) {
			drawingThread = new DrawingThread();
			drawingThread.start();
		}
		refreshMap();
	}

	public void destroyDrawingThread() {
		DrawingThread t = drawingThread;
		drawingThread = null;
		drawingHandler = null;
		if (t != null) {
			t.quit();
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Asks for a new bitmap of the current extents. */
	public void refreshMap() {
		synchronized (this) {
			requested++;
			notifyAll();
		}
	}

	/** Redraws when the shown bitmap is older than the extents, or always with force. */
	public void checkAndRedraw(boolean force) {
		boolean stale;
		synchronized (this) {
			stale = drawn != requested;
		}
		if (force || mForceDrawing || stale) {
			refreshMap();
		}
	}

	public void setmForceDrawing(boolean force) {
		mForceDrawing = force;
		if (force) {
			refreshMap();
		}
	}

	/** Blanks the shown map until the next bitmap arrives. */
	public void clearScreen() {
		if (shown != null) {
			shown.eraseColor(Color.TRANSPARENT);
		}
		invalidate();
	}

	private class DrawingThread extends Thread {
		private volatile boolean running = true;

		DrawingThread() {
			super("NMapViewDrawing");
		}

		void quit() {
			running = false;
			synchronized (NMapView.this) {
				NMapView.this.notifyAll();
			}
		}

		@Override
		public void run() {
			long done = -1;
			while (running) {
				long want;
				MapInfos area;
				synchronized (NMapView.this) {
					while (running && (requested == done || (touched && !mForceDrawing))) {
						try {
							NMapView.this.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
					if (!running) {
						return;
					}
					want = requested;
					area = new MapInfos(extents);
				}
				Bitmap b = render(area);
				done = want;
				if (b != null) {
					publish(b, want);
				}
			}
		}
	}

	/** Has the engine draw the area into its buffer and copies it out. Runs on the drawing thread. */
	private Bitmap render(MapInfos area) {
		NavManager nav = BrinotorApplication.getAppConfig().getNavManager();
		if (nav == null || !nav.isInitialized() || area.mapSize <= 0) {
			return null;
		}
		ByteBuffer buffer = nav.getMapBuffer();
		if (buffer == null) {
			return null;
		}
		nav.selectMapArea(area.getWest(), area.getSouth(), area.getEast(), area.getNorth());
		int ret = nav.newDrawMap(buffer, DrawStatusType.DRAWING_ALL, drawKms, focused);
		if (ret < 0) {
			Log.e(TAG, "map draw failed: " + ret);
			return null;
		}
		int side = (int) Math.sqrt(buffer.capacity() / 4);
		if (side <= 0) {
			return null;
		}
		Bitmap b = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		// A view of its own: another map screen may be copying the same engine buffer at once.
		ByteBuffer pixels = buffer.duplicate();
		pixels.rewind();
		b.copyPixelsFromBuffer(pixels);
		return b;
	}

	private void publish(final Bitmap b, final long want) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				shown = b;
				drawn = want;
				mForceDrawing = false;
				invalidate();
				if (winds != null) {
					winds.invalidate();
				}
				Handler h = drawingHandler;
				if (h != null) {
					h.dispatchMessage(h.obtainMessage(0));
				}
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (shown == null || extents.maxSide <= 0) {
			return;
		}
		int l = (getWidth() - extents.maxSide) / 2;
		int t = (getHeight() - extents.maxSide) / 2;
		dst.set(l, t, l + extents.maxSide, t + extents.maxSide);
		paint.setAlpha(transparent ? 160 : 255);
		canvas.drawBitmap(shown, null, dst, paint);
	}

	// ------------------------------------------------------------------ state

	public void setTouched(boolean touched) {
		synchronized (this) {
			this.touched = touched;
			notifyAll();
		}
	}

	public void setTransparent(boolean transparent) {
		setTransparent(transparent, true);
	}

	/** A transparent map lets the layer below (Google or OSM) show through. */
	public void setTransparent(boolean transparent, boolean redraw) {
		this.transparent = transparent;
		if (redraw) {
			invalidate();
		}
	}

	public double getMetersPerPixel() {
		return extents.metersPerPixel;
	}

	public void setMinMPP(double minMPP) {
		this.minMPP = minMPP;
	}

	public void setWinds(WindViewController winds) {
		this.winds = winds;
	}

	public void setTrack(TrackItem track) {
		this.track = track;
		refreshMap();
	}

	public void setLocationMode(LocationMode mode) {
		locationMode = mode;
	}

	/** Keeps the extents as they are now, before a gesture changes them. */
	public void saveBounds() {
		tmpExtents = new MapInfos(extents);
	}

	/** The extents as they are before the next change. */
	public MapInfos getTmpExtents() {
		tmpExtents = new MapInfos(extents);
		return tmpExtents;
	}

	// ------------------------------------------------------------------ extents

	private double unitsPerScreenPixel() {
		return extents.maxSide == 0 ? extents.metersPerPixel
				: extents.metersPerPixel * extents.mapSize / extents.maxSide;
	}

	private double clampMpp(double mpp, int osmFactor) {
		SettingsData settings = SettingsData.getInstance(getContext());
		double min = Math.max(minMPP, ZoomLevelHandling.getMinMPU(settings.easyView));
		double max = extents.getMaxMpu() / (osmFactor > 0 ? osmFactor : 1);
		if (max > 0 && mpp > max) {
			mpp = max;
		}
		if (min > 0 && mpp < min) {
			mpp = min;
		}
		return mpp;
	}

	/** Shows (cx, cy) at the middle of the view at mpp map units per bitmap pixel. */
	private void applyCenter(double cx, double cy, double mpp) {
		cx = Math.max(-WORLD, Math.min(WORLD, cx));
		cy = Math.max(-WORLD, Math.min(WORLD, cy));
		synchronized (this) {
			extents.setCenter((int) cx, (int) cy, mpp);
			updateOrigin();
		}
		refreshMap();
	}

	private void updateOrigin() {
		if (extents.maxSide == 0 || getWidth() == 0) {
			return;
		}
		double scale = (double) extents.mapSize / extents.maxSide;
		extents.originX = extents.getWest()
				+ (int) (extents.metersPerPixel * ((extents.maxSide - getWidth()) * scale) / 2.0);
		extents.originY = extents.getNorth()
				- (int) (extents.metersPerPixel * ((extents.maxSide - getHeight()) * scale) / 2.0);
	}

	public void setCenterZoomed(Point point) {
		applyCenter(point.x, point.y, extents.metersPerPixel);
	}

	public void setCenterZoomed(Point point, float metersPerPixel) {
		applyCenter(point.x, point.y, clampMpp(metersPerPixel, 1));
	}

	/** Zooms to mpp around the current centre. */
	public void setCenterZoomed(double metersPerPixel) {
		applyCenter(extents.getCenterX(), extents.getCenterY(), clampMpp(metersPerPixel, 1));
	}

	public void setCenterAtZoomLevel(Point point, int metersPerPixel) {
		setCenterZoomed(point, (float) metersPerPixel);
	}

	public void setCenterNotZoomed(Point point) {
		applyCenter(point.x, point.y, extents.metersPerPixel);
	}

	/** One step in on the zoom table, around the current centre. */
	public void zoomUp() {
		double zoom = ZoomLevelHandling.getNextZoomValue(ZoomLevelHandling.ZoomType.ZOOM_IN, extents);
		if (Double.isNaN(zoom) || Double.isInfinite(zoom) || zoom <= 0) {
			zoom = 2;
		}
		setCenterZoomed(extents.metersPerPixel / zoom);
	}

	/**
	 * The view centre, moved back through the gesture (scale about (cx, cy), then scroll) and the
	 * map rotation, in screen pixels from the view centre.
	 */
	private float[] gestureCenterOffset(double scrollX, double scrollY, float scale, float cx, float cy,
			float bearing) {
		float vx = getWidth() / 2f;
		float vy = getHeight() / 2f;
		float[] p = new float[] { (float) ((vx - cx - scrollX) / scale + cx),
				(float) ((vy - cy - scrollY) / scale + cy) };
		if (bearing != 0) {
			Matrix r = new Matrix();
			r.setRotate(-bearing, vx, vy);
			r.mapPoints(p);
		}
		p[0] -= vx;
		p[1] -= vy;
		return p;
	}

	/** Commits a pan/pinch: the point under the view centre becomes the new centre. */
	public void setMultiTouchValues(double scrollX, double scrollY, float scale, float cx, float cy,
			float bearing) {
		setMultiTouchValuesWithOsm(scrollX, scrollY, scale, cx, cy, 1, bearing);
	}

	public void setMultiTouchValuesWithOsm(double scrollX, double scrollY, float scale, float cx, float cy,
			int osmFactor, float bearing) {
		if (scale <= 0) {
			scale = 1;
		}
		if (scrollX == 0 && scrollY == 0 && scale == 1) {
			return;
		}
		float[] off = gestureCenterOffset(scrollX, scrollY, scale, cx, cy, bearing);
		double u = unitsPerScreenPixel();
		double centerX = extents.getCenterX() + off[0] * u;
		double centerY = extents.getCenterY() - off[1] * u;
		applyCenter(centerX, centerY, clampMpp(extents.metersPerPixel / scale, osmFactor));
	}

	/** The scroll limited so that the centre stays inside the Mercator world. */
	public float[] getRealScroll(double scrollX, double scrollY, float scale) {
		if (scale <= 0) {
			scale = 1;
		}
		double u = unitsPerScreenPixel();
		float vx = getWidth() / 2f;
		float vy = getHeight() / 2f;
		float cx = vx;
		float cy = vy;
		double newX = extents.getCenterX() + ((vx - cx - scrollX) / scale + cx - vx) * u;
		double newY = extents.getCenterY() - ((vy - cy - scrollY) / scale + cy - vy) * u;
		if (u > 0) {
			if (newX > WORLD) {
				scrollX = -scale * ((WORLD - extents.getCenterX()) / u);
			} else if (newX < -WORLD) {
				scrollX = -scale * ((-WORLD - extents.getCenterX()) / u);
			}
			if (newY > WORLD) {
				scrollY = scale * ((WORLD - extents.getCenterY()) / u);
			} else if (newY < -WORLD) {
				scrollY = scale * ((-WORLD - extents.getCenterY()) / u);
			}
		}
		return new float[] { (float) scrollX, (float) scrollY };
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		focused = hasWindowFocus;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			updateOrigin();
		}
	}
}
