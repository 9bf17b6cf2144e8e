package it.brinotor.map;

/** A listener the main map view keeps for changes of its mode (NMainView.MODE). */
public interface OnModeChange {
}
