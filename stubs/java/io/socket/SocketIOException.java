/*
 * Stand-in (stubs/): a failed connection, handed to IOCallback.onError.
 */
package io.socket;

public class SocketIOException extends Exception {

	public SocketIOException(String message) {
		super(message);
	}
}
