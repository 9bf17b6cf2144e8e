package it.brinotor.backup;

/** The state of one feature trial: when it started, when it was last used, how often, and whether it is still on. */
public class BackedupCounter {

	private final int mTrialType;
	private final long mLastUse;
	private final long mStart;
	private final boolean mEnabled;
	private final int mCounter;
	private final String mProductStoreID;

	public BackedupCounter(int trialType, long lastUse, long start, boolean enabled, int counter, String productStoreId) {
		mTrialType = trialType;
		mLastUse = lastUse;
		mStart = start;
		mEnabled = enabled;
		mCounter = counter;
		mProductStoreID = productStoreId;
	}

	public int getmTrialType() { return mTrialType; }
	public long getmLastUse() { return mLastUse; }
	public long getmStart() { return mStart; }
	public boolean ismEnabled() { return mEnabled; }
	public int getmCounter() { return mCounter; }
	public String getmProductStoreID() { return mProductStoreID; }
}
