/*
 * Keeps login data between runs as a java.util.Properties file named .LoginData under
 * ApplicationCommonPaths.APPLICATION_PATH. Constructing an instance loads that file into its
 * fields, the setters change only memory, and saveInfo writes every field back, replacing the
 * whole file. A static flag records whether any instance has loaded the file in this process.
 */
package it.brinotor.account;

import android.util.Log;

import it.brinotor.ApplicationCommonPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The login data kept between runs in the app's private APPLICATION_PATH/.LoginData (the file
 * RequestsThread deletes on a 403). A new instance holds what the file holds; saveInfo writes the
 * instance back.
 */
public class SaveLoginInformation {

	private static final String TAG = "SaveLoginInformation";
	/**
	 * Set when any constructor loads the file. It is shared by all instances and only ever set
	 * true, so hasBeenRead stays true after a later failed read or a deleted file.
	 */
	private static volatile boolean read = false;

	private String username;
	private String password;
	private String userToken;
	private String tokenExpiresAt;
	private String nickname;
	private int userId;
	private boolean emailConfirmed;

	public SaveLoginInformation() {
		File f = file();
		// With no file the constructor returns early: the strings stay null, userId is 0,
		// emailConfirmed is false, and the read flag is left untouched.
		if (!f.exists())
			return;
		Properties p = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			p.load(in);
			read = true;
		} catch (IOException e) {
			Log.e(TAG, "cannot read " + f, e);
		} finally {
			close(in);
		}
		// After a failed load, p may be empty or only partly filled, so each field takes whichever
		// key was read and null for the rest.
		username = p.getProperty("username");
		password = p.getProperty("password");
		userToken = p.getProperty("userToken");
		tokenExpiresAt = p.getProperty("tokenExpiresAt");
		nickname = p.getProperty("nickname");
		try {
			// A missing userId defaults to "0"; a non-numeric one such as "abc" throws and also
			// ends as 0.
			userId = Integer.parseInt(p.getProperty("userId", "0"));
		} catch (NumberFormatException e) {
			userId = 0;
		}
		// parseBoolean gives true only for "true" in any case; a missing or other value gives
		// false.
		emailConfirmed = Boolean.parseBoolean(p.getProperty("emailConfirmed", "false"));
	}

	private static File file() {
		return new File(ApplicationCommonPaths.APPLICATION_PATH, ".LoginData");
	}

	public static boolean exists() {
		return file().exists();
	}

	/** Whether the stored data has been read in this run. */
	public static boolean hasBeenRead() {
		return read;
	}

	public void saveInfo() {
		Properties p = new Properties();
		// Null fields are left out, so reading the file back gives null again rather than the text
		// "null".
		put(p, "username", username);
		put(p, "password", password);
		put(p, "userToken", userToken);
		put(p, "tokenExpiresAt", tokenExpiresAt);
		put(p, "nickname", nickname);
		p.setProperty("userId", String.valueOf(userId));
		p.setProperty("emailConfirmed", String.valueOf(emailConfirmed));
		File f = file();
		// The folder is made first because FileOutputStream fails when the parent is missing.
		f.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(f);
			p.store(out, null);
		} catch (IOException e) {
			// A failed write is only logged; the caller is not told and the file may be left
			// partly written.
			Log.e(TAG, "cannot write " + f, e);
		} finally {
			close(out);
		}
	}

	private static void put(Properties p, String key, String value) {
		if (value != null)
			p.setProperty(key, value);
	}

	/**
	 * Close failures are swallowed so they never replace the outcome of the read or write.
	 */
	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	public String getUsername() { return username; }
	public void setUsername(String value) { username = value; }

	public String getPassword() { return password; }
	public void setPassword(String value) { password = value; }

	public String getUserToken() { return userToken; }
	public void setUserToken(String value) { userToken = value; }

	public String getTokenExpiresAt() { return tokenExpiresAt; }
	public void setTokenExpiresAt(String value) { tokenExpiresAt = value; }

	public String getNickname() { return nickname; }
	public void setNickname(String value) { nickname = value; }

	public int getUserId() { return userId; }
	public void setUserId(int value) { userId = value; }

	public boolean getEmailConfirmed() { return emailConfirmed; }
	public void setEmailConfirmed(boolean value) { emailConfirmed = value; }
}
