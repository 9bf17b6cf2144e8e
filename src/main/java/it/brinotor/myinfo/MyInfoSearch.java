package it.brinotor.myinfo;

import android.os.Bundle;
import android.widget.EditText;

import it.brinotor.digitalSearch.NewDigitalSearch;
import it.brinotor.resources.R;

/**
 * Missing class, written from its callers (CommonBase.searchMarinas): the place search of the snow
 * report ("my info") screen, a text search around the map centre ("centerX", "centerY") with its
 * own search field; "key" is searched at once when "startSearch" is set. The place picked is
 * returned with result 3, which centres the snow report on it.
 */
public class MyInfoSearch extends NewDigitalSearch {

	private EditText field;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		field = new EditText(this);
		field.setSingleLine(true);
		field.setHint(R.string.search);
		super.onCreate(savedInstanceState);
		getListView().addHeaderView(field, null, false);
		Bundle b = getIntent().getExtras();
		if (b != null && b.getBoolean("startSearch", false) && b.getString("key") != null)
			field.setText(b.getString("key"));
	}

	@Override
	protected EditText getSearchField() {
		return field;
	}
}
