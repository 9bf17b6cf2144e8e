package it.brinotor.invitation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import it.brinotor.CommonBase;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.navinapp.SeeAllListActivity;
import it.brinotor.resources.R;

/**
 * Missing class, written from its callers (NMainView): a bar on the map that invites the user to
 * buy the map product of the area shown (name and price; a tap opens the product's details), or,
 * built without a product, to see all the products of the area. The close button asks the
 * listener to remove the bar.
 */
public class InvitationView implements View.OnClickListener {

	/** Told when the user closes an invitation. */
	public interface OnInvitationClickListener {
		void onRemoveInvitation(InvitationView invitation, View viewToRemove);
	}

	private final Activity activity;
	private final OnInvitationClickListener listener;
	private InAppBillingProduct mProduct;
	private int mProductIndex = -1;
	private final LinearLayout view;
	private final TextView title;
	private final TextView price;
	private final Button close;

	/** The "see all products" invitation. */
	public InvitationView(Activity activity, OnInvitationClickListener listener) {
		this.activity = activity;
		this.listener = listener;
		view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.HORIZONTAL);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setBackgroundColor(0xE0202020);
		int pad = (int) (6 * activity.getResources().getDisplayMetrics().density);
		view.setPadding(pad, pad, pad, pad);
		title = new TextView(activity);
		title.setTextColor(Color.WHITE);
		view.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		price = new TextView(activity);
		price.setTextColor(Color.YELLOW);
		price.setPadding(pad, 0, pad, 0);
		view.addView(price);
		close = new Button(activity);
		close.setText("X");
		close.setOnClickListener(this);
		view.addView(close);
		view.setOnClickListener(this);
		setupInvitationData();
	}

	/** The invitation to buy one product, the productIndex-th of the area. */
	public InvitationView(Activity activity, OnInvitationClickListener listener, InAppBillingProduct product,
			int productIndex) {
		this(activity, listener);
		mProduct = product;
		mProductIndex = productIndex;
		setupInvitationData();
	}

	public View getView() {
		return view;
	}

	public void setmProduct(InAppBillingProduct product) {
		mProduct = product;
	}

	public void setmProductIndex(int productIndex) {
		mProductIndex = productIndex;
	}

	/** Shows the "see all" text (the invitation without a product). */
	public void setupSeeAllRowInvitationData() {
		title.setText(R.string.invitation_see_all);
		price.setVisibility(View.GONE);
	}

	/** Shows the current product, or the "see all" text without one. */
	public void setupInvitationData() {
		if (mProduct == null) {
			setupSeeAllRowInvitationData();
		} else {
			title.setText(Html.fromHtml(String.format(activity.getString(R.string.get_chart_of),
					mProduct.getmProduct_Name())));
			price.setText(mProduct.getmPrice());
			price.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == close) {
			listener.onRemoveInvitation(this, view);
			return;
		}
		Intent intent;
		if (mProduct == null) {
			intent = new Intent(activity, SeeAllListActivity.class);
			intent.putExtra("TYPE", "CHART");
			intent.putExtra("LINE", 0);
			intent.putExtra("UPPER_BUTTON", 0);
			FlurryAgent.logEvent("Map Invitation - See all pressed");
			activity.startActivityForResult(intent, 1010);
		} else {
			intent = new Intent(activity, ProductDetailsActivity.class);
			intent.putExtra("TYPE", mProduct.getmProductInternalType());
			intent.putExtra("STORE_ID", mProduct.getmStore_ID());
			FlurryAgent.logEvent("Map Invitation - Product " + mProductIndex + " pressed");
			activity.startActivityForResult(intent, CommonBase.PRODUCT_DETAILS_ACTIVITY);
		}
	}
}
