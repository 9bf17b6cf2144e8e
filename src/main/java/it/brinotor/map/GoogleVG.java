package it.brinotor.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.ViewGroup;

import com.google.android.maps.MapView;

/**
 * Holds the Google map layer under the engine's map. The Google maps screen moves it with the map
 * gestures and the compass through the matrix m, applied when the map is drawn.
 */
public class GoogleVG extends ViewGroup {

	public MapView google;
	/** The gesture/rotation transform of the layer; null for none. */
	public Matrix m;

	public GoogleVG(Context context, String apiKey) {
		this(context, new MapView(context, apiKey));
	}

	public GoogleVG(Context context, MapView mapView) {
		super(context);
		google = mapView;
		addView(mapView);
		setWillNotDraw(false);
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
		if (google != null) {
			google.layout(0, 0, r - l, b - t);
		}
	}
}
