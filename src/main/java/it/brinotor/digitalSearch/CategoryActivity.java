/*
 * A list screen of search categories that opens a per-category search. onCreate fixes a helper
 * once for the life of the activity: RegularHelper if the product has been bought, LimitingHelper
 * otherwise. The helper supplies the items, the adapter and the click handling. RegularHelper
 * fetches a category string from the native navigation manager, parses it and sorts it by
 * sequence. Clicks start child searches with request code 4, passing on the map centre and scale.
 * onActivityResult passes chosen result codes to the parent activity and finishes.
 */
package it.brinotor.digitalSearch;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import it.brinotor.BrinotorApplication;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.SeeAllListActivity;
import it.brinotor.resources.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.Vector;

public class CategoryActivity extends ListActivity {

	
	private CategoryAdapter adapter;
	private int mCenterY;
	private int mCenterX;
	private boolean forRoute;
	private String scale;
	private final String TAG = "CATEGORYACTIVITY";
	private RegularHelper helper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Vector<CategoryItems> infos;
		// The intent must carry extras, since b is used without a null check. The "route" flag
		// defaults to false.
		Bundle b = getIntent().getExtras();
		forRoute = b.getBoolean("route", false);
		helper = InAppProductsManager.getInstance().hasPurchasedProduct()?new RegularHelper(): new LimitingHelper();
		infos = helper.getSearchCategories();
		adapter = helper.createAdapter(infos);
		
		// The scale and centre are only stored here; they are passed unchanged to
		// CategorySearchActivity.
		scale = b.getString("scale");
		mCenterX = b.getInt("mCenterX");
		mCenterY = b.getInt("mCenterY");
		setListAdapter(adapter);
		getListView().setTextFilterEnabled(false);
		getListView().setBackgroundColor(Color.WHITE);
		getListView().setCacheColorHint(Color.WHITE);
		getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.newsstand_dkgray)));
		getListView().setDividerHeight(1);
	}

	protected boolean getForRoute () {
		return forRoute;
	}
	
	private View getHeaderView () {
		return null;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		helper.onListItemClick(l, v, position, id);
	}
		
	protected class RegularHelper {
		protected Vector<CategoryItems> getSearchCategories(){
			NavManager manager = BrinotorApplication.getAppConfig().getNavManager();
			 manager.getCategoriesList();
			String categories = manager.syncGetCategory();
		    Log.i(TAG, "categories: "+ categories);
	        Vector<CategoryItems> infos = info(categories);
	        // The marker entry is inserted after sorting, so it is always at position 0.
	        // onListItemClick relies on this in route mode.
	        if (forRoute) 
	        	infos.add(0,new CategoryItems(getString(R.string.marker),"","","0"));
	        return infos;
		}
		
		protected CategoryAdapter createAdapter(Vector<CategoryItems> infos){
			return  new CategoryAdapter(infos, CategoryActivity.this, forRoute);
		}

		protected void onListItemClick(ListView l, View v, int position, long id) {
			Intent i;
			// In route mode, position 0 is the marker entry added by getSearchCategories.
			if (forRoute && position == 0) {
				i = new Intent (CategoryActivity.this, MarkersSearch.class);
				i.putExtra("forRoute", forRoute);
				startActivityForResult (i, 4);
				FlurryAgent.logEvent ("Route Search - Marker category pressed");
			}
			else {
				// These are list positions, not sequences. In route mode the marker entry moves
				// every category down by one row.
				if (position == 4)
					FlurryAgent.logEvent ("Route Search - Lift category pressed");
				else if (position == 5)
					FlurryAgent.logEvent ("Route Search - Refuge category pressed");
				i =   new Intent (CategoryActivity.this,     CategorySearchActivity.class);
				// The clicked row must be a CategoryCellView, because its iconId is forwarded to
				// the search.
				CategoryAdapter.CategoryCellView cell = (CategoryAdapter.CategoryCellView)v;
				CategoryItems item = (CategoryItems) adapter.getItem(position);
				Bundle qiBundle= new Bundle();
				Log.i (TAG, "category " + item.getName().toString());
				qiBundle.putString("categoria", item.getName());
				// Sends a localized label found from the item's sequence number, next to the raw
				// name.
				qiBundle.putString("categoriaN", getNameForCatItem (item));
				qiBundle.putInt("mCenterX", mCenterX);
				qiBundle.putInt("mCenterY", mCenterY);
				qiBundle.putInt("iconId", cell.iconId);
				qiBundle.putInt("categoryPosition", position);
				qiBundle.putString("scale", scale);
				i.putExtras(qiBundle);
				startActivityForResult (i, 4);
			}

		}	

	}
	
	protected class LimitingHelper extends RegularHelper {
		@Override
		protected Vector<CategoryItems> getSearchCategories(){
	        Vector<CategoryItems> infos = new Vector<CategoryItems>();
	        // Builds eight placeholder items with empty text and sequences "0" to "7", for
	        // CategoryLimitedAdapter to display.
	        for (int i = 0; i < 8; i++) {
				CategoryItems catItems = new CategoryItems("", "", "", i + "");
				infos.add(catItems);
	        }
	        return infos;
		}
		
		@Override
		protected CategoryAdapter createAdapter(Vector<CategoryItems> infos){
			return  new CategoryLimitedAdapter(infos, CategoryActivity.this, getForRoute());
		}
		
	    @Override
		protected void onListItemClick(ListView l, View v, int position, long id) {
			// Only the first row opens a search. It goes through the regular handler, where a
			// sequence of "0" gives the R.string.articles label, or the marker search in route
			// mode.
			if(position == 0) {
				super.onListItemClick(l, v, position, id);
			} else {
				AlertDialog builder = new AlertDialog.Builder(CategoryActivity.this).
					setTitle(R.string.searchcat_disabled). 
					setMessage (R.string.searchcat_get_a_chart).
					setPositiveButton(getString(R.string.get_charts_button_ugc_checkbox), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							FlurryAgent.logEvent("SA ugc getachart");
							// Opens the chart list with request code 1000. onActivityResult does
							// not handle that code, except through the 11010 check.
							Intent intent = new Intent (BrinotorApplication.getAppContext(), SeeAllListActivity.class);
							intent.putExtra("TYPE","CHART");
							intent.putExtra("LINE",0);
							intent.putExtra("UPPER_BUTTON",0);
							startActivityForResult(intent, 1000);
						}
					   }).
					   setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					          dialog.dismiss();
					        }
					   }).create();
	
				// The dialog is shown only if the activity is not being closed, so it does not
				// appear over a window that is going away.
				if(!isFinishing()) {
					builder.show(); 
				}
			}
		}
	    
	}

	
	private String getNameForCatItem(CategoryItems item) {
		// A sequence that is not numeric throws NumberFormatException. Numbers outside 0 to 19,
		// for example 20, give an empty string.
		int integ =Integer.parseInt(item.getSequence());
		String ret="";
		
		switch (integ){
		
		case 0 :
			ret= getString(R.string.articles);
			break;
		case 1 :
			ret= getString(R.string.marina);
			break;
		case 2 :
			ret= getString(R.string.marine_outdoor_shop);
			break;
		case 3 :
			ret= getString(R.string.marine_repair);
			break;
		case 4 :
			ret= getString(R.string.boat_builder);
			break;
		case 5:
			ret= getString(R.string.waterfront_rest);
			break;
		case 6:
			ret= getString(R.string.tides);
			break;
		case 7:
			ret= getString(R.string.currents);
			break;
		case 8:
			ret =getString(R.string.lakes);
			break;
		//snow category		
		case 9:
			ret =getString(R.string.skiresortcategory);
			break;
			
		case 10:
			ret =getString(R.string.mountainpeakcategory);
			break;
			
		case 11:
			ret =getString(R.string.skitrailcategory);
			break;
			
		case 12:
			ret =getString(R.string.liftcategory);
			break;
			
		case 13:
			ret =getString(R.string.resortscategory);
			break;
		case 14:
			ret =getString(R.string.sportshopcategory);
			break;
			
		case 15:
			ret =getString(R.string.ticketofficecategory);
			break;
		case 16:
			ret =getString(R.string.skischoolcategory);
			break;
			
		case 17:
			ret =getString(R.string.skirentalcategory);
			break;
			
		case 18:
			ret =getString(R.string.firstaidcategory);
			break;
 		case 19:
			ret =getString(R.string.snowparkcategory);
			break;
		default:
			break;
			
		}
		return ret;
	}
	
	
	
 
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
	
		switch(requestCode) {
		case 4:
			// Only positive codes are forwarded. RESULT_CANCELED (0) and RESULT_OK (-1) leave this
			// screen open.
			if (resultCode > 0) {
				getParent().setResult(resultCode,data);
				finish();
			}
			break;
		case 5:
			switch (resultCode) {
			case 12:
			case 13:
			case 102: 
			case 3000: 
				// These codes finish only this activity. 3001 finishes the parent instead.
				getParent().setResult(resultCode,data);
				finish();
				break;
			case 3001:
				getParent().setResult(resultCode,data);
				getParent().finish();
				break;
			}
			break;
		}
		
		
	// This check runs for every request code, after the switch above. An 11010 result always
	// closes the parent.
	switch(resultCode) {
		
		case 11010:
			getParent().setResult(resultCode,data);
			getParent().finish();
			break;
		}
	
	}

	private Vector<CategoryItems> info (String s) {
		
		// Expects entries like "Marina^d^i^1|Tides^d^i^6". Each entry needs four caret-separated
		// fields, or nextToken throws. An empty string gives an empty list.
		StringTokenizer t = new StringTokenizer (s, "|");
		String el, name, descr, image, seq;
		Vector<CategoryItems> ret = new Vector<CategoryItems> (t.countTokens());
		
		while (t.hasMoreElements()) {
			el = t.nextToken();
			StringTokenizer element = new StringTokenizer (el, "^");
				name = element.nextToken();
				descr = element.nextToken();
				image = element.nextToken();
				seq = element.nextToken();
				CategoryItems tmp = new CategoryItems (name, descr, image, seq);
				ret.add (tmp);	
		}
		return  orderVector (ret);
	}

	

	/**
	 * Sorts a copy by the numeric value of the sequence, so "10" comes after "2". Collections.sort
	 * is stable, so entries with the same sequence stay in their input order.
	 */
	private Vector<CategoryItems> orderVector(Vector<CategoryItems> cat) {
		
		Vector<CategoryItems> tmp = new Vector<CategoryItems>();
	
			for (int i=0; i<cat.size();i++)
				tmp.add(cat.elementAt(i));
			
			Collections.sort(tmp,
				new Comparator<CategoryItems>() {
		            public int compare(CategoryItems lhs, CategoryItems rhs) {
		        
	                int rhsInt = Integer.valueOf( rhs.getSequence());
	                int lhsInt = Integer.valueOf(lhs.getSequence());

		             return lhsInt - rhsInt; 
		            }
					});
		return tmp;
	}
	
}
