/*
 * Host stand-in: plays the part of the Android system around the app under Robolectric, for the
 * start command (StartApp) and the tests. It starts the backend stand-in and points the app at it
 * (the system property backend.url, read by app.http.ApiCall.route), launches activities from the
 * intents the app starts, lets time pass on the main looper, and saves screenshots. Not app code.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import androidx.core.content.FileProvider;

import app.contacts.ContactManager;
import app.contacts.PreferenceStore;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import java.lang.reflect.Field;
import backend.Backend;
import com.norbeto.android.youthapp.App;

public class Host {
    private static Backend backend;

    /** Starts the backend stand-in once per sandbox and points the app at it. */
    public static synchronized Backend backend() {
        if (backend == null) {
            backend = Backend.start(0);
            System.setProperty("backend.url", backend.url());
        }
        return backend;
    }

    /**
     * A logged-in start: the token that the stand-in issues for the mobile is stored as the app
     * stores it after verification, then the app is started from its launcher and followed to
     * the screen it reaches (MainActivity).
     */
    public static Activity startLoggedIn(String mobile) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        new PreferenceStore(app).setAccessToken(backend().issueToken(mobile));
        ((App) app).configureHttp();
        return follow(start(), 15000, 2500);
    }

    /** Calls the stand-in as the user with this mobile, to set up or read its state. */
    public static JSONObject api(String mobile, String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + backend().issueToken(mobile));
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Lets ms of time pass: the main looper runs what is due while the app's threads answer. */
    public static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            // The real main looper runs continuously. Here Robolectric's paused clock moves 20 ms
            // per step and runs only what is then due, with 20 ms of real sleep so the app's other
            // threads can answer.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    private static Application process;

    /**
     * Each test has a new Application, as a new process would; the statics that a process would
     * start without (the contact list singleton, FileProvider's roots, socket.io's managers) are
     * cleared when the first activity of a new Application is launched.
     */
    private static void newProcess() {
        // A real new process starts every static field afresh. Only the contact list singleton,
        // FileProvider's cache and socket.io's managers are reset here, so any other static state
        // carries over between tests.
        if (process == RuntimeEnvironment.getApplication()) {
            return;
        }
        process = RuntimeEnvironment.getApplication();
        try {
            clear(ContactManager.class, "instance");
            clear(FileProvider.class, "sCache");
            // The old process's sockets close with it (each holds a long poll to the backend).
            Field managers = IO.class.getDeclaredField("managers");
            managers.setAccessible(true);
            Field namespaces = Manager.class.getDeclaredField("nsps");
            namespaces.setAccessible(true);
            for (Object manager : ((java.util.Map<?, ?>) managers.get(null)).values()) {
                for (Object socket : ((java.util.Map<?, ?>) namespaces.get(manager)).values()) {
                    ((Socket) socket).disconnect();
                }
            }
            clear(IO.class, "managers");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        if (value instanceof java.util.Map) {
            ((java.util.Map<?, ?>) value).clear();
        } else {
            field.set(null, null);
        }
    }

    /** Launches the activity that an intent names, as the system would, and shows it. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        newProcess();
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // The system would at least pause the activity the new one covers. Here the earlier
        // activity's controller is never moved on, so it stays resumed, and intent flags such as
        // FLAG_ACTIVITY_CLEAR_TASK or CLEAR_TOP finish nothing.
        return controller.setup().get();
    }

    /** The app's launcher activity, started from the manifest's MAIN/LAUNCHER entry. */
    public static Activity start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(intent);
    }

    /**
     * Runs the app for up to ms, following each activity it starts, until nothing new is started
     * for quietMs. Returns the activity in front.
     */
    public static Activity follow(Activity current, long ms, long quietMs) throws ClassNotFoundException {
        long end = System.currentTimeMillis() + ms;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            pump(50);
            Intent next = Shadows.shadowOf(current).getNextStartedActivity();
            if (next == null) {
                next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // Intents without a component are skipped here, where the system would resolve an
            // implicit intent to a matching activity.
            if (next != null && next.getComponent() != null) {
                current = launch(next);
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > quietMs) {
                break;
            }
        }
        return current;
    }

    /** Draws the activity's window into a PNG (native graphics mode). */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
