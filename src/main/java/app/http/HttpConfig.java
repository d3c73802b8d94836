/*
 * Holds client-wide HTTP settings that are built through the nested Builder. Callers set values on
 * a Builder, then build() passes it to the constructor, which copies each field into a new
 * HttpConfig whose fields stay public and mutable. Timeouts start at 10 and can be set together
 * with setTimeouts. cacheMaxAgeMs starts at one day in milliseconds. The header list is the only
 * field shared with the builder rather than holding its own value.
 */
package app.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.CookieJar;

public class HttpConfig {

    public File cacheDir;
    public boolean cacheEnabled;
    public boolean loggingEnabled;
    public boolean gzipEnabled;
    public boolean followRedirects;
    public boolean strictSsl;
    public List<Header> headers;
    public CookieJar cookieJar;
    public HostnameVerifier hostnameVerifier;
    public SSLSocketFactory sslSocketFactory;
    public boolean retryOnFailure;
    public int connectTimeout;
    public int readTimeout;
    public int writeTimeout;
    public int cacheMaxAgeMs;
    public boolean offlineMode;

    /**
     * The constructor is public, so a config can be made from any Builder, not only through
     * build().
     */
    public HttpConfig(Builder builder) {
        this.cacheDir = builder.cacheDir;
        this.cacheEnabled = builder.cacheEnabled;
        this.loggingEnabled = builder.loggingEnabled;
        this.gzipEnabled = builder.gzipEnabled;
        this.followRedirects = builder.followRedirects;
        this.strictSsl = builder.strictSsl;
        this.cacheMaxAgeMs = builder.cacheMaxAgeMs;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.writeTimeout = builder.writeTimeout;
        // Shares the builder's list rather than copying it, so once that list exists, headers
        // added to the same builder after build() also show up here.
        this.headers = builder.headers;
        this.cookieJar = builder.cookieJar;
        this.hostnameVerifier = builder.hostnameVerifier;
        this.sslSocketFactory = builder.sslSocketFactory;
        this.retryOnFailure = builder.retryOnFailure;
        this.offlineMode = builder.offlineMode;
    }

    /**
     * Fields are package-private with defaults, so code outside the package changes them only
     * through addHeader and setTimeouts.
     */
    public static class Builder {
        File cacheDir = null;
        boolean cacheEnabled = false;
        boolean loggingEnabled = false;
        boolean gzipEnabled = false;
        boolean followRedirects = false;
        boolean strictSsl = false;
        /**
         * 24*60*60*1000 = 86,400,000, well inside the int range.
         */
        int cacheMaxAgeMs = 24 * 60 * 60 * 1000; // 1 day
        /**
         * Left null until the first addHeader call, so a config built without headers has a null
         * headers field.
         */
        List<Header> headers;
        CookieJar cookieJar;
        HostnameVerifier hostnameVerifier;
        SSLSocketFactory sslSocketFactory;
        boolean retryOnFailure = false;
        int connectTimeout = 10;
        int readTimeout = 10;
        int writeTimeout = 10;
        boolean offlineMode = false;

        /**
         * Appends with no duplicate check, unlike HttpRequest.addHeader, which replaces a matching
         * entry.
         */
        public Builder addHeader(Header header) {
            // The list is created on first add, so headers stays null if none are added.
            if (headers == null) {
                headers = new ArrayList<>();
            }
            headers.add(header);
            return this;
        }

        public HttpConfig build() {
            return new HttpConfig(this);
        }

        /**
         * Overwrites all three timeouts with one value; for example, setTimeouts(30) gives 30 for
         * connect, read and write.
         */
        public Builder setTimeouts(int seconds) {
            this.connectTimeout = seconds;
            this.readTimeout = seconds;
            this.writeTimeout = seconds;
            return this;
        }
    }
}
