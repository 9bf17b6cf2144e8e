/*
 * Lists the geo photos stored by the content provider so the user can pick one, then returns the
 * choice to the caller. It follows MarkersSearch but reads provider rows with TYPE 1, and it adds
 * the photo's altitude and a photo flag to the result.
 */
package it.brinotor.digitalSearch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Utils;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.resources.R;

import java.util.Vector;

public class PhotosSearch  extends FavouriteSearch {
	/**
	 * Lets the dialog listeners finish this activity.
	 */
	private PhotosSearch searchActivity;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchActivity = this;
	}
	
	@Override
	protected int getTitleID()
	{
		return R.string.photos;
	}
	
	@Override
	protected int getBackButtonLabelID()
	{
		return R.string.back;
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Makes every row editable again each time the activity resumes.
		adapter.setAllEditable();
	}

	
	@Override
	protected Vector<GeoItems> getObjects()
	{
		String[] columns = {"ICON_NAME", "SUB_TYPE", "TYPE", "_id", "NAME", "X", "Y", "EXTENDED_INFOS", "UUID"};
		
		Uri myUri = Uri.parse("content://it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider");
		Vector<GeoItems> result = new Vector<GeoItems>();
		
		Cursor cur;
		cur = this.getContentResolver().query(myUri, columns, "TYPE=1", null, null);
		if(cur.moveToFirst()) {
		    do {
				// Each row becomes a GeoPhoto, and unlike in the marker list no icon is assigned
				// here.
				GeoPhoto photo = Utils.buildPhotoFromCursor(cur);
				result.add(photo);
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
			
		cur.close();
		return result;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		GeoPhoto item = (GeoPhoto)adapter.getItem(position);
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		extras.putInt("iconid", item.getIconId());
		extras.putString("name", item.getName());
		extras.putInt("X", item.getX());
		extras.putInt("Y", item.getY());
		extras.putDouble("altitude", item.getAltitude());
		extras.putInt("dbId", item.dbId);
		// The photo flag and the altitude let the caller tell this result apart from a marker,
		// which shares result code 3.
		extras.putBoolean("photo", true);
		intent.putExtras(extras);
		setResult(3, intent);
		finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		// Request 4 reports on a photo. Code 21 replaces the row with one rebuilt by id, and code
		// 20 removes the row whose id arrives under the "MarkerId" key.
		if (requestCode == 4) {
			if (resultCode == 21) {
				int id = data.getExtras().getInt("markerId");
				GeoIcon icon = Utils.buildGeoIconFromId(this, id);
				adapter.substituteItem(icon);
				adapter.notifyDataSetChanged();
			}
			if (resultCode == 20) {
				
				int id = data.getExtras().getInt("MarkerId");
				adapter.removeItemWithId(id);
				adapter.notifyDataSetChanged();
			}
	    }
		
	}
}
