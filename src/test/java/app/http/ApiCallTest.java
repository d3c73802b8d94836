/*
 * Runs ApiCall against a local HttpServer. Its one handler records each request's method,
 * Content-Type, Authorization and body, then answers 422 with an errors body on /bad and 200 with
 * success elsewhere. Before each test a shared HttpConfig with two headers and a timeout is
 * installed. The run helper executes one call, pumps the Robolectric main looper until the
 * callback fires, and checks that it fired exactly once, on the main thread.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.callback.ResponseCallback;

/** ApiCall's rules against a local server: bodies, status errors, no connection, headers. */
@RunWith(RobolectricTestRunner.class)
public class ApiCallTest {
    private HttpServer server;
    /**
     * Written on the server's thread and read by the test, hence a concurrent map; each request
     * overwrites the values of the one before.
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which url reads back from the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.put("method", exchange.getRequestMethod());
            // String.valueOf turns a missing header into the text "null", because
            // ConcurrentHashMap rejects null values.
            seen.put("type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            seen.put("auth", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean bad = exchange.getRequestURI().getPath().equals("/bad");
            byte[] out = (bad ? "{\"errors\":[{\"message\":\"Wrong code\"}]}" : "{\"success\":true}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(bad ? 422 : 200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        HttpConfig.Builder config = new HttpConfig.Builder();
        config.addHeader(new Header("Content-Type", "application/json"));
        config.addHeader(new Header("Authorization", "Bearer t1"));
        config.setTimeouts(5);
        // setConfig is static, so this config applies to every ApiCall made afterwards in the same
        // process.
        ApiCall.setConfig(config.build());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private HttpResponse run(HttpRequest request) throws InterruptedException {
        final HttpResponse[] result = new HttpResponse[1];
        final int[] calls = {0};
        // Passes null where the activities pass themselves; the tests expect ApiCall to work
        // without one.
        new ApiCall(null, request, new ResponseCallback() {
            @Override
            public void onResponse(HttpResponse res) {
                // The callback must run on the main looper, not on the network thread.
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                result[0] = res;
                calls[0]++;
            }
        }).execute();
        // Polls at most 250 times with 20 ms sleeps, about five seconds, and idles the main looper
        // each time so a posted callback can run.
        for (int i = 0; i < 250 && result[0] == null; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // An extra 50 ms and one more idle give a second, stray callback the chance to arrive
        // before calls is checked.
        Thread.sleep(50);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls[0]);
        return result[0];
    }

    @Test
    public void successAndStatusErrorKeepTheBody() throws Exception {
        HttpResponse ok = run(new HttpRequest(url("/ok"), HttpRequest.HttpMethod.GET));
        assertTrue(ok.isSuccessful());
        assertTrue(new JSONObject(ok.getMessage()).getBoolean("success"));

        HttpResponse bad = run(new HttpRequest(url("/bad"), HttpRequest.HttpMethod.GET));
        assertFalse(bad.isSuccessful());
        // A 422 reply is unsuccessful but not an error, and its error body stays readable through
        // getMessage.
        assertFalse(bad.hasError());
        assertEquals(422, bad.getCode());
        assertEquals("Wrong code", new JSONObject(bad.getMessage()).getJSONArray("errors").getJSONObject(0).getString("message"));
    }

    @Test
    public void noConnectionGivesMinusFour() throws Exception {
        // Port 1 on the loopback address is expected to refuse the connection, which ApiCall
        // reports as error code -4.
        HttpResponse res = run(new HttpRequest("http://127.0.0.1:1/api/user", HttpRequest.HttpMethod.GET));
        assertTrue(res.hasError());
        assertFalse(res.isSuccessful());
        assertEquals(-4, res.getError().getCode());
    }

    @Test
    public void requestHeadersReplaceConfigHeadersAndBodilessPostIsSent() throws Exception {
        HttpRequest form = new HttpRequest(url("/ok"), HttpRequest.HttpMethod.POST);
        form.setFormBody(new okhttp3.FormBody.Builder().add("mobile", "7771001").build());
        assertTrue(run(form).isSuccessful());
        // The form body's type replaces the config's JSON Content-Type, while the config's
        // Authorization is still sent.
        assertEquals("application/x-www-form-urlencoded", seen.get("type"));
        assertEquals("Bearer t1", seen.get("auth"));
        assertEquals("mobile=7771001", seen.get("body"));

        // A POST with no body set still goes out as POST, with an empty body.
        HttpResponse empty = run(new HttpRequest(url("/ok"), HttpRequest.HttpMethod.POST));
        assertTrue(empty.isSuccessful());
        assertEquals("POST", seen.get("method"));
        assertEquals("", seen.get("body"));
    }

    @Test
    public void malformedUrlComesBackAsAnError() throws Exception {
        // An unparsable url must reach the callback as an error rather than throw out of execute.
        HttpResponse res = run(new HttpRequest("not a url", HttpRequest.HttpMethod.GET));
        assertTrue(res.hasError());
        assertFalse(res.isSuccessful());
    }
}
