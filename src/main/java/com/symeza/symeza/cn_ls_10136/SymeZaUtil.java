/*
 * Shared static state; changeSocketUrl steps through the URL list that SymeZa loads.
 */
package com.symeza.symeza.cn_ls_10136;

/**
 * App-wide state: the logged-in user and the push server's URLs.
 */
public class SymeZaUtil {

	public static boolean isDebug = false;
	// Set by whoever logs the user in; null while nobody is logged in.
	public static UserModel userModel = null;
	// The configured push server URLs (R.array.socket_urls), loaded by SymeZa.
	public static String[] socketUrls = null;
	public static String socketUrl = null;

	public static boolean couldChangeSocketUrl() {
		return socketUrls != null && socketUrls.length > 1;
	}

	/**
	 * Moves socketUrl to the next configured URL, wrapping round.
	 */
	public static void changeSocketUrl() {
		// Needs socketUrls non-null, which couldChangeSocketUrl checks. The last match wins, and a
		// current URL not in the list counts as index 0. Example: with three URLs and the third
		// current, (2 + 1) % 3 selects the first.
		int index = 0;
		for (int i = 0; i < socketUrls.length; i++) {
			if (socketUrls[i].equals(socketUrl)) {
				index = i;
			}
		}
		socketUrl = socketUrls[(index + 1) % socketUrls.length];
	}

	/**
	 * Throws NumberFormatException on text that is not a number.
	 */
	public static double stringToDouble(String s) {
		return Double.parseDouble(s);
	}
}
