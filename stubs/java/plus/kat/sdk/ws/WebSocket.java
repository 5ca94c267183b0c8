package plus.kat.sdk.ws;

/**
 * Stand-in for the kat SDK's WebSocket: the open socket a WebSocketListener is told about (the
 * self-test checks that it opens, then closes it).
 */
public interface WebSocket {

    /** Starts an orderly close with the given status code; false when the socket is already closing. */
    boolean close(int code, String reason);
}
