/*
 * Shows the current speed in a label made of a whole-number view, a tenths view and a unit view
 * inside one LinearLayout. setSpeedLabel must supply that layout first and resets the label to 0.
 * On each speed sample, updateSpeed then fills the label or takes the hide branch. The three
 * TextViews are looked up once and cached in fields.
 */
package it.brinotor.map;

import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.enm.EditRouteController;
import it.brinotor.enm.RouteNavigationConsoleView;
import it.brinotor.resources.R;
import it.brinotor.route.RouteManager;
import it.brinotor.settings.SettingsData;

import java.util.Locale;

public class NOverlaySpeedMgr {

	private TextView bigNumber;
	private TextView littleNumber;
	private TextView speedUnit;
	private LinearLayout speedText;
	private boolean mShowSpeed;
	
	public void updateSpeed(float speed, boolean routeInConsole, EditRouteController mEditRouteController, RouteNavigationConsoleView mRouteNavigationConsole, boolean isMainScreen, SettingsData settings) {

		final boolean showSpeed = mShowSpeed;
		if (speedText != null) {			
			final boolean consoleActive = routeInConsole;
			final boolean isNotInEditRouteMode = !(RouteManager.hasRoute() && RouteManager.getRoute().isInEditMode());
			// Speed is in m/s, and only values strictly between 0.56 and 97 are shown.
			final boolean speedInDisplayLimit = speed > 0.56/*2 km/h*/ && speed < 97/*350km/h**/;
			if (showSpeed && speedInDisplayLimit && !consoleActive && isMainScreen && isNotInEditRouteMode)
			{
				float speedCvt;
				// Units 2 and 3 use the Utils factors, and any other value multiplies by 3.6,
				// giving km/h.
				switch (settings.distanceUnits) {
				
					//the speed is expressed in m/s
					case 2:
						speedCvt = (float) (speed * Utils.MStoNM);
						break;
					case 3:							
						speedCvt = (float) (speed * Utils.MStoMI);
						break;
					default:							
						speedCvt = (float) (speed * 3.6);
						break;
				}//End of switch

				// Locale.US keeps a dot as the separator so the split works, e.g. 12.345 formats
				// to 12.3 and splits into 12 and 3. Any missing part stays 0.
				String speedString = String.format(Locale.US,"%3.1f",speedCvt);
				String[] speedComponent = speedString.split("\\.");
				int componentSize = speedComponent.length;
				String bigNumber = "0";
				String littleNumber = "0";
			
				if (componentSize >= 1)
					bigNumber = speedComponent[0];
				if (componentSize >= 2)
					littleNumber = speedComponent[1];

				if (this.bigNumber == null)
					this.bigNumber = (TextView)speedText.findViewById(R.id.bignumber); 
				this.bigNumber.setText(bigNumber);
				
				if (this.littleNumber == null)
					this.littleNumber = (TextView)speedText.findViewById(R.id.littlenumber);
				this.littleNumber.setText(littleNumber);
				
				if (speedUnit == null)
					speedUnit = (TextView)speedText.findViewById(R.id.speedunit);
				
				speedUnit.setText(settings.getSpeedUnits());
				
				
			}
			else
			{
				this.hideSpeedText();
			}

		}
	}
	
	public void refreshSkiSpeedUnit(){
	// A new SettingsData is built from a fixed name on each call. If the unit view is not yet
	// cached, speedText must already be set.
	SettingsData settings = new SettingsData("NavSkiEUFree");	
	if(speedUnit == null)
		speedUnit = (TextView)speedText.findViewById(R.id.speedunit);
	if(speedUnit != null)
	speedUnit.setText(settings.getSpeedUnits());
	}
	
	public void hideSpeedText(){
	}

	public void setSpeedLabel(LinearLayout speedText, boolean showSpeed)
	{
		this.speedText = speedText;
		mShowSpeed=showSpeed;
		initSpeedLabel();
	}
	
	/**
	 * Unlike updateSpeed, this method reads the unit text from the shared
	 * SettingsData.getInstance(null).
	 */
	protected void initSpeedLabel() {
		if(speedText != null){
			String bigNumber = "0";
			String littleNumber = "0";
			
			SettingsData settings = SettingsData.getInstance(null);
			
			if (this.bigNumber == null)
				this.bigNumber = (TextView)speedText.findViewById(R.id.bignumber); 
			this.bigNumber.setText(bigNumber);			
			
			if (this.littleNumber == null)
				this.littleNumber = (TextView)speedText.findViewById(R.id.littlenumber);
			this.littleNumber.setText(littleNumber);

			if (speedUnit == null)
				speedUnit = (TextView)speedText.findViewById(R.id.speedunit);
			speedUnit.setText(settings.getSpeedUnits());
		}
	}
}
