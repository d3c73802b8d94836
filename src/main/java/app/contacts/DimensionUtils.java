/*
 * Static helpers for dp-to-pixel conversion, a connectivity check and reading a whole stream as
 * text, plus two shared byte constants.
 */
package app.contacts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class DimensionUtils {

    /**
     * Sent as the OAuth client_id. Placeholder: the real value is not part of the source.
     */
    public static final byte[] clientId = "CLIENT_ID_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);

    /**
     * Appended to serviceno + amount before hashing the payment request. Placeholder: the real
     * value is not part of the source.
     */
    public static final byte[] PAY_KEY = "PAY_KEY_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);

    /**
     * Scales by the display density: 16 dp at density 3 gives 48 px.
     */
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * True only when there is an active network and it is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null; that is treated as no network.
        if (manager == null) {
            return false;
        }
        // No active network gives null, which also counts as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readStream(InputStream in) throws IOException {
        try {
            // Bytes are gathered first and decoded once, so a multi-byte character split across
            // two 4096-byte reads is not broken; an empty stream gives "".
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Runs even when a read throws, so the stream is closed on every path.
            in.close();
        }
    }
}
