package it.brinotor.map;

import android.os.CountDownTimer;

/**
 * Runs a map zoom/pan animation: every tick hands the tick number (1 to 10) to the ZoomRunnable
 * and runs it; at the end the last step is applied and the animation is committed with
 * ZoomRunnable.end. cancelEnding commits it where it stands.
 */
public class MapCountDownTimer extends CountDownTimer {

	private static final int STEPS = 10;

	private final long total;
	private final long interval;
	private final NMainView.ZoomRunnable zoom;

	/** True once the animation has been committed. */
	public boolean ended = false;

	public MapCountDownTimer(int millisInFuture, int countDownInterval, NMainView.ZoomRunnable zoom) {
		super(millisInFuture, countDownInterval);
		this.total = millisInFuture;
		this.interval = countDownInterval;
		this.zoom = zoom;
	}

	public void startMapCountDownTimer() {
		ended = false;
		start();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		int count = (int) ((total - millisUntilFinished) / interval) + 1;
		if (count > STEPS) {
			count = STEPS;
		}
		zoom.setCount(count);
		zoom.run();
	}

	@Override
	public void onFinish() {
		if (ended) {
			return;
		}
		zoom.setCount(STEPS);
		zoom.run();
		ended = true;
		zoom.end();
	}

	/** Stops the ticks and commits the animation where it stands. */
	public void cancelEnding() {
		cancel();
		if (!ended) {
			ended = true;
			zoom.end();
		}
	}
}
