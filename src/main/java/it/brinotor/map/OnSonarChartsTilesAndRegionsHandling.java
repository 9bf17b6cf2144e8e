package it.brinotor.map;

/** The screen's part when the map view finds no map for an area or ends an animation. */
public interface OnSonarChartsTilesAndRegionsHandling {
	void handleNoMapAvailable(boolean show);

	void onEndAnimation();

	void showPurchaseInvitationDialog();
}
