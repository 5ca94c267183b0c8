package plus.kat.sdk.ws;

/**
 * Stand-in for the kat SDK's WebSocket: the open socket a WebSocketListener is told about (the
 * self-test only checks that it opens).
 */
public interface WebSocket {
}
