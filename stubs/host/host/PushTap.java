/*
 * Host stand-in for OneSignal's push service when the user taps a notification: the service
 * builds an OSNotificationOpenedResult from the notification's payload (OneSignal's own
 * generateNotificationOpenedResult, with the app's data under custom.a) and hands it to the
 * opened-handler that the app registered with OneSignal.setNotificationOpenedHandler. The push
 * service itself (FCM, the notification drawer) is not part of the host. Not app code.
 */
package host;

import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps data under custom.a with a random id and a fixed alert and title, then reaches OneSignal's
 * result builder and its stored opened-handler by reflection, so a handler must be registered
 * first.
 */
public class PushTap {

    /** Opens a notification whose additional data is data, as a tap in the drawer does. */
    public static void open(JSONObject data) throws Exception {
        JSONObject custom = new JSONObject().put("i", UUID.randomUUID().toString()).put("a", data);
        JSONObject payload = new JSONObject().put("alert", "Youth").put("title", "Youth").put("custom", custom.toString());
        Method generate = OneSignal.class.getDeclaredMethod("generateNotificationOpenedResult", JSONArray.class);
        generate.setAccessible(true);
        OSNotificationOpenedResult result = (OSNotificationOpenedResult) generate.invoke(null, new JSONArray().put(payload));
        Field handler = OneSignal.class.getDeclaredField("notificationOpenedHandler");
        handler.setAccessible(true);
        ((OneSignal.OSNotificationOpenedHandler) handler.get(null)).notificationOpened(result);
    }
}
