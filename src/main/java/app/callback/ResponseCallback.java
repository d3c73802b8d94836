/*
 * Abstract callback whose single onResponse method receives an HttpResponse.
 */
package app.callback;

import app.http.HttpResponse;

public abstract class ResponseCallback {
    public abstract void onResponse(HttpResponse res);
}
