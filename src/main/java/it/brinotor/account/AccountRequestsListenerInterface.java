package it.brinotor.account;

/** What RequestsThread reports, on its own thread, about each account request. */
public interface AccountRequestsListenerInterface {

	void doQuitCallback();

	void onDismissDialogCallBack();

	/** The login was answered with an HTTP status other than 200. */
	void doLoginCallback(String msg, int httpStatus);

	/** The login succeeded; json is the server's answer. */
	void doLoginCallback(String msg, String json, int transparentLogin);

	void doForgotPasswordCallback(String msg, int httpStatus);

	void doUpdateAccountCallback(String msg, int httpStatus);

	void onClientProtocolException(String msg);

	void onIoException(String msg);

	void onIllegalArgumentException(String msg);
}
