package plus.kat.sdk.ws;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

/**
 * Stand-in for the kat SDK's WebSocketListener: the events of one WebSocketCall.
 */
public interface WebSocketListener {

    void onOpen(WebSocket socket, Response response);

    void onFailure(IOException error, Response response);

    void onMessage(ResponseBody response);

    void onPong(Buffer payload);

    void onClose(int code, String reason);
}
