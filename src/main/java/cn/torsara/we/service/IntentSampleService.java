/*
 * Runs a background service that loads stored scripts into a JS engine and keeps a WebSocket
 * client open to a local port, used as a request/reply channel. onHandleIntent starts the engine,
 * evaluates each saved script and opens the socket, and createWS reconnects after every close or
 * failure. call tags each outgoing request with an increasing index and keeps its callback in a
 * shared map until onMessage receives a three-element reply with that index. Other text messages
 * are passed to We.emit. A handler sends an empty JSON array every two seconds while a socket is
 * set.
 */
package cn.torsara.we.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;

import cn.torsara.we.JSCallback;
import cn.torsara.we.We;
import cn.torsara.we.activity.ActivityTool;
import cn.torsara.we.tools.ITool;

import com.tencent.mmkv.MMKV;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntentSampleService extends IntentService {
    /**
     * Calls the super IntentService(String) constructor with a name for the worker thread.
     */
    public IntentSampleService() {
        super("IntentSampleService");
    }

    /**
     * Static, so the socket, counter and pending callbacks are shared across service instances. ws
     * is set only when a connection opens, and cleared when that same socket closes or fails.
     */
    private static WebSocket ws;
    private static int cbIdx = 0;
    private static Map<Integer, JSCallback> map = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        We.init(this);
        ActivityTool.setService(this);
        We.error("IntentSampleService");
        Handler handler = new Handler();
        // Keep-alive loop on the thread that ran onCreate. It reposts itself every 2000 ms whether
        // or not the send worked, and ignores send errors.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ws != null) ws.send("[]");
                } catch (Exception error) {
                }
                handler.postDelayed(this, 2000);
            }
        }, 2000);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing or non-positive port means neither the engine nor the socket is started.
        int port = intent.getIntExtra("port", 0);
        if (port > 0) {
            JS.createV8(this, 1, res -> {
                MMKV mmkv = MMKV.defaultMMKV();
                // Scripts are stored as js/0.js up to js/(count-1).js, so with v8count 3 the files
                // 0.js, 1.js and 2.js are evaluated in that order. A file that fails to read is
                // skipped silently.
                int count = mmkv.getInt("v8count", 0);
                We.error("createV8:" + res + " port:" + port + " v8count:" + count);
                for (int i = 0; i < count; i++) {
                    File file = ITool.getFile(this, "js/" + i + ".js");
                    try {
                        FileInputStream in = new FileInputStream(file);
                        // The buffer is sized by available() so the file is read in a single call.
                        byte[] buf = new byte[in.available()];
                        in.read(buf);
                        in.close();
                        We.error("eval:" + file.getName());
                        JS.eval0(file.getName(), new String(buf, "UTF-8"), null);
                    } catch (IOException e) {
                    }
                }
            });
            // ws is set only in onOpen, so this checks for an established connection, not a
            // pending one.
            if (ws == null) {
                createWS("ws://127.0.0.1:" + port, 1000);
            }
        }
    }

    /**
     * Returns false when no connection is open; otherwise it returns OkHttp's send result, which
     * is false if the message could not be queued.
     */
    public static boolean write(String msg) {
        WebSocket socket = ws;
        if (socket == null) return false;
        return socket.send(msg);
    }

    /**
     * Sends [idx, method, args] and registers cb under idx; it is synchronized so each caller gets
     * a distinct index. For example, call("ping", null, cb) with cbIdx 5 sends [5,"ping",[]].
     */
    public static synchronized void call(String method, JSONArray args, JSCallback cb) {
        int idx = cbIdx++;
        JSONArray data = new JSONArray();
        data.put(idx);
        data.put(method);
        data.put(args == null ? new JSONArray() : args);
        String text = data.toString();
        // Registered before writing so that a fast reply can find the callback. If the write
        // fails, the entry is removed and cb gets "not connected" at once.
        map.put(idx, cb);
        if (!write(text)) {
            map.remove(idx);
            cb.error("not connected");
        }
    }

    private void createWS(String url, int timeout) {
        // The same timeout bounds connect, read and write, and is reused as the retry delay after
        // a failure.
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .connectTimeout(timeout, TimeUnit.MILLISECONDS).build();
        Request request = new Request.Builder().url(url).build();
        client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                ws = webSocket;
                We.emit("c", 3);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                // Replies are JSON arrays [idx, err, val]. Anything else, including arrays of
                // another length, unknown indices or unparsable text, falls through to We.emit.
                if ('[' == text.charAt(0)) {
                    try {
                        JSONArray data = new JSONArray(text);
                        if (data.length() == 3) {
                            int idx = data.getInt(0);
                            Object err = data.get(1);
                            Object val = data.get(2);
                            JSCallback callback = map.get(idx);
                            if (callback != null) {
                                map.remove(idx);
                                // An err of null, 0 or an empty string counts as success. For
                                // example, [5,null,"ok"] calls success("ok"), while
                                // [5,"timeout",null] calls error("timeout").
                                if (JSONObject.NULL.equals(err) || (err instanceof Integer && (Integer) err == 0) ||
                                        (err instanceof String && ((String) err).isEmpty())) {
                                    callback.success(val);
                                } else {
                                    callback.error(err);
                                }
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                We.emit(text, 3);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                if (webSocket == ws) {
                    ws = null;
                }
                // Reconnects to the same url with no delay after a close.
                createWS(url, timeout);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                // Answers the peer's close with code 1000 so that onClosed follows.
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                // Sleeps on the listener's thread for timeout ms before reconnecting, so with 1000
                // a failed connect is retried about once a second.
                webSocket.cancel();
                t.printStackTrace();
                if (webSocket == ws) {
                    ws = null;
                }
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                }
                createWS(url, timeout);
            }
        });
    }
}
