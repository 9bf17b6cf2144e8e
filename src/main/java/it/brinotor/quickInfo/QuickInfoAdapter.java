package it.brinotor.quickInfo;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Vector;

import it.brinotor.common.GeoItems;
import it.brinotor.common.NavCategory;

/**
 * Missing class, written from its callers (FavouriteSearch and its subclasses): the rows of stored
 * items (markers, photos, routes, tracks) and of the archive's category entries, each an icon, the
 * name and an optional subtitle. When editable, item rows (not categories) carry a check box whose
 * tag is the item, reported to the listener to select items for deletion; a checked row is not
 * active (a tap on it does not open it).
 */
public class QuickInfoAdapter extends BaseAdapter {

	protected final Vector<GeoItems> items;
	protected final Context context;
	protected final CompoundButton.OnCheckedChangeListener listener;
	protected final String scale;
	private boolean editable;
	private final HashSet<GeoItems> checked = new HashSet<GeoItems>();
	private final CompoundButton.OnCheckedChangeListener tracker = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked)
				checked.add((GeoItems) buttonView.getTag());
			else
				checked.remove(buttonView.getTag());
			if (listener != null)
				listener.onCheckedChanged(buttonView, isChecked);
		}
	};

	public QuickInfoAdapter(Vector<GeoItems> items, boolean editable, Context context,
			CompoundButton.OnCheckedChangeListener listener) {
		this(items, editable, context, listener, null);
	}

	public QuickInfoAdapter(Vector<GeoItems> items, boolean editable, Context context,
			CompoundButton.OnCheckedChangeListener listener, String scale) {
		this.items = items;
		this.editable = editable;
		this.context = context;
		this.listener = listener;
		this.scale = scale;
	}

	/** Lets every item row be checked. */
	public void setAllEditable() {
		editable = true;
		notifyDataSetChanged();
	}

	/** Removes the item with this database id. */
	public void removeItemWithId(int dbId) {
		for (int i = 0; i < items.size(); i++)
			if (items.elementAt(i).dbId == dbId) {
				items.remove(i);
				return;
			}
	}

	/** Replaces the item that has the same database id (after it was edited). */
	public void substituteItem(GeoItems item) {
		if (item == null)
			return;
		for (int i = 0; i < items.size(); i++)
			if (items.elementAt(i).dbId == item.dbId) {
				items.set(i, item);
				return;
			}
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
		CellView cell = convertView instanceof CellView ? (CellView) convertView : new CellView(context);
		GeoItems item = items.elementAt(position);
		cell.bind(item, getSubtitle(item), editable && !(item instanceof NavCategory), tracker);
		cell.check.setOnCheckedChangeListener(null);
		cell.check.setChecked(checked.contains(item));
		cell.check.setOnCheckedChangeListener(tracker);
		return cell;
	}

	/** Second line of a row; none by default. */
	protected String getSubtitle(GeoItems item) {
		return null;
	}

	/** A row of the list. */
	public static class CellView extends LinearLayout {

		private final ImageView icon;
		private final TextView name;
		private final TextView subtitle;
		private final CheckBox check;

		public CellView(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setBackgroundColor(Color.WHITE);
			int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
			setPadding(pad, pad, pad, pad);
			icon = new ImageView(context);
			addView(icon, new LayoutParams(4 * pad, 4 * pad));
			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(VERTICAL);
			texts.setPadding(pad, 0, pad, 0);
			name = new TextView(context);
			name.setTextColor(Color.BLACK);
			name.setTextSize(18);
			subtitle = new TextView(context);
			subtitle.setTextColor(Color.DKGRAY);
			texts.addView(name);
			texts.addView(subtitle);
			addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
			check = new CheckBox(context);
			// The check box must not take the row's clicks.
			check.setFocusable(false);
			addView(check);
		}

		void bind(GeoItems item, String sub, boolean checkable, CompoundButton.OnCheckedChangeListener l) {
			int iconId = item.getIconId();
			if (iconId > 0)
				icon.setImageResource(iconId);
			else
				icon.setImageDrawable(null);
			name.setText(item.getName());
			subtitle.setText(sub == null ? "" : sub);
			subtitle.setVisibility(sub == null ? GONE : VISIBLE);
			check.setOnCheckedChangeListener(null);
			check.setChecked(false);
			check.setTag(item);
			check.setVisibility(checkable ? VISIBLE : GONE);
			check.setOnCheckedChangeListener(l);
		}

		/** False while the row is checked for deletion. */
		public boolean isActive() {
			return !(check.getVisibility() == VISIBLE && check.isChecked());
		}
	}
}
