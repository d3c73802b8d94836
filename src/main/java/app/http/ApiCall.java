/*
 * Executes one HttpRequest through OkHttp. execute merges the static HttpConfig with the request's
 * own timeouts and headers, builds a call on a client derived from a shared base client, and
 * enqueues it. Every outcome is written into one HttpResponse and posted to the main thread:
 * errors go through fail, and other results carry the response, text and RequestMeta. setConfig
 * affects only calls executed after it.
 */
package app.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.callback.ResponseCallback;
import app.error.HttpException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs one HttpRequest asynchronously and hands the result to the callback on the main thread,
 * exactly once per execute(), whatever happens.
 *
 * <ul>
 * <li>Any HTTP status: the response is set and the message holds the body text; the error stays
 * null, so callers check isSuccessful() and read the server's error body themselves.</li>
 * <li>No response (network failure, timeout, a request that cannot be built): the response is
 * null, the message "", and the error an HttpException with a negative code: -4 no connection,
 * -2 timeout, -3 bad request, -1 any other failure.</li>
 * </ul>
 */
public class ApiCall {

    /**
     * Java system property naming the server that stands in for the backend, e.g.
     * "http://127.0.0.1:8089". Unset, every URL is used as written.
     */
    private static final String BACKEND_URL_PROPERTY = "backend.url";

    /**
     * Negative, so they cannot be mistaken for an HTTP status.
     */
    private static final int ERROR_IO = -1;
    private static final int ERROR_TIMEOUT = -2;
    private static final int ERROR_BAD_REQUEST = -3;
    private static final int ERROR_NO_CONNECTION = -4;

    /**
     * Content type of JSON bodies; the charset tells the server to decode the text as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Read on every execute(), so a later setConfig (for example after login) applies to the next
     * call.
     */
    private static HttpConfig config;
    private static OkHttpClient baseClient;

    private final HttpRequest request;
    private final ResponseCallback callback;

    /**
     * The context is not needed: results go to the main looper. It may be null (a detached
     * fragment's getActivity()).
     */
    public ApiCall(Context context, HttpRequest request, ResponseCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    public static void setConfig(HttpConfig httpConfig) {
        config = httpConfig;
    }

    /**
     * Points a URL on one of the code's placeholder hosts (any host ending in ".example") at the
     * server named by the backend.url property: scheme, host and port are replaced, path and query
     * kept. Any other URL, or any URL when the property is unset, comes back unchanged.
     */
    public static String route(String url) {
        // The property is read on every call, so setting it at runtime affects the next request.
        String target = System.getProperty(BACKEND_URL_PROPERTY);
        if (url == null || target == null || target.isEmpty()) {
            return url;
        }
        HttpUrl from = HttpUrl.parse(url);
        HttpUrl to = HttpUrl.parse(target);
        // HttpUrl.parse gives null for anything but an http or https URL, which is then left as it
        // is.
        if (from == null || to == null || !from.host().endsWith(".example")) {
            return url;
        }
        // Example: a URL on host a.example with path /v1/x and query a=1, routed to an http target
        // on port 8089, keeps /v1/x?a=1 but takes the target's scheme, host and port. A target
        // with no port gives the scheme default, 80 or 443.
        return from.newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build().toString();
    }

    public void execute() {
        // Results are always posted, even from the catch below, so the callback never runs inside
        // execute itself.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final HttpResponse result = new HttpResponse();
        result.setRequest(request);

        // Read once here, so a setConfig during the call does not change it; with no config, a
        // default one is built each time.
        final HttpConfig cfg = config != null ? config : new HttpConfig.Builder().build();
        // Computed once because both the client and the RequestMeta need the same value.
        final int readTimeout = seconds(request.getReadTimeout(), cfg.readTimeout);
        Call call;
        try {
            // Anything thrown while building, such as a null URL or a body on GET, becomes error
            // -3.
            call = buildClient(cfg, readTimeout).newCall(buildRequest(cfg));
        } catch (Exception e) {
            fail(result, ERROR_BAD_REQUEST, e);
            deliver(mainHandler, result);
            return;
        }
        result.setCall(call);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(result, codeFor(e), e);
                deliver(mainHandler, result);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is read here, off the main thread, and closed.
                String text;
                // Closing the body through try-with-resources releases the connection. A timeout
                // while reading the body is an InterruptedIOException and so gets -2.
                try (ResponseBody body = response.body()) {
                    text = body != null ? body.string() : "";
                } catch (Exception e) {
                    fail(result, e instanceof IOException ? codeFor((IOException) e) : ERROR_IO, e);
                    deliver(mainHandler, result);
                    return;
                }
                result.setResponse(response);
                result.setMessage(text);
                result.setRequestMeta(metaFor(response, text, readTimeout));
                deliver(mainHandler, result);
            }
        });
    }

    private Request buildRequest(HttpConfig cfg) {
        HttpUrl url = request.getUrl();
        if (url == null) {
            throw new IllegalArgumentException("Malformed URL");
        }
        // Routing happens before headers are added, so config headers go to whichever server the
        // URL now names.
        Request.Builder builder = new Request.Builder().url(route(url.toString()));

        // Config headers first; a request header of the same name replaces one of them.
        addHeaders(builder, cfg.headers);
        addHeaders(builder, request.getHeaders());

        RequestBody body = null;
        // Other body types leave body null. A non-null body on GET makes OkHttp throw, which
        // execute turns into -3.
        switch (request.getBodyType()) {
            case JSON:
                body = RequestBody.create(request.getBodyText(), JSON);
                break;
            case X_FORM_URL_ENCODED:
                body = request.getFormBody();
                break;
            case MULTIPART:
                body = request.getMultipartBody();
                break;
            default:
                break;
        }
        HttpRequest.HttpMethod method = request.getMethod();
        if (body == null && (method == HttpRequest.HttpMethod.POST
                || method == HttpRequest.HttpMethod.PUT
                || method == HttpRequest.HttpMethod.PATCH)) {
            // OkHttp refuses these methods without a body.
            body = RequestBody.create(new byte[0], null);
        }
        // The enum name is used as the HTTP verb, so its constants must be spelled as verbs.
        builder.method(method.name(), body);
        return builder.build();
    }

    private static void addHeaders(Request.Builder builder, List<Header> headers) {
        if (headers == null) {
            return;
        }
        for (Header header : headers) {
            // header() replaces any earlier value of that name, so a repeated name keeps only its
            // last value.
            builder.header(header.getName(), header.getValue());
        }
    }

    private OkHttpClient buildClient(HttpConfig cfg, int readTimeout) {
        // newBuilder shares the base client's connection pool and dispatcher, so per-call timeouts
        // cost no new threads.
        OkHttpClient.Builder builder = base().newBuilder()
                .connectTimeout(seconds(request.getConnectTimeout(), cfg.connectTimeout), TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(seconds(request.getWriteTimeout(), cfg.writeTimeout), TimeUnit.SECONDS)
                .followRedirects(cfg.followRedirects)
                .cookieJar(cfg.cookieJar != null ? cfg.cookieJar : MemoryCookieJar.getInstance());
        // TLS settings replace the defaults only when the config provides them.
        if (cfg.hostnameVerifier != null) {
            builder.hostnameVerifier(cfg.hostnameVerifier);
        }
        if (cfg.sslSocketFactory != null) {
            builder.sslSocketFactory(cfg.sslSocketFactory);
        }
        return builder.build();
    }

    /**
     * One client holds the connection pool and threads; each call derives its own settings from
     * it.
     */
    private static synchronized OkHttpClient base() {
        // synchronized so two first calls on different threads cannot create two clients.
        if (baseClient == null) {
            baseClient = new OkHttpClient();
        }
        return baseClient;
    }

    /**
     * The request's timeout if set (> 0), else the config's; never 0, which OkHttp reads as no
     * timeout.
     */
    private static int seconds(int requestValue, int configValue) {
        // Example: request 0 and config 30 gives 30; request 0 and config 0 gives 10; request 5
        // gives 5 whatever the config.
        if (requestValue > 0) {
            return requestValue;
        }
        return configValue > 0 ? configValue : 10;
    }

    private static int codeFor(IOException e) {
        // An unknown host, a refused connection or no route all mean -4.
        if (e instanceof UnknownHostException || e instanceof ConnectException
                || e instanceof NoRouteToHostException) {
            return ERROR_NO_CONNECTION;
        }
        // SocketTimeoutException is an InterruptedIOException, so every kind of timeout lands here
        // as -2.
        if (e instanceof InterruptedIOException) {
            return ERROR_TIMEOUT;
        }
        return ERROR_IO;
    }

    private static void fail(HttpResponse result, int code, Exception e) {
        // An exception without a message falls back to its class name, for example
        // SocketTimeoutException.
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        // Clearing response, message and meta keeps a failed result from carrying part of a
        // success.
        result.setResponse(null);
        result.setMessage("");
        result.setRequestMeta(null);
        result.setError(new HttpException(code, message, e));
    }

    private RequestMeta metaFor(Response response, String text, int readTimeout) {
        RequestMeta meta = new RequestMeta();
        // response.request() is the request that produced this response, so after a redirect this
        // is the final URL and method.
        meta.setUrl(response.request().url().toString());
        meta.setMethod(response.request().method());
        meta.setBody(request.getBodyText());
        meta.setTimeout(readTimeout);
        // Size in UTF-8 bytes, not characters: "é" counts as 2.
        meta.setSize(text.getBytes(StandardCharsets.UTF_8).length);
        meta.setCached(response.cacheResponse() != null);
        return meta;
    }

    private void deliver(Handler mainHandler, final HttpResponse result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onResponse(result);
                } catch (Exception e) {
                    // A callback that runs after its screen is gone must not take the app down.
                    Log.e("ApiCall", "response callback failed", e);
                }
            }
        });
    }
}
