package it.brinotor.digitalSearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import it.brinotor.common.NavLatLon;
import it.brinotor.resources.R;

/**
 * Missing class, written from its callers (SearchActivityGroup, CommonBase.moveToLatLon): entry of
 * a latitude and longitude in decimal degrees. A valid pair is returned with result code 6 and the
 * extra "location" (NavLatLon text); a value that is not a number or lies outside -90..90 /
 * -180..180 is refused with an error and the screen stays open.
 */
public class LatLongActivity extends Activity implements View.OnClickListener {

	private EditText latitude;
	private EditText longitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.latlong_title);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		latitude = newField(R.string.latitude);
		longitude = newField(R.string.longitude);
		layout.addView(latitude);
		layout.addView(longitude);
		Button ok = new Button(this);
		ok.setText(R.string.ok);
		ok.setOnClickListener(this);
		layout.addView(ok);
		setContentView(layout);
	}

	private EditText newField(int hint) {
		EditText field = new EditText(this);
		field.setHint(hint);
		field.setSingleLine(true);
		field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_NUMBER_FLAG_SIGNED);
		return field;
	}

	/** The pair entered, or null when either value is missing, not a number or out of range. */
	static NavLatLon parse(String lat, String lon) {
		try {
			double la = Double.parseDouble(lat.trim().replace(',', '.'));
			double lo = Double.parseDouble(lon.trim().replace(',', '.'));
			if (la < -90 || la > 90 || lo < -180 || lo > 180)
				return null;
			return new NavLatLon(la, lo);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		NavLatLon position = parse(latitude.getText().toString(), longitude.getText().toString());
		if (position == null) {
			new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.latlong_invalid)
					.setPositiveButton(R.string.ok, null).show();
			return;
		}
		Intent data = new Intent();
		data.putExtra("location", position.toString());
		setResult(6, data);
		finish();
	}
}
