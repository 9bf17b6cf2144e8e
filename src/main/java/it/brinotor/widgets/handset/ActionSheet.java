package it.brinotor.widgets.handset;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import it.brinotor.menu.MenuCommand;
import it.brinotor.resources.R;

/**
 * A sheet of action buttons shown at the bottom of the screen (the handset variant, full
 * width), with a cancel button under the actions. A tap on an action dismisses the sheet and
 * hands the action to the listener; cancel, back or a tap outside cancel it.
 */
public class ActionSheet extends Dialog {

	/** Where a tablet sheet is placed along the bottom edge; the handset sheet ignores it. */
	public enum ActionSheetAlign {
		LEFT, CENTER, RIGHT
	}

	public interface OnActionClickListener {
		void onClick(BaseAction action);
	}

	/** An entry of a sheet: a command and its label. */
	public abstract static class BaseAction {
		private final MenuCommand command;
		private final String title;

		protected BaseAction(MenuCommand command, String title) {
			this.command = command;
			this.title = title;
		}

		public MenuCommand getCommand() {
			return command;
		}

		public String getTitle() {
			return title;
		}

		/** Colours the button that shows this action. */
		protected void style(Button b) {
			b.setTextColor(Color.BLACK);
			b.setBackgroundColor(Color.rgb(235, 235, 235));
		}
	}

	/** A plain action. */
	public static class Action extends BaseAction {
		public Action(MenuCommand command, String title) {
			super(command, title);
		}
	}

	/** A destructive action (delete), shown in red. */
	public static class RedAction extends BaseAction {
		public RedAction(MenuCommand command, String title) {
			super(command, title);
		}

		@Override
		protected void style(Button b) {
			b.setTextColor(Color.WHITE);
			b.setBackgroundColor(Color.rgb(200, 30, 30));
		}
	}

	protected final BaseAction[] actions;
	protected final LinearLayout content;
	private OnActionClickListener listener;
	private int bottomMargin = 0;

	public ActionSheet(Context context, BaseAction[] actions) {
		super(context);
		this.actions = actions;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.argb(230, 40, 40, 40));
		int pad = dp(8);
		content.setPadding(pad, pad, pad, pad);
		buildContent();
		setContentView(content);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/** The action buttons, then cancel. */
	protected void buildContent() {
		for (final BaseAction a : actions) {
			if (a == null) continue;
			Button b = new Button(getContext());
			b.setText(a.getTitle());
			a.style(b);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (listener != null) {
						listener.onClick(a);
					}
				}
			});
			addRow(b);
		}
		Button cancel = new Button(getContext());
		cancel.setText(R.string.cancel);
		cancel.setTextColor(Color.WHITE);
		cancel.setBackgroundColor(Color.rgb(90, 90, 90));
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		addRow(cancel);
	}

	protected void addRow(View v) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = dp(4);
		content.addView(v, lp);
	}

	protected int dp(int v) {
		return (int) (v * getContext().getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setActionListener(OnActionClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Lifts the sheet so that it sits on the lower menu: the margin is the part of the main area
	 * below the top of the lower menu (the whole menu height when the main area is not given).
	 */
	public void setBottomMargin(View mainArea, View lowerMenu) {
		int margin = 0;
		if (lowerMenu != null && lowerMenu.getVisibility() == View.VISIBLE) {
			if (mainArea != null) {
				int[] main = new int[2];
				int[] menu = new int[2];
				mainArea.getLocationOnScreen(main);
				lowerMenu.getLocationOnScreen(menu);
				margin = main[1] + mainArea.getHeight() - menu[1];
			} else {
				margin = lowerMenu.getHeight();
			}
		}
		bottomMargin = Math.max(0, margin);
	}

	/** Gravity of the sheet along the bottom edge. */
	protected int horizontalGravity() {
		return Gravity.FILL_HORIZONTAL;
	}

	protected int sheetWidth() {
		return ViewGroup.LayoutParams.MATCH_PARENT;
	}

	@Override
	public void show() {
		Window w = getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.gravity = Gravity.BOTTOM | horizontalGravity();
		lp.y = bottomMargin;
		lp.width = sheetWidth();
		w.setAttributes(lp);
		super.show();
	}
}
