package it.brinotor.myinfo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Missing class, written from its callers (MyInfoContainer): the scroll view around the "my info"
 * grid. While a widget is dragged (edit mode) it does not scroll, so the drag reaches the grid.
 */
public class MyInfoScrollView extends ScrollView {

	private boolean editMode;

	public MyInfoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEditmode(boolean editMode) {
		this.editMode = editMode;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !editMode && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return !editMode && super.onTouchEvent(ev);
	}
}
