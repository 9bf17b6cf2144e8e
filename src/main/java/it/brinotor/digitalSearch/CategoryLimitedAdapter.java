package it.brinotor.digitalSearch;

import android.content.Context;

import java.util.Vector;

import it.brinotor.resources.R;

/**
 * Missing class, written from its callers (CategoryActivity.LimitingHelper): the category list
 * shown before any chart is bought. The eight placeholder items (sequences 0 to 7) get their names
 * here; only the first row opens a search, the others are dimmed.
 */
public class CategoryLimitedAdapter extends CategoryAdapter {

	private static final int[] NAMES = { R.string.articles, R.string.marina, R.string.marine_outdoor_shop,
			R.string.marine_repair, R.string.boat_builder, R.string.waterfront_rest, R.string.tides,
			R.string.currents };

	public CategoryLimitedAdapter(Vector<CategoryItems> items, Context context, boolean forRoute) {
		super(items, context, forRoute);
	}

	@Override
	protected String getLabel(CategoryItems item) {
		if (item.getName().length() > 0)
			return item.getName();
		int seq = Integer.parseInt(item.getSequence());
		return seq >= 0 && seq < NAMES.length ? context.getString(NAMES[seq]) : "";
	}

	@Override
	protected boolean isRowEnabled(int position) {
		return position == 0;
	}
}
