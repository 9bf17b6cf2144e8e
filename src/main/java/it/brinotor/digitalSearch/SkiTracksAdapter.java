package it.brinotor.digitalSearch;

import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import it.brinotor.common.GeoItems;
import it.brinotor.common.TrackItem;
import it.brinotor.quickInfo.QuickInfoAdapter;

/**
 * Missing class, written from its callers (SkiTracksSearch): the flat list of stored ski tracks,
 * each row with the track's start date and time under its name; rows can be checked for deletion.
 */
public class SkiTracksAdapter extends QuickInfoAdapter {

	public SkiTracksAdapter(Vector<GeoItems> items, SkiTracksSearch context, SkiTracksSearch listener) {
		super(items, true, context, listener);
	}

	public SkiTracksAdapter(Vector<GeoItems> items, SkiTracksSearch context, SkiTracksSearch listener, String scale) {
		super(items, true, context, listener, scale);
	}

	@Override
	protected String getSubtitle(GeoItems item) {
		if (!(item instanceof TrackItem))
			return null;
		long start = ((TrackItem) item).getTrackStartTime();
		return start <= 0 ? null : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(start));
	}
}
