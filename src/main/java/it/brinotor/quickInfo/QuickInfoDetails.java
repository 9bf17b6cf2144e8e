package it.brinotor.quickInfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.brinotor.BrinotorApplication;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

/**
 * Missing class, written from its callers (NOverlayView balloon): the details of a place of the
 * map: its icon (the bitmap set with setIconBitmap, else "iconId"), "name", "category" and the
 * engine's detailed infos ("detInfos", one per url). It can add the place to the favourites
 * (result 1) or navigate to it (result 4 with X and Y). User content ("url" the engine knows as
 * such) can be edited (41, its JSON "data"), moved (42), deleted (44) or restored (45).
 */
public class QuickInfoDetails extends Activity implements View.OnClickListener {

	/** The icon of the place shown next; handed over outside the Intent. */
	private static Bitmap iconBitmap;

	public static void setIconBitmap(Bitmap icon) {
		iconBitmap = icon;
	}

	private Button favourite;
	private Button navigate;
	private Button edit, move, delete, undelete;
	private EditText data;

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

		// user content (the engine knows the url: 1 live, 0 deleted) is edited, moved, deleted or restored
		String url = b.getString("url");
		int ugc = url == null ? -1 : BrinotorApplication.getAppConfig().getNavManager().ugcStatus(url);
		if (ugc == 1) {
			data = new EditText(this);
			data.setText(NavManager.syncUgcGetInfosForURL(url));
			layout.addView(data);
			edit = button(layout, R.string.ugc_edit);
			move = button(layout, R.string.ugc_move);
			delete = button(layout, R.string.del);
		} else if (ugc == 0) {
			undelete = button(layout, R.string.ugc_undelete);
		}

		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);
	}

	private Button button(LinearLayout layout, int text) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(this);
		layout.addView(button);
		return button;
	}

	@Override
	public void onClick(View v) {
		Bundle b = getIntent().getExtras();
		Intent data = new Intent();
		data.putExtra("url", b.getString("url"));
		if (v == favourite) {
			setResult(1, data);
		} else if (v == edit) {
			data.putExtra("x", b.getInt("x"));
			data.putExtra("y", b.getInt("y"));
			data.putExtra("data", this.data.getText().toString());
			setResult(41, data);
		} else if (v == move) {
			data.putExtra("CoordX", b.getInt("x"));
			data.putExtra("CoordY", b.getInt("y"));
			data.putExtra("title", b.getString("name"));
			setResult(42, data);
		} else if (v == delete || v == undelete) {
			data.putExtra("blink", true);
			data.putExtra("blinkX", b.getInt("x"));
			data.putExtra("blinkY", b.getInt("y"));
			setResult(v == delete ? 44 : 45, data);
		} else {
			data.putExtra("X", b.getInt("x"));
			data.putExtra("Y", b.getInt("y"));
			setResult(4, data);
		}
		finish();
	}
}
