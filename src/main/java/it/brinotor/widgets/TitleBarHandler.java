package it.brinotor.widgets;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.resources.R;

/**
 * The title bar of a screen: a back button, a left button, the title (text or any view) and a
 * right button. createHandler is called after setContentView. It reuses the title-bar buttons
 * that the screen's layout already holds, else builds the bar: into the custom title area when
 * the window has FEATURE_CUSTOM_TITLE, otherwise above the content. The bar shows from when it
 * is built; its buttons stay hidden until they are set.
 */
public class TitleBarHandler {

	private final Activity activity;
	private final ViewGroup titleBar;
	private final Button backButton;
	private final Button leftButton;
	private final Button rightButton;
	private final FrameLayout titleContainer;
	private TextView titleText;

	private TitleBarHandler(Activity activity, ViewGroup titleBar, Button back, Button left, Button right,
			FrameLayout titleContainer) {
		this.activity = activity;
		this.titleBar = titleBar;
		this.backButton = back;
		this.leftButton = left;
		this.rightButton = right;
		this.titleContainer = titleContainer;
	}

	/** Returns null when the activity has no window content to hold a title bar. */
	public static TitleBarHandler createHandler(Activity activity) {
		if (activity == null || activity.getWindow() == null) {
			return null;
		}
		View back = activity.findViewById(R.id.titleBackButton);
		if (back instanceof Button && back.getParent() instanceof ViewGroup) {
			ViewGroup bar = (ViewGroup) back.getParent();
			if (bar.getTag() instanceof TitleBarHandler) {
				// Built by an earlier call for this screen.
				return (TitleBarHandler) bar.getTag();
			}
			// The screen's layout already holds the bar.
			View left = activity.findViewById(R.id.titleLeftButton);
			View right = activity.findViewById(R.id.titleRightButton);
			FrameLayout title = new FrameLayout(activity);
			bar.addView(title, bar.indexOfChild(right),
					new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			return tag(new TitleBarHandler(activity, bar, (Button) back,
					left instanceof Button ? (Button) left : null,
					right instanceof Button ? (Button) right : null, title));
		}
		ViewGroup host = findHost(activity);
		if (host == null) {
			return null;
		}
		float dp = activity.getResources().getDisplayMetrics().density;
		LinearLayout bar = new LinearLayout(activity);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Color.rgb(30, 60, 110));
		int pad = (int) (4 * dp);
		bar.setPadding(pad, pad, pad, pad);

		Button backB = button(activity, R.id.titleBackButton);
		Button leftB = button(activity, R.id.titleLeftButton);
		FrameLayout title = new FrameLayout(activity);
		Button rightB = button(activity, R.id.titleRightButton);
		bar.addView(backB);
		bar.addView(leftB);
		bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		bar.addView(rightB);
		attach(activity, host, bar);
		return tag(new TitleBarHandler(activity, bar, backB, leftB, rightB, title));
	}

	private static TitleBarHandler tag(TitleBarHandler handler) {
		handler.titleBar.setTag(handler);
		return handler;
	}

	private static Button button(Activity activity, int id) {
		Button b = new Button(activity);
		b.setId(id);
		b.setVisibility(View.GONE);
		return b;
	}

	/** The custom title area when the window has one, else the content frame. */
	private static ViewGroup findHost(Activity activity) {
		Window w = activity.getWindow();
		if (w.hasFeature(Window.FEATURE_CUSTOM_TITLE)) {
			int id = activity.getResources().getIdentifier("title_container", "id", "android");
			View v = id != 0 ? w.getDecorView().findViewById(id) : null;
			if (v instanceof ViewGroup) {
				return (ViewGroup) v;
			}
		}
		View content = w.getDecorView().findViewById(android.R.id.content);
		return content instanceof ViewGroup ? (ViewGroup) content : null;
	}

	/** Puts the bar into the custom title area, or on top of the content view(s). */
	private static void attach(Activity activity, ViewGroup host, View bar) {
		if (host.getId() != android.R.id.content) {
			host.removeAllViews();
			host.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return;
		}
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		column.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		while (host.getChildCount() > 0) {
			View child = host.getChildAt(0);
			host.removeViewAt(0);
			column.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		}
		host.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public View getTitleBar() {
		return titleBar;
	}

	public void setTitle(int resId) {
		setTitle(activity.getString(resId));
	}

	public void setTitle(String title) {
		if (titleText == null) {
			titleText = new TextView(activity);
			titleText.setTextColor(Color.WHITE);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			titleText.setGravity(Gravity.CENTER);
			titleText.setSingleLine();
		}
		titleText.setText(title);
		setTitle(titleText);
	}

	/** Shows the given view (e.g. a name editor) as the title. */
	public void setTitle(View view) {
		if (view.getParent() == titleContainer) {
			return;
		}
		titleContainer.removeAllViews();
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		titleContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void setBackButton(int labelId, View.OnClickListener l) {
		setBackButton(activity.getString(labelId), l);
	}

	public void setBackButton(String label, View.OnClickListener l) {
		set(backButton, label, l);
	}

	public void setLeftButton(int labelId, View.OnClickListener l) {
		set(leftButton, activity.getString(labelId), l);
	}

	public void setRightButton(String label, View.OnClickListener l) {
		set(rightButton, label, l);
	}

	private static void set(Button b, String label, View.OnClickListener l) {
		if (b == null) return;
		b.setText(label);
		b.setOnClickListener(l);
		b.setVisibility(View.VISIBLE);
	}

	public void hideBackButton() {
		if (backButton != null) backButton.setVisibility(View.GONE);
	}

	public void hideRightButton() {
		if (rightButton != null) rightButton.setVisibility(View.INVISIBLE);
	}

	public void showRightButton() {
		if (rightButton != null) rightButton.setVisibility(View.VISIBLE);
	}

	/** Ends the set-up (or releases the bar): the bar stays shown as set. Calling it again does no harm. */
	public void closeHandler() {
		titleBar.setVisibility(View.VISIBLE);
		titleBar.requestLayout();
	}
}
