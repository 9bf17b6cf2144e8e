/*
 * Runs account HTTP calls (login, password reset, account update) on one background thread that
 * has its own Looper. Callers start the thread, call waitReady until run() has built the handler,
 * and then post requests through the public request methods. Each request becomes a message, and
 * messages are processed one at a time in arrival order on this thread. The handler lazily builds
 * a shared DefaultHttpClient and reports results and failures to the registered
 * AccountRequestsListenerInterface. A quit message notifies the listener, stops the Looper and
 * shuts down the client's connections; after that the request methods do nothing because the
 * handler is null.
 */
package it.brinotor.account;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.target.TargetCostants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RequestsThread extends Thread {
	
	private final String TAG = "REQUESTSTHREAD";
	
	/**
	 * Created on the first non-quit message and reused for every later request, so cookies added
	 * for account updates stay in its cookie store.
	 */
	private DefaultHttpClient mHttpClient;
	
	private Handler requestsHandler = null;
	/**
	 * Set to 1 by setTrasparent and back to 0 by setNotTrasparent; it is only passed through to
	 * doLoginCallback on a successful login.
	 */
	private int transparentLogin = 0;
	
	private AccountRequestsListenerInterface callBackListener = null;
	
	public RequestsThread(String name) {
		setName(name);
	}
	
	/**
	 * Builds the client once, with stale-connection checking off and 10-second connect and read
	 * timeouts, so a dead server fails the request with an IOException after 10 s instead of
	 * stalling the queue.
	 */
	private void initConnection() {
		if (mHttpClient == null) {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			
			mHttpClient = new DefaultHttpClient(httpParams);
			mHttpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "=~/Android.*Apple.*Mobile.*Safari/");
		}
	}
	
	public void setCallBackListener(AccountRequestsListenerInterface listener) {
		this.callBackListener = listener;
	}
	
	@SuppressLint("HandlerLeak") @Override
	public void run() {
		// Looper.prepare must run before new Handler() so that the handler binds to this thread's
		// queue; Looper.loop then blocks until quit.
		Looper.prepare();
		requestsHandler = new Handler() {
			public void handleMessage(Message msg) {
				
				// 0 = quit, 1 = login, 2 = forgot password, 3 = update account
				if (msg.what != 0)
					initConnection();
				
				switch(msg.what) {
					case 1:
						getLoginInformation((String)msg.obj);
						break;
					case 2:
						getForgotPasswordInformation((String)msg.obj);						
						break;
					case 3:
						getUpdateAccountInformation((String)msg.obj);						
						break;
					case 0:
						Log.i(TAG, "Handler QUIT");
						if (callBackListener != null)
							callBackListener.doQuitCallback();
						callBackListener = null;
						// With the handler cleared, later calls to the request methods are
						// ignored.
						requestsHandler = null;
						// Quitting discards any messages still queued behind this one.
						getLooper().quit();
						if (mHttpClient != null) {
							mHttpClient.getConnectionManager().shutdown();
						}
						break;
				}
			}
		};
		
		Looper.loop();
	}
	
	public void setTrasparent() {
		transparentLogin = 1;
	}
	
	public void setNotTrasparent() {
		transparentLogin = 0;
	}
	
	public void loginRequest(String url) {
		boolean received;
		// A request sent before run() has created the handler is silently dropped; waitReady
		// prevents that.
		if(requestsHandler != null) {
			// hasMessages(0) shows whether a quit is already queued, in which case this login is
			// discarded when the quit runs.
			Log.d(TAG, "loginRequest: requestsHandler has quit? " + requestsHandler.hasMessages(0));
			received = requestsHandler.sendMessage(Message.obtain(requestsHandler, 1, 0, 0, url));
			Log.d(TAG, "loginRequest: login received: " + received);
		}
	}
	
	public void loginRequestAtFront(String url) {
		if(requestsHandler != null) {
			// Queued ahead of every pending message, including a pending quit, so this login runs
			// next.
			requestsHandler.sendMessageAtFrontOfQueue(Message.obtain(requestsHandler, 1, 0, 0, url));
		}
	}
	
	public void forgotPasswordRequest(String url) {
		if(requestsHandler != null)
			requestsHandler.sendMessage(Message.obtain(requestsHandler, 2, 0, 0, url)); 
	}
	
	public void updateAccountRequest(String url) {
		if(requestsHandler != null)
			requestsHandler.sendMessage(Message.obtain(requestsHandler, 3, 0, 0, url));
	}
	
	public void quitRequest() {
		Log.i(TAG, "quitRequest");
		if(requestsHandler != null)
			requestsHandler.sendMessage(Message.obtain(requestsHandler, 0, 0, 0, null));
	}
	
	/**
	 * Posts the login and returns the open response stream only for status 200; every other
	 * outcome is reported to the listener and null is returned. The caller must read and close the
	 * stream.
	 */
	public InputStream executeLoginRequest(String url) {
		HttpPost mHttpPost;
		HttpResponse httpResponse;
		InputStream content = null;
		
		try {
			// The form (e-mail, password, token) after the '?' is sent as the body, not in the URL.
			int form = url.indexOf('?');
			mHttpPost = new HttpPost(form < 0 ? url : url.substring(0, form));
			if (form >= 0) {
				StringEntity body = new StringEntity(url.substring(form + 1));
				body.setContentType("application/x-www-form-urlencoded");
				mHttpPost.setEntity(body);
			}
			Log.i(TAG, "Login url: " + mHttpPost.getURI());
			httpResponse = mHttpClient.execute(mHttpPost);
			if(httpResponse != null) {
				switch(httpResponse.getStatusLine().getStatusCode()){
				case HttpStatus.SC_OK:
					content = httpResponse.getEntity().getContent();
					break;
				case HttpStatus.SC_FORBIDDEN:
					// A 403 discards the stored token, the password and the saved .LoginData file,
					// then falls through to default so the status is reported like any other
					// failure.
					AccountConstants.setUserToken(null);
					AccountConstants.setPassword(null);
					File f = new File(ApplicationCommonPaths.APPLICATION_PATH, ".LoginData");
					if(f.exists())
						f.delete();
					
				default:
					Log.i(TAG, "Login status: " + httpResponse.getStatusLine().getStatusCode());
					EntityUtils.consume(httpResponse.getEntity()); // frees the client's one connection
					if (callBackListener != null) {
						callBackListener.onDismissDialogCallBack();
						callBackListener.doLoginCallback("getting an", httpResponse.getStatusLine().getStatusCode());
					}
					break;
				}
			}
			
		} catch (ClientProtocolException e) {
			// Each failure dismisses the dialog before reporting, and null is returned so that
			// getLoginInformation sends no login callback.
			if (callBackListener != null) {
				callBackListener.onDismissDialogCallBack();
				callBackListener.onClientProtocolException("doLogin");
			}
			Log.e(TAG, "executeLoginRequest exception: ", e);
		} catch (IOException e) {
			if (callBackListener != null) {
				callBackListener.onDismissDialogCallBack();
				callBackListener.onIoException("doLogin");
			}
			Log.e(TAG, "executeLoginRequest exception: ", e);
		} catch (IllegalArgumentException e) {
			if (callBackListener != null) {
				callBackListener.onDismissDialogCallBack();
				callBackListener.onIllegalArgumentException("Illegal argument - doLogin");
			}
			Log.e(TAG, "executeLoginRequest exception: ", e);
		}
		
		return content;
	}
	
	/**
	 * Drains the stream from executeLoginRequest into memory in 2048-byte reads. Only if reading
	 * finishes without an IOException is the text passed to doLoginCallback with the transparent
	 * flag. A null stream means executeLoginRequest has already reported the failure, and false is
	 * returned.
	 */
	private boolean getLoginInformation(String url) {
		boolean isLoaded = false;
		
		InputStream is = executeLoginRequest(url);
		int n, bSize = 2048;
		ByteArrayOutputStream jsonLoginString;
		byte[] b = new byte[bSize];
		
		if (is != null) {
			jsonLoginString = new ByteArrayOutputStream();
			try {
				// read returns -1 at end of stream, which ends the loop.
				while ((n = is.read(b, 0, bSize)) >= 0)
					jsonLoginString.write(b, 0, n);
				isLoaded = true;
			} catch (IOException e) {
				if (callBackListener != null) {
					callBackListener.onDismissDialogCallBack();
					callBackListener.onIoException("doLogin");
				}
				Log.e(TAG, "getLoginInformation exception: ", e);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					Log.e(TAG, "getLoginInformation exception: ", e);
				}
			}
			if (isLoaded && callBackListener != null) {
				callBackListener.onDismissDialogCallBack();
				// toString decodes the bytes with the platform default charset.
				callBackListener.doLoginCallback("Login callback ", jsonLoginString.toString(), transparentLogin);
			}
		}
		
		return isLoaded;
	}
	
	/**
	 * Sends a GET and reports every HTTP status, success or not, to doForgotPasswordCallback; the
	 * body is discarded. Unlike login, the exception paths here do not dismiss the dialog.
	 */
	public void getForgotPasswordInformation(String url) {
		HttpGet mHttpGet = new HttpGet();
		HttpResponse httpResponse;
		
		Log.i(TAG, "Forgot password url: " + url);
		
		try {
			mHttpGet.setURI(URI.create(url));
			httpResponse = mHttpClient.execute(mHttpGet);
			if (httpResponse != null) {
				switch(httpResponse.getStatusLine().getStatusCode()){
					case HttpStatus.SC_OK:
						break;
					default:
						Log.i(TAG, "Forgot password status: " + httpResponse.getStatusLine().getStatusCode());
				}
				// The body is unused, but it is consumed before the callback so the connection can
				// be reused.
				EntityUtils.consume(httpResponse.getEntity());
				if (callBackListener != null) {
					callBackListener.onDismissDialogCallBack();
					callBackListener.doForgotPasswordCallback("forgot password status" + httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getStatusCode());
				}
			}
			
		} catch (ClientProtocolException e) {
			if (callBackListener != null)
				callBackListener.onClientProtocolException("Client protocol - getForgotPasswordInformation");
			e.printStackTrace();
		} catch (IOException e) {
			if (callBackListener != null)
				callBackListener.onIoException("IO - getForgotPasswordInformation");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			if (callBackListener != null)
				callBackListener.onIllegalArgumentException("Illegal argument - getForgotPasswordInformation");
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a PUT authenticated by a remember_token cookie that holds the stored user token and is
	 * scoped to the host of TargetCostants.BASE_URL. Any status is reported to
	 * doUpdateAccountCallback, and the body is discarded.
	 */
	public void getUpdateAccountInformation(String url) {
		HttpPut mHttpPut = new HttpPut();
		HttpResponse httpResponse;
		BasicClientCookie cookie = new BasicClientCookie("remember_token", AccountConstants.getUserToken());
		cookie.setDomain(URI.create(TargetCostants.BASE_URL).getHost());
		Log.i(TAG, "getUpdateAccountInformation: " + url);
		// The cookie goes into the shared client's store, so it also accompanies later requests to
		// that host.
		mHttpClient.getCookieStore().addCookie(cookie);
		
		try {
			mHttpPut.setURI(URI.create(url));
			httpResponse = mHttpClient.execute(mHttpPut);
			if (httpResponse != null) {
				switch(httpResponse.getStatusLine().getStatusCode()){
				case HttpStatus.SC_OK:
					break;
				default:
					Log.i(TAG, "getUpdateAccountInformation, status not OK, cannot proceed");
				}
				EntityUtils.consume(httpResponse.getEntity());
				if (callBackListener != null) {
					callBackListener.onDismissDialogCallBack();
					callBackListener.doUpdateAccountCallback("update account status " + httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getStatusCode());
				}
			}
			
		} catch (ClientProtocolException e) {
			if (callBackListener != null)
				callBackListener.onClientProtocolException("Client protocol - getUpdateAccountInformation");
			Log.e(TAG, "getUpdateAccountInformation exception: ", e);
		} catch (IOException e) {
			if (callBackListener != null)
				callBackListener.onIoException("IO - getUpdateAccountInformation");
			Log.e(TAG, "getUpdateAccountInformation exception: ", e);
		} catch (IllegalArgumentException e) {
			if (callBackListener != null)
				callBackListener.onIllegalArgumentException("Illegal argument - getUpdateAccountInformation");
			Log.e(TAG, "getUpdateAccountInformation exception: ", e);
		}
	}
	
	/**
	 * Spins until run() has created the handler; call it after start() and before any request
	 * method, from a thread other than this one.
	 */
	public void waitReady(){
		while (requestsHandler == null) Thread.yield();
	}
}
