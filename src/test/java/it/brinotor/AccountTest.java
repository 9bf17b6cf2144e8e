/*
 * Drives the account flows through the real screens and the shared test server: a Facebook launch
 * with a stored token, a login from the archive's sync check box, and the forgot-password,
 * nickname and rejected-password paths. Account data lives in static AccountConstants fields and
 * in preferences, so the login tests call signOut first. Each step that reaches the server is
 * followed by waitFor or Launch.idle so that background replies and posted UI updates land before
 * the asserts.
 */
package it.brinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.Session;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.account.AccountConstants;
import it.brinotor.account.SaveLoginInformation;
import it.brinotor.digitalSearch.FavouriteSearch;
import it.brinotor.resources.R;
import it.brinotor.settings.FacebookManager;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static it.brinotor.stubserver.TestServer.SERVER;

/** The Facebook session and the user account with its data sync. */
@RunWith(AppTestRunner.class)
public class AccountTest {

	/**
	 * Polls up to 100 times with Launch.idle(100), about ten seconds, so posted work and started
	 * services keep running while waiting; the last assert turns a timeout into a failure.
	 */
	static void waitFor(BooleanSupplier done) {
		for (int k = 0; k < 100 && !done.getAsBoolean(); k++)
			Launch.idle(100);
		assertTrue(done.getAsBoolean());
	}

	/** The archive opened from the map's menu, with its sync check box. */
	static FavouriteSearch openArchive(MainActivity main) {
		// The cast assumes the archive entry starts a FavouriteSearch.
		Intent i = MenuTest.tapEntry(MenuTest.openMenu(main), R.string.archivemenu);
		return (FavouriteSearch) Launch.start(i);
	}

	/** The account dialog's box: e-mail, password, Login, Forgot password, Skip. */
	static LinearLayout accountDialog() {
		// The tests index the box's children by that order: 0 e-mail, 1 password, 2 Login, 3
		// Forgot password.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return (LinearLayout) MenuTest.find(d.getWindow().getDecorView(), EditText.class).getParent();
	}

	/**
	 * Clears the static account fields so a login left by an earlier test cannot carry over.
	 */
	static void signOut() {
		AccountConstants.setUsername(null);
		AccountConstants.setPassword(null);
		AccountConstants.setUserToken(null);
		AccountConstants.setNickname(null);
	}

	@Test
	public void facebookSessionStaysClosedWithTheSignInStandIn() {
		Session.setActiveSession(null);
		// The token is written before launch, so startup finds it.
		MenuTest.prefs().edit().putString("FACEBOOK_ACCESS_TOKEN", "stored-token").commit();
		MainActivity main = Launch.until(MainActivity.class);
		FacebookManager fb = FacebookManager.get(main);
		assertTrue(Session.getActiveSession() != null); // the silent re-login was tried
		assertNull(fb.getSession()); // and refused: errorQuit dropped the session
		assertFalse(fb.isLoggedIn());
		assertEquals("stored-token", fb.getStoredToken());
	}

	@Test
	public void confirmedLoginTurnsSyncOn() {
		signOut();
		MainActivity main = Launch.until(MainActivity.class);
		FavouriteSearch archive = openArchive(main);
		CheckBox sync = (CheckBox) archive.findViewById(R.id.syncCheckBox);
		// Signed out, ticking sync opens the account dialog instead of turning sync on.
		sync.performClick();
		LinearLayout box = accountDialog();
		((EditText) box.getChildAt(0)).setText("skier@example.com");
		((EditText) box.getChildAt(1)).setText("snowfall1");
		box.getChildAt(2).performClick();
		// The test reads UDS_STATE 2 as synced; 1, below, as registered with sync off.
		waitFor(() -> MenuTest.prefs().getInt("UDS_STATE", 0) == 2);
		// Gives the check box time to follow the new state.
		Launch.idle(200);
		assertTrue(sync.isChecked());
		assertEquals(SERVER.userTokenOf("skier@example.com"), AccountConstants.getUserToken());
		assertTrue(SaveLoginInformation.exists());
		assertFalse(new File(ApplicationCommonPaths.appPath, ".LoginData").exists()); // not on shared storage
		sync.performClick(); // sync off: the user stays registered
		Launch.idle(200);
		assertEquals(1, MenuTest.prefs().getInt("UDS_STATE", 0));
		assertFalse(sync.isChecked());
	}

	@Test
	public void forgotPasswordNicknameAndWrongPassword() {
		signOut();
		MainActivity main = Launch.until(MainActivity.class);
		FavouriteSearch archive = openArchive(main);
		CheckBox sync = (CheckBox) archive.findViewById(R.id.syncCheckBox);
		sync.performClick();
		LinearLayout box = accountDialog();
		// forgot password
		int resets = SERVER.passwordResetsOf("skier@example.com");
		((EditText) box.getChildAt(0)).setText("skier@example.com");
		// The reset count is taken first, so the wait needs exactly one new reset.
		box.getChildAt(3).performClick();
		waitFor(() -> SERVER.passwordResetsOf("skier@example.com") == resets + 1);
		// an account without nickname: after the login the app asks for one and updates the account
		((EditText) box.getChildAt(0)).setText("rookie@example.com");
		((EditText) box.getChildAt(1)).setText("powder3");
		box.getChildAt(2).performClick();
		// Only an alert dialog with a text field counts as the nickname prompt.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& MenuTest.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class) != null);
		android.app.AlertDialog nick = ShadowAlertDialog.getLatestAlertDialog();
		MenuTest.find(nick.getWindow().getDecorView(), EditText.class).setText("Racer");
		nick.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Racer".equals(SERVER.nicknameOf("rookie@example.com")));

		// a stored login whose password the server no longer takes (403): it is cleared, sync stays off
		sync.performClick(); // sync off
		// Plants a stored login in memory and on disk whose password the server no longer accepts.
		signOut();
		AccountConstants.setUsername("newbie@example.com");
		AccountConstants.setPassword("oldpass");
		AccountConstants.setUserToken("old-token");
		AccountConstants.setEmailConfirmed(false);
		SaveLoginInformation stored = new SaveLoginInformation();
		stored.setUsername("newbie@example.com");
		stored.setPassword("oldpass");
		stored.saveInfo();
		assertTrue(SaveLoginInformation.exists());
		// Ticking sync now tries the stored login, whose refusal clears the password, token and
		// saved file.
		sync.performClick();
		waitFor(() -> AccountConstants.getPassword() == null);
		assertNull(AccountConstants.getUserToken());
		assertFalse(SaveLoginInformation.exists());
		Launch.idle(200);
		assertFalse(sync.isChecked());
		assertTrue(MenuTest.prefs().getInt("UDS_STATE", 0) != 2);
	}
}
