package it.brinotor;

import android.view.KeyEvent;
import android.view.View;

/** What CommonBase needs from the activity that hosts the main map. */
public interface MainActivityInterface {

	boolean superOnKeyDown(int keyCode, KeyEvent event);

	CommonBase getBase();

	Class<? extends View> getMainViewCls();

	int getLayoutID();
}
