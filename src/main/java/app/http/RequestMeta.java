/*
 * Holds one request's details: URL, method, body, timeout, size, retry count and a cached flag.
 * Every field starts at its Java default (null, 0 or false) until it is set. timeout has a setter
 * but no getter, so this class lets it be written but never read back.
 */
package app.http;

public class RequestMeta {

    private String url;
    private String method;
    private String body;
    private long timeout;
    private long size;
    private int retries;
    private boolean cached;

    public String getBody() {
        return body;
    }

    public String getMethod() {
        return method;
    }

    public int getRetries() {
        return retries;
    }

    public long getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public boolean isCached() {
        return cached;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
