/*
 * Stand-in (stubs/): the old socket.io client that CoreService was written against is served by no
 * registry. This keeps only the members CoreService calls and hands the real work to the served
 * client io.socket:socket.io-client, opened without its own reconnection so that a failed or
 * dropped connection reaches onError or onDisconnect once and CoreService decides what follows.
 */
package io.socket;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.MalformedURLException;
import java.util.Arrays;

import org.json.JSONObject;

public class SocketIO {

	private final Socket socket;
	private IOCallback callback;

	public SocketIO(String url) throws MalformedURLException {
		IO.Options options = new IO.Options();
		options.forceNew = true;
		options.reconnection = false;
		try {
			socket = IO.socket(url, options);
		} catch (Exception e) {
			throw new MalformedURLException(url + " : " + e.getMessage());
		}
	}

	public void connect(final IOCallback callback) {
		this.callback = callback;
		socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				callback.onConnect();
			}
		});
		socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				callback.onError(new SocketIOException(args.length > 0 ? String
						.valueOf(args[0]) : "connect error"));
			}
		});
		socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				disconnected();
			}
		});
		// args[0] is the event's name, the rest its arguments as sent.
		socket.onAnyIncoming(new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				String event = (String) args[0];
				Object[] data = Arrays.copyOfRange(args, 1, args.length);
				// Every branch hands a null acknowledgement, even when the sender asked for one;
				// the old client handed a real IOAcknowledge in that case.
				if ("message".equals(event) && data.length == 1
						&& data[0] instanceof JSONObject) {
					callback.onMessage((JSONObject) data[0], null);
				} else if ("message".equals(event) && data.length == 1) {
					callback.onMessage(String.valueOf(data[0]), null);
				} else {
					callback.on(event, null, data);
				}
			}
		});
		socket.connect();
	}

	/**
	 * Closes the connection and tells the callback at once, as the caller expects.
	 */
	public void disconnect() {
		socket.off();
		socket.offAnyIncoming();
		socket.disconnect();
		disconnected();
	}

	private synchronized void disconnected() {
		IOCallback c = callback;
		callback = null;
		if (c != null) {
			c.onDisconnect();
		}
	}

	public boolean isConnected() {
		return socket.connected();
	}

	public void emit(String event, Object... args) {
		socket.emit(event, args);
	}
}
