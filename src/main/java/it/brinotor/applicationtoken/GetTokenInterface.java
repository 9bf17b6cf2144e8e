package it.brinotor.applicationtoken;

/** Told once, on success or on error, when a token refresh ends. */
public interface GetTokenInterface {

	void onGetTokenSucceed();

	void onGetTokenError();
}
