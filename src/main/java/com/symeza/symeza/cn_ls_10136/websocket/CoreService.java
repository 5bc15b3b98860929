/*
 * Keeps one Socket.IO connection to the server alive from an Android service, logs in over it with
 * the stored user key, and turns pushed events into notifications, sounds, vibration, broadcasts
 * and activity launches. connectSocket opens the socket while holding a partial wake lock, and
 * onConnect sends the login packet. Each loginCallBack reply then marks the user as logged in,
 * retries after 2000 ms, or clears the key and broadcasts a logout. onError and onDisconnect reset
 * the static flags and may switch the server URL and reconnect when an attempt fails within 7000
 * ms. Every other event is parsed as a JSON array whose objects go to showNotification or
 * progressNewDispatchEvent, which share one mutable Notification, the static socket and the user
 * model.
 */
package com.symeza.symeza.cn_ls_10136.websocket;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.symeza.symeza.cn_ls_10136.SymeZa;
import com.symeza.symeza.cn_ls_10136.SymeZaUtil;
import com.symeza.symeza.cn_ls_10136.R;
import com.symeza.symeza.cn_ls_10136.StringUtil;
import com.symeza.symeza.cn_ls_10136.base.EmptyService;
import com.symeza.symeza.cn_ls_10136.main.Content;
import com.symeza.symeza.cn_ls_10136.main.ordertaxi.AppointCallCarActivity;
import com.symeza.symeza.cn_ls_10136.main.ordertaxi.OrderTaxiForDriverOrderListActivity;
import com.symeza.symeza.cn_ls_10136.main.realtime.rider.RealTimeRiderRateForDriverActivity;
import com.symeza.symeza.cn_ls_10136.main.realtime.rider.RealTimeRiderWaitingGrabedMapActivity;
import com.symeza.symeza.cn_ls_10136.main.realtime.rider.RealTimeRiderWaittingDriverMapActivity;
import com.symeza.symeza.cn_ls_10136.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_ls_10136.util.StaticUtil;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The socket library delivers its connection and event callbacks to this service through
 * IOCallback. The two MediaPlayer listener methods at the end have no effect on playback.
 */
public class CoreService extends Service implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, IOCallback {

	/**
	 * onBind returns this binder, so a bound client can call getService and reach public methods
	 * such as sendMessage, connectSocket or endService.
	 */
	private final IBinder mBinder = new CoreServiceBinder();
	private static final String TAG = CoreService.class.getSimpleName();
	/**
	 * Static so that any class can emit through sendMessageStatic without binding. It is set to
	 * null on error, on disconnect and just before each new socket is created, so every reader
	 * must check it for null.
	 */
	public static SocketIO socketStatic = null;
	/**
	 * True from the start of a connect attempt until a login reply other than the retry code
	 * arrives, or until the attempt fails. While it is true, connectSocket does nothing, which
	 * stops two attempts from running at once.
	 */
	public static boolean isLogining = false;
	/**
	 * Only a loginCallBack reply of "global.success" sets this to true. startService reconnects
	 * whenever it is false, even if a socket object exists.
	 */
	public static boolean isLogined = false;
	public NotificationManager notificationManager;
	/**
	 * A single instance, built in onCreate and changed before each notify call. Every caller
	 * overwrites its ticker, time and event info, so values from the previous notification do not
	 * carry over.
	 */
	public Notification notification;
	/**
	 * Location status uses this id. Pushed events use fixed ids from 100 to 110, so each kind of
	 * event replaces only its own earlier entry.
	 */
	private static final int ID_NOTIFICATION = 1;
	/**
	 * This partial lock belongs to the current connect attempt. It is released and set to null by
	 * onError, onDisconnect, a failed create or connect, or the next connectSocket call.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Holds the screen lock of the latest dispatch. A later dispatch overwrites this field, but
	 * each timer keeps its own reference to the lock it must release.
	 */
	private PowerManager.WakeLock mNewDispatchWL;
	/**
	 * These three values are compared with the int from progressStatus. They choose where a tapped
	 * notification leads and whether a refresh broadcast is sent.
	 */
	public static final int STATUS_ON_PROGRESS = 0;
	public static final int STATUS_BACKGROUND = 1;
	public static final int STATUS_FRONT = 2;

	/**
	 * Each player is created on first use with MediaPlayer.create, kept for reuse and released in
	 * onDestroy. create returns null when it fails, so every start call checks for null first.
	 */
	private MediaPlayer locationUpdateFailedSound = null;
	private MediaPlayer newCallSoundForDriver = null;
	private MediaPlayer newCallSoundForRider = null;
	private MediaPlayer newDriverSound = null;
	private MediaPlayer newTaxiSound = null;
	private MediaPlayer newRiderSound = null;
	private MediaPlayer riderCreateOrderTaxiSound = null;
	private MediaPlayer driverGrabOrderSound = null;
	private MediaPlayer riderCancelOrderTaxiSound = null;
	private MediaPlayer driverCancelOrderTaxiSound = null;
	private MediaPlayer mTaskCanceledSound = null;
	private MediaPlayer mV2NewDispatchSound;

	private ReconnectSocketListener mReconnectListener;
	/**
	 * When this action is received, ReconnectSocketListener calls connectSocket. onCreate
	 * registers the receiver so that only senders holding the socketevent permission can deliver
	 * it.
	 */
	public static final String RE_CONNECT_SOCKET_BROADCAST = "com.symeza.symeza.cn_ls_10136.reconnectsocket";

	/**
	 * One shared formatter produces the second line of every notification, for example "07-04
	 * 13:05:09".
	 */
	private static SimpleDateFormat dateformat = new SimpleDateFormat(
			"MM-dd HH:mm:ss");
	/**
	 * Set in onCreate and onStartCommand and cleared in onDestroy, so other classes can tell
	 * whether the service is running.
	 */
	public static boolean CoreServiceIsAlive = false;

	// 声音播放间隔
	private static final long SOUND_PLAY_GAP = 30 * 1000;
	/**
	 * Starts at 0, so the first event sound after process start is never held back by the 30 s
	 * gap.
	 */
	private static long last_sound_play_time = 0;

	// 附近人广播的播放间隔
	private static final long GET_ARROUND_PERSON_GAP = 30 * 1000;
	/**
	 * The three real-time event types share this timestamp. A refresh broadcast for one of them
	 * also holds back the other two for 30 s.
	 */
	private static long last_get_arround_person_time = 0;

	// 查询订单间隔
	private static final long GET_ORDER_TAXI_TIME = 30 * 1000;
	/**
	 * Set whenever one of the order broadcasts is sent, whether for a new reserve, a created task
	 * or a cancellation.
	 */
	private static long last_get_order_taxi_time = 0;

	/**
	 * Records when the current attempt started, and is set again in onConnect. changeSocketUrl
	 * measures how long the attempt lasted from this time.
	 */
	private long mConnectTime;
	/**
	 * Becomes true once onConnect fires for the current attempt. From then on changeSocketUrl
	 * returns at once, so a connection that has worked never triggers a URL switch.
	 */
	private boolean mCanConnect;
	// 7秒内断开重连
	private static final double CONNECT_DISCONNECT_GAP_TIME = 7000;
	/**
	 * onError and onDisconnect may both fire for one attempt. This flag lets only the first of
	 * them go through the URL-switch check.
	 */
	private boolean mSocketIsDisConnected;

	// 在2秒后再重试一次
	private static final int RECONNECT_TIMEOUT = 2000;

	/**
	 * onCreate calls this, and clients may too. It reconnects when there is no socket or when
	 * login has not been confirmed, for example after a reply that left isLogined false.
	 */
	public void startService() {
		if (SymeZaUtil.isDebug) {
			Log.i(TAG, "CoreService startService");
		}
		if ((socketStatic == null || !isLogined)) {
			connectSocket();
		}

	}

	/**
	 * Needs a user model with a non-empty key and no attempt already in progress; otherwise it
	 * returns without doing anything. It replaces any existing socket with a new one built from
	 * the current socketUrl.
	 */
	public void connectSocket() {
		if (SymeZaUtil.userModel == null
				|| StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
			if (SymeZaUtil.isDebug) {
				Log.i(TAG, "Usermodel is null or key is null");
			}
			return;
		}
		if (SymeZaUtil.isDebug) {
			Log.i(TAG, "connectSocket");
		}
		if (!isLogining) {
			// Dropping any earlier lock first means only one partial lock from this path is ever
			// held.
			if (mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// This partial wake lock is held from the connect attempt until onError, onDisconnect
			// or a failed create or connect. onConnect does not release it, so it is still held
			// while the socket stays connected.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			mWakeLock.acquire();
			isLogining = true;
			try {
				// The old socket is disconnected before it is replaced, so two connections never
				// stay open side by side.
				if (socketStatic != null) {
					socketStatic.disconnect();
					socketStatic = null;
				}
				// If the constructor throws, socketStatic is already null, so the connect step
				// below is skipped and the lock is released at the end.
				socketStatic = new SocketIO(SymeZaUtil.socketUrl);
			} catch (Exception e) {
				isLogining = false;
				Log.e(TAG, "create socket error : " + e.getMessage());
			}
			if (socketStatic != null) {
				try {
					// Stamping the time and clearing both flags gives changeSocketUrl a fresh
					// window of 7000 ms for this attempt.
					mConnectTime = new Date().getTime();
					mSocketIsDisConnected = false;
					mCanConnect = false;
					// Passing this as the callback sends the result back through onConnect,
					// onError or onDisconnect.
					socketStatic.connect(this);
				} catch (Exception e) {
					isLogining = false;
					Log.e(TAG,
							"socket connect error : " + e.getMessage()
									+ ", socket : " + socketStatic);
				}
			}
			// isLogining is false only when the create or connect step failed. In that case the
			// lock is released here; otherwise it stays held for the live attempt.
			if (!isLogining && mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}
		}
	}

	/**
	 * 收到一个JSON数据
	 */
	@Override
	public void onMessage(JSONObject json, IOAcknowledge ack) {
		// Plain JSON and string messages are only logged. Server data that the app uses arrives as
		// named events through on().
		if (SymeZaUtil.isDebug) {
			Log.e(TAG, "onMessage:" + json.toString());
		}
	}

	/**
	 * 收到一个字符串数据
	 */
	@Override
	public void onMessage(String data, IOAcknowledge ack) {
		if (SymeZaUtil.isDebug) {
			Log.e(TAG, "onMessage:" + data);
		}
	}

	/**
	 * 发生错误
	 */
	@Override
	public void onError(SocketIOException socketIOException) {
		// The socket and flags are cleared before changeSocketUrl runs. Otherwise isLogining would
		// still be true and the connectSocket call inside it would return without reconnecting.
		Log.e(TAG,
				"socket connect error : " + socketIOException.getMessage()
						+ ", socket : " + socketStatic);
		isLogined = false;
		socketStatic = null;
		isLogining = false;
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		changeSocketUrl();
	}

	/**
	 * socket断开链接
	 */
	@Override
	public void onDisconnect() {
		if (SymeZaUtil.isDebug) {
			Log.e(TAG, "Socket disconnect!!!");
		}
		// This is the same reset as in onError. After it, connectSocket can run again, whether it
		// is reached through changeSocketUrl or through the reconnect broadcast.
		isLogining = false;
		isLogined = false;
		socketStatic = null;
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		changeSocketUrl();
	}

	/**
	 * 如果socket链接差， 切换链接
	 */
	private void changeSocketUrl() {
		// The switch only proceeds for the first failure of an attempt that never reached
		// onConnect.
		if (!mSocketIsDisConnected && !mCanConnect) {
			mSocketIsDisConnected = true;
		} else {
			return;
		}
		// 如果7秒内断开重连接
		double disconnetTime = new Date().getTime() - mConnectTime;
		// Example: connectSocket runs at t=0 and onError arrives at t=3000 ms. Since 3000 < 7000,
		// the URL may be switched and a new attempt starts. At t=9000 ms nothing happens, and the
		// socket stays null until something calls connectSocket.
		if (disconnetTime < CONNECT_DISCONNECT_GAP_TIME) {
			// 判断是否可以切换url
			boolean couldChangeFlag = SymeZaUtil.couldChangeSocketUrl();
			// The switch and the reconnect happen only when SymeZaUtil.couldChangeSocketUrl allows
			// it. Otherwise a quick failure leaves the service without a socket.
			if (couldChangeFlag) {
				SymeZaUtil.changeSocketUrl();
				connectSocket();
			}
		}
	}

	/**
	 * socket 成功建链
	 */
	@Override
	public void onConnect() {
		// isLogining stays true through the login exchange, so connectSocket cannot start a second
		// attempt. mCanConnect then turns off URL switching for this connection.
		isLogining = true;
		mSocketIsDisConnected = false;
		mCanConnect = true;
		mConnectTime = new Date().getTime();
		sendLoginPackage();
	}

	/**
	 * 收到的事件
	 */
	@Override
	public void on(String event, IOAcknowledge ack, Object... args) {
		// Only the first argument is used, and events without arguments are ignored. Any exception
		// while handling, such as an argument that is not a String when the handler casts it, is
		// caught and logged here.
		if (args != null && args.length > 0) {
			if (SymeZaUtil.isDebug) {
				Log.e(TAG, "on:" + args[0].toString());
			}
			try {
				serverPushMessageToMe(event, args[0]);
			} catch (Exception e) {
				Log.e(TAG, "string to json error : " + e.getMessage());
			}
		}
	}

	/**
	 * 发送事件
	 * 
	 * @param event
	 * @param json
	 */
	public void sendMessage(String event, JSONObject json) {
		// Events are dropped silently when there is no socket or it is not connected; nothing is
		// queued for later.
		if (socketStatic != null) {
			if (socketStatic.isConnected()) {
				socketStatic.emit(event, json);
			}
		}
	}

	/**
	 * This is the static form of sendMessage, for callers that have no bound service instance.
	 */
	public static void sendMessageStatic(String event, JSONObject json) {
		if (socketStatic != null) {
			if (socketStatic.isConnected()) {
				socketStatic.emit(event, json);
			}
		}
	}

	/**
	 * 当服务器推送消息给我(根据event处理)
	 * 
	 * @param event
	 * @param object
	 */
	private void serverPushMessageToMe(String event, Object object) {
		// Dispatches on the event name. loginCallBack carries the login result, UUL_CB carries a
		// location-update result as one JSON object, and every other event is read as a JSON array
		// of push objects.
		if ("loginCallBack".equals(event)) {
			String loginMessage = (String) object;
			// A reply that contains the exception code after its first character is not parsed at
			// all. The calling thread sleeps 2000 ms and then sends the login again.
			if (!StringUtil.isEmpty(loginMessage)
					&& loginMessage.indexOf("global.socket.exception") > 0) {
				try {
					Thread.sleep(RECONNECT_TIMEOUT);
					sendLoginPackage();
				} catch (Exception e) {
					Log.e(TAG,
							"get login result json error : " + e.getMessage());
				}
			} else {
				// Every other reply ends the logging-in phase, whatever it says, so a later
				// connectSocket call is no longer blocked.
				isLogining = false;
				try {
					JSONObject json = new JSONObject(loginMessage);
					// When both keys are present, "message" is used and "msg" is ignored.
					if (json.has("msg") || json.has("message")) {
						try {
							String result = "";
							if (json.has("message")) {
								result = json.getString("message");
							} else if (json.has("msg")) {
								result = json.getString("msg");
							}
							if (SymeZaUtil.isDebug) {
								Log.e(TAG, result);
							}
							// Only "global.success" sets isLogined. "0" and the exception code
							// retry after 2000 ms, and an unlogon or invalid key logs the user
							// out. Any other value leaves isLogined false with no retry.
							if ("global.success".equals(result)) {
								if (SymeZaUtil.isDebug) {
									Log.e(TAG, "socket login success!!!");
								}
								isLogined = true;
							} else if ("0".equals(result)) {
								Thread.sleep(RECONNECT_TIMEOUT);
								sendLoginPackage();
							} else if ("global.socket.exception"
									.equals(result)) {
								Thread.sleep(RECONNECT_TIMEOUT);
								sendLoginPackage();
							} else if ("mobileapp.user.unlogon".equals(result)
									|| "global.key.invalid".equals(result)) {
								// The key is cleared on the model object before the static
								// reference is dropped. Any other holder of that object then sees
								// an empty key, and later connectSocket and sendLoginPackage calls
								// return early.
								SymeZaUtil.userModel.setKey("");
								SymeZaUtil.userModel = null;
								Intent i = new Intent();
								String action = "com.symeza.symeza.cn_ls_10136.socket_logout";
								i.setAction(action);
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								}
								// Only receivers that hold the socketevent permission get this
								// broadcast. FLAG_ACTIVITY_NEW_TASK is set only above API level 7,
								// the same check used by every broadcast below that tests the
								// version.
								sendBroadcast(i,
										"com.symeza.symeza.cn_ls_10136.socketevent");
							}
						} catch (Exception e) {
							Log.e(TAG,
									"get login result json error : "
											+ e.getMessage());
						}
					} else {
						// Replies with only messageType act on the unlogon code alone. Unlike the
						// branch above, this one disconnects and clears the key but keeps the user
						// model.
						if (json.has("messageType")) {
							try {
								String result = "";
								if (json.has("message")) {
									result = json.getString("message");
								} else if (json.has("msg")) {
									result = json.getString("msg");
								} else {
									// Reached only without msg and message, so the code
									// is read from messageType.
									result = json.getString("messageType");
								}
								if (SymeZaUtil.isDebug) {
									Log.e(TAG, result);
								}
								if ("mobileapp.user.unlogon".equals(result)) {
									isLogined = false;
									socketStatic.disconnect();
									SymeZaUtil.userModel.setKey("");
								}
							} catch (Exception e) {
								Log.e(TAG,
										"get login result json error : "
												+ e.getMessage());
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "string to json erro : " + e.getMessage());
				}
			}
		} else if ("UUL_CB".equals(event)) {
			try {
				JSONObject json = new JSONObject((String) object);
				updateLocationPush(json);
			} catch (Exception e) {
				Log.e(TAG, "string to json erro : " + e.getMessage());
			}
		} else {
			try {

				JSONArray array = new JSONArray((String) object);
				if (SymeZaUtil.isDebug) {
					Log.i(TAG, "serverPushMessageToMe : " + array.toString());
				}
				if (array != null && array.length() > 0) {
					// Elements are handled from the last one to the first.
					int index = array.length() - 1;
					// The device vibrates once per non-empty array, before any element is handled.
					// The pattern alternates off and on times (100 ms off, 1000 on, 200 off, 1000
					// on, 300 off, 1000 on), and -1 means it plays once without repeating.
					Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					long[] pattern = { 100, 1000, 200, 1000, 300, 1000 };
					vibrator.vibrate(pattern, -1);
					for (; index >= 0; index--) {
						// If an element is not a JSON object, the cast throws and the remaining
						// elements are skipped; the exception is caught at the end of this branch.
						JSONObject o = (JSONObject) array.get(index);
						// Objects with both type and msg are shown as notifications. Objects with
						// only a type are acted on only when that type is NEW_DELIVERY_TASK, and
						// all others are ignored.
						if (o.has("type") && o.has("msg")) {
							showNotification(o.getString("type"),
									o.getString("msg"), o);
						} else if (o.has("type")) {
							if ("NEW_DELIVERY_TASK".equals(o.getString("type"))) {
								progressNewDispatchEvent(o);
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "string to json array : " + e.getMessage());
			}
		}
	}

	/**
	 * A result of "1" counts as success. An unlogon or invalid key clears the key and broadcasts a
	 * logout, keeping the user model, unlike the login path. Any other result, and a reply with
	 * neither key, posts the failure status.
	 */
	private void updateLocationPush(JSONObject json) {
		if (json.has("msg") || json.has("message")) {
			try {
				String result = "";
				if (json.has("message")) {
					result = json.getString("message");
				} else if (json.has("msg")) {
					result = json.getString("msg");
				}
				if (SymeZaUtil.isDebug) {
					Log.i(TAG, "updateLocationPush result : " + result);
				}
				if ("1".equals(result)) {
					updateLocationSuccess();
				} else {
					if ("mobileapp.user.unlogon".equals(result)
							|| "global.key.invalid".equals(result)) {
						SymeZaUtil.userModel.setKey("");
						Intent i = new Intent();
						String action = "com.symeza.symeza.cn_ls_10136.socket_logout";
						i.setAction(action);
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}
						sendBroadcast(i,
								"com.symeza.symeza.cn_ls_10136.socketevent");
					} else {
						alertLocationUpdateError();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "update location error : " + e.getMessage());
			}
		} else {
			alertLocationUpdateError();
		}
	}

	private void updateLocationSuccess() {
		// The current coordinates are copied into the "old" fields as the last position that was
		// reported successfully.
		SymeZaUtil.userModel.setMyOldLatitude(SymeZaUtil.userModel
				.getMyLatitude());
		SymeZaUtil.userModel.setMyOldLongitude(SymeZaUtil.userModel
				.getMyLongitude());
		// The time of success is stored in the same field that limits the failure sound. Example:
		// success at t, failure at t+10 s plays no sound, and failure at t+31 s does.
		StaticUtil.lastTimeForUpdateLocationError = (new Date()).getTime();
		updateLastTimeNotify();
	}

	private void updateLastTimeNotify() {
		showLocationNotify(getString(R.string.location_update_success));
	}

	private void alertLocationUpdateError() {
		// The failure status is posted every time; only the sound is limited.
		showLocationNotify(getString(R.string.location_update_failed));
		// The failure sound plays at most once per SOUND_PLAY_GAP, counted from the last success
		// or the last failure sound, and never in silent ringer mode.
		long timeDeffer = new Date().getTime()
				- StaticUtil.lastTimeForUpdateLocationError;
		AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (timeDeffer >= SOUND_PLAY_GAP
				&& mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
			if (locationUpdateFailedSound == null) {
				locationUpdateFailedSound = MediaPlayer.create(this,
						R.raw.location_update_failed);
			}
			if (locationUpdateFailedSound != null) {
				locationUpdateFailedSound.start();
				StaticUtil.lastTimeForUpdateLocationError = (new Date())
						.getTime();
				// The counter goes up once for each failure sound that actually starts.
				StaticUtil.update_location_error_sound_played_count++;
			}
		}
	}

	/**
	 * The service's own notification ID_NOTIFICATION: how the last location update went, and when.
	 */
	private void showLocationNotify(String title) {
		// The body text is the time the notification is posted, and tapping it uses an intent for
		// EmptyService.
		String dateString = dateformat.format(new Date());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, EmptyService.class), 0);
		notification.tickerText = title;
		notification.when = new Date().getTime();
		// Cancelling first makes the entry post again, rather than changing the existing one in
		// place.
		notificationManager.cancel(ID_NOTIFICATION);
		notification.setLatestEventInfo(this, title, dateString, contentIntent);
		notificationManager.notify(ID_NOTIFICATION, notification);
	}

	private void showNotification(String eventType, String msg,
			JSONObject o) {
		try {
			// SCREEN_DIM_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on. The lock is
			// released as soon as the keyguard is disabled, and the keyguard stays disabled after
			// this method returns because it is never re-enabled here.
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
			// 点亮
			wl.acquire();
			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			// 屏蔽按键锁
			KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
			kl.disableKeyguard();
			// 释放
			wl.release();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		String dateString = dateformat.format(new Date());

		notification.tickerText = msg;
		// With defaults set to 0, the notification adds no system sound, vibration or lights; any
		// audio comes from playSound.
		notification.defaults = 0;
		notification.when = new Date().getTime();

		// playSound runs for every event type before the branch below, and it updates the shared
		// 30 s sound timer.
		playSound(eventType);
		// If the returned status is not 0, 1 or 2, no case in the switches below matches and
		// contentIntent stays null.
		int progressStatus = progressStatus(eventType);
		if (SymeZaUtil.isDebug) {
			Log.e(TAG, "progressStatus : " + progressStatus);
		}
		PendingIntent contentIntent = null;
		// System messages are posted by processSystemMessage under id 110, so this branch posts
		// nothing itself.
		if ("SYSTEM_NOTIFY".equals(eventType)) {
			processSystemMessage(o);
		} else if ("NEW_REAL_TIME_TAXI".equals(eventType)) {

			// Real-time events: in the in-progress state a tap opens a plain intent, and in the
			// background state it reopens Content as single top. In the front state a refresh
			// broadcast is sent, at most once per 30 s across all three types; for example, TAXI
			// at t=0 broadcasts, DRIVER at t=20 s does not, and DRIVER at t=31 s does.
			switch (progressStatus) {
			case STATUS_ON_PROGRESS:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND:
				Intent toLaunch = new Intent(this, Content.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				contentIntent = PendingIntent.getActivity(this, 0, toLaunch, 0);
				break;
			case STATUS_FRONT:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, EmptyService.class), 0);
				long timeDeffer = new Date().getTime()
						- last_get_arround_person_time;
				if (timeDeffer > GET_ARROUND_PERSON_GAP) {
					Intent i = new Intent();
					String action = "com.symeza.symeza.cn_ls_10136.newrealtimetaxi";
					i.setAction(action);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(i,
							"com.symeza.symeza.cn_ls_10136.socketevent");
					last_get_arround_person_time = new Date().getTime();
				}
				break;
			}
			// Taxi uses id 106, driver 105, rider 104, ride call 103, new reserve 100, created
			// 107, canceled 101, the task events 108 and the new event 109.
			notificationManager.cancel(106);
			notification.setLatestEventInfo(this, msg, dateString,
					contentIntent);
			notificationManager.notify(106, notification);
		} else if ("NEW_REAL_TIME_DRIVER".equals(eventType)) {
			switch (progressStatus) {
			case STATUS_ON_PROGRESS:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND:
				Intent toLaunch = new Intent(this, Content.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				contentIntent = PendingIntent.getActivity(this, 0, toLaunch, 0);
				break;
			case STATUS_FRONT:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, EmptyService.class), 0);
				long timeDeffer = new Date().getTime()
						- last_get_arround_person_time;
				if (timeDeffer > GET_ARROUND_PERSON_GAP) {
					Intent i = new Intent();
					String action = "com.symeza.symeza.cn_ls_10136.newrealtimedriver";
					i.setAction(action);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(i,
							"com.symeza.symeza.cn_ls_10136.socketevent");
					last_get_arround_person_time = new Date().getTime();
				}
				break;
			}
			notificationManager.cancel(105);
			notification.setLatestEventInfo(this, msg, dateString,
					contentIntent);
			notificationManager.notify(105, notification);
		} else if ("NEW_REAL_TIME_RIDER".equals(eventType)) {
			switch (progressStatus) {
			case STATUS_ON_PROGRESS:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND:
				Intent toLaunch = new Intent(this, Content.class);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				contentIntent = PendingIntent.getActivity(this, 0, toLaunch, 0);
				break;
			case STATUS_FRONT:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, EmptyService.class), 0);
				long timeDeffer = new Date().getTime()
						- last_get_arround_person_time;
				if (timeDeffer > GET_ARROUND_PERSON_GAP) {
					Intent i = new Intent();
					String action = "com.symeza.symeza.cn_ls_10136.newrealtimerider";
					i.setAction(action);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(i,
							"com.symeza.symeza.cn_ls_10136.socketevent");
					last_get_arround_person_time = new Date().getTime();
				}
				break;
			}
			notificationManager.cancel(104);
			notification.setLatestEventInfo(this, msg, dateString,
					contentIntent);
			notificationManager.notify(104, notification);

		} else if ("NEW_RIDE_CALL".equals(eventType)) {
			// Unlike the real-time types, the front-state broadcast for a ride call has no time
			// limit, and the background intent uses ACTION_MAIN with FLAG_UPDATE_CURRENT.
			switch (progressStatus) {
			case STATUS_ON_PROGRESS:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, SymeZa.class), 0);
				break;
			case STATUS_BACKGROUND:
				Intent toLaunch = new Intent(getApplicationContext(),
						Content.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				contentIntent = PendingIntent.getActivity(this, 0, toLaunch,
						PendingIntent.FLAG_UPDATE_CURRENT);
				break;
			case STATUS_FRONT:
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, EmptyService.class), 0);
				Intent i = new Intent();
				String action = "com.symeza.symeza.cn_ls_10136.newridecall";
				i.setAction(action);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sendBroadcast(i,
						"com.symeza.symeza.cn_ls_10136.socketevent");
				break;
			}
			notificationManager.cancel(103);
			notification.setLatestEventInfo(this, msg, dateString,
					contentIntent);
			notificationManager.notify(103, notification);

		} else if ("NEW_RESERVE".equals(eventType)) {

			// 有新的OrderTaxi消息
			contentIntent = PendingIntent.getActivity(this, 0, new Intent(
					this, EmptyService.class), 0);
			// The four order broadcasts share last_get_order_taxi_time: one is sent only when more
			// than GET_ORDER_TAXI_TIME has passed since the last. The notification is posted either
			// way.
			long timeDeffer = new Date().getTime() - last_get_order_taxi_time;
			if (timeDeffer > GET_ORDER_TAXI_TIME) {
				Intent i = new Intent();
				String action = "com.symeza.symeza.cn_ls_10136.ridercreateorder";
				i.setAction(action);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i,
						"com.symeza.symeza.cn_ls_10136.socketevent");
				last_get_order_taxi_time = new Date().getTime();
			}
			notificationManager.cancel(100);
			notification.setLatestEventInfo(this, msg, dateString,
					contentIntent);
			notificationManager.notify(100, notification);

		} else if ("RESERVE_TASK_CREATED".equals(eventType)) {

			// Created tasks share the order timestamp with NEW_RESERVE and the cancellations, so
			// any one of these broadcasts holds back the others for 30 s.
			contentIntent = PendingIntent.getActivity(this, 0, new Intent(
					this, EmptyService.class), 0);
			long timeDeffer = new Date().getTime() - last_get_order_taxi_time;
			if (timeDeffer > GET_ORDER_TAXI_TIME) {
				Intent i = new Intent();
				String action = "com.symeza.symeza.cn_ls_10136.drivergradorder";
				i.setAction(action);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i,
						"com.symeza.symeza.cn_ls_10136.socketevent");
				last_get_order_taxi_time = new Date().getTime();
			}

			notificationManager.cancel(107);
			notification.setLatestEventInfo(this, msg, dateString,
					contentIntent);
			notificationManager.notify(107, notification);

		} else if ("RESERVE_TASK_CANCELED".equals(eventType)) {

			// 订单被取消啦
			long timeDeffer;
			// User type 2 sends the rider-cancel action and every other type sends the
			// driver-cancel action. playSound and progressStatus split on the same check.
			if (2 == SymeZaUtil.userModel.getUserType()) {
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, EmptyService.class), 0);
				timeDeffer = new Date().getTime() - last_get_order_taxi_time;
				if (timeDeffer > GET_ORDER_TAXI_TIME) {
					Intent i = new Intent();
					String action = "com.symeza.symeza.cn_ls_10136.ridercancelorder";
					i.setAction(action);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(i,
							"com.symeza.symeza.cn_ls_10136.socketevent");
					last_get_order_taxi_time = new Date().getTime();
				}
			} else {
				contentIntent = PendingIntent.getActivity(this, 0, new Intent(
						this, EmptyService.class), 0);
				timeDeffer = new Date().getTime() - last_get_order_taxi_time;
				if (timeDeffer > GET_ORDER_TAXI_TIME) {
					Intent i = new Intent();
					String action = "com.symeza.symeza.cn_ls_10136.drivercancelorder";
					i.setAction(action);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(i,
							"com.symeza.symeza.cn_ls_10136.socketevent");
					last_get_order_taxi_time = new Date().getTime();
				}
			}

			notificationManager.cancel(101);
			notification.setLatestEventInfo(this, msg, dateString,
					contentIntent);
			notificationManager.notify(101, notification);

		} else if ("DELIVERY_TASK_ACCEPTED".equals(eventType)) {
			// The task handlers below all post under id 108, so each task event replaces the one
			// before it.
			progressDeliveryTaskAcceptedEvent(progressStatus, msg, dateString);

		} else if ("DELIVERY_TASK_ROBBED".equals(eventType)) {
			progressTaskGrabedByOtherEvent(progressStatus, msg, dateString, o);
		} else if ("TASK_CANCELED".equals(eventType)) {
			progressTaskCanceledEvent(progressStatus, msg, dateString);
		} else if ("TASK_FINISHED".equals(eventType)) {
			progressTaskFinishedEvent(progressStatus, msg, dateString, o);
		} else if ("TASK_ARRIVED_START_POINT".equals(eventType)) {// 司机点击到达
			progressTaskDriverAtRiderFromPlaceEvent(progressStatus, msg,
					dateString, o);

		} else if ("TASK_STARTED".equals(eventType)) {
			// 开始行程的事件
			progressTaskRiderOnCar(progressStatus, msg, dateString, o);

		} else if ("TASK_RESUME_WAITING_RIDER".equals(eventType)) {
			// 撤销了行程的事件
			progressTaskDriverWrongPressRiderOnCar(progressStatus, msg,
					dateString, o);

		} else if ("NEW_EVENT".equals(eventType)) {
			progressNewEvent(progressStatus, msg, dateString, o);
		}
	}

	/**
	 * progress system message
	 * 
	 * @param o
	 */
	private void processSystemMessage(JSONObject o) {
		// Nothing is posted unless msg is present and non-empty. The ticker was already set to the
		// same text by showNotification.
		if (o != null && o.has("msg")) {
			try {
				String msg = o.getString("msg");
				if (!StringUtil.isEmpty(msg)) {
					Intent toLaunch = new Intent(getApplicationContext(),
							EmptyService.class);
					toLaunch.setAction(Intent.ACTION_MAIN);
					PendingIntent contentIntent = PendingIntent.getActivity(
							this, 0, toLaunch,
							PendingIntent.FLAG_UPDATE_CURRENT);
					String dateString = dateformat.format(new Date());
					notificationManager.cancel(110);
					notification.setLatestEventInfo(this, msg, dateString,
							contentIntent);
					notificationManager.notify(110, notification);
				}
			} catch (Exception e) {
				Log.e(TAG,
						"get system notification message error : "
								+ e.getMessage());
			}
		}
	}

	/**
	 * Sets the task status to "0" before either broadcast is sent, then broadcasts a resume, posts
	 * id 109 and finally broadcasts new_event. Any exception stops the remaining steps.
	 */
	private void progressNewEvent(int progressStatus, String msg,
			String dateString, JSONObject o) {
		if (o != null) {
			try {
				Intent toLaunch = new Intent(getApplicationContext(),
						EmptyService.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
						toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
				// 处理任务状态为0
				SymeZaUtil.userModel.setV2TaskStatus("0");
				Intent i = new Intent();
				String action = "com.symeza.symeza.cn_ls_10136.v2_task_resume";
				i.setAction(action);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i,
						"com.symeza.symeza.cn_ls_10136.socketevent");
				notificationManager.cancel(109);
				notification.setLatestEventInfo(this, msg, dateString,
						contentIntent);
				notificationManager.notify(109, notification);

				Intent newEventIntent = new Intent();
				String newEventAction = "com.symeza.symeza.cn_ls_10136.new_event";
				newEventIntent.setAction(newEventAction);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					newEventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(newEventIntent,
						"com.symeza.symeza.cn_ls_10136.socketevent");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Resets the task status to "0" just as NEW_EVENT does, but a tap opens the waiting-driver map
	 * under id 108.
	 */
	private void progressTaskDriverWrongPressRiderOnCar(int progressStatus,
			String msg, String dateString, JSONObject o) {
		if (o != null) {
			try {
				Intent toLaunch = new Intent(getApplicationContext(),
						RealTimeRiderWaittingDriverMapActivity.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
						toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
				// 处理任务状态为0
				SymeZaUtil.userModel.setV2TaskStatus("0");
				Intent i = new Intent();
				String action = "com.symeza.symeza.cn_ls_10136.v2_task_resume";
				i.setAction(action);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i,
						"com.symeza.symeza.cn_ls_10136.socketevent");
				notificationManager.cancel(108);
				notification.setLatestEventInfo(this, msg, dateString,
						contentIntent);
				notificationManager.notify(108, notification);

			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Sets the task status to "1" and broadcasts v2_task_start, and a tap opens the same waiting
	 * map.
	 */
	private void progressTaskRiderOnCar(int progressStatus, String msg,
			String dateString, JSONObject o) {
		if (o != null) {
			try {
				Intent toLaunch = new Intent(getApplicationContext(),
						RealTimeRiderWaittingDriverMapActivity.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
						toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
				// 处理任务状态
				SymeZaUtil.userModel.setV2TaskStatus("1");
				Intent i = new Intent();
				String action = "com.symeza.symeza.cn_ls_10136.v2_task_start";
				i.setAction(action);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i,
						"com.symeza.symeza.cn_ls_10136.socketevent");
				notificationManager.cancel(108);
				notification.setLatestEventInfo(this, msg, dateString,
						contentIntent);
				notificationManager.notify(108, notification);

			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Leaves the task status as it is. It only broadcasts the arrival and posts id 108.
	 */
	private void progressTaskDriverAtRiderFromPlaceEvent(int progressStatus,
			String msg, String dateString, JSONObject o) {
		if (o != null) {
			try {
				Intent toLaunch = new Intent(getApplicationContext(),
						RealTimeRiderWaittingDriverMapActivity.class);
				toLaunch.setAction(Intent.ACTION_MAIN);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
						toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
				Intent i = new Intent();
				String action = "com.symeza.symeza.cn_ls_10136.v2_task_arrived_start_point";
				i.setAction(action);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i,
						"com.symeza.symeza.cn_ls_10136.socketevent");
				notificationManager.cancel(108);
				notification.setLatestEventInfo(this, msg, dateString,
						contentIntent);
				notificationManager.notify(108, notification);

			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Posts no notification. It only broadcasts the requirementID taken from associateID, and only
	 * when that value is non-empty; a missing key throws and is logged.
	 */
	private void progressTaskGrabedByOtherEvent(int progressStatus, String msg,
			String dateString, JSONObject o) {
		if (o != null) {
			try {
				String requirementID = o.getString("associateID");
				if (!StringUtil.isEmpty(requirementID)) {
					Intent i = new Intent();
					String action = "com.symeza.symeza.cn_ls_10136.newdispatchgrabedbyother";
					i.setAction(action);
					i.putExtra("requirementID", requirementID);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(i,
							"com.symeza.symeza.cn_ls_10136.socketevent");
				}

			} catch (Exception e) {
				Log.e(TAG, "DELIVERY_TASK_ROBBED error : " + e.getMessage());
			}
		}
	}

	/**
	 * When associateID is present and non-empty, stores it as the task id with type "1" and status
	 * "5". A failure in this step does not stop the broadcast and the notification that follow.
	 */
	private void progressTaskFinishedEvent(int progressStatus, String msg,
			String dateString, JSONObject o) {
		try {
			if (o.has("associateID")) {
				String taskId = o.getString("associateID");
				if (!StringUtil.isEmpty(taskId)) {
					SymeZaUtil.userModel.setV2TaskID(taskId);
					SymeZaUtil.userModel.setV2TaskType("1");
					SymeZaUtil.userModel.setV2TaskStatus("5");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		Intent toLaunch = new Intent(getApplicationContext(),
				RealTimeRiderRateForDriverActivity.class);

		toLaunch.setAction(Intent.ACTION_MAIN);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
		Intent i = new Intent();
		String action = "com.symeza.symeza.cn_ls_10136.v2_task_finished";
		i.setAction(action);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		sendBroadcast(i, "com.symeza.symeza.cn_ls_10136.socketevent");
		notificationManager.cancel(108);
		notification.setLatestEventInfo(this, msg, dateString, contentIntent);
		notificationManager.notify(108, notification);

	}

	/**
	 * This sound is not subject to the voice setting, the 30 s gap or silent mode, unlike the
	 * sounds in playSound. The stored task status is also cleared before the broadcast.
	 */
	private void progressTaskCanceledEvent(int progressStatus, String msg,
			String dateString) {
		// 播放声音
		if (mTaskCanceledSound == null) {
			mTaskCanceledSound = MediaPlayer.create(this,
					R.raw.v2_real_time_cancel);
		}
		if (mTaskCanceledSound != null) {
			mTaskCanceledSound.start();
		}
		SymeZaUtil.userModel.clearV2Status();
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, EmptyService.class), 0);
		Intent i = new Intent();
		String action = "com.symeza.symeza.cn_ls_10136.v2_task_canceled";
		i.setAction(action);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		sendBroadcast(i, "com.symeza.symeza.cn_ls_10136.socketevent");
		notificationManager.cancel(108);
		notification.setLatestEventInfo(this, msg, dateString, contentIntent);
		notificationManager.notify(108, notification);

	}

	private void progressNewDispatchEvent(JSONObject o) {
		// A dispatch sound still playing from an earlier task is interrupted. A stopped player
		// cannot start again unprepared, so it is released and created anew below.
		if (mV2NewDispatchSound != null) {
			if (mV2NewDispatchSound.isPlaying()) {
				mV2NewDispatchSound.stop();
				mV2NewDispatchSound.release();
				mV2NewDispatchSound = null;
			}
		}

		try {
			// The screen is lit and the keyguard disabled before the payload is checked, so even a
			// dispatch that is rejected below wakes the device.
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			mNewDispatchWL = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
			// 点亮
			mNewDispatchWL.acquire();
			// The anonymous TimerTask can only capture a final local variable, so it gets this
			// copy of the field.
			final PowerManager.WakeLock newDispatchWL = mNewDispatchWL;
			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			// 屏蔽按键锁
			KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
			kl.disableKeyguard();
			// 10秒后释放
			Timer timer = new Timer();
			// The screen stays lit for 10000 ms while the dispatch screen opens. Each timer
			// releases the lock that its own dispatch acquired.
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					newDispatchWL.release();

				}
			}, 10000);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		try {
			// tip, amount and deliveryTaskID must all be non-empty. If any key is missing,
			// getString throws and the whole dispatch is dropped and logged at the end.
			String tip = o.getString("tip");
			String amount = o.getString("amount");
			String deliveryTaskID = o.getString("deliveryTaskID");

			if (!StringUtil.isEmpty(tip) && !StringUtil.isEmpty(amount)
					&& !StringUtil.isEmpty(deliveryTaskID)) {
				// 播放声音
				if (mV2NewDispatchSound == null) {
					mV2NewDispatchSound = MediaPlayer.create(this,
							R.raw.v2_new_dispatch_sound);
				}
				if (mV2NewDispatchSound != null) {
					if (!mV2NewDispatchSound.isPlaying()) {

						AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
						// In silent mode no sound plays, but the dispatch screen still opens.
						if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
							if (SymeZaUtil.isDebug) {
								Log.e(TAG, "not play sound, is RINGER_MODE_SILENT");
							}
						} else {
							try {
								// Music volume is set to 80% of its maximum and stays there after
								// the sound ends; for example, a maximum of 15 gives (int) 12.0 =
								// 12.
								mAudioManager.setStreamVolume(
										AudioManager.STREAM_MUSIC,
										(int) (0.8 * mAudioManager
												.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
										0);
								mV2NewDispatchSound.start();
								// The location-failure timestamp is stamped here as well, so a
								// location failure sound within the next 30 s is held back.
								StaticUtil.lastTimeForUpdateLocationError = (new Date())
										.getTime();
								StaticUtil.update_location_error_sound_played_count++;
								if (SymeZaUtil.isDebug) {
									Log.e(TAG, "play new dispatch sound");
								}
							} catch (Exception e) {
								Log.e(TAG,
										"play new dispatch sound erro : " + e.getMessage());
							}
						}
					}

				}

				// 打开选择订单页面
				String commissionValue = o.getString("commission");
				// An empty commission is sent as "0". A missing commission key still throws, which
				// cancels the launch.
				if (StringUtil.isEmpty(commissionValue)) {
					commissionValue = "0";
				}
				Intent intent = new Intent(getApplicationContext(),
						RealTimeTaxiNewDispatchActivity.class);
				// A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity, and
				// CLEAR_TOP removes any activities above an existing instance of the dispatch
				// screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Every key read here must exist, or getString throws and no activity starts.
				intent.putExtra("amount", o.getString("amount"));
				intent.putExtra("deliveryTaskID", o.getString("deliveryTaskID"));
				intent.putExtra("requirementID", o.getString("requirementID"));
				intent.putExtra("fromaddress", o.getString("fromAddress"));
				intent.putExtra("gotoaddress", o.getString("toAddress"));
				intent.putExtra("tip", o.getString("tip"));
				intent.putExtra("currency", o.getString("currency"));
				intent.putExtra("latitude", o.getString("latitude"));
				intent.putExtra("longitude", o.getString("longitude"));
				intent.putExtra("commission", commissionValue);

				String starScore = o.getString("avgRiderStar");
				int avgRiderStar = 0;
				try {
					// The star score is doubled and truncated, so "4.5" becomes 9 and "3.7"
					// becomes 7. If the conversion throws, credit stays 0.
					avgRiderStar = (int) (SymeZaUtil
							.stringToDouble(starScore) * 2);
				} catch (Exception e) {
					Log.e(TAG, "avgRiderStar, string to int error : "
							+ e.getMessage());
				}
				intent.putExtra("credit", avgRiderStar);

				String callTaxiRateString = o.getString("callTaxiRate");
				double callTaxiRate = 0;
				try {
					// The rate becomes a percentage, and the cast at putExtra truncates it:
					// "0.857" gives 85.7 and is sent as 85.
					callTaxiRate = SymeZaUtil
							.stringToDouble(callTaxiRateString) * 100;
				} catch (Exception e) {
					Log.e(TAG, "avgRiderStar, string to int error : "
							+ e.getMessage());
				}
				intent.putExtra("callsuccess", (int) callTaxiRate);
				startActivity(intent);

			} else {
				Log.e(TAG,
						"progressNewDispatchEvent have field null : "
								+ String.format("%s, %s, %s", tip, amount,
										deliveryTaskID));
			}
		} catch (Exception e) {
			Log.e(TAG, "progressNewDispatchEvent error : " + e.getMessage());
		}

	}

	private void progressDeliveryTaskAcceptedEvent(int progressStatus,
			String msg, String dateString) {
		Intent toLaunch = new Intent(getApplicationContext(),
				RealTimeRiderWaitingGrabedMapActivity.class);

		toLaunch.setAction(Intent.ACTION_MAIN);
		PendingIntent contentIntent = null;
		// The in-progress and background states both open the grabbed-map screen with
		// FLAG_UPDATE_CURRENT, while the front state uses the EmptyService intent.
		switch (progressStatus) {
		case STATUS_ON_PROGRESS:
			contentIntent = PendingIntent.getActivity(this, 0, toLaunch,
					PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case STATUS_BACKGROUND:
			contentIntent = PendingIntent.getActivity(this, 0, toLaunch,
					PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case STATUS_FRONT:
			contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,
					EmptyService.class), 0);
			break;
		}
		Intent i = new Intent();
		String action = "com.symeza.symeza.cn_ls_10136.delivery_task_accepted";
		i.setAction(action);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		sendBroadcast(i, "com.symeza.symeza.cn_ls_10136.socketevent");
		notificationManager.cancel(108);
		notification.setLatestEventInfo(this, msg, dateString, contentIntent);
		notificationManager.notify(108, notification);
	}

	private void playSound(String event) {
		// Sound plays only when the stored setting is missing or equals "novoice". Any other
		// stored value mutes every sound in this method.
		boolean shouldPlaySound = true;
		SharedPreferences sp = getSharedPreferences(
				"systemsettingvoicefile", MODE_PRIVATE);
		if (sp != null) {
			String s = sp.getString("systemsettingvoicekey", "novoice");
			if (!"novoice".equals(s)) {
				shouldPlaySound = false;
			}
		}
		if (!shouldPlaySound) {
			return;
		}
		// 判断离上次的声音播放时间是否已经超过30秒
		long timeDeffer = new Date().getTime() - last_sound_play_time;
		if (timeDeffer >= SOUND_PLAY_GAP) {
			// 判断是否需要静音
			AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
				return;
			} else {
				// The volume is set to 80% of the music maximum before the sound is chosen, even
				// for events that have no sound of their own.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						(int) (0.8 * mAudioManager
								.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
						0);
				// The timestamp is set before the event type is checked, so events without a
				// sound, such as SYSTEM_NOTIFY or the task events, still use up the 30 s window.
				// Example: SYSTEM_NOTIFY at t=0 means a NEW_RIDE_CALL at t=10 s plays nothing.
				last_sound_play_time = new Date().getTime();

				if ("NEW_RIDE_CALL".equals(event)) {
					// User type 2 plays real_tim_rider_call through newCallSoundForDriver, and all
					// other types play real_tim_driver_call.
					if (2 == SymeZaUtil.userModel.getUserType()) {
						if (newCallSoundForDriver == null) {
							newCallSoundForDriver = MediaPlayer.create(this,
									R.raw.real_tim_rider_call);
						}
						if (newCallSoundForDriver != null) {
							newCallSoundForDriver.start();
						}
					} else {
						if (newCallSoundForRider == null) {
							newCallSoundForRider = MediaPlayer.create(this,
									R.raw.real_tim_driver_call);
						}
						if (newCallSoundForRider != null) {
							newCallSoundForRider.start();
						}
					}
				} else {
					if ("NEW_REAL_TIME_DRIVER".equals(event)) {
						if (newDriverSound == null) {
							newDriverSound = MediaPlayer.create(this,
									R.raw.real_time_new_driver);
						}
						if (newDriverSound != null) {
							newDriverSound.start();
						}

					} else {
						if ("NEW_REAL_TIME_TAXI".equals(event)) {
							if (newTaxiSound == null) {
								newTaxiSound = MediaPlayer.create(this,
										R.raw.real_time_new_taxi);
							}
							if (newTaxiSound != null) {
								newTaxiSound.start();
							}
						} else if ("NEW_REAL_TIME_RIDER".equals(event)) {
							if (newRiderSound == null) {
								newRiderSound = MediaPlayer.create(this,
										R.raw.real_time_new_rider);
							}
							if (newRiderSound != null) {
								newRiderSound.start();
							}

						} else {
							// ORDER TAXI SERIES
							if ("NEW_RESERVE".equals(event)) {
								if (riderCreateOrderTaxiSound == null) {
									riderCreateOrderTaxiSound = MediaPlayer
											.create(this, R.raw.new_reserve);
								}
								if (riderCreateOrderTaxiSound != null) {
									riderCreateOrderTaxiSound.start();
								}
							} else if ("RESERVE_TASK_CREATED".equals(event)) {
								if (driverGrabOrderSound == null) {
									driverGrabOrderSound = MediaPlayer.create(
											this, R.raw.driver_grab_order);
								}
								if (driverGrabOrderSound != null) {
									driverGrabOrderSound.start();
								}
							} else if ("RESERVE_TASK_CANCELED".equals(event)) {
								// The same user-type split as in showNotification chooses between
								// the two cancel sounds.
								if (2 == SymeZaUtil.userModel.getUserType()) {
									if (riderCancelOrderTaxiSound == null) {
										riderCancelOrderTaxiSound = MediaPlayer
												.create(this,
														R.raw.rider_cancel_order);
									}
									if (riderCancelOrderTaxiSound != null) {
										riderCancelOrderTaxiSound.start();
									}
								} else {
									if (driverCancelOrderTaxiSound == null) {
										driverCancelOrderTaxiSound = MediaPlayer
												.create(this,
														R.raw.driver_cancel_order);
									}
									if (driverCancelOrderTaxiSound != null) {
										driverCancelOrderTaxiSound.start();
									}
								}

							}
						}
					}
				}

			}
		}
	}

	/**
	 * onConnect calls this, and the 2000 ms retries call it again. It clears isLogined until the
	 * next loginCallBack, and it returns early without a user model or key.
	 */
	public void sendLoginPackage() {
		if (SymeZaUtil.userModel == null
				|| StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
			if (SymeZaUtil.isDebug) {
				Log.i(TAG, "Usermodel is null or key is null");
			}
			return;
		}
		isLogining = true;
		isLogined = false;
		JSONObject json = new JSONObject();
		try {
			// On a new object, accumulate simply stores the value. signType is the user type sent
			// as a decimal string.
			json.accumulate("key", SymeZaUtil.userModel.getKey());
			json.accumulate("signType",
					String.valueOf(SymeZaUtil.userModel.getUserType()));
			socketStatic.emit("login", json);
		} catch (JSONException e) {
			Log.e(TAG, "socket connect error : " + e.getMessage());
			socketStatic.disconnect();
		}
	}

	/**
	 * isLogined is cleared so that a later startService call reconnects.
	 */
	public void endService() {
		if (socketStatic != null) {
			socketStatic.disconnect();
		}
		isLogined = false;
	}

	/**
	 * The shared notification is built before startService runs, because the event handlers write
	 * into it as soon as pushes arrive. The receiver is registered only once per instance, and
	 * only senders holding the socketevent permission can trigger a reconnect.
	 */
	@Override
	public void onCreate() {
		if (SymeZaUtil.isDebug) {
			Log.v(TAG, "CoreService Started.");
		}
		CoreServiceIsAlive = true;
		if (mReconnectListener == null) {
			IntentFilter mFilter = new IntentFilter();
			mFilter.addAction(RE_CONNECT_SOCKET_BROADCAST);
			mReconnectListener = new ReconnectSocketListener();
			registerReceiver(mReconnectListener, mFilter,
					"com.symeza.symeza.cn_ls_10136.socketevent", null);
		}
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = R.drawable.icon_notification;
		// FLAG_AUTO_CANCEL removes each posted entry when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		startService();
	}

	/**
	 * Maps an event type to the CONTENT_STATUS value held by the screen class for that event, and
	 * uses Content's value for types not listed. showNotification compares the result with the
	 * STATUS_* constants.
	 */
	private int progressStatus(String eventType) {
		int result = Content.CONTENT_STATUS;
		if ("NEW_REAL_TIME_DRIVER".equals(eventType)
				|| "NEW_REAL_TIME_RIDER".equals(eventType)
				|| "NEW_REAL_TIME_TAXI".equals(eventType)) {
			result = Content.CONTENT_STATUS;
		} else if ("NEW_RIDE_CALL".equals(eventType)) {
			result = Content.CONTENT_STATUS;
		} else if ("NEW_RESERVE".equals(eventType)) {
			result = OrderTaxiForDriverOrderListActivity.CONTENT_STATUS;
		} else if ("RESERVE_TASK_CREATED".equals(eventType)) {
			result = AppointCallCarActivity.CONTENT_STATUS;
		} else if ("RESERVE_TASK_CANCELED".equals(eventType)) {
			if (2 == SymeZaUtil.userModel.getUserType()) {
				result = OrderTaxiForDriverOrderListActivity.CONTENT_STATUS;
			} else {
				result = AppointCallCarActivity.CONTENT_STATUS;
			}
		} else if ("DELIVERY_TASK_ACCEPTED".equals(eventType)) {
			result = RealTimeRiderWaitingGrabedMapActivity.CONTENT_STATUS;
		}
		return result;
	}

	/**
	 * START_STICKY asks the system to recreate the service after killing it, and onCreate then
	 * reconnects. This method itself starts no connection.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (SymeZaUtil.isDebug) {
			Log.i(TAG, "CoreService onStartCommand");
		}
		CoreServiceIsAlive = true;
		return START_STICKY;
	}

	/**
	 * getService returns the running service instance, so the bound caller and the service share
	 * the same object.
	 */
	public class CoreServiceBinder extends Binder {
		public CoreService getService() {
			return CoreService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * The receiver is unregistered first, and then the socket is disconnected. After that the
	 * connect lock and every cached player are released.
	 */
	@Override
	public void onDestroy() {
		if (mReconnectListener != null) {
			unregisterReceiver(mReconnectListener);
			mReconnectListener = null;
		}
		CoreServiceIsAlive = false;
		endService();
		if (mWakeLock != null) {
			mWakeLock.release();
		}
		for (MediaPlayer player : new MediaPlayer[] { locationUpdateFailedSound,
				newCallSoundForDriver, newCallSoundForRider, newDriverSound, newTaxiSound,
				newRiderSound, riderCreateOrderTaxiSound, driverGrabOrderSound,
				riderCancelOrderTaxiSound, driverCancelOrderTaxiSound, mTaskCanceledSound,
				mV2NewDispatchSound }) {
			if (player != null) {
				player.release();
			}
		}
		if (SymeZaUtil.isDebug) {
			Log.v(TAG, "CoreService Ended.");
		}

	}

	/**
	 * Returning false reports the playback error as not handled.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	/**
	 * Any broadcast with the reconnect action calls connectSocket. That call does nothing while an
	 * attempt is in progress or when no key is stored.
	 */
	private class ReconnectSocketListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (SymeZaUtil.isDebug) {
				Log.i(TAG, "receieve reconnect socket broadcast");
			}
			if (intent != null) {
				String action = intent.getAction();
				if (RE_CONNECT_SOCKET_BROADCAST.equals(action)) {
					connectSocket();
				}
			}
		}

	}

}
