package it.brinotor.utils;

import java.util.concurrent.Semaphore;

/**
 * A named lock with a single permit, owned by the thread that acquired it. Callers release in
 * finally even when their acquire was interrupted, so only the owner's release frees the lock;
 * any other release does nothing.
 */
public class Mutex extends Semaphore {

	private static final long serialVersionUID = 1L;

	private final String name;
	private volatile Thread owner;

	public Mutex(String name) {
		super(1, true);
		this.name = name;
	}

	@Override
	public void acquire() throws InterruptedException {
		super.acquire();
		owner = Thread.currentThread();
	}

	@Override
	public synchronized void release() {
		if (owner == Thread.currentThread()) {
			owner = null;
			super.release();
		}
	}

	@Override
	public String toString() {
		Thread o = owner;
		return "Mutex[" + name + ", " + (o == null ? "free" : "held by " + o.getName()) + "]";
	}
}
