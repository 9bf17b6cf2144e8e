package it.brinotor.newsstand.store;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * Missing class, written from its callers (NOverlayView article pins): the news-stand store, an
 * activity group that shows one child screen at a time on a stack. It starts on the map of the
 * articles near their places (NearbyArticlesMapActivity); pushActivityOn puts a screen at a depth of
 * the stack (closing those at and above it), and back returns to the screen below.
 */
@SuppressWarnings("deprecation")
public class StoreActivity extends ActivityGroup {

	private final List<String> stack = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pushActivityOn(0, "NEARBYARTICLESMAP", new Intent(this, NearbyArticlesMapActivity.class));
	}

	/** Shows the screen of intent under id at depth index of the stack. */
	public void pushActivityOn(int index, String id, Intent intent) {
		LocalActivityManager manager = getLocalActivityManager();
		int depth = Math.max(0, Math.min(index, stack.size()));
		while (stack.size() > depth)
			manager.destroyActivity(stack.remove(stack.size() - 1), true);
		stack.remove(id);
		Window window = manager.startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		stack.add(id);
		setContentView(window.getDecorView());
	}

	@Override
	public void onBackPressed() {
		if (stack.size() <= 1) {
			finish();
			return;
		}
		LocalActivityManager manager = getLocalActivityManager();
		manager.destroyActivity(stack.remove(stack.size() - 1), true);
		String below = stack.get(stack.size() - 1);
		setContentView(manager.getActivity(below).getWindow().getDecorView());
	}
}
