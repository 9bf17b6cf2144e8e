package it.brinotor.weather;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import it.brinotor.map.MapInfos;
import it.brinotor.myinfo.skiweather.GetWeatherInfoThread;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.myinfo.skiweather.SkiWeatherObject;
import it.brinotor.myinfo.skiweather.WeatherListener;
import it.brinotor.myinfo.skiweather.WeatherRequests;
import it.brinotor.nativelib.NavManager;

/**
 * The wind overlay: once enabled it asks the ski weather service for the forecasts around the map
 * centre and draws, at each resort, a wind bar for the hour chosen on the wind bar (a staff from
 * the point towards where the wind blows from, with a half barb per 5 knots, a full barb per 10
 * and a pennant per 50). Tapping near a bar gives its WindInfo.
 */
public class WindViewController extends View {

	private static final double KNOTS_PER_MPS = 1.943844;
	private static final String[] DIRECTIONS = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW",
			"WSW", "W", "WNW", "NW", "NNW" };

	/** The wind at one point for the selected hour. */
	public static class WindInfo {
		public float latitude;
		public float longitude;
		/** Direction the wind blows from, degrees clockwise from north. */
		public float angle;
		/** Knots. */
		public float speed;
		/** The direction's compass name, e.g. "NNE". */
		public String nswe;
		public Drawable icon;
	}

	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private final WindControllerInterface listener;
	private final List<NaviItemAppSkiResort> resorts = new ArrayList<NaviItemAppSkiResort>();
	private final Point tmp = new Point();

	private MapInfos extents;
	private WindBarController barController;
	private GetWeatherInfoThread download;
	private boolean enabled;
	private boolean reactivate = true;
	private float rotate;

	public WindViewController(Activity activity, WindControllerInterface listener) {
		super(activity);
		this.listener = listener;
		density = activity.getResources().getDisplayMetrics().density;
		paint.setStrokeWidth(2 * density);
		paint.setStrokeCap(Paint.Cap.ROUND);
		setWillNotDraw(false);
	}

	public void setExtents(MapInfos extents) {
		this.extents = extents;
	}

	public void setWindBarController(WindBarController controller) {
		barController = controller;
		controller.setLoaded(!resorts.isEmpty());
		controller.addHourListener(new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		});
	}

	public void setReactivate(boolean reactivate) {
		this.reactivate = reactivate;
	}

	/** Starts downloading the forecasts around the map centre and shows the bars. */
	public void enable() {
		enabled = true;
		if (extents == null || !reactivate && !resorts.isEmpty()) {
			invalidate();
			return;
		}
		stopModelDownload();
		Location centre = NavManager.mMtoLatLong(new Point(extents.getCenterX(), extents.getCenterY()));
		download = new GetWeatherInfoThread();
		download.start();
		WeatherRequests request = new WeatherRequests();
		request.setCoord(centre.getLatitude(), centre.getLongitude(), new WeatherListener() {
			@Override
			public void onResultsRetrieved(final Vector<NaviItemAppSkiResort> results) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						setForecasts(results);
					}
				});
			}

			@Override
			public void onResultRetrieved(NaviItemAppSkiResort result) {
				Vector<NaviItemAppSkiResort> one = new Vector<NaviItemAppSkiResort>();
				one.add(result);
				onResultsRetrieved(one);
			}

			@Override
			public void onError(String error) {
				onResultsRetrieved(null);
			}

			@Override
			public void onException(String exception) {
				onResultsRetrieved(null);
			}
		});
		download.addRequest(request);
	}

	public void disable() {
		enabled = false;
		stopModelDownload();
		invalidate();
	}

	public void stopModelDownload() {
		if (download != null) {
			download.stopThread();
			download = null;
		}
	}

	private void setForecasts(Vector<NaviItemAppSkiResort> results) {
		resorts.clear();
		if (results != null) {
			for (NaviItemAppSkiResort r : results) {
				if (r != null && r.weatherList != null && !r.weatherList.isEmpty()) {
					resorts.add(r);
				}
			}
		}
		stopModelDownload();
		if (barController != null) {
			barController.setLoaded(!resorts.isEmpty());
		}
		if (listener != null) {
			listener.updateData();
		}
		invalidate();
	}

	/** Map rotation in degrees: the bars turn with the map. */
	public void setRotate(float degrees) {
		rotate = degrees;
	}

	/** The map moved: the bars are placed again from the extents. */
	public void resetScroll() {
		invalidate();
	}

	private Date selectedTime() {
		return barController != null ? barController.getSelectedTime().getTime() : Calendar.getInstance().getTime();
	}

	/** The forecast covering the time, else the one starting nearest to it. */
	private static SkiWeatherObject forecastAt(NaviItemAppSkiResort resort, Date when) {
		SkiWeatherObject best = null;
		long bestGap = Long.MAX_VALUE;
		for (SkiWeatherObject w : resort.weatherList) {
			if (w.timeFrom == null) {
				continue;
			}
			if (!when.before(w.timeFrom) && (w.timeTo == null || when.before(w.timeTo))) {
				return w;
			}
			long gap = Math.abs(w.timeFrom.getTime() - when.getTime());
			if (gap < bestGap) {
				bestGap = gap;
				best = w;
			}
		}
		return best != null ? best : resort.weatherList.firstElement();
	}

	static float directionAngle(String name) {
		if (name != null) {
			String n = name.trim().toUpperCase(Locale.US);
			for (int i = 0; i < DIRECTIONS.length; i++) {
				if (DIRECTIONS[i].equals(n)) {
					return i * 22.5f;
				}
			}
		}
		return 0;
	}

	private WindInfo infoFor(NaviItemAppSkiResort resort, Date when) {
		SkiWeatherObject w = forecastAt(resort, when);
		WindInfo wi = new WindInfo();
		wi.latitude = (float) resort.currentLatitude;
		wi.longitude = (float) resort.currentLongitude;
		wi.nswe = w.windDirection == null ? "" : w.windDirection;
		wi.angle = directionAngle(w.windDirection);
		wi.speed = (float) (w.windSpeed * KNOTS_PER_MPS);
		wi.icon = new BarDrawable(wi.speed);
		int side = (int) (40 * density);
		wi.icon.setBounds(0, 0, side, side);
		return wi;
	}

	/** Screen position of a resort, turned with the map about the view centre. */
	private boolean screenPoint(NaviItemAppSkiResort resort, Point out) {
		if (extents == null || extents.metersPerPixel <= 0) {
			return false;
		}
		int[] mm = NavManager.syncLatLongToMm(resort.currentLatitude, resort.currentLongitude);
		extents.MMToXy(new Point(mm[0], mm[1]), out);
		if (rotate != 0) {
			double a = Math.toRadians(rotate);
			float cx = getWidth() / 2f;
			float cy = getHeight() / 2f;
			float dx = out.x - cx;
			float dy = out.y - cy;
			out.x = (int) (Math.cos(a) * dx - Math.sin(a) * dy + cx);
			out.y = (int) (Math.sin(a) * dx + Math.cos(a) * dy + cy);
		}
		return true;
	}

	/** The wind of the bar nearest to the screen point (x, y), or null when none is near. */
	public WindInfo getWindInfo(int x, int y) {
		if (!enabled) {
			return null;
		}
		float radius = 40 * density;
		NaviItemAppSkiResort nearest = null;
		double best = radius * radius;
		for (NaviItemAppSkiResort r : resorts) {
			if (!screenPoint(r, tmp)) {
				continue;
			}
			double d = (tmp.x - x) * (double) (tmp.x - x) + (tmp.y - y) * (double) (tmp.y - y);
			if (d <= best) {
				best = d;
				nearest = r;
			}
		}
		return nearest == null ? null : infoFor(nearest, selectedTime());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!enabled) {
			return;
		}
		Date when = selectedTime();
		float length = 32 * density;
		for (NaviItemAppSkiResort r : resorts) {
			if (!screenPoint(r, tmp)) {
				continue;
			}
			SkiWeatherObject w = forecastAt(r, when);
			float angle = directionAngle(w.windDirection) + rotate;
			canvas.save();
			canvas.translate(tmp.x, tmp.y);
			canvas.rotate(angle);
			drawBar(canvas, paint, (float) (w.windSpeed * KNOTS_PER_MPS), length, density);
			canvas.restore();
		}
	}

	/**
	 * A wind bar with its foot at (0, 0) and its staff going up (towards the wind's origin): barbs
	 * from the top, a pennant per 50 knots, a full barb per 10, a half barb per 5; a calm wind is a
	 * ring.
	 */
	static void drawBar(Canvas canvas, Paint paint, float knots, float length, float density) {
		paint.setColor(Color.argb(paint.getAlpha(), 0x10, 0x30, 0x80));
		paint.setStyle(Paint.Style.STROKE);
		int rounded = Math.round(knots / 5f) * 5;
		if (rounded < 5) {
			canvas.drawCircle(0, 0, 4 * density, paint);
			return;
		}
		canvas.drawLine(0, 0, 0, -length, paint);
		float y = -length;
		float barb = length * 0.4f;
		float gap = 5 * density;
		Path pennant = new Path();
		while (rounded >= 50) {
			pennant.reset();
			pennant.moveTo(0, y);
			pennant.lineTo(barb, y + gap / 2);
			pennant.lineTo(0, y + gap);
			pennant.close();
			paint.setStyle(Paint.Style.FILL);
			canvas.drawPath(pennant, paint);
			paint.setStyle(Paint.Style.STROKE);
			y += gap * 1.2f;
			rounded -= 50;
		}
		while (rounded >= 10) {
			canvas.drawLine(0, y, barb, y - gap / 2, paint);
			y += gap;
			rounded -= 10;
		}
		if (rounded >= 5) {
			canvas.drawLine(0, y, barb / 2, y - gap / 4, paint);
		}
	}

	/** A wind bar as a drawable, for the wind balloon. */
	private class BarDrawable extends Drawable {
		private final float knots;
		private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

		BarDrawable(float knots) {
			this.knots = knots;
			p.setStrokeWidth(2 * density);
		}

		@Override
		public void draw(Canvas canvas) {
			float cx = getBounds().exactCenterX();
			float cy = getBounds().exactCenterY();
			float length = getBounds().height() * 0.45f;
			canvas.save();
			canvas.translate(cx, cy + length / 2);
			drawBar(canvas, p, knots, length, density);
			canvas.restore();
		}

		@Override
		public void setAlpha(int alpha) {
			p.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			p.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
