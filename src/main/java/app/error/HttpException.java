/*
 * Checked exception that carries an integer code alongside its message and optional cause, and
 * returns that code from getCode.
 */
package app.error;

public class HttpException extends Exception {

    private int code;

    public HttpException(int code, String message) {
        super(message);
        this.code = code;
    }

    public HttpException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
