package it.brinotor.uds;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Missing class, written from its callers (UdsManager): the persistent job queue of the user data
 * sync (saved as udsData.ser). It holds the queued entries, the buffer of entries handed to
 * workers, the items of the running sync, the items synced in the past, the items that failed, the
 * sync dates and the flag that lets one sync run at a time. Subclasses decide how get() waits.
 */
public abstract class CacheLayerAbstract implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "CacheLayer";

	protected final LinkedList<CacheEntry> queue = new LinkedList<CacheEntry>();
	protected final LinkedList<CacheEntry> buffer = new LinkedList<CacheEntry>();
	private final Set<String> syncItems = new HashSet<String>();
	private final Set<String> pastSynchedItems = new HashSet<String>();
	private final Set<String> failedItems = new HashSet<String>();
	private double lastSyncDate;
	private double cachedSyncDate;
	private boolean syncing;

	public static CacheLayerAbstract loadCacheLayer(File path) {
		try {
			FileInputStream fileIn = new FileInputStream(path);
			try {
				ObjectInputStream in = new ObjectInputStream(fileIn);
				return (CacheLayerAbstract) in.readObject();
			} finally {
				fileIn.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot load " + path, e);
			return null;
		}
	}

	public static boolean saveCacheLayer(CacheLayerAbstract cache, File path) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
			try {
				synchronized (cache) {
					out.writeObject(cache);
				}
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Cannot save " + path, e);
			return false;
		}
	}

	/** Entries in the buffer (true) or waiting in the queue (false). */
	public synchronized int size(boolean inBuffer) {
		return inBuffer ? buffer.size() : queue.size();
	}

	/** Queues an entry, at the front when it is a retry; false when it is already queued. */
	public synchronized boolean add(CacheEntry entry, boolean atFront) {
		if (entry == null || queue.contains(entry))
			return false;
		if (atFront)
			queue.addFirst(entry);
		else
			queue.addLast(entry);
		notifyAll();
		return true;
	}

	/** Takes the first entry of the buffer (fromBuffer) or of the queue; wait says whether to block for one. */
	public abstract CacheEntry get(boolean fromBuffer, boolean wait) throws InterruptedException;

	/** A copy of the buffer (true) or of the queue (false). */
	public synchronized LinkedList<CacheEntry> getQueue(boolean inBuffer) {
		return new LinkedList<CacheEntry>(inBuffer ? buffer : queue);
	}

	public synchronized void addToBuffer(CacheEntry entry) {
		buffer.add(entry);
	}

	public synchronized void removeFromBuffer(CacheEntry entry) {
		buffer.remove(entry);
	}

	/** Records an item whose job failed too many times. */
	public synchronized void addToFailed(String uuid) {
		if (uuid != null)
			failedItems.add(uuid);
	}

	/** UUIDs of the items the running sync still waits for. */
	public Set<String> getSyncItems() {
		return syncItems;
	}

	/** UUIDs of the items synced before (kept or deleted when sync is activated again). */
	public Set<String> getPastSynchedItems() {
		return pastSynchedItems;
	}

	public synchronized double getLastSyncDate() {
		return lastSyncDate;
	}

	public synchronized void setLastSyncDate(double date) {
		lastSyncDate = date;
	}

	public synchronized double getCachedSyncDate() {
		return cachedSyncDate;
	}

	public synchronized void setCachedSyncDate(double date) {
		cachedSyncDate = date;
	}

	/** Starts a sync unless one runs; true when this caller got it. */
	public synchronized boolean acquireSyncSemaphore() {
		if (syncing)
			return false;
		syncing = true;
		return true;
	}

	public synchronized void releaseSyncSemaphore() {
		syncing = false;
	}
}
