/*
 * Mutable statics written by the service; PushTest zeroes both before each case.
 */
package com.symeza.symeza.cn_ls_10136.util;

/**
 * Process-wide values shared between screens and the service.
 */
public class StaticUtil {

	// When the location-update failure sound last played (the dispatch sound stamps it too).
	public static long lastTimeForUpdateLocationError = 0;
	/**
	 * Counts starts of the location-failure sound.
	 */
	public static int update_location_error_sound_played_count = 0;
}
