/*
 * Caches track items by database id and keeps a second vector of the same items, sorted newest
 * first, rebuilt in full after every add or remove. All public methods are synchronized on the
 * manager. getAllTracks returns the internal vector itself, so later adds and removes refill the
 * very list a caller is holding.
 */
package it.brinotor.common;

import android.content.Context;
import android.util.SparseArray;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class TrackCacheManager {
	
	private SparseArray<TrackItem> mMemoryCache = new SparseArray<TrackItem>();
	private Vector<TrackItem> sortedTracks = new Vector<TrackItem>();

	public TrackCacheManager(Context context){

	}
	
	synchronized public void addTrackItemToCache(int dbId, TrackItem trackItem) {
	    // A null item is ignored, and the sorted list is left unchanged.
	    if (trackItem != null) {
	        mMemoryCache.put(dbId, trackItem);
	        sortAllTracks();
	    }
	}

	synchronized public void removeTrackItemFromCache(int trackId) {
		mMemoryCache.remove(trackId);
		sortAllTracks();
	}
	
	synchronized public int getSize(){
		return mMemoryCache.size();
	}
	
	synchronized public void clearTracksCache(){
		mMemoryCache.clear();
		sortedTracks.clear();
	}
		
	synchronized public Vector<TrackItem> getAllTracks(){
	    return sortedTracks; 
	}
	
	synchronized public TrackItem getTrackItem(int trackId){
		return mMemoryCache.get(trackId);
	}
	
	
	private void sortAllTracks() {
        sortedTracks.clear();
        int size = mMemoryCache.size();
        for(int i = 0; i < size; i++)
            sortedTracks.add(mMemoryCache.get(mMemoryCache.keyAt(i)));
        
        // most recent tracks first
        Collections.sort(sortedTracks, new Comparator<TrackItem>() {
            @Override
            public int compare(TrackItem lhs, TrackItem rhs) {
                // The comparison is negated, so later start times come first; start times 100, 300
                // and 200 end up in the order 300, 200, 100.
                return -Long.valueOf(lhs.getTrackStartTime()).compareTo(rhs.getTrackStartTime());
            }
        });
    }
}
