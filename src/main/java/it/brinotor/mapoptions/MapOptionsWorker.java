package it.brinotor.mapoptions;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

/**
 * Missing class, written from its callers: the map overlay choice (SettingsData.mapOverlayV2) and
 * the overlay picker that the map options screens show over the map.
 */
public class MapOptionsWorker {

	/** Map overlays; the code is the one the map views take (Google map type, OSM renderer). */
	public enum MapOverlay {
		NONE(0), GOOGLE(1), BING(5), TERRAIN(6);

		private final int overlayCode;

		MapOverlay(int overlayCode) {
			this.overlayCode = overlayCode;
		}

		public int getOverlayCode() {
			return overlayCode;
		}
	}

	private static final int[] LABELS = { R.string.overlay_none, R.string.overlay_google,
			R.string.overlay_bing, R.string.overlay_terrain };

	private final Activity activity;
	private final Runnable onChange;

	/** onChange runs after a new overlay has been stored, so the screen can apply it. */
	public MapOptionsWorker(Activity activity, Runnable onChange) {
		this.activity = activity;
		this.onChange = onChange;
	}

	/** Adds the overlay picker at the top of the activity's content, checked on the stored overlay. */
	public void showOverlayPicker() {
		final SettingsData settings = SettingsData.getInstance(activity);
		RadioGroup group = new RadioGroup(activity);
		group.setOrientation(RadioGroup.HORIZONTAL);
		group.setBackgroundColor(0xC0000000);
		final MapOverlay[] overlays = MapOverlay.values();
		for (int i = 0; i < overlays.length; i++) {
			RadioButton b = new RadioButton(activity);
			b.setId(i + 1);
			b.setText(LABELS[i]);
			b.setTextColor(Color.WHITE);
			group.addView(b);
		}
		MapOverlay current = settings.mapOverlayV2 == null ? MapOverlay.NONE : settings.mapOverlayV2;
		group.check(current.ordinal() + 1);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup g, int checkedId) {
				MapOverlay chosen = overlays[checkedId - 1];
				if (chosen == settings.mapOverlayV2)
					return;
				settings.mapOverlayV2 = chosen;
				settings.doSave();
				onChange.run();
			}
		});
		activity.addContentView(group, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}
}
