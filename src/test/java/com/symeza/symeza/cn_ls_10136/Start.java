/*
 * Drives the real service against the server at the first configured URL and polls the shadows
 * every 100 ms, so each new notification, broadcast and started activity is printed once.
 */
package com.symeza.symeza.cn_ls_10136;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.symeza.symeza.cn_ls_10136.main.Content;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (not a test; the default test command leaves it out):
 * mvn -B test -Dtest=Start -Dkey=K1 -DuserType=2 -Dseconds=120
 * Logs the user in, launches SymeZa, starts the CoreService and the Content it asked for, then
 * turns the main looper for the given seconds, printing each notification posted, broadcast sent
 * and activity started.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		// The key property is required here; userType defaults to 2 and must parse as an int.
		TestApp.login(System.getProperty("key"),
				Integer.parseInt(System.getProperty("userType", "2")));
		TestApp.launch();
		TestApp.startService();
		Application app = RuntimeEnvironment.getApplication();
		// Taking the intent SymeZa queued also removes it from the queue, so the loop below never
		// prints it.
		Robolectric.buildActivity(Content.class,
				shadowOf(app).getNextStartedActivity()).setup();
		System.out.println("started on " + SymeZaUtil.socketUrl);
		NotificationManager nm = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every pass sees all posted notifications, so the title and text joined together are
		// remembered, and each distinct one prints only once.
		Set<String> shown = new HashSet<String>();
		int broadcasts = 0;
		long end = System.currentTimeMillis()
				+ 1000 * Long.parseLong(System.getProperty("seconds", "60"));
		while (System.currentTimeMillis() < end) {
			// Runs what is queued on the main looper, such as broadcast receivers, which otherwise
			// stay pending.
			shadowOf(Looper.getMainLooper()).idle();
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				String s = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT);
				if (shown.add(s)) {
					System.out.println("notification: " + s);
				}
			}
			// broadcasts holds how many have been printed; for example, with 3 printed and a list
			// of 5, indexes 3 and 4 print.
			for (; broadcasts < shadowOf(app).getBroadcastIntents().size(); broadcasts++) {
				System.out.println("broadcast: "
						+ shadowOf(app).getBroadcastIntents().get(broadcasts));
			}
			// getNextStartedActivity pops the queue, so this loop drains it until null.
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
				System.out.println("activity: " + i + " " + i.getExtras());
			}
			Thread.sleep(100);
		}
	}
}
