/*
 * startService needs launch to run first, because it pops the service intent that SymeZa queued.
 * login stores the user the service reads, and reset and openGaps undo the static fields that
 * these steps and pushes change.
 */
package com.symeza.symeza.cn_ls_10136;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.symeza.symeza.cn_ls_10136.websocket.CoreService;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Joins the app as Android would: a user logs in, the launcher runs and the service it asked for
 * is created. Also clears the process-wide state that a run leaves behind.
 */
public class TestApp {

	/**
	 * Only key and type are set; positions start at 0 and task fields at null.
	 */
	public static void login(String key, int userType) {
		UserModel user = new UserModel();
		user.setKey(key);
		user.setUserType(userType);
		SymeZaUtil.userModel = user;
	}

	/**
	 * Launches SymeZa; the URLs are loaded and CoreService is asked for, not yet created.
	 */
	public static void launch() {
		Robolectric.buildActivity(SymeZa.class).setup();
	}

	public static int port(int index) {
		// Uri.getPort gives -1 when the URL names no port.
		return Uri.parse(SymeZaUtil.socketUrls[index]).getPort();
	}

	/**
	 * Creates and starts the CoreService that SymeZa asked for.
	 */
	public static ServiceController<CoreService> startService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedService();
		// Creates the service, then runs onStartCommand with flags 0 and start id 1.
		return Robolectric.buildService(CoreService.class, intent).create()
				.startCommand(0, 1);
	}

	public static void reset() throws Exception {
		SymeZaUtil.userModel = null;
		CoreService.socketStatic = null;
		CoreService.isLogining = false;
		CoreService.isLogined = false;
		openGaps();
	}

	/**
	 * Zeroes the service's last-sound and last-broadcast stamps, so its 30 s gaps are open.
	 */
	public static void openGaps() throws Exception {
		// The fields are looked up by name, so renaming one makes this throw NoSuchFieldException.
		// The target is null because the fields are static, and 0 puts the last stamp at the
		// epoch, far more than 30 s ago.
		for (String name : new String[] { "last_sound_play_time",
				"last_get_arround_person_time", "last_get_order_taxi_time" }) {
			Field f = CoreService.class.getDeclaredField(name);
			f.setAccessible(true);
			f.setLong(null, 0);
		}
	}

	/**
	 * The condition is checked first, so this returns true at once if it already holds, even with
	 * millis 0. Otherwise it polls every 20 ms, and a true result can come up to one poll after
	 * the deadline.
	 */
	public static boolean waitUntil(long millis, Condition condition)
			throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	public interface Condition {
		boolean holds();
	}
}
