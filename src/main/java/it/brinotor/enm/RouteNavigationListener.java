package it.brinotor.enm;

/**
 * An interface with a few events related to route navigation.
 */
public interface RouteNavigationListener {
    /**
     * Called when navigation is started.
     */
    void onNavigationStarted();
    
    /**
     * Called when navigation is stopped.
     */
    void onNavigationStopped();
}
