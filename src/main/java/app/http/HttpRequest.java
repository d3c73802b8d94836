/*
 * Describes one outgoing HTTP request: a parsed URL, a method, headers, and one body chosen by
 * BodyType. Each body setter sets bodyType together with its payload. The form and JSON setters
 * also add a Content-Type header through addOrReplaceHeader, so the body set last decides both the
 * type and the header. getHeaders creates the header list on first use, and every header method
 * goes through it. The timeout, retry, cache, SSL, redirect and paging fields have only getters
 * here, so they keep their initial values unless setTimeouts changes the three timeouts.
 */
package app.http;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;

import org.json.JSONObject;

public class HttpRequest {

    // Core Fields
    private HttpUrl url;
    private HttpMethod method;
    private List<Header> headers;
    /**
     * Starts as EMPTY; setFormBody, setJsonBody and setMultipartBody each move it to their own
     * type.
     */
    private BodyType bodyType = BodyType.EMPTY;

    // Body Variants
    private String bodyText;
    private FormBody formBody;
    private MultipartBody multipartBody;

    // Connection Settings
    private int connectTimeout = 0;
    private int readTimeout = 0;
    private int writeTimeout = 0;
    private int maxRetries = 0;
    /**
     * Starts at -1, while the other numeric settings start at 0.
     */
    private int cacheMaxAge = -1;
    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;
    private boolean followRedirects;

    /**
     * Starts true here, while HttpConfig.Builder starts its retryOnFailure at false.
     */
    private boolean retryOnFailure = true;

    // Paging Settings
    private int offset = 0;
    private int limit = 0;
    private int pageSize = 0;
    private int maxPages = 0;

    private boolean cacheEnabled = false;

    public HttpRequest(String url, HttpMethod method) {
        // HttpUrl.parse returns null for a string it cannot parse, so url, and therefore getUrl,
        // may be null.
        this.url = HttpUrl.parse(url);
        this.method = method;
    }

    // ==========================
    // Body types
    // ==========================
    public enum BodyType {
        EMPTY,
        X_FORM_URL_ENCODED,
        TEXT,
        JSON,
        XML,
        MULTIPART
    }

    /**
     * Sets only the type and parts. Unlike the form and JSON setters it adds no Content-Type
     * header, and it leaves any earlier bodyText or formBody in place.
     */
    public void setMultipartBody(MultipartBody multipartBody) {
        this.bodyType = BodyType.MULTIPART;
        this.multipartBody = multipartBody;
    }

    // ==========================
    // Headers
    // ==========================

    public void addHeader(Header header) {
        // Always replaces a matching header rather than adding a second copy.
        addOrReplaceHeader(header, true);
    }

    /**
     * indexOf uses Header.equals to decide what counts as a match. When replaceOnMatch is false,
     * the existing match is kept and the new header is dropped.
     */
    public void addOrReplaceHeader(Header header, boolean replaceOnMatch) {
        int index = getHeaders().indexOf(header);
        if (index > -1) {
            if (replaceOnMatch) getHeaders().set(index, header);
        } else {
            getHeaders().add(header);
        }
    }

    // ==========================
    // HTTP methods
    // ==========================
    public enum HttpMethod {
        GET, POST, PUT, PATCH, DELETE
    }


    // ==========================
    // Getters
    // ==========================

    public BodyType getBodyType() {
        return bodyType;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getMaxPages() {
        return maxPages;
    }

    public FormBody getFormBody() {
        return formBody;
    }

    public List<Header> getHeaders() {
        // The list is created on first access, so callers never get null and can add to it
        // directly.
        if (headers == null) {
            headers = new ArrayList<>();
        }
        return headers;
    }

    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    public HttpUrl getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public MultipartBody getMultipartBody() {
        return multipartBody;
    }

    public String getBodyText() {
        return bodyText;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getCacheMaxAge() {
        return cacheMaxAge;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public boolean isRetryOnFailure() {
        return retryOnFailure;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }


    // ==========================
    // Setters
    // ==========================

    public void setTimeouts(int seconds) {
        // For example, setTimeouts(15) makes connect, read and write all 15.
        this.connectTimeout = seconds;
        this.readTimeout = seconds;
        this.writeTimeout = seconds;
    }

    public void setFormBody(FormBody formBody) {
        this.formBody = formBody;
        this.bodyType = BodyType.X_FORM_URL_ENCODED;

        // Add the header automatically
        addHeader(new Header("Content-Type", "application/x-www-form-urlencoded"));
    }

    /**
     * Sets the JSON body and updates the Content-Type header.
     */
    public void setJsonBody(JSONObject json) {
        // A null json resets the type to EMPTY but leaves any earlier bodyText and Content-Type
        // header untouched.
        if (json!= null){
            this.bodyText = json.toString();
            this.bodyType = BodyType.JSON;
            addHeader(new Header("Content-Type", "application/json; charset=utf-8"));
        }else {
            this.bodyType = BodyType.EMPTY;
        }

    }

}
