/*
 * Screen for creating or editing a single map marker, chosen by the dbId extra. A negative id
 * starts a new marker at the XCoord/YCoord point, with a default name and the current time; any
 * other id loads the stored GeoIcon. The position field holds the marker point in map units and is
 * converted to latitude and longitude for display, and the current-position control can replace it
 * with the last GPS fix. onClick handles the save, delete, share and current-position taps,
 * persisting through GeoIcon.commitOnDb or removeFromDb and reporting back to the caller through
 * the result code and a markerId extra.
 */
package it.brinotor.quickInfo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import it.brinotor.common.GeoIcon;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.util.Date;
import java.util.Vector;

public class AddMarkerActivity extends TranslucentActivity implements View.OnClickListener {
	private Button delete;
	private TextView date;
	private TextView latitude;
	private TextView longitude;
	private EditText name;
	private Button add;
	private Button share;
	/**
	 * Holds this instance so the anonymous dialog listeners can call activity methods.
	 */
	private AddMarkerActivity activity;
	/**
	 * A negative value means a new, unsaved marker; otherwise it is the database id of the marker
	 * being edited.
	 */
	private int dbId;
	private Date creationDate;
	private Point position;
	/**
	 * Holds the name shown when the screen opened. It restores the field after an empty entry and
	 * lets an unchanged name skip the uniqueness check.
	 */
	private String originalName;

	private static final String TAG = "ADDMARKERACTIVITY";

	/**
	 * Saving an existing marker returns ICONMODIFIED and deleting returns ICONDELETED, both with a
	 * markerId extra. Adding a new marker instead returns its database id as the result code.
	 */
	public static final int ICONMODIFIED = -1;
	public static final int ICONDELETED = -2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addmarker);

		TitleBarHandler tbh = TitleBarHandler.createHandler(this);
		if(tbh!=null){
			tbh.setBackButton(R.string.back, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AddMarkerActivity.this.finish();
				}
			});

			tbh.closeHandler();
		}

		activity = this;

		Bundle b = getIntent().getExtras();		

		// getExtras must be non-null here. A missing dbId key reads as 0 and is handled as an
		// existing marker.
		dbId = b.getInt("dbId");

		date = (TextView) findViewById(R.id.DateValue);
		delete = (Button) findViewById(R.id.deleteButton);				

		ImageView imv = (ImageView) findViewById(R.id.markerImageView01);
		// Moving focus to the image means the name field does not start out focused.
		imv.setFocusableInTouchMode(true);
		imv.requestFocus();

		latitude = (TextView) findViewById(R.id.LatitudeValue);
		longitude = (TextView) findViewById(R.id.LongitudeValue);
		add = (Button) findViewById(R.id.saveButton);

		name = (EditText)findViewById(R.id.EditText01);

		share = (Button) findViewById(R.id.shareButton);
		share.setOnClickListener(this);
		add.setOnClickListener(this);

		if(dbId<0){
			creationDate = new Date();
			boolean is24HourDate = DateFormat.is24HourFormat(this);			

			date.setText(Utils.getFormattedDateTime(is24HourDate, creationDate));
			position = new Point(b.getInt("XCoord"), b.getInt("YCoord"));
			// Kind 0 is the same kind that verifyNameForType receives when the marker is saved.
			String nom = Utils.getFirstNameForKind(0, this);
			name.setText(nom);
			originalName = nom;
			add.setText(this.getString(R.string.add));
			// Share and delete need a stored marker, so they are hidden for a new one. Only a new
			// marker gets the current-position listener.
			share.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
			Utils.setViewOnClickListener(this, R.id.currentPositionId, this);
		}else{
			GeoIcon ic = Utils.buildGeoIconFromId(this, dbId);
			date.setText(ic.getDate(DateFormat.is24HourFormat(this)));
			position = ic.getPoint();
			originalName = ic.getName();
			name.setText(originalName);

			delete.setOnClickListener(this);
			add.setText(this.getString(R.string.save));
			Utils.setViewVisibility(this,R.id.currentPositionId, View.GONE);
		}	

		// NavManager.mMtoLatLong converts the map-unit position to a Location. LatLongRep returns
		// the latitude text at index 0 and the longitude text at index 1.
		Location latlon = NavManager.mMtoLatLong(position);
		Vector<String> llS = Utils.LatLongRep(latlon);
		latitude.setText(llS.elementAt(0));
		longitude.setText(llS.elementAt(1));

		addCurrentLocation();

	}



	public void addCurrentLocation(){
		try{
			View t =findViewById(R.id.currentPositionId);
			// The row is hidden when there is no fix or the fix is exactly 0,0 in both
			// coordinates. Any exception here, such as a missing view, is only printed.
			if((NLocationManager.getInstance().getLastGpsLocation() == null)||
					((NLocationManager.getInstance().getLastGpsLocation().getLatitude() == 0.0)
							&&(NLocationManager.getInstance().getLastGpsLocation().getLongitude() == 0.0))){
				t.setVisibility(View.GONE);
			}else{
				TextView tw = (TextView)findViewById(R.id.currentPositionIdCBTV);
				tw.setTextColor(Color.BLACK);
			}
		}catch(Exception e){
			e.printStackTrace();
		}    				
	}

	/**
	 * Returns a new point built from the last GPS fix converted to map units. When there is no fix
	 * or the conversion throws, it returns the current position object itself.
	 */
	private Point getAddLocation(){		
		boolean gpsLoc = false;
		int gpsX = 0, gpsY = 0;		
		try{
			Location lastLocation = NLocationManager.getInstance().getLastGpsLocation();
			// prefer the last GPS fix, falling back to the current marker position
			if (lastLocation != null) {				
				Point tmp = new Point();				
				NavManager.latLongToMm(lastLocation, tmp);
				gpsX = tmp.x;
				gpsY = tmp.y;
				gpsLoc = true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		Point result;
		if (gpsLoc ) {
			result = new Point(gpsX,gpsY);
		}else{
			result = position;
		}
		return result;

	}


	@Override
	public void onClick(View v) {
		// Deletion waits for confirmation. The marker is reloaded from the database to get its id
		// for the result extra before it is removed.
		if(v == delete){
			AlertDialog.Builder alertS = new AlertDialog.Builder(this);
			alertS.setTitle(this.getString(R.string.marker));
			alertS.setMessage(this.getString(R.string.alert_sure_del_marker));

			alertS.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					GeoIcon ic = Utils.buildGeoIconFromId(activity, dbId);
					Intent result = new Intent();
					Bundle b = new Bundle();
					b.putInt("markerId", ic.dbId);
					result.putExtras(b);
					ic.removeFromDb(activity);

					activity.setResult(ICONDELETED, result);
					dialog.cancel();
					activity.finish();
				}});
			alertS.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}});			
			alertS.show();
		}
		// Replaces the position with the GPS-based point and refreshes both coordinate labels;
		// nothing is saved until the add button is pressed.
		if(v.getId() == R.id.currentPositionId){
			position = getAddLocation();
			Location latlon = NavManager.mMtoLatLong(position);
			Vector<String> llS = Utils.LatLongRep(latlon);
			latitude.setText(llS.elementAt(0));
			longitude.setText(llS.elementAt(1));

		}
		if(v==add){
			String namestr = name.getText().toString();
			// An empty name is rejected and the field is reset to originalName.
			if( (namestr==null) || (namestr.equals(""))){
				showInsertNameError();
				name.setText(originalName);
			}else if ((originalName.compareTo(namestr) == 0) || (Utils.verifyNameForType(this, namestr, 0))){
				if(dbId<0){					
					Log.i(TAG,"ADDING MARKER "+name.getText().toString());
					// The creation time is passed as its millisecond value in decimal text.
					GeoIcon ic = new GeoIcon(position, -1, R.drawable.icon_, name.getText().toString(), Long.toString(creationDate.getTime()));
					// A false return from commitOnDb is reported as a duplicate name. On success,
					// the new dbId becomes the result code and the screen closes.
					if(ic.commitOnDb(this)){
						this.setResult(ic.dbId);
						this.finish();
					}else{						
						showAlreadyExistingError();
					}
				}else{
					// Editing reloads the stored icon and changes only its name and position
					// before committing.
					GeoIcon ic = Utils.buildGeoIconFromId(this, dbId);
					ic.setName(name.getText().toString());
					ic.setPoint(position);

					boolean done = ic.commitOnDb(this);
					if(done){
						Intent result = new Intent();
						Bundle b = new Bundle();
						b.putInt("markerId", ic.dbId);

						result.putExtras(b);
						this.setResult(ICONMODIFIED, result);
						this.finish();
					}else{
						showAlreadyExistingError();
					}
				}
			}else{
				showAlreadyExistingError();				
			}
		}else if(v==share){
			GeoIcon ic = Utils.buildGeoIconFromId(this, dbId);
			originalName = ic.getName();
			if(name.getText().length()==0){
				showInsertNameError();
				originalName = ic.getName();
				name.setText(originalName);
			}else{
				// A changed name is saved first. If that fails, the icon's name is reverted in
				// memory and sharing does not start.
				if(!name.getText().toString().equals(ic.getName())){
					ic.setName(name.getText().toString());
					boolean done = ic.commitOnDb(this);					
					if(!done){
						showAlreadyExistingError();
						ic.setName(originalName);
						originalName = ic.getName();				
					}else{
						Intent result = new Intent();
						Bundle b = new Bundle();
						b.putInt("markerId", ic.dbId);
						result.putExtras(b);
						// The result is set without finishing, so this screen stays open under
						// ShareActivity and reports ICONMODIFIED when it later closes.
						setResult(ICONMODIFIED, result);
						Bundle qiBundle = new Bundle();
						Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
						int markerId = getIntent().getExtras().getInt("dbId"); 
						qiBundle.putInt("dbId", markerId);
						// This screen sends ActivityId 2 to ShareActivity, while the route screen
						// sends 0.
						qiBundle.putInt("ActivityId", 2);
						intent.putExtras(qiBundle);
						startActivity(intent);
					}
				}else{
					// With the name unchanged, the icon is committed again as it is; the commit
					// result does not affect whether sharing starts.
					ic.setName(originalName);
					boolean done = ic.commitOnDb(this);
					Bundle qiBundle = new Bundle();
					Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
					int markerId = getIntent().getExtras().getInt("dbId"); 
					qiBundle.putInt("dbId", markerId);
					qiBundle.putInt("ActivityId", 2);
					intent.putExtras(qiBundle);
					startActivity(intent);
					
				}

			}
		}
	}
	
	private void showAlreadyExistingError(){
		AlertDialog.Builder alertS = new AlertDialog.Builder(this);
		alertS.setTitle(this.getString(R.string.error));
		alertS.setMessage(this.getString(R.string.alert_marker_already_exist));

		alertS.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {				
				dialog.dismiss();
			}});	
		// No dialog is shown once the activity is finishing, for example after a successful save
		// has already called finish.
		if(!activity.isFinishing()) alertS.show();
	}
	
	private void showInsertNameError(){
		AlertDialog.Builder alertS = new AlertDialog.Builder(this);
		alertS.setTitle(this.getString(R.string.error));
		alertS.setMessage(this.getString(R.string.alert_insert_name));

		alertS.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {				
				dialog.dismiss();
			}});
		if(!activity.isFinishing()) alertS.show();
	}
	@Override
	protected void onStart() {

		super.onStart();
		try{
			// This runs after onCreate on every start, so it sets the control's final visibility;
			// it is shown only for a new marker with a usable GPS fix.
			if(dbId<0 && NLocationManager.getInstance().isEnabled()){
				findViewById(R.id.currentPositionId).setVisibility(View.VISIBLE);
				addCurrentLocation();
			}else{
				findViewById(R.id.currentPositionId).setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


}
