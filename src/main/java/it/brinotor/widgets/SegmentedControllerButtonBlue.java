/*
 * A segmented-control button that draws itself with the myinfo left, centre or right images and
 * white text. The XML constructor stores the segment position in mBackgroundType and sizes the
 * text from android:textSize. setBackground turns that position into a state list of checked,
 * pressed and normal images.
 */
package it.brinotor.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import it.brinotor.resources.R;

public class SegmentedControllerButtonBlue extends SegmentControllerButton {

    /**
     * Without attributes, the inherited mBackgroundType and the default initItem text size are
     * used.
     */
    public SegmentedControllerButtonBlue(Context context) {
        super(context);
        initItem();
        
        setTextColor(Color.WHITE);
    }

    public SegmentedControllerButtonBlue(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentControllerButton, 0, 0);
        // Index 0 is the first attribute of the SegmentControllerButton styleable. The default 0
        // selects the centre images; setBackground also handles -1 (left) and 1 (right).
        mBackgroundType = a.getInt(0, 0);
        a.recycle();
        
        // set text size basing on what is provided in the xml definition
        String textSize = null;
        if (attrs != null) {
        	textSize = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textSize");
        }
        if (textSize == null) {
        	initItem();
        } else {
        	float size;
        	// Returns 0 when the value is a literal rather than a resource reference, which
        	// selects the parsing branch below.
        	int textSizeRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "textSize", 0);
        	if (textSizeRes != 0) {
        		// A dimension resource reference: take its number, dropping the unit.
        		TypedValue value = new TypedValue();
        		context.getResources().getValue(textSizeRes, value, true);
        		// complexToFloat returns the number alone, so a dimen of 18sp yields 18 whatever
        		// its unit.
        		size = TypedValue.complexToFloat(value.data);
        	} else {
        		// Strips every character that is not a digit or dot, e.g. "14.5sp" becomes 14.5;
        		// the unit is dropped here too.
        		size = Float.parseFloat(textSize.replaceAll("[^\\d\\.]+", ""));
        	}
        	initItem(size);
        }
        
        setTextColor(Color.WHITE);
    }
    

    @Override
    protected void setBackground() {  
        Drawable checkedButton = null;
        Drawable pressedButton = null;
        Drawable normalButton = null;
        
        Resources res = getResources();
        StateListDrawable drawable = new StateListDrawable(); 
        
        // Any value other than -1, 0 or 1 leaves all three drawables null.
        switch (mBackgroundType) {
        	case -1:
        		normalButton = res.getDrawable(R.drawable.myinfo_btn_left);
        		pressedButton = res.getDrawable(R.drawable.myinfo_btn_pressed_left);
        		checkedButton = res.getDrawable(R.drawable.myinfo_btn_hover_left);
    			break;
        	case 0:
        		normalButton = res.getDrawable(R.drawable.myinfo_btn_center);
        		pressedButton = res.getDrawable(R.drawable.myinfo_btn_pressed_center);
        		checkedButton = res.getDrawable(R.drawable.myinfo_btn_hover_center);
    			break;
    		case 1:
        		normalButton = res.getDrawable(R.drawable.myinfo_btn_right);
        		pressedButton = res.getDrawable(R.drawable.myinfo_btn_pressed_right);
        		checkedButton = res.getDrawable(R.drawable.myinfo_btn_hover_right);
    			break;
        }
        
        //StateListDrawable catches the first state it finds that is true
        drawable.addState(new int[] { android.R.attr.state_checked }, checkedButton);
        // Pressed comes after checked, so a checked button keeps its checked image while pressed.
        // The last entry matches any unchecked state.
        drawable.addState(new int[] { android.R.attr.state_pressed }, pressedButton);
        drawable.addState(new int[] { -android.R.attr.state_checked }, normalButton);
        
        super.setBackgroundDrawable(drawable,true);
    } 
}
