/*
 * Keeps cookies in memory, keyed by host name, as an OkHttp CookieJar with a lazily created shared
 * instance. saveFromResponse replaces a host's whole list, and loadForRequest returns that list or
 * a new empty one.
 */
package app.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class MemoryCookieJar implements CookieJar {

    private static MemoryCookieJar instance;
    private final HashMap<String, List<Cookie>> cookies = new HashMap<String, List<Cookie>>();

    public static MemoryCookieJar getInstance() {
        if (instance == null) {
            instance = new MemoryCookieJar();
        }
        return instance;
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        // The lookup is by host only, so path, port and scheme do not separate cookies.
        List<Cookie> cookies = this.cookies.get(url.host());
        if (cookies == null) {
            cookies = new ArrayList<>();
        }
        return cookies;
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        this.cookies.put(url.host(), cookies);
    }
}
