package it.brinotor.net;

import com.resonos.core.network.NetworkManager;

/** The application's network manager handed to the core library (BrinotorApplication.getNetworkManager). */
public class BrinotorNetworkManager extends NetworkManager {
}
