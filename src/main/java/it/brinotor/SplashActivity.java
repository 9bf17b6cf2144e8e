package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import it.brinotor.appinit.InitialInstallErrorListener;
import it.brinotor.resources.R;

/**
 * The launcher screen. It asks the application to do its start-up work (maps, libraries, engine)
 * and opens the main map once the engine is ready, or tells that the first install failed.
 */
public class SplashActivity extends Activity implements InitialInstallErrorListener {

	/** Salt of the licence check's obfuscator. */
	public static final byte[] SALT = new byte[] { 46, -17, 113, -92, 8, 55, -120, 71, 19, -33, 97, -4, 62, -101, 24,
			-77, 90, 13, -58, 36 };

	/** Implemented by the Application: starts the start-up work. */
	public interface SplashActivityInterface {
		void onCreateSplashActivityStarted(InitialInstallErrorListener listener);
	}

	private static final String TAG = "SplashActivity";
	private static boolean initStarted = false;
	private static volatile boolean installFailed = false;
	/** The live splash instance, guarded by SplashActivity.class. */
	private static SplashActivity sCurrent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		synchronized (SplashActivity.class) {
			sCurrent = this;
			if (installFailed)
				showInstallError();
			if (!initStarted && getApplication() instanceof SplashActivityInterface) {
				initStarted = true;
				((SplashActivityInterface) getApplication()).onCreateSplashActivityStarted(this);
			}
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					BrinotorApplication.mInitializationSemaphore.acquire();
					// Handed back at once: services and receivers wait on it too.
					BrinotorApplication.mInitializationSemaphore.release();
				} catch (InterruptedException e) {
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						if (installFailed || isFinishing() || sCurrent != SplashActivity.this)
							return;
						// The map opened from the launcher is the initial start-up (CommonBase clears it on pause).
						getSharedPreferences("BRINOTOR_SETTINGS_NavSkiEUFree", 0).edit()
								.putBoolean(CommonBase.INITIAL_START_KEY, true).commit();
						Intent main = new Intent(SplashActivity.this, MainActivity.class);
						if (getIntent() != null && getIntent().getExtras() != null)
							main.putExtras(getIntent().getExtras());
						startActivity(main);
						finish();
					}
				});
			}
		}, "SplashWait").start();
	}

	@Override
	protected void onDestroy() {
		synchronized (SplashActivity.class) {
			if (sCurrent == this)
				sCurrent = null;
		}
		super.onDestroy();
	}

	@Override
	public void onInitialInstallError() {
		final SplashActivity target;
		synchronized (SplashActivity.class) {
			installFailed = true;
			target = sCurrent;
		}
		Log.e(TAG, "initial install failed");
		// With no live instance, the next one shows the error in onCreate.
		if (target != null)
			target.showInstallError();
	}

	private void showInstallError() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (sCurrent != SplashActivity.this)
					return;
				new AlertDialog.Builder(SplashActivity.this).setTitle(R.string.error)
						.setMessage(R.string.initial_install_error).setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						}).show();
			}
		});
	}
}
