package galberio;

/**
 * Base of every Java object that has a peer in the native engine. The peer is bound by the
 * subclass constructor (init/create) and released through free() when the object is collected.
 */
public abstract class NativeObject {
	/** Handle of the native peer, written by native code. */
	protected long nativePtr;

	protected abstract void free();

	@Override
	protected void finalize() throws Throwable {
		try {
			free();
		} finally {
			super.finalize();
		}
	}
}
