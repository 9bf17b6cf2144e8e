/*
 * Builds its screen in code from the launching extras: a downscaled picture, the date, an editable
 * name and description, and save and delete buttons. Either button reloads the photo from the
 * database by dbId instead of using the extras, reports the outcome to the caller through the
 * result code, then finishes. When the stored item is not a photo, the screen closes with no
 * result set.
 */
package it.brinotor.photoManagement;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;

import it.brinotor.common.GeoItems;
import it.brinotor.common.Utils;
import it.brinotor.resources.R;

/**
 * Missing class, written from its callers (NOverlayView photo balloon, PhotosSearch): one stored
 * photo ("dbId"): the picture ("path" + ".jpg"), its date, and its name and description, which can
 * be edited and saved (result 21, "markerId"); the photo can also be deleted with its files
 * (result 20, "MarkerId").
 */
public class PhotoActivity extends Activity implements View.OnClickListener {

	private EditText name;
	private EditText descr;
	private Button save;
	private Button delete;
	private int dbId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		dbId = b.getInt("dbId", -1);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		ImageView image = new ImageView(this);
		image.setAdjustViewBounds(true);
		String path = b.getString("path");
		if (path != null) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Decoding at a quarter of width and height (1/16 of the pixels) keeps a full photo's
			// bitmap small; if the .jpg cannot be decoded, the thumbnail is tried at full size.
			o.inSampleSize = 4;
			Bitmap bmp = BitmapFactory.decodeFile(path + ".jpg", o);
			if (bmp == null)
				bmp = BitmapFactory.decodeFile(path + "_small.jpg");
			if (bmp != null)
				image.setImageBitmap(bmp);
		}
		layout.addView(image);

		TextView date = new TextView(this);
		date.setText(b.getString("Date"));
		layout.addView(date);
		name = new EditText(this);
		name.setText(b.getString("Name"));
		layout.addView(name);
		descr = new EditText(this);
		descr.setText(b.getString("descr"));
		layout.addView(descr);
		save = new Button(this);
		save.setText(R.string.save);
		save.setOnClickListener(this);
		layout.addView(save);
		delete = new Button(this);
		delete.setText(R.string.del);
		delete.setOnClickListener(this);
		layout.addView(delete);

		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);
	}

	@Override
	public void onClick(View v) {
		GeoItems item = Utils.buildGenericItemFromId(this, dbId);
		if (!(item instanceof GeoPhoto)) {
			finish();
			return;
		}
		GeoPhoto photo = (GeoPhoto) item;
		Intent data = new Intent();
		if (v == save) {
			photo.setName(name.getText().toString());
			// Uses the same extras key that GeoPhoto reads as its description.
			photo.setExtras("desc", descr.getText().toString());
			if (photo.commitOnDb(this)) {
				data.putExtra("markerId", photo.dbId);
				setResult(21, data);
			}
		} else {
			String path = photo.getPhotoPath();
			// Files are removed only once the database row is gone, so a failed delete leaves the
			// photo and its pictures in place.
			if (photo.removeFromDb(this)) {
				if (path != null && path.length() > 0) {
					new File(path + ".jpg").delete();
					new File(path + "_small.jpg").delete();
				}
				data.putExtra("MarkerId", dbId);
				setResult(20, data);
			}
		}
		// Reached on every branch, so a failed save or delete closes the screen with no result set
		// by this click.
		finish();
	}
}
