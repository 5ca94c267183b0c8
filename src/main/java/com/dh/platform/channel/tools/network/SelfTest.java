/*
 * Runs one of five network probes, chosen by enum constant, against the "host" string in param.
 * Each probe writes what it found into status under "result", and sometimes "code", then returns
 * whether it succeeded. TCP, DNS and MTR split or strip a trailing ":port" with the same colon
 * rule, while WS and HTTP add a default scheme when "://" is absent. WS and HTTP go through the
 * shared static OkHttpClient, and TCP borrows only its connect timeout. Most failures leave as
 * thrown exceptions, but WS and MTR also report some failures through a false return.
 */
package com.dh.platform.channel.tools.network;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONObject;

import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;

/**
 * Each constant supplies its own test body; the default test at the bottom returns true without
 * probing anything.
 */
public enum SelfTest {
    TCP {
        @Override
        public boolean test(JSONObject param, final JSONObject status) throws Exception {
            // A trailing ":port" in host replaces the "port" field, whose default is 80. An index
            // of 0 is ignored, so a leading ':' is not treated as a port separator, and a plain
            // IPv6 literal (several ':' and no "]:") carries no port.
            int port = param.optInt("port", 80);
            String host = param.getString("host");
            int idx = host.lastIndexOf(':');
            // For "example.com:8080" the only colon is found, so port becomes 8080; for "[::1]:22"
            // the colon follows ']', giving port 22 with the brackets kept in host; for "::1"
            // neither condition holds.
            if (idx > 0 && (host.indexOf(':') == idx || host.charAt(idx - 1) == ']')) {
                // A non-numeric suffix makes parseInt throw, which propagates out of test.
                port = Integer.parseInt(host.substring(idx + 1));
                host = host.substring(0, idx);
            }
            try (Socket socket = new Socket()) {
                // The timeout is the shared client's 10 seconds; a refused or timed-out connect
                // throws, so true is returned only after a successful connect.
                socket.connect(new InetSocketAddress(host, port), client.connectTimeoutMillis());
                // Stores the remote InetAddress object itself, not a string.
                status.put("result", socket.getInetAddress());
            }
            return true;
        }
    }, WS {
        @Override
        public boolean test(JSONObject param, final JSONObject status) throws Exception {
            String url = param.getString("host");
            if (url.indexOf("://") < 0) url = "wss://" + url;
            // Capacity one: the first callback's offer fills it, and any later offer is refused
            // without blocking the callback thread.
            final BlockingQueue<Boolean> result = new ArrayBlockingQueue<>(1);
            Request request = new Request.Builder().get().url(url).build();
            // The socket opens asynchronously, and the listener runs on OkHttp's threads while
            // this thread waits on the queue below.
            WebSocketCall.create(client, request).enqueue(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket socket, Response response) {
                    // Errors here are swallowed so that the offer below always runs; otherwise
                    // take() would be left waiting.
                    try {
                        status.put("code", response.code());
                        status.put("result", response.message());
                    } catch (Throwable e) {
                    }
                    // The probe only checks that the socket opens; 1000 is a normal closure.
                    try {
                        socket.close(1000, null);
                    } catch (IOException e) {
                    }
                    result.offer(true);
                }

                @Override
                public void onFailure(IOException error, Response response) {
                    try {
                        // A refused connection or failed lookup comes without a response.
                        if (response != null) status.put("code", response.code());
                        status.put("result", error.toString());
                    } catch (Throwable e) {
                    }
                    result.offer(false);
                }

                @Override
                public void onMessage(ResponseBody response) {
                    // Messages are ignored, but each body is closed to release it.
                    response.close();
                }

                @Override
                public void onPong(Buffer payload) {

                }

                @Override
                public void onClose(int code, String reason) {

                }
            });
            // take has no timeout, so this waits until onOpen or onFailure offers a value.
            Boolean value = result.take();
            return value != null && value;
        }
    }, DNS {
        @Override
        public boolean test(JSONObject param, JSONObject status) throws Exception {
            String url = param.getString("host");
            StringBuilder builder = new StringBuilder();
            int idx = url.lastIndexOf(':');
            // Strips any ":port" suffix before the lookup; a plain IPv6 literal has none.
            if (idx > 0 && (url.indexOf(':') == idx || url.charAt(idx - 1) == ']')) url = url.substring(0, idx);
            // An unknown host throws out of test instead of producing an empty result.
            List<InetAddress> list = Dns.SYSTEM.lookup(url);
            for (InetAddress addr : list) {
                if (builder.length() > 0) {
                    builder.append("\r\n");
                }
                // InetAddress.toString gives "name/address", and entries are joined by CRLF.
                builder.append(addr);
            }
            status.put("result", builder.toString());
            return true;
        }
    }, MTR {
        @Override
        public boolean test(JSONObject param, JSONObject status) throws Exception {
            String url = param.getString("host");
            Boolean value = null;
            int idx = url.lastIndexOf(':');
            if (idx > 0 && (url.indexOf(':') == idx || url.charAt(idx - 1) == ']')) url = url.substring(0, idx);
            StringBuilder result = new StringBuilder();
            // This runs outside the try, so a failed lookup propagates and status gets no result;
            // the address only decides between ping and ping6.
            InetAddress address = InetAddress.getByName(url);
            try {
                // 主机名作为单个 shell 参数传入
                String quoted = "'" + url.replace("'", "'\\''") + "'";
                StringBuilder command = new StringBuilder(64);
                List<String> cmdList = new ArrayList<>();
                cmdList.add("/system/bin/sh");
                cmdList.add("-c");
                // Hops 1 to 30 each send two pings with a 3 second deadline and a TTL (or hop
                // limit) equal to the hop number, preceded by a STEP marker line.
                command.append("for s in $(seq 1 30); do ");
                command.append("echo \"STEP $s\"; ");
                if (address instanceof Inet6Address) {
                    command.append("su -c ping6 -c2 -w3 -h$s ").append(quoted).append("; ");
                } else {
                    command.append("ping -c2 -w3 -t$s ").append(quoted).append("; ");
                }
                command.append("done; ");
                cmdList.add(command.toString());
                // stderr is merged so error text lands in the same buffer the parser scans.
                Process process = new ProcessBuilder(cmdList).redirectErrorStream(true).start();
                int index = 0, length = 0, step = 0, hash = 0;
                byte[] buffer = new byte[8 * 1024];
                double[] avg = {Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN};
                try {
                    try (InputStream in = process.getInputStream()) {
                        while (true) {
                            // The whole output is read to EOF before parsing; length counts the
                            // valid bytes.
                            int count = in.read(buffer, length, buffer.length - length);
                            if (count == -1) {
                                break;
                            } else if (count >= 1) {
                                length += count;
                                // 空间不足了
                                if (length == buffer.length) {
                                    // 再扩容 4096 字节
                                    buffer = Arrays.copyOf(buffer, length + 4096);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } finally {
                    // destroyForcibly is used from API 26 upward.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        process.destroy();
                    } else {
                        process.destroyForcibly();
                    }
                }
                result.append("序号 地址 延迟 波动");
                while (index < length) {
                    int start = index;
                    int offset = start;
                    // 分解成行
                    while (offset < length) {
                        if (buffer[offset++] == '\n') break;
                    }
                    index = offset;
                    // end is the newline's index, so the scans below stop before it; on a last
                    // line without a newline the final byte is left out too.
                    int end = index - 1;
                    offset = start;
                    boolean rtt = false;
                    while (offset < end) {
                        byte ch = buffer[offset++];
                        int next = offset;
                        // 找到 r t t
                        if (ch == 'r') {
                            // The bounds check comes before reading three bytes; on a mismatch
                            // offset rewinds to next, so scanning resumes just after the 'r'.
                            if (offset + 3 <= end && buffer[offset++] == 't' && buffer[offset++] == 't' && buffer[offset++] == ' ') {
                                rtt = true;
                                break;
                            }
                            offset = next;
                            continue;
                        }
                        // 找到 f r o m
                        if (ch != 'f' && ch != 'F') {
                            continue;
                        }
                        // Together with the check above, this matches both "from " and "From ".
                        if (offset + 4 <= end && buffer[offset++] == 'r' && buffer[offset++] == 'o' && buffer[offset++] == 'm' && buffer[offset++] == ' ') {
                            start = offset;
                            // 找到主机名后的冒号
                            while (offset < end) {
                                if (buffer[offset++] == ':')
                                    break;
                            }
                            // stop is the colon's index, so the host spans start to stop-1; with
                            // no colon the scan runs to end and stop falls one byte short of it.
                            int stop = offset - 1;
                            // FNV-1a 哈希主机名
                            int h = 0x811c9dc5;
                            for (int k = start; k < stop; k++) {
                                h = (buffer[k] ^ h) * 16777619;
                            }
                            // 主机未变更, 继续在本行查找
                            if (hash == h) {
                                // Consecutive lines from the same host, including successive hops
                                // answered by one address, merge into a single step.
                                continue;
                            }
                            hash = h;
                            // 输出上一组结果
                            if (step > 0) {
                                // Writes " min/avg/max dmin/davg/dmax" for the finished step, then
                                // resets all six slots to NaN.
                                for (int k = 0; k < 6; k++) {
                                    if (k != 0 && k != 3) {
                                        result.append('/');
                                    } else {
                                        result.append(' ');
                                    }
                                    // Rounds to three decimals: 2.34567 gives 2346, then 2.346; a
                                    // NaN slot rounds to 0 and prints 0.0.
                                    result.append(Math.round(avg[k] * 1000) / 1000D);
                                }
                                Arrays.fill(avg, Double.NaN);
                            }
                            // Success means at least one responder was seen.
                            value = true;
                            // Starts a line such as "\r\n3: " followed by the host text.
                            result.append("\r\n").append(++step).append(": ");
                            // 记录 ping 主机名
                            while (start < stop) {
                                result.append((char) buffer[start++]);
                            }
                            // rtt stays false, so the rest of this line is skipped.
                            break;
                        }
                        offset = next;
                    }
                    if (!rtt) {
                        continue;
                    }
                    // 找到 =
                    while (offset < end) {
                        if (buffer[offset++] == '=') {
                            if (buffer[offset] == ' ') offset++;
                            break;
                        }
                    }
                    start = offset;
                    int rep = 0;
                    // Each ' ' or '/' closes a token: 1.0, 2.0, 3.0 and 0.5 become reps 1 to 4;
                    // the trailing "ms" never meets a separator and is not parsed.
                    while (offset < end) {
                        switch (buffer[offset++]) {
                            case ' ':
                            case '/': {
                                int begin = start;
                                start = offset;
                                rep++;
                                try {
                                    double sum = avg[rep - 1];
                                    // This byte-to-char constructor zero-extends each byte; the
                                    // length excludes the separator just consumed.
                                    double num = Double.parseDouble(new String(buffer, 0, begin, offset - begin - 1));
                                    // An empty slot is seeded with the first reading, so min and
                                    // max start from it.
                                    if (Double.isNaN(sum)) sum = num;
                                    switch (rep) {
                                        case 1: // 最小值
                                            avg[0] = Math.min(sum, num);
                                            break;
                                        case 2: // 平均值
                                            // A running pairwise average, not a true mean: 10 then
                                            // 20 gives 15, then 30 gives 22.5.
                                            avg[1] = (sum + num) / 2D;
                                            break;
                                        case 3: // 最大值
                                            avg[2] = Math.max(sum, num);
                                            break;
                                        default: // 波动
                                            // The fourth number, and any later token, feeds
                                            // avg[3..5] as its own min, running average and max.
                                            if (Double.isNaN(avg[4])) {
                                                avg[3] = num;
                                                avg[4] = num;
                                                avg[5] = num;
                                            } else {
                                                avg[3] = Math.min(avg[3], num);
                                                avg[4] = (avg[4] + num) / 2D;
                                                avg[5] = Math.max(avg[5], num);
                                            }
                                    }
                                } catch (Throwable e) {
                                    // An unparseable token is printed and skipped, and its rep
                                    // still counts.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // 输出最后一组结果
                for (int k = 0; k < 6; k++) {
                    if (k != 0 && k != 3) {
                        result.append('/');
                    } else {
                        result.append(' ');
                    }
                    result.append(Math.round(avg[k] * 1000) / 1000D);
                }
            } catch (Throwable e) {
                // Failures while running or parsing mark the probe failed; the finally still
                // stores whatever text was built.
                value = false;
                e.printStackTrace();
            } finally {
                status.put("result", result.toString());
            }
            return value != null && value;
        }
    }, HTTP {
        @Override
        public boolean test(JSONObject param, JSONObject status) throws Exception {
            String url = param.getString("host");
            // Without a scheme the host is fetched over https.
            if (url.indexOf("://") < 0) url = "https://" + url;
            Request request = new Request.Builder().get().url(url).build();
            // The call runs synchronously, and try-with-resources closes the response even if
            // reading the body throws.
            try (Response response = client.newCall(request).execute()) {
                status.put("code", response.code());
                // The whole body is read as the result, subject to the client's 5 second read
                // timeout.
                status.put("result", response.body().string());
            }
            return true;
        }
    };

    /**
     * Shared by every constant; TCP uses only its connect timeout.
     */
    final static OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * Every constant overrides this, so it only serves as the declared signature.
     */
    public boolean test(JSONObject param, JSONObject status) throws Exception {
        return true;
    }
}
