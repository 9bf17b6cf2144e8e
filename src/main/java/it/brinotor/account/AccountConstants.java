/*
 * Static holder of the signed-in account. AccountRequests fills these fields from a login answer
 * and copies them all into SaveLoginInformation. isUserRegistered reads the e-mail and password
 * from here.
 */
package it.brinotor.account;

/** The signed-in user's account data; a null user token means logged out. */
public class AccountConstants {

	private static String username = null;
	private static String password = null;
	private static String userToken = null;
	private static String tokenExpiresAt = null;
	private static String nickname = null;
	/**
	 * Server account id. It stays 0 when a login answer carries no id, because optInt falls back
	 * to that value.
	 */
	private static int id = 0;
	/**
	 * Set from email_confirmed. A visible login uses it to pick between the logged-in toast and
	 * the confirm-e-mail toast.
	 */
	private static boolean emailConfirmed = false;

	public static String getUsername() { return username; }
	public static void setUsername(String value) { username = value; }

	public static String getPassword() { return password; }
	public static void setPassword(String value) { password = value; }

	public static String getUserToken() { return userToken; }
	public static void setUserToken(String value) { userToken = value; }

	public static String getTokenExpiresAt() { return tokenExpiresAt; }
	public static void setTokenExpiresAt(String value) { tokenExpiresAt = value; }

	public static String getNickname() { return nickname; }
	public static void setNickname(String value) { nickname = value; }

	public static int getId() { return id; }
	public static void setId(int value) { id = value; }

	public static boolean getEmailConfirmed() { return emailConfirmed; }
	public static void setEmailConfirmed(boolean value) { emailConfirmed = value; }
}
