package cn.torsara.we;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import cn.torsara.we.service.*;

import java.util.concurrent.*;

import okhttp3.*;
import okhttp3.mockwebserver.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    @Rule
    public final MockWebServer server = new MockWebServer();
    private final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
    private final JSCallback cb = new JSCallback() {
        public void success(Object val) {
            got.add("success " + val);
        }

        public void error(Object err) {
            got.add("error " + err);
        }
    };

    private Object next() throws InterruptedException {
        return got.poll(5, SECONDS);
    }

    private void reply(WebSocket socket, String method, String errAndVal) throws Exception {
        JSONArray sent = new JSONArray((String) next());
        assertEquals(method, sent.get(1));
        assertTrue(sent.get(2) instanceof JSONArray);
        socket.send("[" + sent.get(0) + "," + errAndVal + "]");
    }

    @Test
    public void runsScriptsTakesPushesAndCallsStaysConnected() throws Exception {
        assertFalse(IntentSampleService.write("x"));
        IntentSampleService.call("echo", null, cb);
        assertEquals("error not connected", next());

        Launch.save("function back(d, t) { Packages.cn.torsara.we.service.IntentSampleService.write(d + ':' + t) }",
                "back(", "function emit(data, type) { back(data, type) }");
        WebSocketListener listener = new WebSocketListener() {
            public void onOpen(WebSocket socket, Response response) {
                got.add(socket);
            }

            public void onMessage(WebSocket socket, String text) {
                got.add(text);
            }
        };
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().withWebSocketUpgrade(listener));
        server.enqueue(new MockResponse().withWebSocketUpgrade(listener));
        Robolectric.buildIntentService(IntentSampleService.class, Launch.start(server.getPort())).create().handleIntent();
        WebSocket socket = (WebSocket) next();
        assertEquals("c:3", next());
        assertTrue(ShadowLog.getLogsForTag("We").stream().anyMatch(log -> log.msg.startsWith("1.js:")));
        socket.send("hi");
        assertEquals("hi:3", next());

        IntentSampleService.call("echo", new JSONArray("[1]"), cb);
        reply(socket, "echo", "null,[1]");
        assertEquals("success [1]", next());
        IntentSampleService.call("nope", null, cb);
        reply(socket, "nope", "\"unknown\",null");
        assertEquals("error unknown", next());

        ShadowLooper.idleMainLooper(2, SECONDS);
        assertEquals("[]", next());
        socket.close(1000, null);
        assertNotSame(socket, next());
        assertEquals("c:3", next());
    }
}
