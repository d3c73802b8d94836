/*
 * Subclass of HttpException that adds no state; both constructors pass code, message and cause
 * straight through.
 */
package app.error;

public class HttpStatusException extends HttpException {

    public HttpStatusException(int code, String message) {
        super(code, message);
    }

    public HttpStatusException(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
