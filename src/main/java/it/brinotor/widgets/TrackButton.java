/*
 * A track button with four looks: NORMAL, SELECTED, ACTIVE and PAUSED. setTrackState is where the
 * state changes: it resets icon and padding, then sets the label, the background and, for SELECTED
 * and ACTIVE, a red light icon centred with the text. setSelected and isSelected are mapped onto
 * these states instead of the View's own selected flag.
 */
package it.brinotor.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import it.brinotor.resources.R;

public class TrackButton extends HelveticaButton {

	public static final int NORMAL = 0;
	public static final int SELECTED = 1;
	public static final int ACTIVE = 2;
	public static final int PAUSED = 3;

	/**
	 * Starts at -1, outside all four states, so the constructors' first setTrackState(NORMAL)
	 * passes the change check and applies the look.
	 */
	private int state = -1;

	public TrackButton(Context context) {
		super(context);
		setTrackState(NORMAL);
	}

	public TrackButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTrackState(NORMAL);
	}

	public TrackButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTrackState(NORMAL);
	}

	public int getRouteState() {
		return state;
	}

	@Override
	public boolean isSelected() {
		// ACTIVE counts as selected too.
		return state == SELECTED || state == ACTIVE;
	}

	@Override
	public void setSelected(boolean selected) {
		// setSelected(false) sends an ACTIVE or PAUSED button back to NORMAL; super.setSelected is
		// not called.
		if (selected) {
			setTrackState(SELECTED);
		} else {
			setTrackState(NORMAL);
		}
	}

	public boolean isActive() {
		return state == ACTIVE;
	}

	public int getState() {
		return state;
	}
	
	public void setTrackState(int newstate) {
		// Repeating the current state does nothing, so no resources are reloaded.
		if (state != newstate) {
			state = newstate;
			resetButton();
			switch (newstate) {
			case NORMAL:
				setBackgroundResource(R.drawable.ui_track_button);
				setText(R.string.mainmenu_trackstart);
				break;
			case SELECTED:
				// The label is set before setRedLightIconOn because the centring measures the
				// current text.
				setText(R.string.mainmenu_trackstart);
				setBackgroundResource(R.drawable.ui_track_button_on);
				setRedLightIconOn();
				break;
			case ACTIVE:
				setText(R.string.mainmenu_trackstop);
				setBackgroundResource(R.drawable.ui_track_button_on_active);
				setRedLightIconOn();
				break;
			// PAUSED changes only the label: resetButton has already removed the icon, and the
			// previous background stays.
			case PAUSED:
                setText(R.string.ski_resume);
				break;
			}
		}
	}
	
	private void resetButton() {
        this.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		this.setGravity(Gravity.CENTER);		
		int horizontalPadding = this.getResources().getDimensionPixelSize(R.dimen.default_mainscreen_menu_button_padding);
		this.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, horizontalPadding);
	}
	
    private void setRedLightIconOn() {
        Drawable redLightIcon = this.getResources().getDrawable(R.drawable.ui_track_ski_red_light_icon);
        this.setCompoundDrawablesWithIntrinsicBounds(redLightIcon, null, null, null);
        
        int iconTextPadding = this.getResources().getDimensionPixelSize(R.dimen.ski_track_icon_text_padding);
        this.setCompoundDrawablePadding(iconTextPadding);
        
        centerIconWithTextInButton(this, redLightIcon, iconTextPadding);
    }
    
    private void centerIconWithTextInButton(Button button, Drawable icon, int iconTextPadding) {
        int trackButtonSize = this.getResources().getDimensionPixelSize(R.dimen.mainscreen_menu_track_width);
        float textWidth = button.getPaint().measureText(button.getText().toString());       
        // The left padding centres icon, gap and text as one block. For example, a 300 px button
        // with a 24 px icon, an 8 px gap and 120 px of text gives (300 - 152) / 2 = 74 px.
        int horizontalPadding = (trackButtonSize - (icon.getIntrinsicWidth() + iconTextPadding + (int) textWidth)) / 2;
        
        button.setPadding(horizontalPadding, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        // Left gravity makes the computed padding, not the gravity, do the centring.
        this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }
}
