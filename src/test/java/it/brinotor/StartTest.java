package it.brinotor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import it.brinotor.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The process starts, the launcher does the start-up work and the map screen shows. */
@RunWith(AppTestRunner.class)
public class StartTest {

	@Test
	public void launcherLeadsToTheMapScreen() {
		MainActivity main = Launch.until(MainActivity.class);
		assertNotNull(BrinotorApplication.getAppContext());
		View map = main.findViewById(R.id.mainviewFrame);
		assertNotNull(map);
		assertTrue(map.isShown());
	}
}
