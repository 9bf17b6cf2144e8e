package it.brinotor.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.ViewGroup;

import org.andnav.osm.views.OpenStreetMapView;
import org.andnav.osm.views.OpenStreetMapViewController;

/**
 * Holds the OpenStreetMap layer under the engine's map. The main view adds the OSM view to it and
 * moves it with the map gestures by the matrix it sets here, applied when the children are drawn.
 */
public class OpenStreetMapsVG extends ViewGroup {

	private final OpenStreetMapView osmView;
	private Matrix m;

	public OpenStreetMapsVG(Context context) {
		super(context);
		osmView = new OpenStreetMapView(context);
		setWillNotDraw(false);
	}

	public OpenStreetMapView getView() {
		return osmView;
	}

	public OpenStreetMapViewController getController() {
		return osmView.getController();
	}

	/** The gesture transform of the layer; null for none. */
	public void setMatrix(Matrix matrix) {
		m = matrix;
		invalidate();
	}

	@Override
	public Matrix getMatrix() {
		return m != null ? m : super.getMatrix();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (m != null) {
			canvas.save();
			canvas.concat(m);
			super.dispatchDraw(canvas);
			canvas.restore();
		} else {
			super.dispatchDraw(canvas);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}
}
