package it.brinotor.backup;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * The feature trials (0 = map options, 1 = Nav Plus, 2 = navigation module), kept in their own
 * preferences file, which the system backs up, so a trial survives a reinstall. A trial is active
 * while it is enabled, within its days and, for the navigation module, within its number of uses.
 * Once over it stays over: a later start, a lower count or a clock set back never revive it.
 */
public class BackedupCountersManager {

	private static final String PREFS = "BRINOTOR_BACKEDUP_COUNTERS";
	private static final long DAY_MS = 24L * 60L * 60L * 1000L;
	/** Length of each trial, in days. */
	private static final int[] TRIAL_DAYS = { 7, 7, 30 };
	/** Uses allowed in each trial. */
	private static final int[] TRIAL_USES = { Integer.MAX_VALUE, Integer.MAX_VALUE, 10 };

	private static BackedupCountersManager instance;

	private final SharedPreferences prefs;

	private BackedupCountersManager(Application app) {
		prefs = app.getSharedPreferences(PREFS, 0);
	}

	public static synchronized void initialize(Application app) {
		if (instance == null)
			instance = new BackedupCountersManager(app);
	}

	public static BackedupCountersManager getInstance() {
		return instance;
	}

	/** The trial's counter, or null when it never started. */
	public synchronized BackedupCounter getBackedupTrialCounter(int trialType) {
		String k = "trial" + trialType + "_";
		if (!prefs.contains(k + "start"))
			return null;
		return new BackedupCounter(trialType, prefs.getLong(k + "lastUse", 0), prefs.getLong(k + "start", 0),
				prefs.getBoolean(k + "enabled", false), prefs.getInt(k + "counter", 0), prefs.getString(k + "storeId", null));
	}

	/** Records the trial's state; an existing trial keeps its first start, its highest count and its end. */
	public synchronized void backupTrialCounter(int trialType, long nowMs, long startMs, boolean enabled, int counter,
			String productStoreId) {
		BackedupCounter old = getBackedupTrialCounter(trialType);
		if (old != null) {
			startMs = Math.min(startMs, old.getmStart());
			counter = Math.max(counter, old.getmCounter());
			enabled = enabled && old.ismEnabled();
			if (nowMs < old.getmLastUse())
				enabled = false;
		}
		String k = "trial" + trialType + "_";
		prefs.edit().putLong(k + "lastUse", nowMs).putLong(k + "start", startMs).putBoolean(k + "enabled", enabled)
				.putInt(k + "counter", counter).putString(k + "storeId", productStoreId).commit();
	}

	public boolean isTrialStartedForFeature(int trialType) {
		return getBackedupTrialCounter(trialType) != null;
	}

	public boolean isTrialActiveForFeature(int trialType) {
		BackedupCounter c = getBackedupTrialCounter(trialType);
		if (c == null || !c.ismEnabled() || trialType < 0 || trialType >= TRIAL_DAYS.length)
			return false;
		long now = System.currentTimeMillis();
		return now >= c.getmLastUse() && now - c.getmStart() < TRIAL_DAYS[trialType] * DAY_MS
				&& c.getmCounter() < TRIAL_USES[trialType];
	}

	/** Switches off every trial whose days or uses are over at nowMs, or whose clock went back. */
	public synchronized void checkTrialRemainingDays(long nowMs) {
		for (int type = 0; type < TRIAL_DAYS.length; type++) {
			BackedupCounter c = getBackedupTrialCounter(type);
			if (c == null || !c.ismEnabled())
				continue;
			boolean over = nowMs < c.getmLastUse() || nowMs - c.getmStart() >= TRIAL_DAYS[type] * DAY_MS
					|| c.getmCounter() >= TRIAL_USES[type];
			if (over)
				prefs.edit().putBoolean("trial" + type + "_enabled", false).commit();
		}
	}
}
