/*
 * Lets the user rename a saved or new location and review its ski resort info before saving it
 * through the ski info manager. onCreate picks the descriptor either by index from the manager or
 * from a serialized intent extra, attaches a resort, and binds both to the container view. Saving
 * either adds the descriptor as a new entry or saves the manager, and returns the index to the
 * caller. Back and the title cancel button ask for confirmation only while the descriptor or the
 * name field holds unsaved changes.
 */
package it.brinotor.myinfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.resonos.core.network.NetworkUtils;

import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.resources.R;

public class MyInfoEditActivity extends  TranslucentActivity implements View.OnClickListener, TextWatcher
{
	private MyInfoDescriptor des;
	private EditText name;
	private Button save;
	private MyInfoContainer cont;
	private MyInfosManager mManager;
	/**
	 * Index into the manager's items; a negative value means the descriptor is new and is added on
	 * save.
	 */
	private int element;
	public static final int ADD_TIDE_CURRENT = 25546;
	private boolean nameChanged = false;
	
	NaviItemAppSkiResort resort;
	private static final String TAG = MyInfoEditActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        setNoTitleFeature();
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.myinfoeditactivity);

		mManager = new SkiMyInfoManager(this);
		
		cont = (MyInfoContainer)findViewById(R.id.myinfolayout);
		// Without a "location" extra this defaults to the last index, e.g. 2 when three items
		// exist, or -1 when the manager is empty, which selects the serialized descriptor path.
		element = getIntent().getIntExtra("location", mManager.getItems().size()-1);
		if(element>=0)
			des = mManager.getLocationAtIndex(element);
		else
			des  = (MyInfoDescriptor)getIntent().getSerializableExtra("descriptor");
		
		// Returning here leaves every view unbound, so the handlers below never run for a missing
		// descriptor.
		if(des==null)
		{
			Log.e(TAG, "Null MyInfoDescriptor");
			finish(); 
			return;
		}
		name = (EditText) findViewById(R.id.NameEditText);
		name.setText(des.getName());
		name.setSaveEnabled(true);
		name.addTextChangedListener(this);
		
		save = (Button)findViewById(R.id.SaveButton);
		
		// A resort passed in the intent is attached only if the manager does not already hold it;
		// a duplicate shows an error dialog whose OK closes the screen, and onCreate stops before
		// any binding.
		resort = (NaviItemAppSkiResort)getIntent().getSerializableExtra("skiinfo");
		boolean add = true;
		if(resort==null)
		{
			resort = des.getResort();
		}
		else if(mManager instanceof SkiMyInfoManager && ((SkiMyInfoManager)mManager).contains(resort))
		{
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(getResources().getString(R.string.error));
			ad.setMessage(getResources().getString(R.string.snow_report_exits));
			ad.setPositiveButton(getResources().getString(R.string.ok),  new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			ad.show();
			return;
		}
		
		if(add)
			cont.setSkiResort(resort);
		// With more than four items, the item at index 4 is dropped before display.
		if(des.getItemsNo()>4){
			des.removeItemAt(4);
			
			/*
			 * Se si tratta di un tablet allora non sovrascrivo
			 */
			if(!getResources().getBoolean(R.bool.isTablet)) {
				// On phones the flag is cleared so this removal alone does not trigger the
				// unsaved-changes dialog; on tablets it stays set.
				des.forceUnchanged();
			}
		}

		cont.setDescriptor(des, true);
		cont.setEditable();
		save.setOnClickListener(this);
		
		Button cancel_changes_buttonTitle = (Button) findViewById(R.id.titleCancelButton);
		// The title cancel button may be absent from the layout, and it is made visible only on
		// tablets.
		if (cancel_changes_buttonTitle != null) {
			boolean tablet = getResources().getBoolean(R.bool.isTablet);
			if(tablet)
				cancel_changes_buttonTitle.setVisibility(View.VISIBLE);
			cancel_changes_buttonTitle.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					Dialog dialog = checkForCancelDialog();
					if(dialog!=null && !isFinishing())
						dialog.show();
					else {
						if(!isFinishing())
							finish();
					}
				}}
			);
		}
		
		final ImageView ohneLogoImageView = (ImageView) findViewById(R.id.ohne_logo);
		ohneLogoImageView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				NetworkUtils.launchUrl(MyInfoEditActivity.this, getResources().getString(R.string.ohne_link));
			}});
		
		// Posted so it runs after layout, when getBottom and getHeight hold measured values; the
		// logo goes 10dp below the container bottom plus the frame height.
		cont.post(new Runnable() {
			
			@Override
			public void run() {
				
				final int bottomShadowImage = cont.getBottom() + findViewById(R.id.frameLayout1).getHeight();
				final int ohneImagePos = 	bottomShadowImage + Utils.convertDiptoPix(10);
				
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ohneLogoImageView.getLayoutParams();
				lp.topMargin = ohneImagePos;
				ohneLogoImageView.setLayoutParams(lp);
				
			}
		});
		
	}
	/**
	 * The container is null when onCreate finished early, so the progress dialog is dismissed only
	 * when it exists.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(cont != null)
			cont.dismissProgressDialog();
	}

	/**
	 * Request codes 14 and ADD_TIDE_CURRENT share one path: a returned "type" of 0 gives item type
	 * 2, anything else type 3, and the container is rebound so the new item shows.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 14:
		case ADD_TIDE_CURRENT:
			if (resultCode==RESULT_OK) {
				int location = data.getIntExtra("location", mManager.getItems().size()-1);
				int type = data.getIntExtra("type", 0) == 0 ? 2 : 3;
				String url = data.getStringExtra("url");
				MyInfoItem newItem = new MyInfoItem(type, url, location);
				des.addItem(newItem);
				cont.setDescriptor(des, true);
			}
			break;

		default:
			break;
		}
	}
	/**
	 * The index goes to shared preferences instead of the bundle, so it outlives the bundle and is
	 * shared across instances.
	 */
	@Override
	 protected void onSaveInstanceState(Bundle outState) {
		 SharedPreferences mPreference = getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", Context.MODE_PRIVATE);
		 mPreference.edit().putInt("element", element).apply();
		super.onSaveInstanceState(outState);
	 }
	 
		/**
		 * Android calls this after onStart, so onCreate has already loaded the descriptor; only
		 * later uses of element, on save, see the restored value, which defaults to 0.
		 */
		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
		 SharedPreferences mPreference = getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", Context.MODE_PRIVATE);
		 element = mPreference.getInt("element", 0);
		 
			super.onRestoreInstanceState(savedInstanceState);
		}

	/**
	 * Logs a rename event only when the name differs ignoring case, then stores the field text,
	 * which also marks the descriptor changed.
	 */
	@Override
	public void onClick(View v)
	{	
		/*
		 * Controllo se si stato aggiornato il nome dellla location.
		 */
		String original_name =	des.getName();
		String current_name =	name.getText().toString();
		if(!original_name.equalsIgnoreCase(current_name)) {
			FlurryAgent.logEvent("Snow Report Edit - User changed location name");
		}
		
		des.setName(name.getText().toString());
		
		Intent i = new Intent();
		i.putExtra("lastPosition", element);
		des.setCurrentResort(resort);
		// A new descriptor is added to the manager with result 16382; an existing one is saved in
		// place with result 27323.
		if(element<0)
		{
			mManager.addItem(des);
			setResult(16382, i);
		}
		else {
			mManager.save();
			setResult(27323, i);
		}
		
		FlurryAgent.logEvent("Snow Report Edit - Done Button pressed");
		
		finish();
	}
	/**
	 * Back shows the confirmation dialog when changes are pending; otherwise it falls through to
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK: {
        	Dialog dialog = checkForCancelDialog();

        	if(dialog!=null && !isFinishing())
        	{
        		dialog.show();
        		// Skipping super here keeps the default back handling from closing the screen
        		// while the dialog is open.
        		return false;
        	}
        }
        //$FALL-THROUGH$
        default: {
            return super.onKeyDown(keyCode, event);
        	}
		}

	}
	
	private Dialog checkForCancelDialog(){
		Dialog dialog = null;
		// Null means nothing to confirm: the descriptor is unchanged and the field matches the
		// stored name exactly, including case.
		if(!des.isChanged() && des.getName().equals(name.getText().toString()))
			return null;
		
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.my_alert_dialog);
		
		final Dialog actionDialog = dialog;
		
		View.OnClickListener btnPressedListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.confirm_changes_button:
					FlurryAgent.logEvent(" Snow Report Edit - Confirm Changes selected on actionsheet");
					
					actionDialog.dismiss();
					// Reuses the save path, which also logs a name change and finishes the activity.
					MyInfoEditActivity.this.onClick(save);
					break;
					
				case R.id.cancel_changes_button:
					
					FlurryAgent.logEvent("Snow Report Edit - Cancel Changes selected on actionsheet");
					actionDialog.dismiss();
					// Discarding changes reports 92321 when the manager holds any location,
					// otherwise RESULT_CANCELED.
					if(mManager.getItems().size()>0)
						setResult(92321);
					else
						setResult(RESULT_CANCELED);	
					finish();
					break;
					
				// Dismisses only, leaving the screen open with its edits intact.
				case R.id.cancel_button:
					
					FlurryAgent.logEvent("Snow Report Edit - Cancel button pressed");
					actionDialog.dismiss();
					break;
					
				default:
					break;
				}
			}
		};
		
		View btn = dialog.findViewById(R.id.confirm_changes_button);
		btn.setOnClickListener(btnPressedListener);
		btn = dialog.findViewById(R.id.cancel_changes_button);
		btn.setOnClickListener(btnPressedListener);
		btn = dialog.findViewById(R.id.cancel_button);
		btn.setOnClickListener(btnPressedListener);
		
		return dialog;
	}
	
	// addTextChangedListener(TextWatcher)
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only a fully empty name disables saving; whitespace still counts as a name.
		if (name.getText().toString().equals("")) setSaveEnabled(false); else setSaveEnabled(true);
	}

	
	/**
	 * Enables or disables the save button and switches its background; a disabled button shows
	 * white text at alpha 150.
	 */
	private void setSaveEnabled(boolean enable) {
		if (enable) {
			save.setBackgroundResource(R.drawable.green_button_bg);
			save.setTextColor(Color.WHITE);
			save.setEnabled(true);
		}
		else {
			save.setEnabled(false);
			save.setBackgroundResource(R.drawable.green_button_bg_disabled);
			save.setTextColor(Color.argb(150, 255, 255, 255));
		}
	}

}
