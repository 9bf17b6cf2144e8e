package it.brinotor.appinit;

/** Told when the first install of the maps or the native libraries fails. */
public interface InitialInstallErrorListener {

	void onInitialInstallError();
}
