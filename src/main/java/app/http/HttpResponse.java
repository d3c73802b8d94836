/*
 * Wraps the outcome of one call: an OkHttp Response, an HttpException, or neither. Setters also
 * attach the request, the Call and the RequestMeta. The code and status getters check the error
 * first, so once an error is set it takes precedence over the response.
 */
package app.http;

import java.util.List;
import java.util.Map;

import app.error.HttpException;

import okhttp3.Call;
import okhttp3.Response;

public class HttpResponse {

    private String message = "";
    private HttpRequest request;
    private HttpException error;
    private okhttp3.Response response;
    private Call call;
    private RequestMeta requestMeta;

    public HttpResponse() {
    }

    public HttpException getError() {
        return error;
    }

    public Map<String, List<String>> getHeaders() {
        Map<String, List<String>> map = null;
        try {
            // Any exception here, including one from a null response, is swallowed, so the method
            // returns null instead of throwing.
            map = response.headers().toMultimap();
        } catch (Exception ignored) {
        }
        return map;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        if (error == null) {
            // Returns 0 when neither a response nor an error has been set.
            return (response != null) ? response.code() : 0;
        } else {
            return error.getCode();
        }
    }

    public String getStatusMessage() {
        if (error == null) {
            return (response != null) ? (response.message() != null ? response.message() : "Unknown response") : "Unknown response";
        } else {
            // Throwable.toString gives the exception class name followed by its message.
            return error.toString();
        }
    }

    public boolean hasError() {
        return error != null;
    }

    public boolean isSuccessful() {
        // Without a response, the result depends only on whether a RequestMeta was set; the error
        // field is not read here.
        return response != null ? response.isSuccessful() : requestMeta != null;
    }


    public void setRequestMeta(RequestMeta meta) {
        this.requestMeta = meta;
    }

    public void setCall(Call call) {
        this.call = call;
    }

    public void setError(HttpException error) {
        this.error = error;
    }

    public void setResponse(Response response) {
        this.response = response;

    }

    public void setRequest(HttpRequest request) {
        this.request = request;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
