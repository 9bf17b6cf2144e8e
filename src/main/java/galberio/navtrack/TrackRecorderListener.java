package galberio.navtrack;

/**
 * Told by TrackRecorder when the native recorder has changed the recorded track.
 */
public interface TrackRecorderListener {
	void trackUpdated();
}
