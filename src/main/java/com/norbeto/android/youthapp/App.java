/*
 * Sets up process-wide services at launch and holds session state that screens share: push
 * notifications, the shared HTTP headers, the image loader, the current wallet and profile, and
 * the public rate and location fields. It also keeps one socket subscribed to balance events for
 * the current wallet. connectSocket needs setWallet to have been called first; it subscribes to
 * "wallet.<slot>", and each event updates the wallet's score and then calls the balance listener
 * on the main thread. An opened push notification goes to pushHandler when one is registered, or
 * otherwise launches SplashActivity. Headers are built once, so configureHttp must be called again
 * whenever the stored access token changes.
 */
package com.norbeto.android.youthapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.norbeto.android.youthapp.activities.SplashActivity;
import app.contacts.ContactManager;
import app.contacts.PreferenceStore;
import app.http.ApiCall;
import app.http.Header;
import app.http.HttpConfig;
import app.model.Dashboard;
import app.model.Offer;
import app.model.Option;
import app.callback2.OnDismissListener;
import app.callback2.OnResultListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.List;

import org.json.JSONObject;

public class App extends MultiDexApplication {
    /**
     * The rate fields start at -1 and are public; nothing in this class assigns them.
     */
    public double mbRate = -1;
    public double smsRate = -1;
    public double minuteRate = -1;
    public int mvrRate = -1;
    public List<Option> locations;
    /**
     * Assigned at the start of onCreate; connectSocket reads the wallet through it.
     */
    private static App instance;
    private Socket socket;
    /**
     * Set true by connectListener and false by the disconnect and error listeners.
     */
    private boolean connected = false;
    /**
     * Kept so disconnectSocket can remove the balance listener from the same event name it was
     * registered under; it is empty before the first connect.
     */
    private String socketEvent = "";
    private OnResultListener pushHandler;
    private Offer wallet;
    private Dashboard profile;
    private OnDismissListener balanceListener;
    private FirebaseAnalytics analytics;
    /**
     * Wall-clock milliseconds of the last setProfile call, or 0 until then.
     */
    private long balanceTime = 0;
    @SuppressWarnings("unused")
    private String cachedToken = "";

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any other setup, so that code reached from here can already use App.instance.
        instance = this;

        // OneSignal Initialization
        OneSignal.initWithContext(this);
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");

        //Receive notifications when open from the notification drawer
        OneSignal.setNotificationOpenedHandler(new NotificationOpenHandler());

        //Unsubscribe current user when their notifications are disabled
        OneSignal.unsubscribeWhenNotificationsAreDisabled(true);

        configureHttp();
        initImageLoader();

        // An empty stored token is treated as no signed-in user, so the user_id tag is deleted and
        // push is disabled.
        String accessToken = new PreferenceStore(this).getAccessToken();
        if (accessToken.length() == 0) {
            OneSignal.deleteTag("user_id");
            OneSignal.disablePush(true);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private void initImageLoader() {
        // Decoding threads run two steps below normal priority, and only one size of each image is
        // kept in memory. RGB_565 uses 2 bytes per pixel instead of 4, which halves bitmap memory.
        // Disk files are named by MD5, and LIFO order loads the most recently requested images
        // first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .defaultDisplayImageOptions(
                        new DisplayImageOptions.Builder()
                                .cacheOnDisk(true)
                                .cacheInMemory(true)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .considerExifParams(true)
                                .build()
                )
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Each step has its own try, so a failed disconnect still lets the listeners be removed.
     * Before the first connect the socket is null, and both catch blocks absorb the resulting
     * exception.
     */
    private void disconnectSocket() {
        try {
            socket.disconnect();
        } catch (Exception e) {
        }

        try {
            socket.off(Socket.EVENT_CONNECT, connectListener);
            socket.off(Socket.EVENT_DISCONNECT, disconnectListener);
            socket.off(Socket.EVENT_CONNECT_ERROR, connectErrorListener);
            socket.off(Socket.EVENT_CONNECT_TIMEOUT, connectErrorListener);
            socket.off(socketEvent, balanceUpdateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ContactManager getContactManager() {
        return ContactManager.getInstance(this);
    }

    public FirebaseAnalytics getAnalytics() {
        // Created on first use and then reused.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        return analytics;
    }

    public long getBalanceTime() {
        return balanceTime;
    }

    /**
     * Wallet access is synchronized because balanceUpdateListener reads the wallet from the
     * socket's callback thread, while screens set it from the main thread.
     */
    public synchronized Offer getWallet() {
        return wallet;
    }

    public Dashboard getProfile() {
        return profile;
    }

    /**
     * The Authorization header is added only when the stored token is non-empty. The built config
     * replaces the one ApiCall used before, so requests made after this call carry the current
     * token.
     */
    public void configureHttp() {
        PreferenceStore store = new PreferenceStore(this);
        HttpConfig.Builder builder = new HttpConfig.Builder();
        builder.addHeader(new Header("Content-Type", "application/json"));
        builder.addHeader(new Header("Accept", "application/json;charset=utf-8"));
        if (store.getAccessToken().length() > 0) {
            builder.addHeader(new Header("Authorization", "Bearer " + store.getAccessToken()));
        }
        builder.setTimeouts(300);
        ApiCall.setConfig(builder.build());
    }

    /**
     * Acts only when there is no socket or it is not connected. The old socket is torn down first
     * so its listeners are not registered twice. Without a wallet it returns before creating a
     * socket, which leaves the previous socket and socketEvent in place. For a wallet whose slot
     * is 7, the subscribed event is "wallet.7".
     */
    public void connectSocket() {
        if (socket == null || !socket.connected()) {
            disconnectSocket();

            if (getWallet() == null) {
                return;
            }

            try {
                socketEvent = "wallet." + App.instance.getWallet().getSlot();
                socket = IO.socket(ApiCall.route("https://wallet-api.example/"));
                socket.on(Socket.EVENT_CONNECT, connectListener);
                socket.on(Socket.EVENT_DISCONNECT, disconnectListener);
                socket.on(Socket.EVENT_CONNECT_ERROR, connectErrorListener);
                socket.on(Socket.EVENT_CONNECT_TIMEOUT, connectErrorListener);
                socket.on(socketEvent, balanceUpdateListener);
                Log.e("GlobalSocket", "socketEvent:" + socketEvent);

                // Connects only after every listener is registered, so the connect and error
                // events cannot fire before anything is listening.
                socket.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void setWallet(Offer wallet) {
        this.wallet = wallet;
    }

    public void setPushHandler(OnResultListener pushHandler) {
        this.pushHandler = pushHandler;
    }

    public void setProfile(Dashboard profile) {
        this.profile = profile;
        // Records when the profile was last replaced; callers read this through getBalanceTime.
        balanceTime = System.currentTimeMillis();
    }

    public void setBalanceListener(OnDismissListener balanceListener) {
        this.balanceListener = balanceListener;
    }

    private Emitter.Listener connectListener = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            if (!connected) {
                connected = true;
            }
        }
    };

    private Emitter.Listener disconnectListener = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            // A disconnect fully tears down the socket's listeners; nothing here reconnects, so
            // connectSocket has to be called again.
            connected = false;
            disconnectSocket();
        }
    };

    private Emitter.Listener connectErrorListener = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            Log.e("GlobalSocket", "Error connecting");
            connected = false;

            disconnectSocket();
        }
    };

    /**
     * args[0] must be a JSON string; its "rb" number becomes the wallet's score. For example, the
     * payload {"rb": 12.5} gives setScore(12.5). A missing key, a non-string payload or a null
     * wallet is caught and only printed.
     */
    private Emitter.Listener balanceUpdateListener = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            Log.e("GlobalSocket", "Balance update");
            try {
                String payload = (String) args[0];
                JSONObject object = new JSONObject(payload);
                Log.e("GlobalSocket", payload.toString());
                double score = object.getDouble("rb");
                getWallet().setScore(score);
                // The listener is posted to the main looper because it runs on the socket's thread
                // and may update views.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (balanceListener != null) {
                            balanceListener.onDismiss();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Decides where the payload from an opened notification goes, based on whether a screen has
     * registered pushHandler.
     */
    private class NotificationOpenHandler implements OneSignal.OSNotificationOpenedHandler {

        @Override
        public void notificationOpened(OSNotificationOpenedResult osNotificationOpenedResult) {

            try {
                JSONObject data = osNotificationOpenedResult.getNotification().getAdditionalData();
                // When a screen has registered a handler, it receives the data with show_home
                // false. Otherwise the splash screen is started in a new task with show_home true
                // in the push_param extra.
                if (pushHandler != null) {
                    data.put("show_home", false);
                    pushHandler.onResult(data.toString());
                } else {
                    data.put("show_home", true);
                    Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("push_param", data.toString());
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On any exception, the splash screen still opens, but without push_param.
                Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        }
    }
}
