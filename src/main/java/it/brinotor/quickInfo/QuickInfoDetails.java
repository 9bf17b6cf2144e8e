package it.brinotor.quickInfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.brinotor.resources.R;

/**
 * Missing class, written from its callers (NOverlayView balloon): the details of a place of the
 * map: its icon (the bitmap set with setIconBitmap, else "iconId"), "name", "category" and the
 * engine's detailed infos ("detInfos", one per url). It can add the place to the favourites
 * (result 1) or navigate to it (result 4 with X and Y).
 */
public class QuickInfoDetails extends Activity implements View.OnClickListener {

	/** The icon of the place shown next; handed over outside the Intent. */
	private static Bitmap iconBitmap;

	public static void setIconBitmap(Bitmap icon) {
		iconBitmap = icon;
	}

	private Button favourite;
	private Button navigate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);

		ImageView icon = new ImageView(this);
		if (iconBitmap != null && !iconBitmap.isRecycled())
			icon.setImageBitmap(iconBitmap);
		else if (b.getInt("iconId", -1) > 0)
			icon.setImageResource(b.getInt("iconId"));
		layout.addView(icon);

		TextView name = new TextView(this);
		name.setTextSize(20);
		name.setText(b.getString("name"));
		layout.addView(name);

		TextView category = new TextView(this);
		category.setText(b.getString("category"));
		layout.addView(category);

		String[] infos = b.getStringArray("detInfos");
		if (infos != null)
			for (String info : infos) {
				if (info == null || info.length() == 0)
					continue;
				TextView t = new TextView(this);
				t.setPadding(0, pad, 0, 0);
				t.setText(info.replace(":::", "\n").replace("|", "\n"));
				layout.addView(t);
			}

		favourite = new Button(this);
		favourite.setText(R.string.qi_add_favourite);
		favourite.setOnClickListener(this);
		layout.addView(favourite);
		navigate = new Button(this);
		navigate.setText(R.string.qi_navigate);
		navigate.setOnClickListener(this);
		layout.addView(navigate);

		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);
	}

	@Override
	public void onClick(View v) {
		Bundle b = getIntent().getExtras();
		Intent data = new Intent();
		if (v == favourite) {
			setResult(1, data);
		} else {
			data.putExtra("X", b.getInt("x"));
			data.putExtra("Y", b.getInt("y"));
			setResult(4, data);
		}
		finish();
	}
}
