/*
 * Lists the share formats for one stored item and, when one is picked, turns the item into inline
 * GPX text or an exported file and hands it to the system share chooser. onCreate loads the item
 * and fills options with string resource ids. onItemClick maps the picked row back through
 * options, so the list rows and options must stay in the same order. An exception while building
 * or exporting the content shows an error dialog and leaves the screen open.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import galberio.navtrack.TrackConverter;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.resources.R;
import it.brinotor.uds.GpxParser;

/**
 * Missing class, written from its callers (AddMarkerActivity, AdvancedRouteDetails,
 * TrackDetailsActivity, SkiTrackActivity): the share options of a stored item, given by "dbId" and
 * "ActivityId" (0 route, 1 track, 2 marker). Routes and markers are sent as GPX text (GpxParser); a
 * track is exported by the engine's TrackConverter as a GPX or KMZ file (with its photos) and
 * sent as an attachment.
 */
public class ShareActivity extends Activity implements AdapterView.OnItemClickListener {

	private static final String TAG = "ShareActivity";
	/**
	 * These values match the "ActivityId" extra; gpx() treats any kind other than ROUTE as a
	 * marker.
	 */
	public static final int ROUTE = 0, TRACK = 1, MARKER = 2;

	private GeoItems item;
	private int kind;
	/**
	 * String ids of the offered formats in row order; the clicked position indexes this list
	 * directly.
	 */
	private final List<Integer> options = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		// Without extras both values are -1, so the item lookup is skipped and the screen closes
		// at once.
		kind = b == null ? -1 : b.getInt("ActivityId", -1);
		int dbId = b == null ? -1 : b.getInt("dbId", -1);
		item = dbId < 0 ? null : Utils.buildGenericItemFromId(this, dbId, true);
		if (item == null) {
			Log.e(TAG, "No stored item " + dbId);
			finish();
			return;
		}
		setTitle(R.string.share_title);
		options.add(R.string.share_gpx);
		// Only a track gets a second KMZ row; every other kind shows the single GPX row.
		if (kind == TRACK && item instanceof TrackItem)
			options.add(R.string.share_kmz);
		List<String> labels = new ArrayList<String>();
		for (int o : options)
			labels.add(getString(o));
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The format is picked by comparing string ids: position 1 holds share_kmz, so it
			// exports KMZ, and position 0 exports GPX.
			if (kind == TRACK && item instanceof TrackItem)
				send(null, export(options.get(position) == R.string.share_gpx ? TrackConverter.TrackXMLType.GPX_FORMAT
						: TrackConverter.TrackXMLType.KMZ_FORMAT));
			else
				send(gpx(), null);
		} catch (Exception e) {
			Log.e(TAG, "Export failed", e);
			new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.share_failed)
					.setPositiveButton(R.string.ok, null).show();
		}
	}

	/** The route or marker as GPX text. */
	private String gpx() throws Exception {
		switch (kind) {
		case ROUTE:
			return GpxParser.exportRoute((Route) item);
		default:
			return GpxParser.exportMarker(item);
		}
	}

	/** The track exported as a GPX or KMZ file. */
	private File export(TrackConverter.TrackXMLType format) throws Exception {
		TrackItem track = (TrackItem) item;
		File dir = new File(BrinotorApplication.getAppConfig().getExternalStorage(), "export");
		TrackConverter converter = new TrackConverter(dir.getAbsolutePath(), ApplicationCommonPaths.iconPath);
		Vector<GeoPhoto> photos = Utils.getPhotosFromTrack(track);
		String path = converter.exportTrack(track.getTrack(), dir.getAbsolutePath(),
				format, photos.toArray(new GeoPhoto[photos.size()]));
		// A null path, or a path with no file behind it, becomes an exception so that onItemClick
		// shows the error dialog.
		if (path == null || !new File(path).exists())
			throw new IllegalStateException("No " + format + " written");
		return new File(path);
	}

	private void send(String text, File attachment) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.putExtra(Intent.EXTRA_SUBJECT, item.getName());
		if (attachment != null) {
			// Any exported file whose name does not end in ".gpx" is labelled as KMZ.
			send.setType(attachment.getName().endsWith(".gpx") ? "application/gpx+xml" : "application/vnd.google-earth.kmz");
			send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
			send.putExtra(Intent.EXTRA_TEXT, attachment.getAbsolutePath());
		} else {
			send.setType("application/gpx+xml");
			send.putExtra(Intent.EXTRA_TEXT, text);
		}
		try {
			// With no app able to share, the exception is only logged and the screen stays open.
			startActivity(Intent.createChooser(send, getString(R.string.share_title)));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No app to share with", e);
		}
	}
}
