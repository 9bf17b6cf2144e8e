package it.brinotor.digitalSearch;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import it.brinotor.BrinotorApplication;
import it.brinotor.nativelib.NavManager;
import it.brinotor.widgets.TitleBarHandler;

/**
 * Missing class, written from its callers (CategoryActivity): the places of one search category
 * ("categoria"; an empty one means every category), nearest to the map centre first, titled with
 * "categoriaN" in its title bar. Picking one returns it like the text search.
 */
public class CategorySearchActivity extends NewDigitalSearch {

	/** Most places listed. */
	private static final int SEARCH_SIZE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		String title = b.getString("categoriaN");
		TitleBarHandler handler = TitleBarHandler.createHandler(this);
		if (handler != null && title != null && title.length() > 0) {
			handler.setTitle(title);
			handler.closeHandler();
		}
		String category = b.getString("categoria");
		search(category == null ? "" : category);
	}

	@Override
	protected void search(String category) {
		super.search(category.length() == 0 ? " " : category);
	}

	@Override
	protected List<Result> runSearch(String category) {
		NavManager nav = BrinotorApplication.getAppConfig().getNavManager();
		nav.getSearchObject();
		String[] records = nav.searchInCategoryAround("", category.trim().length() == 0 ? null : category,
				SEARCH_SIZE, centerX, centerY);
		List<Result> found = new ArrayList<Result>();
		if (records != null)
			for (String record : records) {
				Result r = Result.parse(record);
				if (r != null)
					found.add(r);
			}
		return found;
	}
}
