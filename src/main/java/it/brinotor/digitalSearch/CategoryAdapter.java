package it.brinotor.digitalSearch;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Vector;

import it.brinotor.common.Utils;
import it.brinotor.resources.R;

/**
 * Missing class, written from its callers (CategoryActivity): the rows of the search categories,
 * each an icon and the category name. The icon is the drawable the engine's image names, else the
 * one Utils gives the category name; in route mode the marker row gets the marker icon.
 */
public class CategoryAdapter extends BaseAdapter {

	protected final Vector<CategoryItems> items;
	protected final Context context;
	protected final boolean forRoute;

	public CategoryAdapter(Vector<CategoryItems> items, Context context, boolean forRoute) {
		this.items = items;
		this.context = context;
		this.forRoute = forRoute;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryItems item = (CategoryItems) getItem(position);
		CategoryCellView cell = convertView instanceof CategoryCellView ? (CategoryCellView) convertView
				: new CategoryCellView(context);
		cell.bind(getLabel(item), getIconId(position, item), isRowEnabled(position));
		return cell;
	}

	/** Text shown for a category. */
	protected String getLabel(CategoryItems item) {
		return item.getName();
	}

	/** Whether the row opens a search (drawn dimmed when not). */
	protected boolean isRowEnabled(int position) {
		return true;
	}

	protected int getIconId(int position, CategoryItems item) {
		if (forRoute && position == 0 && "0".equals(item.getSequence()))
			return R.drawable.icon_;
		String image = item.getImage();
		if (image != null && image.length() > 0) {
			String resName = image.replaceAll("\\.[a-zA-Z]+$", "").toLowerCase(Locale.ROOT);
			int id = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
			if (id != 0)
				return id;
		}
		return Utils.findIconIdForCat(-1, item.getName(), 0);
	}

	/** A category row: its iconId is the drawable shown (-1 for none). */
	public static class CategoryCellView extends LinearLayout {

		public int iconId = -1;
		private final ImageView icon;
		private final TextView name;

		public CategoryCellView(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
			setPadding(pad, pad, pad, pad);
			icon = new ImageView(context);
			addView(icon, new LayoutParams(4 * pad, 4 * pad));
			name = new TextView(context);
			name.setTextColor(Color.BLACK);
			name.setTextSize(18);
			name.setPadding(pad, 0, 0, 0);
			addView(name);
		}

		void bind(String label, int iconId, boolean enabled) {
			this.iconId = iconId;
			name.setText(label);
			if (iconId > 0)
				icon.setImageResource(iconId);
			else
				icon.setImageDrawable(null);
			setAlpha(enabled ? 1f : 0.4f);
		}
	}
}
