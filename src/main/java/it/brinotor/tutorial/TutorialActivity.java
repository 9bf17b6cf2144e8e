package it.brinotor.tutorial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.navinapp.SeeAllListActivity;
import it.brinotor.resources.R;

/**
 * Missing class, written from its callers (CommonBase search button without a purchased product):
 * shown in place of the search, it tells that searching needs a resort map and offers the maps to
 * buy. Its panel is sized from the screen ("WIDTH", "HEIGHT"); a tap outside the buttons closes it.
 */
public class TutorialActivity extends Activity implements View.OnClickListener {

	private Button buy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		int width = getIntent().getIntExtra("WIDTH", getResources().getDisplayMetrics().widthPixels);
		int pad = width / 12;

		LinearLayout panel = new LinearLayout(this);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER);
		panel.setBackgroundColor(0xE0000000);
		panel.setPadding(pad, pad, pad, pad);
		TextView text = new TextView(this);
		text.setTextColor(Color.WHITE);
		text.setTextSize(18);
		text.setGravity(Gravity.CENTER);
		text.setText(R.string.tutorial_search);
		panel.addView(text);
		buy = new Button(this);
		buy.setText(R.string.tutorial_buy_brinotor_plus);
		buy.setOnClickListener(this);
		panel.addView(buy);
		panel.setOnClickListener(this);
		setContentView(panel);
	}

	@Override
	public void onClick(View v) {
		if (v == buy) {
			Intent intent = new Intent(this, SeeAllListActivity.class);
			intent.putExtra("TYPE", "CHART");
			intent.putExtra("LINE", 0);
			intent.putExtra("UPPER_BUTTON", 0);
			startActivity(intent);
		}
		finish();
	}
}
