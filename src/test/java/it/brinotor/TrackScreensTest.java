/*
 * Drives the screens that show a recorded ski track, reusing TracksTest for the fresh process, the
 * map, recording, saving, confirming dialogs and unzipping. archive records and saves a number of
 * rides and opens the track archive. savedTrack opens the first stored track from it and waits for
 * its data to load. next takes the intent that Robolectric recorded for the last started activity
 * and starts it, which is how each test moves from screen to screen. text, row and range read
 * values from views and plot series. The expected figures come from the recorded ride, for example
 * altitudes from 2340 to 2500 m.
 */
package it.brinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.SkiTracksSearch;
import it.brinotor.digitalSearch.TrackGroupedActivity;
import it.brinotor.quickInfo.ShareActivity;
import it.brinotor.resources.R;
import it.brinotor.track.SkiTrackActivity;
import it.brinotor.track.SkiTrackDetailsActivity;
import it.brinotor.track.TrackDetailsListActivity;
import it.brinotor.track.TrackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The screens that show a recorded ski track, opened from the map or the track archive. */
@RunWith(AppTestRunner.class)
public class TrackScreensTest {

	@Before
	public void freshProcess() throws ReflectiveOperationException {
		// Delegates to a new TracksTest instance so that both classes begin every test from the
		// same start state, and stop recording the same way afterwards.
		new TracksTest().freshProcess();
	}

	@After
	public void stopRecording() {
		new TracksTest().stopRecording();
	}

	/** Records the run and the lift on the map, saves the track and opens it from the track archive. */
	static SkiTrackActivity savedTrack() {
		Activity archive = archive(1);
		ListView list = (ListView) archive.findViewById(android.R.id.list);
		// The list holds one row more than there are tracks, so position 1 is the first track.
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		// getNextStartedActivity consumes the intent that the click started.
		SkiTrackActivity screen = (SkiTrackActivity) Launch.start(shadowOf(archive).getNextStartedActivity());
		// Waits up to 5 s for the loading layout to leave the VISIBLE state, meaning the track has
		// been read.
		for (int i = 0; i < 100 && screen.findViewById(R.id.loadingLayout).getVisibility() == View.VISIBLE; i++)
			Launch.idle(50);
		return screen;
	}

	/** Records and saves that many rides on the map, then opens the track archive (as the archive's Tracks row does). */
	static Activity archive(int tracks) {
		MainActivity main = TracksTest.map();
		for (int n = 0; n < tracks; n++) {
			TracksTest.record(main);
			TracksTest.save(main);
		}
		Activity archive = Launch.start(new Intent(main, SkiTracksSearch.class));
		ListView list = (ListView) archive.findViewById(android.R.id.list);
		// Waits, up to 5 s, for the stored tracks plus the one extra row to be listed.
		for (int i = 0; i < 100 && list.getCount() < tracks + 1; i++)
			Launch.idle(50);
		return archive;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The texts of the row that holds that view, in order. */
	static String row(View v, int id) {
		// Every child of the parent is cast to TextView, so the helper suits only rows made of
		// text views.
		ViewGroup row = (ViewGroup) v.findViewById(id).getParent();
		String s = "";
		for (int i = 0; i < row.getChildCount(); i++)
			s += ((TextView) row.getChildAt(i)).getText() + " ";
		// trim removes the space added after the last text.
		return s.trim();
	}

	static double[] range(Activity a, int plot) {
		// Starting at the extremes lets any y value replace them; a plot with no points returns
		// {MAX_VALUE, -MAX_VALUE}.
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (XYSeries s : ((XYPlot) a.findViewById(plot)).getSeriesSet())
			for (int i = 0; i < s.size(); i++) {
				min = Math.min(min, s.getY(i).doubleValue());
				max = Math.max(max, s.getY(i).doubleValue());
			}
		return new double[] { min, max };
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) {
		// The assert makes a missing start fail with a clear message instead of a
		// NullPointerException inside Launch.start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		return cls.cast(Launch.start(intent));
	}

	/** The map's graph button, while recording, opens the ski track screen on the live track. */
	@Test
	public void skiTrackScreenShowsSummaryAndGraphs() {
		MainActivity main = TracksTest.map();
		TrackService service = TracksTest.record(main);
		// dbId stays below 0 until the live track is first saved; this waits up to 200 × 50 ms, 10
		// s.
		for (int i = 0; i < 200 && service.getSkiTrack().getTrack().dbId < 0; i++)
			Launch.idle(50); // the live track's first autosave, as a few seconds into a run
		main.findViewById(R.id.skigraphbutton).performClick();
		SkiTrackActivity screen = next(main, SkiTrackActivity.class);
		for (int i = 0; i < 50 && !"1".equals(text(screen.findViewById(R.id.trackupbar), R.id.number_of_runs)); i++) {
			// Each second of clock time lets the service's periodic refresh run; up to 50 rounds
			// are allowed.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // the service's next refresh
			Launch.idle(100);
		}
		assertEquals("1", text(screen.findViewById(R.id.trackupbar), R.id.number_of_runs));
		assertEquals("2500", text(screen.findViewById(R.id.trackupbar), R.id.elevation_text));
		double[] altitude = range(screen, R.id.altitudePlot);
		// The range 2340 to 2500 m gives 160 m of descent, and the lift back up gives another 160
		// m, which is why the dialog below reads 160, 160 and a total of 320.
		assertEquals(2340, altitude[0], 0.5);
		assertEquals(2500, altitude[1], 0.5);
		assertEquals(39.6, range(screen, R.id.speedPlot)[1], 0.1); // 11 m/s in km/h
		screen.findViewById(R.id.ski_vertical_layout).performClick();
		// The click opens a dialog, and the values are read from the decor view of the latest
		// dialog.
		View vertical = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("160 160 320", text(vertical, R.id.ski_vertical_value) + " " + text(vertical, R.id.lift_vertical_value)
				+ " " + text(vertical, R.id.total_vertical_value));
	}

	@Test
	public void detailsAndRunsAndLiftsOfTheTrack() {
		SkiTrackActivity screen = savedTrack();
		screen.findViewById(R.id.titleRightButton).performClick();
		SkiTrackDetailsActivity details = next(screen, SkiTrackDetailsActivity.class);
		View all = details.findViewById(R.id.alldetails);
		assertEquals("1 1", text(all, R.id.runs_value) + " " + text(all, R.id.lifts_value));
		// The row's text is passed as the failure message, so a mismatch shows what the row
		// actually held.
		assertTrue(row(all, R.id.time_time_value), row(all, R.id.time_time_value).matches("Ski time \\d+ M \\d+ S"));
		assertTrue(row(all, R.id.total_vertical_value), row(all, R.id.total_vertical_value).matches("Total vertical \\d+ m"));
		details.findViewById(R.id.titleRightButton).performClick();
		TrackDetailsListActivity list = next(details, TrackDetailsListActivity.class);
		ListView rows = list.getListView();
		for (int i = 0; i < 100 && rows.getCount() < 2; i++)
			Launch.idle(50);
		StringBuilder kinds = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++)
			kinds.append(text(rows.getAdapter().getView(i, null, rows), R.id.liftOrRun)).append(';');
		assertTrue(kinds.toString(), kinds.toString().startsWith("Run 1;Lift 1;"));
	}

	@Test
	public void renameShareAndDeleteAStoredTrack() {
		SkiTrackActivity screen = savedTrack();
		// The screen was opened with the track's database id as the "dbId" extra, and the checks
		// below look the track up by it.
		int dbId = screen.getIntent().getIntExtra("dbId", -1);
		EditText name = (EditText) screen.findViewById(R.id.TrackNameEditText);
		name.setText("Valley run");
		assertTrue(screen.findViewById(R.id.titleBackButton).isShown());
		screen.findViewById(R.id.titleBackButton).performClick();
		assertTrue(screen.isFinishing());
		assertEquals("Valley run", Utils.buildGenericItemFromId(screen, dbId).getName());

		// The same intent is used again, so the relaunched screen shows the renamed track.
		screen = (SkiTrackActivity) Launch.start(new Intent(screen.getIntent()));
		// Polls, up to 5 s, until the share button is enabled before clicking it.
		for (int i = 0; i < 100 && !screen.findViewById(R.id.trackShare).isEnabled(); i++)
			Launch.idle(50);
		screen.findViewById(R.id.trackShare).performClick();
		next(screen, ShareActivity.class);

		screen.findViewById(R.id.deleteTrackButton).performClick();
		TracksTest.tapAction(R.string.del);
		assertTrue(screen.isFinishing());
		assertNull(Utils.buildGenericItemFromId(screen, dbId));
	}

	@Test
	public void playbackMovesTheMarkerAlongTheTrack() {
		SkiTrackActivity screen = savedTrack();
		screen.findViewById(R.id.playbackButton).performClick();
		PlaybackMainActivity playback = next(screen, PlaybackMainActivity.class);
		Launch.idle(300);
		// The pin's position is copied before the touch so it can be compared after playback has
		// moved.
		Point start = new Point(playback.getBase().overlayView.getTrackPinView().getPoint());
		View plot = playback.findViewById(R.id.altitudePlot);
		int[] at = new int[2];
		plot.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// The touch lands at the centre of the altitude plot: its position in the window plus half
		// its width and height.
		playback.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + plot.getWidth() / 2f,
				at[1] + plot.getHeight() / 2f, 0));
		Launch.idle(200);
		Point now = playback.getBase().overlayView.getTrackPinView().getPoint();
		assertTrue(start + " -> " + now, now.y < start.y - 200); // down the slope, to the south
	}

	@Test
	public void exportWritesGpxAndKmzWithTheTrackPoints() throws Exception {
		SkiTrackActivity screen = savedTrack();
		TrackItem track = (TrackItem) Utils.buildGenericItemFromId(screen, screen.getIntent().getIntExtra("dbId", -1));
		int points = track.getTrack().getPointCount();
		for (int i = 0; i < 100 && !screen.findViewById(R.id.trackShare).isEnabled(); i++)
			Launch.idle(50);
		screen.findViewById(R.id.trackShare).performClick();
		ShareActivity share = next(screen, ShareActivity.class);
		// Option 0 of the share list gives the GPX file and option 1 the KMZ file, as the checks
		// below read them.
		ListView options = (ListView) ((ViewGroup) share.findViewById(android.R.id.content)).getChildAt(0);
		options.performItemClick(null, 0, 0);
		String gpx = new String(Files.readAllBytes(new File(sent(share)).toPath()), StandardCharsets.UTF_8);
		// Splitting on "<trkpt" gives one more piece than there are matches, for example two
		// points give three pieces.
		assertEquals(points, gpx.split("<trkpt").length - 1);
		assertTrue(gpx.contains("<ele>2340</ele>"));
		assertTrue(gpx, gpx.contains("<trk><name>" + track.getName() + "</name>"));
		options.performItemClick(null, 1, 1);
		String kml = TracksTest.unzip(Files.readAllBytes(new File(sent(share)).toPath()));
		// KML coordinates are written as longitude,latitude,altitude, so ",2340\n" is a point
		// whose altitude is 2340 ending a line.
		assertTrue(kml.contains(",2340\n"));
	}

	/**
	 * SeasonSummaryActivity only sets its layout and nothing starts it, so it stays as it is; the season
	 * summary the code computes is the archive's season tab, summing the season's tracks.
	 */
	@Test
	public void seasonTabSumsTheSeasonsTracks() {
		// Two rides are recorded, each with one run, so the single season sums to 2 runs.
		Activity archive = archive(2);
		((RadioButton) archive.findViewById(R.id.seasonSort)).setChecked(true);
		ListView list = (ListView) archive.findViewById(android.R.id.list);
		assertEquals(2, list.getCount()); // the header and the one season
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		TrackGroupedActivity season = next(archive, TrackGroupedActivity.class);
		assertEquals("2", text(season.findViewById(R.id.summary_runs_ski), R.id.number_of_runs));
	}

	/** The file the share screen handed to the chooser. */
	static String sent(Activity share) {
		// The share screen starts a chooser that wraps the real intent, and the file path travels
		// as that intent's EXTRA_TEXT.
		Intent chooser = shadowOf(share).getNextStartedActivity();
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}
}
