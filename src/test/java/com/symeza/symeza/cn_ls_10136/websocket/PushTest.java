/*
 * Feeds payloads straight into CoreService.on without a socket, then checks what the service
 * leaves in the shadows: notifications by id, broadcast actions, started activities, media
 * players, wake locks and vibration. setUp starts the service before login so it never connects,
 * and resets the statics and 30 s gaps that earlier cases changed.
 */
package com.symeza.symeza.cn_ls_10136.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.Vibrator;

import com.symeza.symeza.cn_ls_10136.R;
import com.symeza.symeza.cn_ls_10136.SymeZa;
import com.symeza.symeza.cn_ls_10136.SymeZaUtil;
import com.symeza.symeza.cn_ls_10136.TestApp;
import com.symeza.symeza.cn_ls_10136.UserModel;
import com.symeza.symeza.cn_ls_10136.base.EmptyService;
import com.symeza.symeza.cn_ls_10136.main.Content;
import com.symeza.symeza.cn_ls_10136.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_ls_10136.util.StaticUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/**
 * The pushes: each one reaches the service as the socket library hands it on.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static final String ACTION = "com.symeza.symeza.cn_ls_10136.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app
			.getSystemService(Context.NOTIFICATION_SERVICE);
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private ServiceController<CoreService> service;

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
		// This static keeps its value from earlier cases. In progress makes nearby notifications
		// target SymeZa, as nearbyTapTargetFollowsContentStatus expects.
		Content.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
		StaticUtil.lastTimeForUpdateLocationError = 0;
		StaticUtil.update_location_error_sound_played_count = 0;
		// Every data source becomes a 1000 ms clip that is ready at once, so the service's players
		// can start.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		// Keeps every player's shadow so played can inspect them.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		TestApp.launch();
		// Pops the Content intent SymeZa queued, so later getNextStartedActivity calls see only
		// what the service starts.
		shadowOf(app).getNextStartedActivity();
		// The service is started before login, so it never opens a socket.
		service = TestApp.startService();
		TestApp.login("K1", 2);
		// Gives a successful location update a position to copy into the old fields.
		SymeZaUtil.userModel.setMyLatitude(31.5);
		SymeZaUtil.userModel.setMyLongitude(121.5);
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	private void push(String event, String payload) {
		// The second argument is passed as null; the service parses the payload string.
		service.get().on(event, null, payload);
	}

	private List<String> actions() {
		List<String> result = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Strips the shared prefix; for example, "com.symeza.symeza.cn_ls_10136.socket_logout"
			// becomes "socket_logout".
			result.add(i.getAction().replace(ACTION, ""));
		}
		return result;
	}

	private Notification posted(int id) {
		return shadowOf(nm).getNotification(id);
	}

	private String title(int id) {
		return posted(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private String target(int id) {
		// The class of the component that the notification's tap intent opens.
		return shadowOf(posted(id).contentIntent).getSavedIntent().getComponent()
				.getClassName();
	}

	private boolean played(int resId) {
		// True if any recorded player of that resource is in STARTED; a paused or never-started
		// player does not count.
		for (ShadowMediaPlayer p : players) {
			if (p.getSourceResId() == resId
					&& p.getState() == ShadowMediaPlayer.State.STARTED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * msg "1" copies the position into the old fields, stamps lastTimeForUpdateLocationError
	 * within the last 5 s and posts notification id 1.
	 */
	@Test
	public void locationUpdateSuccessNotifiesTheTime() {
		push("UUL_CB", "{\"msg\":\"1\"}");
		assertEquals(31.5, SymeZaUtil.userModel.getMyOldLatitude(), 0);
		assertEquals(121.5, SymeZaUtil.userModel.getMyOldLongitude(), 0);
		assertTrue(System.currentTimeMillis() - StaticUtil.lastTimeForUpdateLocationError < 5000);
		assertEquals(app.getString(R.string.location_update_success), title(1));
	}

	/**
	 * Unlike invalidKeyLogsOut, this code blanks the key while SymeZaUtil.userModel stays set, and
	 * socket_logout is the only broadcast.
	 */
	@Test
	public void locationUpdateLogoutCodeClearsKeyAndKeepsUser() {
		push("UUL_CB", "{\"msg\":\"global.key.invalid\"}");
		assertEquals("", SymeZaUtil.userModel.getKey());
		assertEquals("[socket_logout]", actions().toString());
	}

	/**
	 * The second failure reposts id 1 after cancelAll, but within 30 s of the first it does not
	 * raise the played count.
	 */
	@Test
	public void locationUpdateFailureAlertsAndPlaysAtMostEvery30s() {
		push("UUL_CB", "{\"msg\":\"2\"}");
		assertEquals(app.getString(R.string.location_update_failed), title(1));
		assertTrue(played(R.raw.location_update_failed));
		assertEquals(1, StaticUtil.update_location_error_sound_played_count);
		nm.cancelAll();
		push("UUL_CB", "{\"msg\":\"2\"}");
		assertEquals(app.getString(R.string.location_update_failed), title(1));
		assertEquals(1, StaticUtil.update_location_error_sound_played_count);
	}

	/**
	 * With Content resumed, nearby pushes target EmptyService. The second taxi push replaces id
	 * 106's title without a second broadcast, and the driver push posts id 105 but broadcasts
	 * nothing.
	 */
	@Test
	public void nearbyInFrontBroadcastsAtMostEvery30s() {
		Robolectric.buildActivity(Content.class).setup();
		push("X", "[{\"type\":\"NEW_REAL_TIME_TAXI\",\"msg\":\"taxi\"}]");
		assertEquals("taxi", title(106));
		assertEquals(EmptyService.class.getName(), target(106));
		push("X", "[{\"type\":\"NEW_REAL_TIME_TAXI\",\"msg\":\"taxi 2\"}]");
		assertEquals("taxi 2", title(106));
		push("X", "[{\"type\":\"NEW_REAL_TIME_DRIVER\",\"msg\":\"driver\"}]");
		assertEquals("driver", title(105));
		assertEquals("[newrealtimetaxi]", actions().toString());
	}

	/**
	 * Before any Content exists the status is in progress and taps open SymeZa; once Content is
	 * paused, taps open Content; neither state broadcasts.
	 */
	@Test
	public void nearbyTapTargetFollowsContentStatus() {
		String[] types = { "TAXI", "DRIVER", "RIDER" };
		int[] ids = { 106, 105, 104 };
		for (int i = 0; i < 3; i++) {
			push("X", "[{\"type\":\"NEW_REAL_TIME_" + types[i] + "\",\"msg\":\"m\"}]");
			assertEquals(SymeZa.class.getName(), target(ids[i]));
		}
		ActivityController<Content> content = Robolectric.buildActivity(Content.class).setup();
		content.pause();
		for (int i = 0; i < 3; i++) {
			push("X", "[{\"type\":\"NEW_REAL_TIME_" + types[i] + "\",\"msg\":\"m\"}]");
			assertEquals(Content.class.getName(), target(ids[i]));
		}
		assertTrue(actions().isEmpty());
	}

	/**
	 * Ride calls have no gap: two pushes while Content is in front give two broadcasts, both on id
	 * 103.
	 */
	@Test
	public void rideCallBroadcastsOnEveryPushInFront() {
		Robolectric.buildActivity(Content.class).setup();
		push("X", "[{\"type\":\"NEW_RIDE_CALL\",\"msg\":\"call\"}]");
		push("X", "[{\"type\":\"NEW_RIDE_CALL\",\"msg\":\"call\"}]");
		assertEquals("call", title(103));
		assertEquals("[newridecall, newridecall]", actions().toString());
	}

	@Test
	public void orderTaxiPushesNotifyAndBroadcastByUserType() throws Exception {
		// The four share one 30 s broadcast gap, opened again before each push.
		push("X", "[{\"type\":\"RESERVE_TASK_CREATED\",\"msg\":\"b\"}]");
		assertEquals("b", title(107));
		assertEquals(EmptyService.class.getName(), target(107));
		TestApp.openGaps();
		push("X", "[{\"type\":\"NEW_RESERVE\",\"msg\":\"a\"}]");
		assertEquals("a", title(100));
		TestApp.openGaps();
		push("X", "[{\"type\":\"RESERVE_TASK_CANCELED\",\"msg\":\"c\"}]");
		assertEquals("c", title(101));
		TestApp.openGaps();
		// With user type 2 a cancel broadcasts ridercancelorder; type 1 gives drivercancelorder.
		SymeZaUtil.userModel.setUserType(1);
		push("X", "[{\"type\":\"RESERVE_TASK_CANCELED\",\"msg\":\"d\"}]");
		assertEquals("[drivergradorder, ridercreateorder, ridercancelorder, drivercancelorder]",
				actions().toString());
	}

	/**
	 * TASK_FINISHED stores associateID as the task id, with type "1" and status "5", and
	 * TASK_CANCELED clears them. DELIVERY_TASK_ROBBED posts nothing and broadcasts its associateID
	 * as requirementID; it is the third broadcast, hence index 2.
	 */
	@Test
	public void taskFinishedCanceledAndRobbed() {
		push("X", "[{\"type\":\"TASK_FINISHED\",\"msg\":\"done\",\"associateID\":\"T9\"}]");
		UserModel user = SymeZaUtil.userModel;
		assertEquals("T9", user.getV2TaskID());
		assertEquals("1", user.getV2TaskType());
		assertEquals("5", user.getV2TaskStatus());
		assertEquals("done", title(108));
		push("X", "[{\"type\":\"TASK_CANCELED\",\"msg\":\"gone\"}]");
		assertNull(user.getV2TaskID());
		assertNull(user.getV2TaskStatus());
		assertEquals("gone", title(108));
		nm.cancelAll();
		push("X", "[{\"type\":\"DELIVERY_TASK_ROBBED\",\"msg\":\"x\",\"associateID\":\"R7\"}]");
		assertEquals(0, shadowOf(nm).size());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("R7", sent.get(2).getStringExtra("requirementID"));
		assertEquals("[v2_task_finished, v2_task_canceled, newdispatchgrabedbyother]",
				actions().toString());
	}

	/**
	 * The expected actions show the three-item batch broadcasting in reverse of payload order.
	 * They also show NEW_EVENT sending v2_task_resume before new_event while resetting the status
	 * to "0".
	 */
	@Test
	public void taskProgressSetsStatusBroadcastsAndNotifies() {
		push("X", "[{\"type\":\"TASK_STARTED\",\"msg\":\"on car\"}]");
		assertEquals("1", SymeZaUtil.userModel.getV2TaskStatus());
		assertEquals("on car", title(108));
		push("X", "[{\"type\":\"TASK_RESUME_WAITING_RIDER\",\"msg\":\"m\"},"
				+ "{\"type\":\"TASK_ARRIVED_START_POINT\",\"msg\":\"m\"},"
				+ "{\"type\":\"DELIVERY_TASK_ACCEPTED\",\"msg\":\"m\"}]");
		assertEquals("0", SymeZaUtil.userModel.getV2TaskStatus());
		SymeZaUtil.userModel.setV2TaskStatus("1");
		push("X", "[{\"type\":\"NEW_EVENT\",\"msg\":\"event\"}]");
		assertEquals("0", SymeZaUtil.userModel.getV2TaskStatus());
		assertEquals("event", title(109));
		assertEquals("[v2_task_start, delivery_task_accepted, v2_task_arrived_start_point, "
				+ "v2_task_resume, v2_task_resume, new_event]", actions().toString());
	}

	@Test
	public void systemNotifyNeedsAMessage() {
		// An empty msg posts nothing on id 110.
		push("X", "[{\"type\":\"SYSTEM_NOTIFY\",\"msg\":\"\"}]");
		assertNull(posted(110));
		push("X", "[{\"type\":\"SYSTEM_NOTIFY\",\"msg\":\"notice\"}]");
		assertEquals("notice", title(110));
	}

	@Test
	public void newDispatchOpensTheDispatchScreen() throws Exception {
		String task = "{\"type\":\"NEW_DELIVERY_TASK\",\"tip\":\"5\",\"amount\":\"30\","
				+ "\"deliveryTaskID\":\"T1\",\"requirementID\":\"R1\",\"fromAddress\":\"A\","
				+ "\"toAddress\":\"B\",\"currency\":\"CNY\",\"latitude\":\"1\",\"longitude\":\"2\","
				+ "\"commission\":\"\",\"avgRiderStar\":\"4.3\",\"callTaxiRate\":\"0.857\"}";
		// Without a tip, the dispatch screen is not opened.
		push("X", "[" + task.replace("\"tip\":\"5\",", "") + "]");
		assertNull(shadowOf(app).getNextStartedActivity());
		// The latest wake lock after the tip-less push; its release is checked at the end.
		final PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();
		push("X", "[" + task + "]");
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(RealTimeTaxiNewDispatchActivity.class.getName(), i.getComponent()
				.getClassName());
		// An empty commission arrives as "0"; credit and callsuccess come as ints, and the rest
		// are the payload's strings under the screen's extra names, for example toAddress as
		// gotoaddress.
		assertEquals("0", i.getStringExtra("commission"));
		assertEquals(8, i.getIntExtra("credit", -1));
		assertEquals(85, i.getIntExtra("callsuccess", -1));
		assertEquals("30", i.getStringExtra("amount"));
		assertEquals("T1", i.getStringExtra("deliveryTaskID"));
		assertEquals("R1", i.getStringExtra("requirementID"));
		assertEquals("A", i.getStringExtra("fromaddress"));
		assertEquals("B", i.getStringExtra("gotoaddress"));
		assertEquals("5", i.getStringExtra("tip"));
		assertEquals("CNY", i.getStringExtra("currency"));
		assertEquals("1", i.getStringExtra("latitude"));
		assertEquals("2", i.getStringExtra("longitude"));
		assertTrue(played(R.raw.v2_new_dispatch_sound));
		// A second dispatch while the sound still plays: the sound starts again, and each
		// dispatch's screen lock goes after 10 s. A call in a wrong state fails as on a device.
		players.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		push("X", "[" + task + "]");
		assertTrue(played(R.raw.v2_new_dispatch_sound));
		final PowerManager.WakeLock lastLock = ShadowPowerManager.getLatestWakeLock();
		// 12 s covers the 10 s release with 2 s of slack; the result is ignored, and the asserts
		// below report any failure.
		TestApp.waitUntil(12000, new TestApp.Condition() {
			public boolean holds() {
				return !firstLock.isHeld() && !lastLock.isHeld();
			}
		});
		assertFalse(firstLock.isHeld());
		assertFalse(lastLock.isHeld());
	}

	/**
	 * No sound plays in silent mode or when the voice setting holds "voice". Because the third
	 * push still plays, those skipped pushes did not stamp the 30 s sound gap; the fourth push
	 * falls inside that gap and starts nothing.
	 */
	@Test
	public void soundsFollowVoiceSettingRingerAndGap() throws Exception {
		String taxi = "[{\"type\":\"NEW_REAL_TIME_TAXI\",\"msg\":\"m\"}]";
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		push("X", taxi);
		assertFalse(played(R.raw.real_time_new_taxi));
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		app.getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE).edit()
				.putString("systemsettingvoicekey", "voice").commit();
		push("X", taxi);
		assertFalse(played(R.raw.real_time_new_taxi));
		app.getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE).edit()
				.clear().commit();
		push("X", taxi);
		assertTrue(played(R.raw.real_time_new_taxi));
		// With every player paused, played turns true again only if a new start happens.
		for (ShadowMediaPlayer p : players) {
			p.setState(ShadowMediaPlayer.State.PAUSED);
		}
		push("X", taxi);
		assertFalse(played(R.raw.real_time_new_taxi));
	}

	/**
	 * A payload that is not an array and an empty array post and vibrate nothing; a two-item batch
	 * vibrates once, with this pattern.
	 */
	@Test
	public void batchVibratesOnceAndBadPayloadPostsNothing() {
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		push("X", "not an array");
		push("X", "[]");
		assertNull(shadowOf(vibrator).getPattern());
		assertEquals(0, shadowOf(nm).size());
		push("X", "[{\"type\":\"SYSTEM_NOTIFY\",\"msg\":\"a\"},{\"type\":\"SYSTEM_NOTIFY\",\"msg\":\"b\"}]");
		assertArrayEquals(new long[] { 100, 1000, 200, 1000, 300, 1000 },
				shadowOf(vibrator).getPattern());
		assertNotNull(posted(110));
	}
}
