/*
 * Each request method first makes sure a RequestsThread is running, then stores what the answer
 * will need in volatile pending fields and queues a URL on that thread. The answers come back on
 * the thread through the listener callbacks. Those callbacks update AccountConstants, save them
 * with SaveLoginInformation and report a code. Dialogs and toasts are posted to the activity's UI
 * thread. After destroy the activity is null, so the dialog and toast methods do nothing.
 */
package it.brinotor.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.resources.R;
import it.brinotor.target.TargetCostants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's account: the sign-in dialog and the login, forgot-password and update-account
 * requests, which it builds on BASE_URL and queues on a RequestsThread. The login answer fills
 * AccountConstants and the saved login data; the result listener gets 0 on success, the HTTP
 * status when the server refused (403 = wrong password), 2 on a failed request and -1 when the
 * user skipped the dialog.
 */
public class AccountRequests implements AccountRequestsListenerInterface {

	/**
	 * Called on the requests thread for login answers and failures, and on the UI thread when the
	 * user presses Skip.
	 */
	public interface LoginResultListenerInterface {
		void getLoginResult(int code);
	}

	private final String tag;
	/**
	 * Bound to the main looper, so destroy can still post the dismiss after it has cleared the
	 * activity.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private Activity activity;
	private RequestsThread requestsThread;
	/**
	 * Volatile because it is written on the caller's thread and read by report on the requests
	 * thread.
	 */
	private volatile LoginResultListenerInterface resultListener;
	/**
	 * Credentials of the login in flight. They are copied into AccountConstants only when the
	 * answer arrives, and a second login before then overwrites them.
	 */
	private volatile String pendingUser;
	private volatile String pendingPassword;
	/**
	 * Nickname last sent by updateNickname. It is stored once the server answers 200.
	 */
	private volatile String pendingNickname;
	private Dialog accountDialog;
	/**
	 * Size last asked for; 0 means the default size. applyDialogSize and the wrong-password dialog
	 * reuse it.
	 */
	private int dialogWidth;
	private int dialogHeight;

	public AccountRequests(Activity activity, String tag) {
		this.activity = activity;
		this.tag = tag;
	}

	/** A user is registered once an e-mail and a password are known. */
	public static boolean isUserRegistered() {
		String user = AccountConstants.getUsername();
		String pwd = AccountConstants.getPassword();
		return user != null && user.length() > 0 && pwd != null && pwd.length() > 0;
	}

	/**
	 * Starts a thread when none exists or the last one has ended, and calls waitReady before the
	 * caller queues its request. The method is synchronized so two callers cannot start two
	 * threads.
	 */
	public synchronized void startRequestsThread() {
		if (requestsThread == null || !requestsThread.isAlive()) {
			requestsThread = new RequestsThread(tag);
			requestsThread.setCallBackListener(this);
			requestsThread.start();
			requestsThread.waitReady();
		}
	}

	/**
	 * Clearing the field makes the next request start a fresh thread.
	 */
	public synchronized void stopRequestsThread() {
		if (requestsThread != null) {
			requestsThread.quitRequest();
			requestsThread = null;
		}
	}

	/**
	 * The dismiss is posted because a Dialog must be handled on the UI thread. The local d keeps
	 * the dialog after the field is cleared.
	 */
	public void destroy() {
		stopRequestsThread();
		resultListener = null;
		final Dialog d = accountDialog;
		accountDialog = null;
		if (d != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					if (d.isShowing())
						d.dismiss();
				}
			});
		}
		activity = null;
	}

	public void setResultListener(LoginResultListenerInterface listener) {
		resultListener = listener;
	}

	/** Background login (no message shown), e.g. to get the user token again. */
	public void doLogin(String user, String pwd) {
		login(user, pwd, true, false);
	}

	/** Login placed ahead of the queued requests; transparent = no message shown. */
	public void doLoginSync(String user, String pwd, boolean transparent) {
		login(user, pwd, transparent, true);
	}

	/**
	 * Shared by both public login methods and the dialog's Login button. It is synchronized with
	 * the other request builders, so the pending credentials, the transparency flag and the queued
	 * URL all belong to the same request.
	 */
	private synchronized void login(String user, String pwd, boolean transparent, boolean atFront) {
		startRequestsThread();
		pendingUser = user;
		pendingPassword = pwd;
		if (transparent)
			requestsThread.setTrasparent();
		else
			requestsThread.setNotTrasparent();
		String url = TargetCostants.BASE_URL + "/account/login?email=" + enc(user) + "&password=" + enc(pwd)
				+ "&token=" + enc(GetToken.GETTOKENINSTANCE.getToken());
		if (atFront)
			requestsThread.loginRequestAtFront(url);
		else
			requestsThread.loginRequest(url);
	}

	private synchronized void forgotPassword(String user) {
		startRequestsThread();
		requestsThread.forgotPasswordRequest(TargetCostants.BASE_URL + "/account/forgot_password?email=" + enc(user));
	}

	private synchronized void updateNickname(String nickname) {
		startRequestsThread();
		pendingNickname = nickname;
		requestsThread.updateAccountRequest(TargetCostants.BASE_URL + "/account/update?nickname=" + enc(nickname));
	}

	/**
	 * Null becomes an empty value and spaces become +. UTF-8 is always supported, so the catch
	 * branch does not run in practice.
	 */
	private static String enc(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public void showBrinotorAccountDialogWithSize(int width, int height) {
		showBrinotorAccountDialog(null, width, height);
	}

	/** The sign-in dialog; width/height 0 keep the default size. skipListener runs on Skip. */
	public void showBrinotorAccountDialog(final View.OnClickListener skipListener, int width, int height) {
		// The activity is read once. After destroy it is null and no dialog is shown.
		final Activity a = activity;
		if (a == null)
			return;
		// The size is stored before posting, so applyDialogSize and later re-shows use it.
		dialogWidth = width;
		dialogHeight = height;
		a.runOnUiThread(new Runnable() {
			public void run() {
				// Only one sign-in dialog is kept: an earlier one is dismissed and replaced.
				if (accountDialog != null && accountDialog.isShowing())
					accountDialog.dismiss();
				final Dialog dialog = new Dialog(a);
				dialog.setTitle(R.string.account_title);
				LinearLayout box = new LinearLayout(a);
				box.setOrientation(LinearLayout.VERTICAL);
				final EditText email = new EditText(a);
				email.setHint(R.string.account_email);
				email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				if (AccountConstants.getUsername() != null)
					email.setText(AccountConstants.getUsername());
				final EditText password = new EditText(a);
				password.setHint(R.string.account_password);
				password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				box.addView(email);
				box.addView(password);
				Button login = button(a, box, R.string.account_login);
				Button forgot = button(a, box, R.string.account_forgot_password);
				Button skip = button(a, box, R.string.account_skip);
				login.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String user = email.getText().toString().trim();
						String pwd = password.getText().toString();
						// Both fields must be filled in. The e-mail is trimmed; the password is
						// sent as typed.
						if (user.length() == 0 || pwd.length() == 0) {
							Toast.makeText(a, R.string.account_fill_in, Toast.LENGTH_SHORT).show();
							return;
						}
						// A visible login queued behind other requests. The dialog stays open:
						// success dismisses it, and a 403 shows a toast over it.
						login(user, pwd, false, false);
					}
				});
				forgot.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String user = email.getText().toString().trim();
						if (user.length() == 0) {
							Toast.makeText(a, R.string.account_fill_in, Toast.LENGTH_SHORT).show();
							return;
						}
						forgotPassword(user);
					}
				});
				skip.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						if (skipListener != null)
							skipListener.onClick(v);
						// Reported after the dialog has closed and the caller's listener has run.
						report(-1);
					}
				});
				// Back does not close the dialog. It ends only on a visible successful login, Skip
				// or destroy.
				dialog.setCancelable(false);
				dialog.setContentView(box);
				accountDialog = dialog;
				dialog.show();
				// Called after show because applyDialogSize does nothing unless the dialog is
				// showing.
				applyDialogSize();
			}
		});
	}

	private static Button button(Activity a, LinearLayout box, int text) {
		Button b = new Button(a);
		b.setText(text);
		box.addView(b);
		return b;
	}

	/**
	 * The stored size applies only when both sides are positive. Otherwise the window is full
	 * width and content height; for example, 600 by 0 gives MATCH_PARENT by WRAP_CONTENT.
	 */
	private void applyDialogSize() {
		Dialog d = accountDialog;
		if (d != null && d.isShowing() && dialogWidth > 0 && dialogHeight > 0)
			d.getWindow().setLayout(dialogWidth, dialogHeight);
		else if (d != null && d.isShowing())
			d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/** Re-applies the dialog size, e.g. after the screen turned. */
	public void updateDialogIfNecessary() {
		if (accountDialog != null && accountDialog.isShowing())
			applyDialogSize();
	}

	public void showWrongPasswordDialog() {
		final Activity a = activity;
		if (a == null)
			return;
		a.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(a).setMessage(R.string.account_wrong_password)
						.setPositiveButton(R.string.account_login, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Reopens the sign-in dialog with the last stored size.
								showBrinotorAccountDialog(null, dialogWidth, dialogHeight);
							}
						}).setNegativeButton(R.string.cancel, null).show();
			}
		});
	}

	/**
	 * Builds views directly, so it must run on the UI thread; doLoginCallback calls it from a
	 * runOnUiThread block. A blank entry sends nothing.
	 */
	private void showNicknameDialog() {
		final Activity a = activity;
		if (a == null)
			return;
		final EditText nick = new EditText(a);
		nick.setHint(R.string.account_nickname);
		new AlertDialog.Builder(a).setTitle(R.string.account_nickname).setView(nick)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String value = nick.getText().toString().trim();
						if (value.length() > 0)
							updateNickname(value);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	private void report(int code) {
		// The volatile field is read once, so a concurrent destroy cannot clear it between the
		// check and the call.
		LoginResultListenerInterface l = resultListener;
		if (l != null)
			l.getLoginResult(code);
	}

	private void toast(final int text) {
		final Activity a = activity;
		if (a != null) {
			a.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(a, text, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * Saves every AccountConstants field together. It is called after a login and after an
	 * accepted nickname update.
	 */
	private void saveLogin() {
		SaveLoginInformation save = new SaveLoginInformation();
		save.setUsername(AccountConstants.getUsername());
		save.setPassword(AccountConstants.getPassword());
		save.setUserToken(AccountConstants.getUserToken());
		save.setTokenExpiresAt(AccountConstants.getTokenExpiresAt());
		save.setNickname(AccountConstants.getNickname());
		save.setUserId(AccountConstants.getId());
		save.setEmailConfirmed(AccountConstants.getEmailConfirmed());
		save.saveInfo();
	}

	// RequestsThread callbacks, on its thread.

	@Override
	public void doQuitCallback() {
		Log.i(tag, "account requests stopped");
	}

	@Override
	public void onDismissDialogCallBack() {
	}

	@Override
	public void doLoginCallback(String msg, int httpStatus) {
		// The server refused the login, and its status is reported as is. The wrong-password toast
		// appears only when the sign-in dialog is showing, so background logins stay silent.
		Log.i(tag, msg + " " + httpStatus);
		if (httpStatus == 403 && accountDialog != null && accountDialog.isShowing())
			toast(R.string.account_wrong_password);
		report(httpStatus);
	}

	@Override
	public void doLoginCallback(String msg, String json, int transparentLogin) {
		try {
			// getString throws when remember_token is missing. The e-mail and password set just
			// before then stay in AccountConstants, nothing is saved, and 2 is reported. Other
			// keys fall back to defaults.
			JSONObject answer = new JSONObject(json);
			AccountConstants.setUsername(pendingUser);
			AccountConstants.setPassword(pendingPassword);
			AccountConstants.setUserToken(answer.getString("remember_token"));
			AccountConstants.setTokenExpiresAt(answer.optString("token_expires_at", null));
			AccountConstants.setNickname(answer.optString("nickname", ""));
			AccountConstants.setId(answer.optInt("id", 0));
			AccountConstants.setEmailConfirmed(answer.optBoolean("email_confirmed", false));
		} catch (JSONException e) {
			Log.e(tag, "login answer not understood", e);
			report(2);
			return;
		}
		saveLogin();
		// Only a visible login (0 here) closes the dialog and shows the result toast. A missing
		// nickname then opens the nickname prompt.
		if (transparentLogin == 0) {
			final Dialog d = accountDialog;
			accountDialog = null;
			final Activity a = activity;
			if (a != null) {
				a.runOnUiThread(new Runnable() {
					public void run() {
						if (d != null && d.isShowing())
							d.dismiss();
						Toast.makeText(a, AccountConstants.getEmailConfirmed() ? R.string.account_logged_in
								: R.string.account_confirm_email, Toast.LENGTH_LONG).show();
						String nick = AccountConstants.getNickname();
						if (nick == null || nick.length() == 0)
							showNicknameDialog();
					}
				});
			}
		}
		// Reported on the requests thread, after the UI work has been posted.
		report(0);
	}

	@Override
	public void doForgotPasswordCallback(String msg, int httpStatus) {
		// Any status other than 200 is shown as an unknown user.
		toast(httpStatus == 200 ? R.string.account_mail_sent : R.string.account_no_such_user);
	}

	@Override
	public void doUpdateAccountCallback(String msg, int httpStatus) {
		// The nickname is kept only when the server accepted it. This request reports no code to
		// the result listener.
		if (httpStatus == 200) {
			AccountConstants.setNickname(pendingNickname);
			saveLogin();
		} else {
			toast(R.string.account_request_failed);
		}
	}

	@Override
	public void onClientProtocolException(String msg) {
		failed(msg);
	}

	@Override
	public void onIoException(String msg) {
		failed(msg);
	}

	@Override
	public void onIllegalArgumentException(String msg) {
		failed(msg);
	}

	/**
	 * All three exception callbacks end here. A failed login is recognised by the text doLogin in
	 * the message: it reports 2 and toasts only while the dialog is up. A failure of any other
	 * request always toasts and reports nothing.
	 */
	private void failed(String msg) {
		Log.w(tag, "account request failed: " + msg);
		boolean login = msg.contains("doLogin");
		if (!login || (accountDialog != null && accountDialog.isShowing()))
			toast(R.string.account_request_failed);
		if (login)
			report(2);
	}
}
