/*
 * Shows a list of saved map items with shortcut rows for tracks, markers and photos, lets the user
 * check and delete items, and hands a chosen item back to the map as an activity result. onCreate
 * wires the views, and onResume rebuilds the adapter from getObjects. Checkbox callbacks fill
 * checkedItems, which drives the delete bar and the delete pass in onClick. Results from the
 * sub-searches come back through onActivityResult and are passed on to the parent activity when
 * one exists. When the launching intent carries SHOULDSHOWFOOTERKEY, a sync footer is added and
 * kept in step by a local broadcast receiver, which is unregistered in onDestroy.
 */
package it.brinotor.digitalSearch;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.CommonBase;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NavCategory;
import it.brinotor.common.NavItem;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.flurry.FlurryService;
import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.managers.LoginManager;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.quickInfo.QuickInfoAdapter;
import it.brinotor.resources.R;
import it.brinotor.uds.UdsManager;
import it.brinotor.widgets.TitleBarHandler;

import java.util.Vector;

public class FavouriteSearch extends TranslucentListActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * GeoItems ticked in the list. Entries are kept unique by dbId (see isItemChecked), and the
	 * list is emptied on every resume and after each delete.
	 */
	protected Vector<Object> checkedItems;

	/**
	 * Request codes passed to startActivityForResult when a category row opens its sub-search.
	 */
	public static final int MarkersSearchActivity = 1;
	public static final int RoutesSearchActivity = 2;
	public static final int TracksSearchActivity = 3;
	public static final int PhotosSearchActivity = 4;
	public static final String SHOULDSHOWFOOTERKEY = "shouldShowFooterKey";
	protected Button delButton;
	protected QuickInfoAdapter adapter;
	protected LinearLayout delLL;
	protected RelativeLayout outerRelLayout;
	/**
	 * Optional scale extra from the launching intent; when present it is passed on to the
	 * QuickInfoAdapter constructor.
	 */
	protected String scale;
	private ListView listView;
	private SharedPreferences mPreferences;
	private LocalBroadcastManager localBroadcastManager;
    private LoginManager loginManager;
    private View udsFooterView;

    private RelativeLayout invitationsRelLayout = null;
    private TextView mTitleInvitationTextView = null;
    private ImageView mImageInvitationImageView = null;
    private ImageButton mCloseInvitationImageButton = null;
	private ImageView mArrowImage = null;
    private TextView mPriceInvitationTextView = null;
    private Button mTryInvitationButton = null;
    private InAppBillingProduct mProduct = null;

    /**
     * This is the id of the whole invitation panel, not the try button, so a tap anywhere on the
     * panel reaches the product-details branch of onClick.
     */
    static final int TRY_INVITATION_BUTTON_ID = R.id.invitationsMainLayout;
    static final int CLOSE_INVITATION_BUTTON_ID = R.id.closeInvitationImageButton;

	/**
	 * Extra keys read by ProductDetailsActivity to pick the product to show.
	 */
	public static final String KEY_TYPE = "TYPE";
	public static final String KEY_STORE_ID = "STORE_ID";

	static final int DELETE_BUTTON_ID = R.id.deleteFavoritesButton;
	
    @Override
        public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
        	checkedItems = new Vector<Object>();
            // getLayout and getTitleID are protected hooks, so a subclass can change the layout
            // and title while keeping this flow.
            setContentView(getLayout());
            
            outerRelLayout = (RelativeLayout) findViewById(R.id.favoritesMain);
            TitleBarHandler handler = TitleBarHandler.createHandler(this);
            if(handler != null) {
				handler.setTitle(getTitleID());
				handler.setLeftButton(getBackButtonLabelID(), new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });
				handler.closeHandler();
			}
            listView = getListView();
            delLL = (LinearLayout) outerRelLayout.findViewById(R.id.deleteFavoritesLL);
            
            delButton = (Button) delLL.findViewById(R.id.deleteFavoritesButton);
            delButton.setOnClickListener(this);
            
            // The delete bar starts hidden and only appears once at least one item is checked.
            delLL.setVisibility(View.GONE);
            
            outerRelLayout.setGravity(Gravity.BOTTOM);
	        outerRelLayout.setVerticalGravity(Gravity.BOTTOM);
	        
	        mPreferences = getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", MODE_PRIVATE);

            Bundle b = getIntent().getExtras();
            if(b != null) {
            	scale = b.getString("scale");
            }

			final Intent currentIntent = getIntent();

			// The invitation panel is optional in the layout; every invitation step runs only if
			// it was found.
			invitationsRelLayout = (RelativeLayout) outerRelLayout.findViewById(R.id.invitationsMainLayout);
			if(invitationsRelLayout != null) {
				invitationsRelLayout.setGravity(Gravity.BOTTOM);
				invitationsRelLayout.setVerticalGravity(Gravity.BOTTOM);

				mImageInvitationImageView = (ImageView) invitationsRelLayout.findViewById(R.id.invitationImageView);
				mTitleInvitationTextView = (TextView) invitationsRelLayout.findViewById(R.id.productNameInvitationTextView);
				mCloseInvitationImageButton = (ImageButton) invitationsRelLayout.findViewById(R.id.closeInvitationImageButton);
				mArrowImage = (ImageView) invitationsRelLayout.findViewById(R.id.newDetailArrowInvitation);
				mPriceInvitationTextView = (TextView) invitationsRelLayout.findViewById(R.id.productPriceInvitationTextView);
				mTryInvitationButton = (Button) invitationsRelLayout.findViewById(R.id.tryProductButton);

				String clsName = currentIntent.getComponent().getClassName();
				// The exact class name is compared, so a subclass reusing this layout always hides
				// the invitation.
				if(clsName.equals(FavouriteSearch.class.getCanonicalName())) {
					setupInvitationData();
				}
				else {
					hideInvitation();
				}
			}

			 // The receiver is registered under the same condition that makes checkUDS build the
			 // footer, so onReceive runs only in instances that have one.
			 if(currentIntent.hasExtra(SHOULDSHOWFOOTERKEY)) {
		            localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		            IntentFilter loginFilter = new IntentFilter();
		            loginFilter.addAction("update_show");
		            localBroadcastManager.registerReceiver(loginReceiver,loginFilter);
	        }
            
    }

    /**
     * Picks the first product whose isENM is true and shows it with its price and icon only if it
     * has not been bought yet; otherwise the panel is hidden.
     */
    private void setupInvitationData() {
		// The separate try button stays hidden; the panel itself acts as the button.
		mTryInvitationButton.setVisibility(View.GONE);

		for (InAppBillingProduct prodItem : InAppProductsManager.getInstance().getAllNavProductsVector()) {
			if (prodItem.isENM()) {
				mProduct = prodItem;
				break;
			}
		}

		if(mProduct != null && !InAppProductsManager.getInstance().isProductPurchased(mProduct.getmStore_ID())) {
			mPriceInvitationTextView.setVisibility(View.VISIBLE);
			mArrowImage.setVisibility(View.VISIBLE);
			invitationsRelLayout.setVisibility(View.VISIBLE);

			String title = mProduct.getmProduct_Name();
			// The product name is put into the string resource's format slot, and the result is
			// rendered as HTML at the setText below.
			String sub_title = String.format(getString(R.string.get_chart_of), title);

			mPriceInvitationTextView.setText(mProduct.getmPrice());

			String iconPath = mProduct.getmIcon_Local_Path();

			mTitleInvitationTextView.setText(Html.fromHtml(sub_title));

			Bitmap logo = null;
			if(iconPath != null) {
				logo = BitmapFactory.decodeFile(iconPath);
			}
			// If there is no local icon path or decoding fails, the layout's default image is
			// kept.
			if(logo != null) {
				mImageInvitationImageView.setImageBitmap(logo);
			}

			invitationsRelLayout.setOnClickListener(this);

			mCloseInvitationImageButton.setOnClickListener(this);
		}
		else {
			hideInvitation();
		}
	}

    /**
     * Needs the invitation views from onCreate; it is only called when the panel was found.
     */
    private void hideInvitation() {
		mPriceInvitationTextView.setVisibility(View.GONE);
		mArrowImage.setVisibility(View.GONE);
		invitationsRelLayout.setVisibility(View.GONE);
	}

    protected int getBackButtonLabelID() {
        return R.string.map;
    }

    protected int getLayout() {
        return R.layout.favorite_search_layout;
    }
    
    protected int getTitleID() {
    	return R.string.archivemenu;
    }

    /**
     * super.onResume is reached only through this method, so a subclass that overrides it controls
     * whether the base resume runs.
     */
    protected void realOnResume() {
    	super.onResume();
    }

    /**
     * Builds a new adapter when forced or when none exists yet. Callers pass false just to make
     * sure adapter is set before calling getItem on it.
     */
    protected void initAdapter(Boolean forceAdapterInit) {
    	if (forceAdapterInit || adapter == null) {
    		if (scale!=null) {
    			adapter = new QuickInfoAdapter(getObjects(), true, this, this, scale);
        	} else {
        		adapter = new QuickInfoAdapter(getObjects(), true, this, this);	
        	}
    		setListAdapter(adapter); 
    		adapter.notifyDataSetChanged();
    	}
        		
    }
    
    @Override
    public void onResume() {
    	// Checked items are cleared because the adapter is about to be rebuilt with new objects,
    	// and stale selections would point at old rows.
    	realOnResume();
    	if(checkedItems != null) {
    		checkedItems.removeAllElements();
        }       
        hideDelButton();

        checkUDS();
        
	    initAdapter(true);
    }
    
    @Override 
    public void onConfigurationChanged(Configuration newConfig) {   	
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Loads every TYPE=4 row from the content provider, then puts the category rows at the top.
     */
    @SuppressWarnings("deprecation")
    protected Vector<GeoItems> getObjects() {
    	String[] columns = new String[]{"ICON_NAME",
	            "SUB_TYPE",
	            "TYPE",
	            "_id",
	            "NAME",
	            "X",
	            "Y",
	            "EXTENDED_INFOS",
		        "UUID",
				"MOD_DATE"};

	    Uri content = Uri.parse("content://it.brinotor.singleAppSkiEuropeHD.GeoItemsContentProvider");

	    Vector<GeoItems> v = new Vector<GeoItems>();

	    // Only rows with TYPE equal to 4 are loaded; the category rows added below make up the
	    // shortcuts.
	    String where = "TYPE=4";

	    Cursor cur = null;
	    try {
	    	cur = getContentResolver().query(content,
	    								columns,
	    				                where,
	    				                null,
	    				                null);
	    	
	    	// A null or empty cursor gives a list that holds only the category rows.
	    	if (cur != null) {
	    		if (cur.moveToFirst()){
		    		do {
		    			
		    			NavItem ic = Utils.buildNavItemFromCursor(this, cur);
		    			
		    			// Inserting at index 0 reverses cursor order: rows A, B, C end up as C, B,
		    			// A.
		    			v.add(0, ic); 
		    		} while(cur.moveToNext());
		    	}
	    	}
	    	
	    } finally {
	    	// Closing in finally releases the cursor even if building an item throws.
	    	if (cur != null) {
	    		cur.close();
	    	}
	    }
	    
	    // The routes category is built here but never added to v, so the list has three category
	    // rows.
	    NavCategory routes = new NavCategory(R.drawable.wp_col, getString(R.string.routes),"");
	    NavCategory tracks = new NavCategory(R.drawable.track_icon, getString(R.string.tracks),"");
	    NavCategory markers = new NavCategory(R.drawable.pin_new2, getString(R.string.markers),"");
	    NavCategory photos = new NavCategory(R.drawable.camera_white_, getString(R.string.photos),"");
	    
	    // Each insert goes to the front, so the final order is tracks (0), markers (1), photos
	    // (2), then the items. onListItemClick relies on these positions.
	    v.add(0, photos);
	    v.add(0, markers);
	    v.add(0, tracks);

    	return v;
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Only active cells respond. Positions 0 to 2 open a sub-search, and any other position is
    	// a saved item.
    	if (v instanceof QuickInfoAdapter.CellView && ((QuickInfoAdapter.CellView)v).isActive()) {
    		Intent i = null;
    		int what = -1;
    		switch (position) {
    		case 0:
                FlurryAgent.logEvent("Favorites - Tracks button pressed");
    			i = new Intent( this, SkiTracksSearch.class);
    			what = TracksSearchActivity;
    			break;
    		case 1:
                FlurryAgent.logEvent("Favorites - Markers button pressed");
    			i = new Intent( this, MarkersSearch.class);
    			what = MarkersSearchActivity;
    			break;
    		case 2:
                FlurryAgent.logEvent("Favorites - Photos button pressed");
    			i = new Intent( this, PhotosSearch.class);
    			what = PhotosSearchActivity;
    			break;
    		default:
    			break;
    		}
    		
    		if (i != null) {
		        startActivityForResult(i, what);
    		}
    		else {
    			// Ensures adapter is set before getItem is called on it.
    			initAdapter(false);
    			int x = ((GeoItems)adapter.getItem(position)).getX();
    			int y = ((GeoItems)adapter.getItem(position)).getY();
    			GeoItems tmp = (GeoItems)adapter.getItem(position);
    			String url = "";
    			NavItem item = (NavItem)adapter.getItem(position);
    			// An item with no URLs sends an empty string.
    			if (!item.getUrls().isEmpty()) {
    				url = (String) item.getUrls().get(0);
    			}
    			String cat = ((NavItem)adapter.getItem(position)).getCategory();
    			int catId = ((NavItem)adapter.getItem(position)).getCategoryId();
    			Bundle b = new Bundle();
    	        b.putString("cat", cat);
    	        b.putString("url", url);
    	        b.putInt("catId", catId);
    	    	b.putInt("X", x);
    	    	b.putInt("Y", y);
    	    	b.putInt("iconid", tmp.getIconId());
    	    	Bitmap icon = item.fetchAndGetBitmap();
    	    	b.putString("name", tmp.getName());
    	    	// The icon goes to a static holder instead of the bundle. Storing null clears any
    	    	// icon left over from an earlier selection.
    	    	if(icon != null){
    	    		CommonBase.setIconBitmap(icon);
    	    	}
    	    	else {
    	    		CommonBase.setIconBitmap(null);
    	    	}

    	    	Intent in = new Intent();
    			in.putExtras(b);
    			// Result code 3 is the same code that onActivityResult forwards from the
    			// sub-searches, so the caller handles direct picks and sub-search picks the same
    			// way.
    			getParentIfExists().setResult(3, in);
    			getParentIfExists().finish();
    		}
    	}
    }

    /**
     * When this activity is hosted inside another, results and finish go to the host so the whole
     * screen closes; otherwise they go to this activity.
     */
    private Activity getParentIfExists() {
		Activity parent = this.getParent(); 
    	return parent != null ? parent : this;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          super.onActivityResult(requestCode, resultCode, data);
          // Activity.RESULT_OK (-1) and RESULT_CANCELED (0) fail this test, so only the custom
          // positive codes below are handled. Codes not listed are ignored.
          if(resultCode > 0) {
        	  initAdapter(false);
        	  if(data != null) {
	        	  switch(resultCode){
	        	  //sub activity ended and sent to main map the "go to geoitem" intent..
	        	  case 3:
	        		  //close this activity and goes back to main map
	        		  // pass to calling activity or activity
	        		  getParentIfExists().setResult(resultCode, data);
	        		  getParentIfExists().finish();
	        		  break;
	        	  // The sub-activity sends only a list position, which is turned into coordinates
	        	  // from this activity's adapter. If the Position extra is missing, nothing is
	        	  // returned and the activity stays open.
	        	  case 4: //GetPhoto
	        		  if (data.hasExtra("Position")) {
	        			int position = data.getExtras().getInt("Position");
	        			GeoItems tmp = (GeoItems)adapter.getItem(position);
	        			Intent i = new Intent();
	        			Bundle b = new Bundle();
	        			b.putInt("X", tmp.getX());
	        			b.putInt("Y", tmp.getY());
	        			i.putExtras(b);
	        			getParentIfExists().setResult(4, i);
	        			getParentIfExists().finish();
	        		  }
	        			break;
	        	  case 7: // Go to map
	        		  			  		  
	        		  		getParentIfExists().setResult(resultCode, data);
	        				getParentIfExists().finish();
	        			
	        			break;
	        	  // This code is forwarded unchanged like 3, 5 and 7, and the parent finishes.
	        	  case 1225342: // Log In UDS
	        		  getParentIfExists().setResult(resultCode, data);
        			  getParentIfExists().finish();
	        		  break;
	        	  case 5: // Go to map to show a track details
  		  			getParentIfExists().setResult(resultCode, data);
  		  			getParentIfExists().finish();    			
	        		break; 
	          		  
	        	  }
        	  }
          }
    }
    
    @Override
    public void onCheckedChanged(android.widget.CompoundButton buttonView,
			boolean isChecked) {
    	// The row's GeoItems is carried in the checkbox tag. Checking adds it only if no entry
    	// with the same dbId exists, while unchecking removes it by object equality.
    	if(isChecked) {
    		GeoItems o = (GeoItems)buttonView.getTag();
    		if(!isItemChecked(o)) {
    			checkedItems.add(o);
    		}
    	}
    	else {
    		checkedItems.remove(buttonView.getTag());
    	}
    	
    	// The bar is shown on the first check and hidden again when the count drops to zero; other
    	// changes leave it as it is.
    	if (checkedItems.size()>0 && delLL.getVisibility() == View.GONE) {
    		showDelButton();	
    	} 
    	else if (checkedItems.size()==0) {
    		hideDelButton();
    	}
	}

    /**
     * Builds the sync footer once and adds it only if the list has no footer yet. On every call it
     * resets the checkbox from the saved state and sets a new click listener.
     */
    protected void checkUDS() {
        if (getIntent().hasExtra(SHOULDSHOWFOOTERKEY)) {
            if (udsFooterView == null) {
                //add the uds footer
                udsFooterView = getLayoutInflater().inflate(R.layout.uds_settings_information, null, false);
                if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(udsFooterView);
                }
            }

            final CheckBox syncBox = (CheckBox) udsFooterView.findViewById(R.id.syncCheckBox);
            // Only a stored UDS_STATE of 2 shows as checked; a missing value reads as 0 and shows
            // unchecked.
            switch (mPreferences.getInt("UDS_STATE", 0)) {
                case 2:
                    syncBox.setChecked(true);
                    break;
                default:
                    syncBox.setChecked(false);
                    break;
            }
            syncBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // LoginManager is created on first use; the receiver sets it to null so the
                    // next tap makes a new one.
                    if(loginManager == null) {
                        loginManager = new LoginManager(FavouriteSearch.this);
                    }
                    loginManager.checkForLogin(syncBox.isChecked());
                }
            });
        }
    }

    protected void hideDelButton() {
    	delLL.setVisibility(View.GONE);
    	listView.invalidate();
    }
    
    private void showDelButton() {
    	delLL.setVisibility(View.VISIBLE);
		listView.invalidate();
    }

	@Override
	public void onClick(View v) {
		// Ensures adapter exists before the delete branch removes rows from it.
		initAdapter(false);

		switch(v.getId()) {
			case DELETE_BUTTON_ID:
				for(int i = 0; i < checkedItems.size(); i++) {
	    			GeoItems checkedItem = (GeoItems)checkedItems.elementAt(i);

	    			// The row leaves the adapter before the database delete is tried, so a failed
	    			// delete still removes it from the list until the next resume rebuilds it.
	    			adapter.removeItemWithId(checkedItem.dbId);

	    			if(checkedItem.getName().equals(getString(R.string.markers))) {
						// These casts depend on the item's name matching a category label, and
						// they leave checkedItem as the same object.
						checkedItem = (GeoIcon) checkedItem;
					}
					if(checkedItem.getName().equals(getString(R.string.routes))) {
						checkedItem = (Route) checkedItem;
					}
					if(checkedItem.getName().equals(getString(R.string.photos))) {
						checkedItem = (GeoPhoto) checkedItem;
					}
					if(checkedItem.getName().equals(getString(R.string.tracks))) {
						checkedItem = (TrackItem) checkedItem;
					}

					if (checkedItem.removeFromDb(this)) {
						// object type 3 is a track: its files on disk go too
						if (UdsManager.getObjType(checkedItem) == 3) {
							// Track files are looked up by the navtrack prefix plus the item's
							// dbId under the application's root folder.
							String rootPath = ApplicationCommonPaths.rootPath;
							rootPath = rootPath + "/NavSkiEUFree/";
							Utils.deleteAllFilesWithUUID(rootPath, "navtrack" + checkedItem.dbId);
						}
					}
	    		}
				// Reset the list of checked items
	    		checkedItems.removeAllElements();

	    		adapter.notifyDataSetChanged();

	    		hideDelButton();
			break;

			case TRY_INVITATION_BUTTON_ID:
				if(mProduct != null) {
					FlurryService.logProductEvent(FlurryService.ProductListType.HORIZONTAL, mProduct.getmProductInternalType(), 0);

					// The Flurry product event is logged for every product, and an extra named
					// event is logged only when the product name is npl.
					if (mProduct.getmProduct_Name().equals("npl")) {
						FlurryAgent.logEvent("Upgrades And Apps Brinotor Plus");
					}
					Intent intent = new Intent(this, ProductDetailsActivity.class);
					intent.putExtra(KEY_TYPE, mProduct.getmProductInternalType());
					intent.putExtra(KEY_STORE_ID, mProduct.getmStore_ID());
					startActivityForResult(intent, CommonBase.PRODUCT_DETAILS_ACTIVITY);
				}
				break;

			// Closing hides the panel only for this screen; setupInvitationData shows it again the
			// next time the activity is created.
			case CLOSE_INVITATION_BUTTON_ID:
				hideInvitation();
				break;
		}
	}

	/**
	 * Matches by dbId, not by object identity, so two GeoItems objects for the same database row
	 * count as one.
	 */
	public boolean isItemChecked(GeoItems item) {
		boolean found = false;
		for(int i = 0; i < checkedItems.size(); i++) {
			GeoItems checkedItem = (GeoItems)checkedItems.elementAt(i);
			if(item.dbId == checkedItem.dbId) {
				found = true;
				break;
			}
		}
		return found;
	}

    /**
     * Listens for update_show. If shouldEnableCheckbox is present, its value (false when
     * unreadable) is copied to the footer checkbox. Otherwise the footer is refreshed from
     * preferences and the LoginManager is dropped.
     */
    final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if (action != null && action.equals("update_show")) {
					if(intent.hasExtra("shouldEnableCheckbox")) {
						boolean isCheckboxEnabled = intent.getBooleanExtra("shouldEnableCheckbox", false);
						CheckBox syncBox = (CheckBox) udsFooterView.findViewById(R.id.syncCheckBox);
						syncBox.setChecked(isCheckboxEnabled);
					} else {
						checkUDS();
						loginManager = null;
					}
				}
			}
		}
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // localBroadcastManager is set only when the receiver was registered, so this null check
        // keeps an unregistered receiver from being removed.
        if(localBroadcastManager != null){
            localBroadcastManager.unregisterReceiver(loginReceiver);
        }
        // Pending login requests are stopped so they cannot call back into a destroyed activity.
        if(loginManager != null) {
            loginManager.stopAllRequests();
            loginManager = null;
        }
    }
}
