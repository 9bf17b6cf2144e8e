/*
 * The products list and the row texts are filled side by side in one loop, so a row's position
 * indexes its product directly. When the catalogue is empty at start it is asked from the server,
 * and any answer, loaded or not, triggers another fill. A product page's result that is not
 * cancelled is passed on to this list's caller and the list closes; a cancelled page leaves the
 * list open.
 */
package it.brinotor.navinapp;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.CommonBase;
import it.brinotor.resources.R;

import java.util.Vector;

/**
 * The shop (request 1010): the products of the catalogue, all of them or those of one type (extra
 * TYPE), each with its price. A product opens its page (request 1020); a page's result is handed
 * back to the caller.
 */
public class ProductListActivity extends ListActivity {

	protected Vector<InAppBillingProduct> products = new Vector<InAppBillingProduct>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.products_title);
		TextView empty = new TextView(this);
		empty.setText(R.string.products_none);
		((android.view.ViewGroup) getListView().getParent()).addView(empty);
		getListView().setEmptyView(empty);
		fill();
		InAppProductsManager manager = InAppProductsManager.getInstance();
		if (manager != null && products.isEmpty()) {
			// The Handler is made on the UI thread, so fill runs there even though loading happens
			// on a worker thread.
			manager.GetProducts(this, true, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// A list closed while loading is not refilled.
					if (!isFinishing())
						fill();
				}
			});
		}
	}

	/** The type of product shown, or null for all. */
	protected String productType() {
		return getIntent().getStringExtra("TYPE");
	}

	private void fill() {
		// Cleared every time so products stays the same length and order as rows.
		products.clear();
		InAppProductsManager manager = InAppProductsManager.getInstance();
		String type = productType();
		Vector<String> rows = new Vector<String>();
		if (manager != null) {
			for (InAppBillingProduct p : manager.getAllNavProductsVector()) {
				// Placeholder entries are always hidden; the type check ignores case, and a null
				// type keeps every real product.
				if (p.ismFake() || (type != null && !type.equalsIgnoreCase(p.getmProductInternalType())))
					continue;
				products.add(p);
				rows.add(p.getmProduct_Name() + "  " + (manager.isProductPurchased(p.getmStore_ID())
						? getString(R.string.product_purchased) : p.getmPrice()));
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		int line = getIntent().getIntExtra("LINE", 0);
		// LINE is only used when it is a real row above the first; 0 or a value past the end
		// leaves the list at the top.
		if (line > 0 && line < rows.size())
			getListView().setSelection(line);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		InAppBillingProduct p = products.get(position);
		Intent intent = new Intent(this, ProductDetailsActivity.class);
		intent.putExtra("STORE_ID", p.getmStore_ID());
		intent.putExtra("TYPE", p.getmProductInternalType());
		startActivityForResult(intent, CommonBase.PRODUCT_DETAILS_ACTIVITY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result but a cancel closes the shop with the same code and data, so the caller sees
		// what the product page returned.
		if (resultCode != RESULT_CANCELED) {
			setResult(resultCode, data);
			finish();
		}
	}
}
