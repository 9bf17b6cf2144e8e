/*
 * Wraps a Track and the TrackItem that describes it, either by creating a new track file or by
 * adopting an existing item. save rewrites the current file, while finallySave writes it under a
 * name built from the item's dbId and clears its temp flag. After a successful write, both commit
 * the item to the database and delete the runs file kept for that id. Both saves lock on the Track
 * object, and the PlaybackManager is built only when first requested.
 */
package it.brinotor.track;

import android.content.Context;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.settings.SettingsData;

import java.io.File;
import java.util.Vector;

import galberio.navtrack.PlaybackManager;
import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;

public class SkiTrack {

  private PlaybackManager playbackManager;
  
  private long startTrackingTime = 0;
  private Track track;
  private TrackItem mTrackItem;
     
  private TrackRunLiftInfo runsDataSource; 
  
  /**
   * A new track always starts in the same file under rootPath, and the start time is the wall
   * clock until getTrackStartTime replaces it with the first point's time.
   */
  public SkiTrack(Context c) throws Track.TrackCreateException {
    SettingsData.getInstance(null);
    track = new Track(ApplicationCommonPaths.rootPath + "/NavSkiEUFree/" + "navtrack.ntf", 5, false);
    mTrackItem = new TrackItem(track);
    mTrackItem.setName(Utils.getFirstNameForKind(3, c));
    startTrackingTime = System.currentTimeMillis();  
    playbackManager = null;
  }

  /**
   * A null item leaves track null, and synchronizing on null throws NullPointerException, so the
   * saving methods and getTrackStartTime need a non-null item.
   */
  public SkiTrack(TrackItem ti) {
    mTrackItem = ti;
    track = ti != null ? ti.getTrack() : null;
    SettingsData.getInstance(null);    
    playbackManager = null;
  }

  /**
   * Returns null while there is no TrackItem; once built, the same manager is returned on every
   * later call.
   */
  public PlaybackManager getPlaybackManager() {
    if(playbackManager == null) {
      TrackItem ti = getTrack();
      if(ti != null) {
        playbackManager = new PlaybackManager(ti.getTrack());
      }
    }
    return playbackManager;
  }
  
  public long getTrackStartTime() {
    TrackPoint outFirst = new TrackPoint(0, 0, 0, 0L),
    outLast = new TrackPoint(0, 0, 0, 0L);
    track.getFirstAndLast(outFirst, outLast);
    startTrackingTime = outFirst.getTime();
    return startTrackingTime;
  }
  
  public void pauseTrack() {
  }

  public void save( Context c, boolean commitonUDS, boolean trackContinueEditing ) {

    synchronized (track) {
      if( track.saveTrack() )
        udsAndDBUpdate(c, commitonUDS, trackContinueEditing);
    }
  }

  /**
   * For dbId 42 the file becomes rootPath + "/NavSkiEUFree/navtrack42.ntf"; temp is cleared and
   * the database updated only when that write succeeds.
   */
  public boolean finallySave( Context c, boolean commitonUDS, boolean trackContinueEditing ) {
    boolean res = false;
    synchronized (track) {

      String finalName = ApplicationCommonPaths.rootPath + "/NavSkiEUFree/navtrack" + mTrackItem.dbId + ".ntf";
      if(track.saveTrackAs(finalName)) {
        mTrackItem.temp = false;
        udsAndDBUpdate(c, commitonUDS, trackContinueEditing);
        res = true;
      }
    }
    return res;
  }

  /**
   * With commitonUDS the item is committed, synced and given the editing flag; otherwise only
   * commitOnDb(c, true) runs and editing is left as it was. The runs file for the same id,
   * runs42.runs for dbId 42, is then deleted if present.
   */
  private void udsAndDBUpdate(Context c, boolean commitonUDS, boolean trackContinueEditing) {
    if(commitonUDS) {
      mTrackItem.commitOnDb(c);
      mTrackItem.syncWithUDSExplicit();
      mTrackItem.editing = trackContinueEditing;
    }
    else {
      mTrackItem.commitOnDb(c, true);
    }

    File runs = new File(BrinotorApplication.getAppConfig().getExternalStorage(),
        "runs" + mTrackItem.dbId + ".runs");
    if(runs.exists()) {
      runs.delete();
    }
  }

  /**
   * Any exception ends the method quietly; if the database removal throws, the track file is not
   * removed.
   */
  public void delete(Context c) {
    try {
      mTrackItem.removeFromDb(c);
      Utils.removeNtfTrackFile(mTrackItem.getTrack().getFilename());
    } catch (Exception e){
        
    }
  }

  public Vector<Vector<Cell>> getDataSource(){
    return runsDataSource != null ? runsDataSource.dataSource : null;    
  }

  public TrackItem getTrack() {
    return mTrackItem;
  }
}
