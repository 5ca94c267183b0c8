package plus.kat.sdk.ws;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.ByteString;

/**
 * Stand-in for the kat SDK's WebSocketCall: hands the request on to OkHttp's own
 * client.newWebSocket and passes its events to the kat listener. OkHttp does not report pongs,
 * so onPong is never called.
 */
public class WebSocketCall {

    private final OkHttpClient client;
    private final Request request;

    private WebSocketCall(OkHttpClient client, Request request) {
        this.client = client;
        this.request = request;
    }

    public static WebSocketCall create(OkHttpClient client, Request request) {
        return new WebSocketCall(client, request);
    }

    public void enqueue(final WebSocketListener listener) {
        client.newWebSocket(request, new okhttp3.WebSocketListener() {
            @Override
            public void onOpen(final okhttp3.WebSocket webSocket, Response response) {
                listener.onOpen(new WebSocket() {
                    @Override
                    public boolean close(int code, String reason) {
                        return webSocket.close(code, reason);
                    }
                }, response);
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, String text) {
                listener.onMessage(ResponseBody.create(null, text));
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, ByteString bytes) {
                listener.onMessage(ResponseBody.create(null, bytes));
            }

            @Override
            public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
                listener.onClose(code, reason);
            }

            @Override
            public void onFailure(okhttp3.WebSocket webSocket, Throwable t, Response response) {
                listener.onFailure(t instanceof IOException ? (IOException) t : new IOException(t), response);
            }
        });
    }
}
