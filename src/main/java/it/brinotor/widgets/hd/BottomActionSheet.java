package it.brinotor.widgets.hd;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import it.brinotor.menu.MenuCommand;
import it.brinotor.resources.R;
import it.brinotor.widgets.handset.ActionSheet;

/**
 * The tablet variant of the action sheet: a narrow panel placed at the left, centre or right of
 * the bottom edge, optionally headed by the "Menu" title.
 */
public class BottomActionSheet extends ActionSheet {

	/** A plain tablet menu entry. */
	public static class HdMenuAction extends BaseAction {
		public HdMenuAction(MenuCommand command, String title) {
			super(command, title);
		}

		@Override
		protected void style(Button b) {
			b.setTextColor(Color.WHITE);
			b.setBackgroundColor(Color.rgb(60, 90, 140));
		}
	}

	/** A destructive tablet menu entry, shown in red. */
	public static class HdMenuRedAction extends BaseAction {
		public HdMenuRedAction(MenuCommand command, String title) {
			super(command, title);
		}

		@Override
		protected void style(Button b) {
			b.setTextColor(Color.WHITE);
			b.setBackgroundColor(Color.rgb(200, 30, 30));
		}
	}

	private final ActionSheetAlign align;

	public BottomActionSheet(Context context, BaseAction[] actions, ActionSheetAlign align, boolean useMenuAsTitle) {
		super(context, actions);
		this.align = align == null ? ActionSheetAlign.CENTER : align;
		if (useMenuAsTitle) {
			TextView title = new TextView(context);
			title.setText(R.string.menum);
			title.setTextColor(Color.WHITE);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			title.setGravity(Gravity.CENTER);
			content.addView(title, 0);
		}
	}

	@Override
	protected int horizontalGravity() {
		switch (align) {
		case LEFT:
			return Gravity.LEFT;
		case RIGHT:
			return Gravity.RIGHT;
		default:
			return Gravity.CENTER_HORIZONTAL;
		}
	}

	@Override
	protected int sheetWidth() {
		return dp(320);
	}
}
