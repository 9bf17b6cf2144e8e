package it.brinotor.enm;

/**
 * Told when the "easy view" map option (larger map symbols) is switched on or off.
 */
public interface OnEasyViewChangeListener {
	void onEasyViewChange(boolean isChecked);
}
