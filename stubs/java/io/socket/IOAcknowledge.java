/*
 * Stand-in (stubs/): the type of the acknowledgement handed to IOCallback; nothing here answers
 * one, so SocketIO hands none.
 */
package io.socket;

/**
 * Declares no ack method, unlike the old client's IOAcknowledge, which has one.
 */
public interface IOAcknowledge {
}
