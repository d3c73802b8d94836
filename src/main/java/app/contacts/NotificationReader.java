/*
 * Marks one notification as read on the server with a POST whose path ends in the notification id,
 * for example id 42 posts to the read URL followed by /42. markAsRead builds the request and hands
 * it to ApiCall with a callback that forwards the response to onMarkReadResponse. The outcome is
 * not returned to the caller; failures only print a stack trace.
 */
package app.contacts;

import android.content.Context;

import org.json.JSONObject;

import app.callback.ResponseCallback;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;

public class NotificationReader {
    private String url;
    private Context context;
    private int notificationId;

    public NotificationReader(Context context, int notificationId) {
        this.context = context;
        this.notificationId = notificationId;
        // Base endpoint; the id is appended when markAsRead builds the request.
        this.url = "https://backend.example/api/notification/read";
    }

    /**
     * Only successful responses have their body parsed; a body without a boolean success key only
     * logs.
     */
    private void onMarkReadResponse(HttpResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject json = new JSONObject(response.getMessage());
                json.getBoolean("success");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void markAsRead() {
        try {
            HttpRequest request = new HttpRequest(url + "/" + notificationId, HttpRequest.HttpMethod.POST);
            ApiCall apiCall = new ApiCall(context, request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    onMarkReadResponse(response);
                }
            });
            apiCall.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
