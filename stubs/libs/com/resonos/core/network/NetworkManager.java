// Replacement for the Resonos core library's NetworkManager (written from its callers): the base class of the
// app's network manager, handed out by CoreApplication.getNetworkManager().
package com.resonos.core.network;

public class NetworkManager {
}
