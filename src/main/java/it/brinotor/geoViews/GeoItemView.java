package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import it.brinotor.common.GeoItems;

/**
 * A map item shown on the overlay. The overlay lays it out (layout(l,t,r,b)) centred on the
 * screen position of the item's map point, sized by getSuggestedMinimumWidth/Height. It draws the
 * item's icon, or a plain dot when there is none.
 */
public class GeoItemView extends View {

	/** Default side in dp of an item without an icon. */
	protected static final int DEFAULT_SIDE_DP = 24;

	public GeoItems item;

	protected Drawable icon;
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final float density;

	public GeoItemView(Context context, GeoItems item) {
		super(context);
		this.item = item;
		density = context.getResources().getDisplayMetrics().density;
		setIcon(item != null ? item.getIconId() : -1);
	}

	/** Loads the icon of a drawable resource id; 0 or negative means none. */
	protected void setIcon(int resId) {
		Drawable d = null;
		if (resId > 0) {
			try {
				d = getContext().getResources().getDrawable(resId);
			} catch (RuntimeException e) {
				d = null;
			}
		}
		icon = d;
		invalidate();
	}

	public GeoItems getGeoItem() {
		return item;
	}

	/** The item's map point (a copy). */
	public Point getPoint() {
		return item.getPoint();
	}

	public void setXY(int x, int y) {
		item.setXY(x, y);
	}

	/** Moves the item to a map point. */
	public void moveTo(Point mmPoint) {
		item.setPoint(mmPoint);
	}

	/** Whether the user may drag the item on the map. */
	public boolean isItemMovable() {
		return true;
	}

	/** True when the screen point (overlay coordinates) falls on this view. */
	public boolean isTouchedByPoint(Point p) {
		if (getVisibility() != VISIBLE) {
			return false;
		}
		Rect r = new Rect();
		getHitRect(r);
		return r.contains(p.x, p.y);
	}

	protected int iconWidth() {
		int w = icon != null ? icon.getIntrinsicWidth() : -1;
		return w > 0 ? w : (int) (DEFAULT_SIDE_DP * density);
	}

	protected int iconHeight() {
		int h = icon != null ? icon.getIntrinsicHeight() : -1;
		return h > 0 ? h : (int) (DEFAULT_SIDE_DP * density);
	}

	@Override
	public int getSuggestedMinimumWidth() {
		return iconWidth();
	}

	@Override
	public int getSuggestedMinimumHeight() {
		return iconHeight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
	}

	/** Draws the icon (or a dot) in the given box. */
	protected void drawIcon(Canvas canvas, int left, int top, int right, int bottom) {
		if (icon != null) {
			icon.setBounds(left, top, right, bottom);
			icon.draw(canvas);
		} else {
			float cx = (left + right) / 2f;
			float cy = (top + bottom) / 2f;
			float r = Math.min(right - left, bottom - top) / 2f;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.rgb(0x1e, 0x6f, 0xd9));
			canvas.drawCircle(cx, cy, r, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * density);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(cx, cy, r - density, paint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawIcon(canvas, 0, 0, getWidth(), getHeight());
	}
}
