package it.brinotor.uds;

import java.util.LinkedList;

/**
 * Missing class, written from its callers (UdsManager): the sync job queue whose get() blocks
 * until an entry is there, so the dispatcher thread sleeps while nothing is to be done.
 */
public class CacheLayerBlocking extends CacheLayerAbstract {

	private static final long serialVersionUID = 1L;

	@Override
	public synchronized CacheEntry get(boolean fromBuffer, boolean wait) throws InterruptedException {
		LinkedList<CacheEntry> list = fromBuffer ? buffer : queue;
		while (wait && list.isEmpty())
			wait();
		return list.isEmpty() ? null : list.removeFirst();
	}
}
