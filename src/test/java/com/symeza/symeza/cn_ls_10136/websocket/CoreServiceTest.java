/*
 * Each case resets the statics and launches SymeZa. It then starts a PushServer that accepts key
 * K1 on one configured port, starts CoreService, and polls static flags or printed server lines
 * with waitUntil, because login completes asynchronously.
 */
package com.symeza.symeza.cn_ls_10136.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.symeza.symeza.cn_ls_10136.PushServer;
import com.symeza.symeza.cn_ls_10136.SymeZaUtil;
import com.symeza.symeza.cn_ls_10136.TestApp;
import com.symeza.symeza.cn_ls_10136.UserModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Connecting and logging in, through the real stand-in push server and the real socket.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {

	/**
	 * Sent with the reconnect broadcast, so a receiver registered under this permission receives
	 * it.
	 */
	private static final String PERMISSION = "com.symeza.symeza.cn_ls_10136.socketevent";
	private static final TestApp.Condition LOGGED_IN = new TestApp.Condition() {
		public boolean holds() {
			return CoreService.isLogined;
		}
	};
	private final Application app = RuntimeEnvironment.getApplication();
	private PushServer server;
	private ServiceController<CoreService> service;

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
		TestApp.launch();
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.destroy();
		}
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * The server sits on the first URL's port and accepts only K1, so any other key makes the
	 * login wait fail.
	 */
	private void loggedIn(String key) throws Exception {
		TestApp.login(key, 2);
		server = new PushServer(TestApp.port(0), "K1");
		service = TestApp.startService();
		assertTrue(TestApp.waitUntil(10000, LOGGED_IN));
	}

	/**
	 * With no user logged in, the reconnect receiver is still registered but no socket is made.
	 */
	@Test
	public void createWithoutUserRegistersReceiverAndDoesNotConnect() {
		service = TestApp.startService();
		assertEquals(1, shadowOf(app).getReceiversForIntent(
				new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST)).size());
		assertNull(CoreService.socketStatic);
	}

	/**
	 * Only the second URL has a server, so the first connect fails and the service must move to
	 * socketUrls[1]; the "2" in signType comes from user type 2.
	 */
	@Test
	public void failedConnectSwitchesUrlAndLogsIn() throws Exception {
		TestApp.login("K1", 2);
		server = new PushServer(TestApp.port(1), "K1");
		service = TestApp.startService();
		assertTrue(TestApp.waitUntil(7000, LOGGED_IN));
		assertEquals(SymeZaUtil.socketUrls[1], SymeZaUtil.socketUrl);
		assertEquals(1, server.count("event login [{\"key\":\"K1\",\"signType\":\"2\"}]"));
	}

	/**
	 * A login reply with msg "0" triggers one more login; the 1900 ms floor leaves 100 ms of slack
	 * below the two-second delay.
	 */
	@Test
	public void loginCallBackZeroResendsLoginAfterTwoSeconds() throws Exception {
		loggedIn("K1");
		long pushed = System.currentTimeMillis();
		server.push("K1", "loginCallBack", "{\"msg\":\"0\"}");
		assertTrue(server.waitFor("event login", 2, 5000));
		assertTrue(System.currentTimeMillis() - pushed >= 1900);
	}

	/**
	 * The server rejects BAD and the first broadcast is the logout; the user object read
	 * beforehand has its key blanked, while SymeZaUtil.userModel becomes null.
	 */
	@Test
	public void invalidKeyLogsOut() throws Exception {
		TestApp.login("BAD", 2);
		UserModel user = SymeZaUtil.userModel;
		server = new PushServer(TestApp.port(0), "K1");
		service = TestApp.startService();
		assertTrue(TestApp.waitUntil(10000, new TestApp.Condition() {
			public boolean holds() {
				return shadowOf(app).getBroadcastIntents().size() > 0;
			}
		}));
		assertNull(SymeZaUtil.userModel);
		Intent logout = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.symeza.symeza.cn_ls_10136.socket_logout", logout.getAction());
		assertEquals("", user.getKey());
		assertFalse(CoreService.isLogined);
	}

	/**
	 * A messageType of mobileapp.user.unlogon makes the client disconnect and blank the key; the
	 * user is kept, or the condition's getKey call would fail.
	 */
	@Test
	public void messageTypeUnlogonDisconnectsAndClearsKey() throws Exception {
		loggedIn("K1");
		server.push("K1", "loginCallBack", "{\"messageType\":\"mobileapp.user.unlogon\"}");
		assertTrue(server.waitFor("disconnect", 1, 5000));
		assertTrue(TestApp.waitUntil(5000, new TestApp.Condition() {
			public boolean holds() {
				return "".equals(SymeZaUtil.userModel.getKey());
			}
		}));
	}

	@Test
	public void reconnectBroadcastLogsInAgainAfterServerRestart() throws Exception {
		loggedIn("K1");
		Thread.sleep(7100);
		server.stop();
		assertTrue(TestApp.waitUntil(5000, new TestApp.Condition() {
			public boolean holds() {
				return CoreService.socketStatic == null;
			}
		}));
		// Losing the connection clears socketStatic but leaves socketUrl on the first URL.
		assertEquals(SymeZaUtil.socketUrls[0], SymeZaUtil.socketUrl);
		server = new PushServer(TestApp.port(0), "K1");
		// A new server is started on the same port before the broadcast; idling the main looper is
		// what delivers the broadcast to the receiver.
		app.sendBroadcast(new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST), PERMISSION);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.waitFor("event login", 1, 5000));
		assertTrue(TestApp.waitUntil(5000, LOGGED_IN));
	}

	/**
	 * Both the instance send and the static send reach the server, printed as "event NAME [json]".
	 * After destroy the static send reaches nothing, and the 300 ms sleep gives any stray event
	 * time to show up.
	 */
	@Test
	public void sendMessageReachesServerOnlyWhileConnected() throws Exception {
		loggedIn("K1");
		service.get().sendMessage("UUL", new JSONObject("{\"lat\":\"1\"}"));
		CoreService.sendMessageStatic("PING", new JSONObject());
		assertTrue(server.waitFor("event UUL [{\"lat\":\"1\"}]", 1, 5000));
		assertTrue(server.waitFor("event PING [{}]", 1, 5000));
		service.destroy();
		service = null;
		CoreService.sendMessageStatic("LATE", new JSONObject());
		Thread.sleep(300);
		assertEquals(0, server.count("event LATE"));
	}

	/**
	 * onBind returns a binder holding this instance; destroy unregisters the reconnect receiver
	 * and disconnects.
	 */
	@Test
	public void bindGivesServiceAndDestroyDisconnects() throws Exception {
		loggedIn("K1");
		CoreService s = service.get();
		assertEquals(s, ((CoreService.CoreServiceBinder) s.onBind(new Intent())).getService());
		service.destroy();
		service = null;
		assertEquals(0, shadowOf(app).getReceiversForIntent(
				new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST)).size());
		assertTrue(server.waitFor("disconnect", 1, 5000));
	}
}
