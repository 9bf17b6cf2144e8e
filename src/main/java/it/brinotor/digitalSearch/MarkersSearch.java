/*
 * Lists the markers stored by the map's content provider so the user can pick one, then returns
 * the choice to the activity that opened it. FavouriteSearch supplies the list and the adapter.
 * This class fills the list from provider rows with TYPE 0, makes every row editable on resume,
 * and applies edits or deletions reported back by the editor activity.
 */
package it.brinotor.digitalSearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Utils;
import it.brinotor.resources.R;

import java.util.Vector;

public class MarkersSearch  extends FavouriteSearch {
	/**
	 * Kept so the dialog listeners can finish this activity from inside their anonymous classes.
	 */
	private MarkersSearch searchActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchActivity = this;
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		adapter.setAllEditable();
	}
	
	@Override
	protected int getTitleID()
	{
		return R.string.markers;
	}
	
	@Override
	protected int getBackButtonLabelID()
	{
		return R.string.back;
	}
	
	@Override
	protected Vector<GeoItems> getObjects()
	{
		String[] columns = {"ICON_NAME", "SUB_TYPE", "TYPE", "_id", "NAME", "X", "Y", "EXTENDED_INFOS", "UUID"};
		
		Uri myUri = Uri.parse("content://it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider");
		Vector<GeoItems> result = new Vector<GeoItems>();
		
		Cursor cur;
		// Rows with TYPE=0 are markers; PhotosSearch reads TYPE=1 from the same provider.
		cur = this.getContentResolver().query(myUri, columns, "TYPE=0", null, null);
		try {
			if(cur.moveToFirst()) {
			    do {
					GeoIcon icon = Utils.buildGeoIconFromCursor(cur);
					icon.setIconId(R.drawable.pin_new2);
					result.add(icon);
				} while (cur.moveToNext());
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(getResources().getString(R.string.search));
				alert.setMessage(getResources().getString(R.string.alert_no_res_found));
				alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						searchActivity.finish();
					}
				});
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						searchActivity.finish();
					}});
				alert.show();
			}
		}
		finally {
			// Closing in finally releases the cursor even if building an icon throws.
			if(cur!=null)
				cur.close();
		}
		return result;
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (getIntent()!=null && getIntent().getBooleanExtra("forRoute",false))
			FlurryAgent.logEvent("Route Search - Marker item selected");
		GeoIcon item = (GeoIcon)adapter.getItem(position);
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		extras.putInt("iconid", item.getIconId());
		extras.putString("name", item.getName());
		extras.putInt("X", item.getX());
		extras.putInt("Y", item.getY());
		extras.putInt("dbId", item.dbId);
		intent.putExtras(extras);
		// Result code 3, carrying the marker's icon, name, X, Y and dbId, hands the selection back
		// to the caller.
		setResult(3, intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(adapter!=null) {
			// Request 1 is the marker editor. RESULT_OK replaces the edited row with a fresh copy
			// loaded by id, and -2 removes that row.
			if (requestCode == 1) {
				if (resultCode == Activity.RESULT_OK) {
					int id = data.getExtras().getInt("markerId");
					GeoIcon icon = Utils.buildGeoIconFromId(this, id);
					adapter.substituteItem(icon);
					adapter.notifyDataSetChanged();
				}
				if (resultCode == -2) {
					int id = data.getExtras().getInt("markerId");
					adapter.removeItemWithId(id);
					adapter.notifyDataSetChanged();
				}
				
				
				
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// On non-tablets the reported orientation is forced to portrait before the superclass
		// handles the change.
		if(getResources().getBoolean(R.bool.isTablet)==false) {
			newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
		}
		super.onConfigurationChanged(newConfig);
	}
}
