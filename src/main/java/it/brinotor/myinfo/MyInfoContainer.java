/*
 * Lays out a two-column grid of info widgets over a matching grid of tiled empty slots, built from
 * a descriptor, and in edit mode lets the user add, drag and remove widgets. setDescriptor
 * rebuilds three parallel vectors (widgets, slot backgrounds and close buttons) and adds slots
 * first, then widgets, then close buttons, so later ones draw on top and are hit-tested first.
 * onMeasure and onLayout then size the rows from the row count and the proportion resource. In
 * edit mode a long press picks up the widget under the finger and shrinks every widget, moves drag
 * it and swap it with whichever widget holds the slot under its center, and release snaps it into
 * its slot. Taps open the activity for a widget's type, open the add dialog on an empty slot, or
 * remove the widget under a close button.
 */
package it.brinotor.myinfo;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import it.brinotor.GoogleMapsMainActivity;
import it.brinotor.MainActivity;
import it.brinotor.infos.InfoActivity;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.myinfo.skiweather.WeatherDetailsActivity;
import it.brinotor.resources.R;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TideActivity;

import java.util.Vector;

public class MyInfoContainer extends FrameLayout implements View.OnClickListener, GestureDetector.OnGestureListener {

	private static final String TAG = MyInfoContainer.class.getSimpleName();
	/**
	 * Alpha (0–255) given to add-dialog icons whose widget type cannot be added; dimmed icons also
	 * get no click listener.
	 */
	private static final int BUTTONS_ALPHA = 80;
	/**
	 * Factor every widget shrinks to on a long press in edit mode; the next plain tap grows them
	 * back by 1 / SCALE_RATE, e.g. 0.9 then about 1.11.
	 */
	private static final float SCALE_RATE = 0.9f;
	/**
	 * Height-to-width ratio of a grid cell, reloaded from a string resource in the constructor,
	 * onMeasure and onLayout. For example, 0.75 with a 400 px wide cell gives a 300 px tall cell.
	 */
	private float WIDGET_PROPORTION = 1;
	private MyInfoDescriptor _descriptor;
	private Handler mHandler;
	/**
	 * Widget i is laid out over backgrounds[i] by index, while its slot for dragging and closing
	 * comes from getItem().getPosition(); closeB is indexed by slot and stays empty outside edit
	 * mode.
	 */
	private Vector<MyInfoWidget> widgets;
	private Vector<View> backgrounds;
	private Vector<ImageView> closeB;
	private boolean editMode;
	/**
	 * True while the widgets are shown shrunk after a long press; onLayout clears it because a
	 * fresh layout restores full-size cells.
	 */
	private boolean scaled;
	private GestureDetector gd;
	/**
	 * Widget being dragged and the last touch point; onLongPress and onDown set them, and
	 * ACTION_UP or ACTION_CANCEL clears them in dispatchTouchEvent.
	 */
	private MyInfoWidget heldWidget;
	private PointF old;
	/**
	 * Reused rectangle for hit tests, so touch handling allocates no Rect per event.
	 */
	private Rect tmpRext;
	private Point tmpPoint;
	/**
	 * Grid row count, ceil(items / 2), set in setDescriptor and read by onMeasure.
	 */
	private int numRows;
	/**
	 * Shown when a tide or current widget is requested. It is not cancelable, so it stays up until
	 * dismissProgressDialog is called.
	 */
	private ProgressDialog mProgressDialog;
	private MyInfosManager _manager;
	/**
	 * Resort handed to each WidgetFrameLayout; it comes from the descriptor when not editing, or
	 * from setSkiResort.
	 */
	private NaviItemAppSkiResort currentResort;
	/**
	 * Tiled bitmap shared as the background of every empty slot.
	 */
	private BitmapDrawable mBitmapDrawable;
	
	/**
	 * Reads the cell proportion and creates the empty vectors; views appear only after
	 * setDescriptor. The GestureDetector sends gestures back to this class's OnGestureListener
	 * methods.
	 */
	public MyInfoContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		WIDGET_PROPORTION = Float.parseFloat(getResources().getString(R.string.myinfo_widget_proportion));
		mHandler = new Handler();
		numRows = 0;
		_manager = new SkiMyInfoManager(getContext());
		widgets = new Vector<MyInfoWidget>();
		backgrounds = new Vector<View>();
		closeB = new Vector<ImageView>();
		editMode = false;
		scaled = false;
		gd = new GestureDetector(this);
		tmpRext = new Rect();
		tmpPoint = new Point();
		// Lets children draw outside their own bounds, as they do while being scaled or dragged.
		setClipChildren(false);
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage(context.getResources().getString(R.string.loading));
		mProgressDialog.setCancelable(false);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.container_bg_img);
		mBitmapDrawable = new BitmapDrawable(bmp);
		mBitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	}

	/**
	 * setDescriptor overwrites editMode with its own argument, so a later setDescriptor call
	 * undoes this.
	 */
	public void setEditable() {
		editMode = true;
	}

	public void dismissProgressDialog() {
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	/**
	 * Height is the starting height plus rows × (half width − padding) × proportion. For example,
	 * width 800, padding 10, start 50, proportion 0.75 and 2 rows give 50 + 390 × 0.75 × 2 = 635.
	 * The width is taken from the spec size whatever its mode.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		WIDGET_PROPORTION = Float.parseFloat(getResources().getString(R.string.myinfo_widget_proportion));
		final int measWi = MeasureSpec.getSize(widthMeasureSpec);
		float height = getResources().getDimension(R.dimen.myinfo_container_startingheight)+ (measWi / 2.0f - getResources().getDimension(R.dimen.myinfo_container_padding)) * WIDGET_PROPORTION * numRows;
		setMeasuredDimension(measWi, (int) height);
	}

	/**
	 * Discards every child and rebuilds from d, with one widget, one empty slot and, in edit mode,
	 * one close button per item. Slots, widgets and close buttons are added in that order, which
	 * sets both drawing order and the reverse hit-test order used by findViewAtPosition.
	 */
	public void setDescriptor(MyInfoDescriptor d, boolean edit) {
		_descriptor = d;
		// In edit mode the resort set earlier through setSkiResort is kept.
		if(!edit)
			currentResort = d.getResort();
		editMode = edit;
		widgets.removeAllElements();
		backgrounds.removeAllElements();
		closeB.removeAllElements();
		removeAllViews();
		for (int i = 0; i < _descriptor.getItemsNo(); i++) {
			final MyInfoItem item = _descriptor.getItemAt(i);
			widgets.add(new WidgetFrameLayout(getContext(), item.getType(), item.getUrl(), _descriptor.getPosition().x, _descriptor.getPosition().y, item, currentResort));
		}
		// Two cells per row, rounded up: 3 items give 2 rows, 4 give 2, 0 give 0.
		numRows = (_descriptor.getItemsNo() + 1) / 2;
		for (int i = 0; i < _descriptor.getItemsNo(); i++) {
			EmptyWidget emptyWidget = new EmptyWidget(getContext());
			emptyWidget.setOnClickListener(this);
			emptyWidget.setBackgroundDrawable(mBitmapDrawable);
			if (editMode) {
				final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View addCenterView = inflater.inflate(R.layout.addcenterlayout, emptyWidget, false);
				addCenterView.setVisibility(View.INVISIBLE);
				emptyWidget.addView(addCenterView);
				// the slot's close button, laid over its corner (onSingleTapUp removes the slot's widget)
				ImageView close = new ImageView(getContext());
				close.setImageResource(R.drawable.myinfo_widget_close);
				closeB.add(close);
			}
				backgrounds.add(emptyWidget);
				addView(emptyWidget);
		}
		for (int i = 0; i < widgets.size(); i++) {
			widgets.elementAt(i).setOnClickListener(this);
			addView(widgets.elementAt(i));
		}
		for (ImageView close : closeB)
			addView(close);
		// numRows may have changed, so the container must be measured again for its new height.
		requestLayout();
	}

	public void setSkiResort(NaviItemAppSkiResort resort) {
		currentResort = resort;
	}
	
	/**
	 * An index past the end falls back to the manager's last location; with no locations at all
	 * nothing changes and the current descriptor stays.
	 */
	public void setDescriptor(int idx, boolean edit) {
		if(_manager.getItems().size() > idx)
			setDescriptor(_manager.getLocationAtIndex(idx), edit);
		else if(!_manager.getItems().isEmpty())
			setDescriptor(_manager.getLastLocation(), edit);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint p = new Paint();
		p.setColor(Color.RED);
		canvas.drawLine(100, 0, 110, 500, p);
	}

	/**
	 * Each cell is measured at half the container width w and h = w × proportion. Even slots go in
	 * the left column from p to w, odd slots in the right from w to 2w − p, and each odd slot
	 * moves the next row down by h − p. For example, width 800, p = 10 and h = 300 put slot 0 at
	 * (10, start, 400, start + 290), slot 1 at (400, start, 790, start + 290), and the next row at
	 * start + 290.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		WIDGET_PROPORTION = Float.parseFloat(getResources().getString(R.string.myinfo_widget_proportion));
		scaled = false;
		super.onLayout(changed, l, t, r, b);
		int w = (r - l) / 2;
		int h = Math.round(w * WIDGET_PROPORTION);
		int p = getContext().getResources().getDimensionPixelSize(R.dimen.myinfo_container_padding);
		int currentHeight = getContext().getResources().getDimensionPixelSize(R.dimen.myinfo_container_startingheight);
		for (int i = 0, n = backgrounds.size(); i < n; i++) {
			View w1 = backgrounds.elementAt(i);
			int cellLeft, cellTop, cellRight, cellBottom;
			w1.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			if (i % 2 == 0) {
				cellLeft = p;
				cellTop = currentHeight;
				cellRight = w1.getMeasuredWidth();
				cellBottom = currentHeight + w1.getMeasuredHeight() - p;
			} else {
				cellLeft = w1.getMeasuredWidth();
				cellTop = currentHeight;
				cellRight = w1.getMeasuredWidth() * 2 - p;
				cellBottom = currentHeight + w1.getMeasuredHeight() - p;
				currentHeight += w1.getMeasuredHeight() - p;
			}
			w1.layout(cellLeft, cellTop, cellRight, cellBottom);
			// Each close button is a 3p square at the top-left corner of its cell.
			if (i < closeB.size())
				closeB.elementAt(i).layout(cellLeft, cellTop, cellLeft + 3 * p, cellTop + 3 * p);
		}
		// Widgets take the exact bounds their same-index slot received above, so widgets.size()
		// must not exceed backgrounds.size(); setDescriptor makes them equal, and removal only
		// shrinks widgets.
		for (int i = 0, n = widgets.size(); i < n; i++) {
			MyInfoWidget w1 = widgets.elementAt(i);
			View back = backgrounds.elementAt(i);
			int backTop = back.getTop();
			int backRight = back.getRight();
			int backLeft = back.getLeft();
			int backBottom = back.getBottom();
			int backWidth = backRight - backLeft;
			int backHeight = backBottom - backTop;
			w1.measure(MeasureSpec.makeMeasureSpec(backWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(backHeight, MeasureSpec.EXACTLY));
			w1.layout(backLeft, backTop, backRight, backBottom);
		}

	}

	/**
	 * Dispatches on the exact runtime class, so subclasses of WidgetFrameLayout or EmptyWidget
	 * match neither branch. Widget types: 1 wind, 6 weather, 2 tide, 3 current. Other types do
	 * nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v.getClass().equals(WidgetFrameLayout.class)) {
			WidgetFrameLayout w = (WidgetFrameLayout) v;
			switch (w.item.getType()) {
			case 1: // wind
					FlurryAgent.logEvent("My Info - Wind widget selected");
					Intent windIntent = new Intent(getContext(), InfoActivity.class);
					windIntent.setAction("it.brinotor.myinfo.WIND_ACTION");
					Bundle b = new Bundle();
					b.putInt("x", _descriptor.getPosition().x);
					b.putInt("y", _descriptor.getPosition().y);
					b.putString("name", _descriptor.getName());
					windIntent.putExtra("xy", b);
					windIntent.putExtra("noTitle", true);
					((Activity) getContext()).startActivity(windIntent);
					break;
			case 6: // weather
					NaviItemAppSkiResort resort = (NaviItemAppSkiResort) w.getTag();
					Intent weatherIntent = new Intent(getContext(), WeatherDetailsActivity.class);
					weatherIntent.putExtra("resort", resort);
					getContext().startActivity(weatherIntent);
					FlurryAgent.logEvent("Snow Report - Weather widget selected");
					break;
			case 2: // tide
				View tv = w.findViewById(R.id.noDataAvailableTextView);
				// The tide screen opens only while the widget's "no data" text is hidden.
				if(tv.getVisibility() != View.VISIBLE) {
					Intent tideI = new Intent(this.getContext(), TideActivity.class);
					Bundle tideBundle = new Bundle();
					int mi = 0;
					Vector<MyInfoDescriptor.StationInfo> tideVector = _descriptor.getTides();
					// mi ends as the index of the first station whose url equals the widget's url,
					// or as tideVector.size() when none matches. With urls [a, b], url b gives 1
					// and url c gives 2, which selects no station.
					for (final MyInfoDescriptor.StationInfo tmp : tideVector) {
						if(tmp.url.equals(w.item.getUrl()))
							break;
						mi++;
					}
					Point pTide = null;
					if(mi < tideVector.size() && mi >= 0)
						pTide = tideVector.get(mi).position;
					// No matching station, or a station at (0,0), falls back to the descriptor's
					// own position.
					if(pTide == null || (pTide.x == 0 && pTide.y ==0)) {
						pTide = new Point();
						pTide.x = _descriptor.getPosition().x;
						pTide.y = _descriptor.getPosition().y;
					}
					tideBundle.putInt("X", pTide.x);
					tideBundle.putInt("Y", pTide.y);
					tideBundle.putString("TideURL", w.item.getUrl());
					tideI.putExtras(tideBundle);
					this.getContext().startActivity(tideI);
				}
				break;
			// Same lookup as the tide case but over the currents, passing the url under
			// "CurrentURL".
			case 3: // current
				View noDataAvailabe = w.findViewById(R.id.noDataAvailableTextView);
				if(noDataAvailabe.getVisibility() != View.VISIBLE) {
					Intent tide = new Intent(this.getContext(), CurrentActivity.class);
					Bundle currentBundle = new Bundle();
					Point pCurrent = null;
					int mi = 0;
					Vector<MyInfoDescriptor.StationInfo> currentVector = _descriptor.getCurrents();
					for (final MyInfoDescriptor.StationInfo tmp : currentVector) {
						if(tmp.url.equals(w.item.getUrl()))
							break;
						mi++;
					}
					if(mi < currentVector.size() && mi >= 0)
						pCurrent = currentVector.get(mi).position;
					if(pCurrent == null || (pCurrent.x == 0 && pCurrent.y ==0)) {
						pCurrent = new Point();
						pCurrent.x = _descriptor.getPosition().x;
						pCurrent.y = _descriptor.getPosition().y;
					}
					currentBundle.putInt("X", pCurrent.x);
					currentBundle.putInt("Y",pCurrent.y);
					currentBundle.putString("CurrentURL",w.item.getUrl());
					tide.putExtras(currentBundle);
					this.getContext().startActivity(tide);
				}
				break;
			default:
				break;
			}
		} else {
			// A tapped empty slot in edit mode opens the add dialog with that slot's index as the
			// target position.
			if (v.getClass().equals(EmptyWidget.class) &&  editMode) {
				int p = backgrounds.indexOf(v);
				createAndShowAddDialog(p);
			}
		}
	}

	/**
	 * Each of the four icons is enabled only if its type can still be added. An enabled icon
	 * closes the dialog and calls addItem with its type code (0 sun/moon, 1 wind, 2 tide, 3
	 * current) and the slot position p. Disabled icons are only dimmed.
	 */
	private void createAndShowAddDialog(int position){
		final int p = position;
		final Dialog dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.add_widget_dialog);
		Button cancelButton = (Button) dialog.findViewById(R.id.AddWidgetDialogCancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ImageView tidesButton = (ImageView) dialog.findViewById(R.id.AddWidgetDialogTidesIcon);
		if(hasTides()){
			tidesButton.setClickable(true);
			tidesButton.setImageResource(R.drawable.myinfo_service_select_inactive_tide);
			TextView tv = (TextView) dialog.findViewById(R.id.AddWidgetDialogTidesText);
			tv.setTextColor(Color.WHITE);
			tidesButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Tide and current go through a map activity started for a result, so progress
					// is shown until the host calls dismissProgressDialog.
					if (mProgressDialog != null && !mProgressDialog.isShowing())
						mProgressDialog.show();
					addItem(2, p);
				}
			});
		} else {
			tidesButton.setAlpha(MyInfoContainer.BUTTONS_ALPHA);
		}
		ImageView currentsButton = (ImageView) dialog.findViewById(R.id.AddWidgetDialogCurrentsIcon);
		if(hasCurrents()){
			currentsButton.setClickable(true);
			currentsButton.setImageResource(R.drawable.myinfo_service_select_inactive_current);
			TextView tv = (TextView) dialog.findViewById(R.id.AddWidgetDialogCurrentsText);
			tv.setTextColor(Color.WHITE);
			currentsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (mProgressDialog != null && !mProgressDialog.isShowing())
						mProgressDialog.show();
					addItem(3, p);
				}
			});
		} else {
			currentsButton.setAlpha(MyInfoContainer.BUTTONS_ALPHA);
		}

		ImageView windButton = (ImageView) dialog.findViewById(R.id.AddWidgetDialogWindIcon);
		if(hasWind()){
			windButton.setClickable(true);
			windButton.setImageResource(R.drawable.myinfo_service_select_inactive_wind);
			TextView tv = (TextView) dialog.findViewById(R.id.AddWidgetDialogWindText);
			tv.setTextColor(Color.WHITE);
			windButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();	
					addItem(1, p);
				}
			});
		}else {
			windButton.setAlpha(MyInfoContainer.BUTTONS_ALPHA);
		}

		ImageView sunMoonButton = (ImageView) dialog.findViewById(R.id.AddWidgetDialogSunMoonIcon);
		if(hasSunMoon()){
			sunMoonButton.setClickable(true);
			sunMoonButton.setImageResource(R.drawable.myinfo_service_select_inactive_sun_moon);
			TextView tv = (TextView) dialog.findViewById(R.id.AddWidgetDialogSunMoonText);
			tv.setTextColor(Color.WHITE);
			sunMoonButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					addItem(0, p);
				}
			});
		}else {
			sunMoonButton.setAlpha(MyInfoContainer.BUTTONS_ALPHA);
		}

		dialog.show();
	}

	/**
	 * Returns true only when no widget has type 0, i.e. a sun/moon widget may still be added; with
	 * no widgets it returns true. hasWind below does the same for type 1.
	 */
	private boolean hasSunMoon() {
		for(int i = 0; i<widgets.size(); i++){
			if(widgets.elementAt(i).getItem().getType() == 0){
				return false;
			}
		}
		return true;
	}

	private boolean hasWind() {
		for(int i = 0; i<widgets.size(); i++){
			if(widgets.elementAt(i).getItem().getType() == 1){
				return false;
			}
		}
		return true;
	}

	/**
	 * Types 0 and 1 are added straight to the descriptor with a null url and the container is
	 * rebuilt in edit mode. Types 2 and 3 only launch the map picker, and this class adds no item
	 * for them.
	 */
	protected void addItem(int type, int position) {
		switch (type) {
		case 0: // sun/moon
		case 1: // wind
			MyInfoItem i = new MyInfoItem(type, null, position);
			_descriptor.addItem(i);
			setDescriptor(_descriptor, true);
			break;
		case 2: // tide
			addTideOrCurrentPins(type, position);
			break;
		case 3: // current
			addTideOrCurrentPins(type, position);
			break;
		default:
			break;
		}
	}

	/**
	 * The MAP_OVERLAY preference selects the map activity: exactly "GoogleMapsMainActivity" picks
	 * that class, and any other value, including the default, picks MainActivity. Type, slot and
	 * descriptor coordinates go in the extras, with request code
	 * MyInfoEditActivity.ADD_TIDE_CURRENT.
	 */
	private void addTideOrCurrentPins(final int t, final int p) {
		final SharedPreferences prefs = getContext().getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", Context.MODE_PRIVATE);
		final String overlayName = prefs.getString("MAP_OVERLAY", "MainActivity");
		Class<? extends Activity> c =  MainActivity.class;
		if(overlayName.equals( "GoogleMapsMainActivity")){
			c =  GoogleMapsMainActivity.class;
		}
		final Intent i = new Intent(this.getContext(), c);
		i.setAction("it.brinotor.myinfo.PIN_ACTION");
		i.putExtra("type", t);
		i.putExtra("position",p);
		i.putExtra("x", _descriptor.getPosition().x);
		i.putExtra("y", _descriptor.getPosition().y);
		((Activity) this.getContext()).startActivityForResult(i, MyInfoEditActivity.ADD_TIDE_CURRENT);
	} 

	/**
	 * Both checks below just delegate to the descriptor.
	 */
	private boolean hasCurrents() {
		return _descriptor.hasCurrents();
	}

	private boolean hasTides() {
		return _descriptor.hasTides();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}


	/**
	 * The gesture detector sees every event first. Because onDown always returns true, each
	 * ACTION_DOWN is consumed here and never reaches the children, so a tap on a widget or slot
	 * reaches onClick only through onSingleTapUp. Events the detector does not consume, such as
	 * scroll moves, pass on to the children.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		boolean result = false;
		if (!editMode) {
			if (!gd.onTouchEvent(event)) {
				return super.dispatchTouchEvent(event);
			}
			result = true;
		} else {
			// Release ends a drag: the held widget animates into the slot its item now owns, and
			// the close buttons reappear only over occupied slots. The grandparent, which must be
			// a MyInfoScrollView, leaves edit mode. The event then still goes to the detector
			// below, so a release can also complete a tap.
			if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
				if (heldWidget != null) {
					try {
						// A missing EditFrame makes this throw a NullPointerException, which is
						// ignored.
						heldWidget.findViewById(R.id.EditFrame).setVisibility(View.INVISIBLE);
					} catch (NullPointerException e) {
					}
					setViewInSlot(heldWidget, heldWidget.getItem().getPosition());
				}
				for (int i = 0; i < widgets.size(); i++) {
					int pos = widgets.elementAt(i).getItem().getPosition();
					if (pos >= 0 && pos < closeB.size())
						closeB.elementAt(pos).setVisibility(View.VISIBLE);
				}
				heldWidget = null;
				old = null;
				((MyInfoScrollView) getParent().getParent()).setEditmode(false);
			}
			// Moves the held widget by the finger's change since the last event. For example, old
			// (100,200) and event (130,190) give distances −30 and 10, shifting it 30 right and 10
			// up.
			if (event.getAction() == MotionEvent.ACTION_MOVE && heldWidget != null && old != null) {
				int distanceX = Math.round(old.x - event.getX());
				int distanceY = Math.round(old.y - event.getY());
				old.set(event.getX(), event.getY());
				heldWidget.layout(heldWidget.getLeft() - distanceX, heldWidget.getTop() - distanceY, heldWidget.getRight() - distanceX,
						heldWidget.getBottom() - distanceY);
				controlSlot(heldWidget);
				result = true;
			} else {
				if (!gd.onTouchEvent(event)) {
					return super.dispatchTouchEvent(event);
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * For the slot whose hit rect contains the held widget's center, a slot other than its current
	 * one makes the widget occupying that slot move into the held widget's old slot, after which
	 * the held widget takes the new position.
	 */
	private void controlSlot(MyInfoWidget held) {
		int currPos = held.getItem().getPosition();
		int to;
		for (int i = 0; i < backgrounds.size(); i++) {
			backgrounds.elementAt(i).getHitRect(tmpRext);

			if (tmpRext.contains(held.getLeft() + (held.getWidth() / 2), held.getTop() + (held.getHeight() / 2))) {
				to = i;
				if (to != currPos) {
					moveItemFromTo(to, currPos);
					held.getItem().setPosition(to);
				}
			}
		}
	}

	/**
	 * Animates the view's center onto slot to's center over 100 ms, e.g. slot center (600,450) and
	 * view center (580,470) give a delta of (20, −20). FillAfter holds the moved image until
	 * onAnimationEnd shifts the real bounds by the same delta and clears the animation. An
	 * out-of-range slot logs and returns without marking the descriptor changed.
	 */
	private void setViewInSlot(final View theView, final int to) {
		if(to < 0 ||backgrounds == null ||to >= backgrounds.size()){
			Log.e(TAG, "Invalid input data!");
			return;
		}

		int centerX=backgrounds.elementAt(to).getLeft() + ((backgrounds.elementAt(to).getRight()-backgrounds.elementAt(to).getLeft()) / 2);
		int centerY=backgrounds.elementAt(to).getTop() + ((backgrounds.elementAt(to).getBottom()-backgrounds.elementAt(to).getTop()) / 2);
		int vCx = theView.getLeft() + ((theView.getRight() - theView.getLeft()) / 2);
		int vCy = theView.getTop() + ((theView.getBottom() - theView.getTop()) / 2);
		final int deltaX = centerX - vCx;
		final int deltaY = centerY - vCy;
		
		TranslateAnimation a = new TranslateAnimation(0, deltaX, 0, deltaY);
		a.setDuration(100); // in ms
		a.setFillAfter(true); // keep persistence after animation
		a.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				theView.layout(theView.getLeft() + deltaX, theView.getTop() + deltaY, theView.getRight()
						+ deltaX, theView.getBottom() + deltaY);
				theView.clearAnimation();
			}
		});
		theView.startAnimation(a); // start animation
		_descriptor.forceChanged();
	}

	/**
	 * Every widget whose position equals the first argument is reassigned currPos, and the last
	 * one found animates there.
	 */
	private void moveItemFromTo(final int from, int currPos) {
		View v = null;
		for (int i = 0; i < widgets.size(); i++) {
			if (widgets.elementAt(i).getItem().getPosition() == from) {
				v = widgets.elementAt(i);
				widgets.elementAt(i).getItem().setPosition(currPos);
			}
		}
		if (v != null)
			setViewInSlot(v, currPos);
	}

	/**
	 * Records the point that ACTION_MOVE distances in dispatchTouchEvent are measured from.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		old = new PointF(e.getX(), e.getY());
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	/**
	 * Acts only in edit mode. The topmost visible child under the finger is cast to
	 * WidgetFrameLayout. If that child is a slot or close button, the cast throws and the catch
	 * leaves heldWidget and the close buttons as they were. If no child is there, null casts fine,
	 * so heldWidget becomes null and the buttons hide.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		Log.e("LONG", "PRESS");
		if (editMode) {
			try {
				heldWidget = (WidgetFrameLayout) findViewAtPosition(e.getX(), e.getY());
				for (int i = 0; i < closeB.size(); i++) {
					closeB.elementAt(i).setVisibility(View.INVISIBLE);
				}
			} catch (Exception exc) {
			}
			if (heldWidget != null) {
				final View view = heldWidget.findViewById(R.id.EditFrame);
				if (view != null) {
					view.setVisibility(View.VISIBLE);
				}
			}
			// Shrinks all widgets once per long-press cycle. At the end of each animation the real
			// bounds shrink to match around the same center: a 400×300 widget centered at
			// (200,150) gets half sizes 180 and 135, so its layout becomes (20,15,380,285).
			if (!scaled) {
				scaled = true;

				for (int i = 0; i < widgets.size(); i++) {
					final View v = widgets.elementAt(i);
					ScaleAnimation s = new ScaleAnimation(1.0f, SCALE_RATE, 1.0f, SCALE_RATE,ScaleAnimation.RELATIVE_TO_SELF, 0.5f,ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					s.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {

							int vCx = v.getLeft() + ((v.getRight() - v.getLeft()) / 2);
							int vCy = v.getTop() + ((v.getBottom() - v.getTop()) / 2);
							int newW = (int) (v.getWidth() / 2.0f * SCALE_RATE);
							int newH = (int) (v.getHeight() / 2.0f * SCALE_RATE);

							v.measure(MeasureSpec.makeMeasureSpec(newW * 2, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(newH * 2, MeasureSpec.EXACTLY));
							v.clearAnimation();
							v.layout(vCx - newW, vCy - newH, vCx + newW, vCy + newH);
						}
					});
					s.setFillAfter(true);
					s.setDuration(100);
					v.startAnimation(s);
				}
			}
			// Brought to the front so it draws above the other widgets and wins later hit tests;
			// the grandparent scroll view is told edit mode is on.
			if (heldWidget != null) {
				heldWidget.bringToFront();
				((MyInfoScrollView) getParent().getParent()).setEditmode(true);
			}
		}
	}

	/**
	 * Walks children from last to first so the topmost drawn one wins: close buttons, then
	 * widgets, then slots. Only visible children count, and hit rects are in this view's
	 * coordinates, like the event.
	 */
	private View findViewAtPosition(float x, float y) {
		int n = getChildCount();
		for (int i = n - 1; i >= 0; i--)
			if (getChildAt(i).getVisibility() == View.VISIBLE) {
				getChildAt(i).getHitRect(tmpRext);
				tmpPoint.set((int) x, (int) y);
				if (tmpRext.contains((int) x, (int) y))
					return getChildAt(i);
			}
		return null;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * A tap on a close button hides it and removes from the descriptor each widget whose position
	 * equals the button's index. The widget shrinks to nothing, then a posted runnable drops it
	 * from widgets and hides it, leaving it a child of this view.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		View v = findViewAtPosition(e.getX(), e.getY());
		if (closeB.contains(v)) {
			int pos = closeB.indexOf(v);
			v.setVisibility(View.INVISIBLE);

			for (int i = 0; i < widgets.size(); i++) {
				if (widgets.elementAt(i).getItem().getPosition() == pos) {
					_descriptor.removeItem(widgets.elementAt(i).getItem());
					final View view = widgets.elementAt(i);
					ScaleAnimation s = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
							ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
							ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					s.setDuration(100);
					s.setFillAfter(true);
					s.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									widgets.remove(view);
									view.setVisibility(View.INVISIBLE);

								}
							}, 0);

						}
					});
					view.startAnimation(s);

				}

			}

		} else {
			// While widgets are shrunk, a tap only grows them back by 1 / SCALE_RATE and
			// relayouts, which resets scaled. It returns early, so the tapped view gets no click.
			if (scaled) {
				scaled = false;
				for (int i = 0; i < widgets.size(); i++) {
					final View view = widgets.elementAt(i);
					ScaleAnimation s = new ScaleAnimation(1.0f, 1.0f / SCALE_RATE, 1.0f, 1.0f / SCALE_RATE,
							ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
							ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					s.setFillAfter(true);
					s.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							requestLayout();
							view.clearAnimation();
						}
					});
					s.setDuration(100);
					view.startAnimation(s);
				}

				return true;
			}
		}

		// Also reached after a close-button tap; onClick ignores a plain ImageView, so that tap
		// does nothing more.
		if (v != null) {
			this.onClick(v);
		}
		Log.w("MyInfoContainer", "Single tap");
		return true;
	}
}
