/*
 * Hosts the search screen: a title bar, a search field and a frame that shows one embedded child
 * activity at a time. The category browser fills the frame at start. Focusing the search field
 * swaps in the text search and shows a cancel button, and cancel swaps back. Both children get
 * this activity's launch extras, and result code 6 from a started activity is passed on to this
 * activity's caller.
 */
package it.brinotor.digitalSearch;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import it.brinotor.hd.TranslucentActivityGroup;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

public class SearchActivityGroup extends TranslucentActivityGroup implements	View.OnClickListener, View.OnFocusChangeListener {

	/**
	 * These are the ids under which the LocalActivityManager tracks the two children.
	 */
	private static final String CATSEARCH_ID = "CategoryActivity";

	private static final String ABCSEARCH_ID = "NewDigitalSearch";

	private static final String TAG = "SearchActivityGroup";

	private ViewGroup mActivityArea;
	private Intent mAbcIntent;
	private Intent mCategoryIntent;
	private EditText mEditText;
	private Button mCancelButton;
	private LocalActivityManager mManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mManager = getLocalActivityManager();
		setContentView(R.layout.search_activity_group);
		mActivityArea = (ViewGroup) findViewById(R.id.searchActivityFrame);
		TitleBarHandler handler = TitleBarHandler.createHandler(this);
		if (handler != null) {
			handler.setLeftButton(R.string.map, this);
			handler.setTitle(R.string.search);
			handler.setRightButton(getString(R.string.latlong_title), this);
			handler.closeHandler();
		}

		mEditText = (EditText) findViewById(R.id.searchText);
		mEditText.setOnFocusChangeListener(this);
		mCancelButton = (Button) findViewById(R.id.cancelSearchButton);
		mCancelButton.setOnClickListener(this);
		
		// The launch extras are copied into both child intents so each child sees the same
		// parameters.
		final Bundle bundle = getIntent().getExtras();

		
		mAbcIntent = new Intent(getApplicationContext(), NewDigitalSearch.class);
		mAbcIntent.putExtras(bundle);
		
		mCategoryIntent = new Intent(getApplicationContext(), CategoryActivity.class);
		mCategoryIntent.putExtras(bundle);
		
		startChildActivity(CATSEARCH_ID, mCategoryIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v.equals(mEditText) && hasFocus) {
			// Detaching the listener makes later focus changes be ignored until cancel reattaches
			// it, so the text search starts once per session.
			mEditText.setOnFocusChangeListener(null);
			mCancelButton.setVisibility(View.VISIBLE);
			startChildActivity(ABCSEARCH_ID, mAbcIntent);
			FlurryAgent.logEvent("Search - abc Search selected");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleLeftButton:
			finish();
			break;
		case R.id.titleRightButton:
			Intent latLong = new Intent(this, LatLongActivity.class);
			latLong.putExtras(getIntent().getExtras());
			// This uses request code 2, and onActivityResult acts only on result code 6.
			startActivityForResult(latLong, 2);
			
			break;
		case R.id.cancelSearchButton:
			mCancelButton.setVisibility(View.GONE);
			// Moving focus to the frame lets the search field regain focus later and fire
			// onFocusChange again.
			mActivityArea.requestFocus();
			mEditText.setText("");
			mEditText.setOnFocusChangeListener(this);
			hideOnScreenKeyboardFromView(mEditText);
			startChildActivity(CATSEARCH_ID, mCategoryIntent);
			break;
		default:
			break;
		}
	}

	/**
	 * Any failure while hiding the keyboard is logged and ignored.
	 */
	private void hideOnScreenKeyboardFromView(View view) {
		try {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception exc) {
			Log.e(TAG, "Error while hiding keyboard: " + exc.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(resultCode) {
		// Result code 6 is forwarded with its data to whoever started this group, which then
		// closes; other codes are ignored.
		case 6:
			setResult(6, data);
			finish();
			break;
		default:
		}
		
	}

	private void startChildActivity(String id, Intent intent) {
		// The child's decor view replaces whatever the frame held, so only one child is visible at
		// a time.
		Window window = mManager.startActivity(id, intent);
		mActivityArea.removeAllViews();
		mActivityArea.addView(window.getDecorView());		
	}
}
