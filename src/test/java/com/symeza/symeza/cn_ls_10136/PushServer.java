/*
 * Starts a server process and copies each line it prints into lines on a background thread. The
 * constructor blocks until a line begins with "listening". Tests then poll lines through waitFor
 * and count, send events with push, and finish with stop.
 */
package com.symeza.symeza.cn_ls_10136;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the stand-in push server (stubs/push-server.js) and collects what it prints.
 */
public class PushServer {

	/**
	 * The reader thread writes to this list while tests iterate it; a copy-on-write list lets
	 * count walk a snapshot without a ConcurrentModificationException.
	 */
	public final List<String> lines = new CopyOnWriteArrayList<String>();
	private final Process process;
	private final int port;

	public PushServer(int port, String keys) throws Exception {
		this.port = port;
		// Standard error is merged in, so its lines also land in lines and in the start-failure
		// message.
		process = new ProcessBuilder("node", "stubs/push-server.js",
				String.valueOf(port), keys).redirectErrorStream(true).start();
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(
							process.getInputStream(), "UTF-8"));
					for (String line; (line = in.readLine()) != null;) {
						lines.add(line);
					}
				} catch (Exception e) {
					// the server has gone
				}
			}
		});
		// As a daemon, this thread cannot keep the JVM alive after the tests end.
		reader.setDaemon(true);
		reader.start();
		if (!waitFor("listening", 1, 10000)) {
			throw new IllegalStateException("push server did not start: " + lines);
		}
	}

	/**
	 * Waits until count printed lines start with prefix.
	 */
	public boolean waitFor(final String prefix, final int count, long millis)
			throws InterruptedException {
		return TestApp.waitUntil(millis, new TestApp.Condition() {
			public boolean holds() {
				return count(prefix) >= count;
			}
		});
	}

	public int count(String prefix) {
		int n = 0;
		for (String line : lines) {
			if (line.startsWith(prefix)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * key and event go into the query string as given, so they must already be URL-safe; only the
	 * first line of the response is returned.
	 */
	public String push(String key, String event, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ port + "/push?key=" + key + "&event=" + event).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		BufferedReader in = new BufferedReader(new InputStreamReader(
				c.getInputStream(), "UTF-8"));
		return in.readLine();
	}

	public void stop() throws InterruptedException {
		// Waiting for the exit frees the port before a new server starts on it, as the reconnect
		// test does.
		process.destroy();
		process.waitFor();
	}
}
