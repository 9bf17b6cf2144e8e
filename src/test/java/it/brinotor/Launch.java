package it.brinotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Starts the app as a user does: the manifest's launcher activity, then each activity it starts in turn. */
public class Launch {

	/** Launches the launcher and follows the started activities until one of the given class shows. */
	public static <T extends Activity> T until(Class<T> target) {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device's clock: the real time
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity a = null;
		for (int step = 0; step < 10 && intent != null; step++) {
			a = start(intent);
			if (target.isInstance(a))
				return target.cast(a);
			intent = next(a, 20000);
		}
		throw new AssertionError("did not reach " + target.getSimpleName() + ", last screen " + a);
	}

	/** Creates, starts and resumes the activity an intent names, running the services it starts as the device does. */
	public static Activity start(Intent intent) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
		ActivityController<? extends Activity> c = Robolectric.buildActivity(load(intent, Activity.class), intent);
		c.create();
		services();
		c.start().postCreate(null).resume().visible();
		services();
		return c.get();
	}

	private static final Map<String, Service> SERVICES = new HashMap<String, Service>();

	/**
	 * Does the device's part for the services started so far: creates each one once, hands it each start, and
	 * registers its binder so that a later bindService connects to it.
	 */
	public static void services() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			Service s = SERVICES.get(name);
			if (s == null || s.getApplication() != app) {
				ServiceController<? extends Service> c = Robolectric.buildService(load(intent, Service.class), intent).create();
				s = c.get();
				SERVICES.put(name, s);
				// per intent: the default binder would be the last started service's for every bind
				IBinder binder = s.onBind(intent);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(intent.getComponent()), intent.getComponent(), binder);
				if (binder != null)
					shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
			}
			s.onStartCommand(intent, 0, 1);
		}
	}

	/** The running service of a class, once started. */
	public static <T extends Service> T service(Class<T> cls) {
		return cls.cast(SERVICES.get(cls.getName()));
	}

	private static <T> Class<? extends T> load(Intent intent, Class<T> kind) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the activity starts another one (or the time runs out), and returns its intent. */
	public static Intent next(Activity a, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle(50);
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null)
				return next;
		}
		return null;
	}

	/** Lets background threads work for a while, running what they post to the main looper. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			services();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}
}
