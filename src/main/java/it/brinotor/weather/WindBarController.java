/*
 * Each seek bar step is one hour added to the start calendar. Every progress change, whether it
 * comes from the user or from the step runnable, goes through progressChanged, which updates the
 * progress bar and the labels, dismisses the balloon, runs the hour listeners and then asks for
 * new data. Playback posts step on a main-looper handler once a second until the bar passes its
 * max; a touch on the thumb or a second press of the button stops it.
 */
package it.brinotor.weather;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The wind forecast time bar: a seek bar of the next 24 hours from the start time, the hour and
 * date shown, and a play button that steps through the hours once a second. While playing (mode 1)
 * the map is not moved by touches. Until the forecast is loaded a progress bar stands in for the
 * seek bar.
 */
public class WindBarController {

	public static final int MODE_IDLE = 0;
	public static final int MODE_PLAYING = 1;

	private static final long STEP_MS = 1000;

	private final ImageButton playButton;
	private final ProgressBar progress;
	private final SeekBar seekBar;
	private final TextView hour;
	private final TextView date;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Runnable> hourListeners = new ArrayList<Runnable>();

	private Calendar start = Calendar.getInstance();
	private WindControllerInterface listener;
	private int mode = MODE_IDLE;
	private boolean loaded;

	/**
	 * Advances one hour per tick and posts itself again; with max 24 at progress 24, next is 25,
	 * so playback stops and the bar stays on the last hour.
	 */
	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			int next = seekBar.getProgress() + 1;
			if (next > seekBar.getMax()) {
				stop();
				return;
			}
			seekBar.setProgress(next);
			handler.postDelayed(this, STEP_MS);
		}
	};

	public WindBarController(LinearLayout container, ImageButton playButton, ProgressBar progress, SeekBar seekBar,
			TextView hour, TextView date) {
		this.playButton = playButton;
		this.progress = progress;
		this.seekBar = seekBar;
		this.hour = hour;
		this.date = date;
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
				progressChanged();
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				// Grabbing the thumb stops playback, so a pending tick cannot move the bar under
				// the user's finger.
				stop();
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		// Without a play button only manual seeking works, and the enable and selected updates are
		// skipped.
		if (playButton != null) {
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mode == MODE_PLAYING) {
						stop();
					} else {
						play();
					}
				}
			});
		}
	}

	public int getMode() {
		return mode;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * WindViewController calls this with whether any resort has forecasts, switching between the
	 * seek bar and the progress bar.
	 */
	void setLoaded(boolean loaded) {
		this.loaded = loaded;
		if (loaded) {
			showSeekBar();
		} else {
			hideSeekBar();
		}
	}

	public void hideSeekBar() {
		seekBar.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
		if (playButton != null) {
			playButton.setEnabled(false);
		}
	}

	public void showSeekBar() {
		progress.setVisibility(View.GONE);
		seekBar.setVisibility(View.VISIBLE);
		if (playButton != null) {
			playButton.setEnabled(true);
		}
	}

	/** The start of the bar; the selected hour counts from it. */
	public void setTimeAndDate(Calendar calendar) {
		// A clone, so later changes to the caller's calendar do not move the bar.
		start = (Calendar) calendar.clone();
		showTime();
	}

	public void setWindViewListener(WindControllerInterface listener) {
		this.listener = listener;
	}

	/** The time the bar points at. */
	public Calendar getSelectedTime() {
		Calendar c = (Calendar) start.clone();
		// Calendar.add rolls the date: a start of 22:00 with progress 3 gives 01:00 of the next
		// day.
		c.add(Calendar.HOUR_OF_DAY, seekBar.getProgress());
		return c;
	}

	void addHourListener(Runnable r) {
		hourListeners.add(r);
	}

	private void play() {
		// Playing before the forecast is loaded does nothing.
		if (!loaded) {
			return;
		}
		mode = MODE_PLAYING;
		if (playButton != null) {
			playButton.setSelected(true);
		}
		// At the end of the bar, playback restarts from hour 0.
		if (seekBar.getProgress() >= seekBar.getMax()) {
			seekBar.setProgress(0);
		}
		handler.postDelayed(step, STEP_MS);
	}

	private void stop() {
		// Cancels any pending tick; calling stop again does no harm.
		handler.removeCallbacks(step);
		mode = MODE_IDLE;
		if (playButton != null) {
			playButton.setSelected(false);
		}
	}

	private void progressChanged() {
		progress.setProgress(seekBar.getProgress());
		showTime();
		if (listener != null) {
			// The balloon is dismissed before the hour listeners redraw and before updateData
			// runs.
			listener.dismissBaloon();
		}
		for (Runnable r : hourListeners) {
			r.run();
		}
		if (listener != null) {
			listener.updateData();
		}
	}

	private void showTime() {
		Calendar c = getSelectedTime();
		// Only whole hours are shown, e.g. "07:00"; the date uses the default locale's medium
		// format.
		hour.setText(String.format("%02d:00", c.get(Calendar.HOUR_OF_DAY)));
		date.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(c.getTime()));
	}
}
