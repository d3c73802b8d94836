/*
 * Drives the logged-in app under Robolectric through the profile, settings, live chat,
 * push-opening and live-balance flows, and checks each screen against what Host.api reports for
 * the same user. Every test starts from Host.startLoggedIn, either directly or through tab. It
 * acts by clicking views, then calls Host.pump so queued work and network replies land before it
 * asserts. The photo tests share choosePhoto, which opens the photo dialog on the fragment
 * returned by current and hands back the pick or capture intent; the test then feeds a result back
 * with receiveResult and watches the wallet's avatar URL. The push tests call PushTap.open and
 * read which activity or fragment appears next.
 */
package com.norbeto.android.youthapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norbeto.android.youthapp.activities.LiveChatActivity;
import com.norbeto.android.youthapp.activities.MainActivity;
import com.norbeto.android.youthapp.activities.SplashActivity;
import com.norbeto.android.youthapp.activities.WebViewActivity;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import adapters.ChatAdapter;
import app.contacts.PreferenceStore;
import app.fragments.ProfileFragment;
import app.fragments.WalletFragment;
import host.Host;
import host.PushTap;
import mv.com.dhiraagu.youth.R;

/**
 * Jobs 13-16 from the logged-in start (Aisha): profile and photo, settings and live chat, push
 * opened, live balance; then the push routing and the photo's upload rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ProfileJobsTest {

    /**
     * Casts the found view to TextView, so the id must name a TextView or a subclass such as
     * EditText under root; any other view fails the test with a ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Every caller gets a fresh session as 7771001. The 1500 ms pump gives the tab's fragment time
     * to attach and load before the caller reads its views.
     */
    private static MainActivity tab(int tabId) throws Exception {
        MainActivity main = (MainActivity) Host.startLoggedIn("7771001");
        main.findViewById(tabId).performClick();
        Host.pump(1500);
        return main;
    }

    /**
     * The main screen swaps its tab fragments into layoutFragmentHolder, so this returns whichever
     * tab is in front now. Callers cast the result, and a different tab in front fails with a
     * ClassCastException.
     */
    private static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.layoutFragmentHolder);
    }

    /** Taps the avatar and a choice in the photo dialog; returns what the app starts for its result. */
    private static ShadowActivity.IntentForResult choosePhoto(MainActivity main, int choiceId) {
        ProfileFragment profile = (ProfileFragment) current(main);
        profile.getView().findViewById(R.id.layoutProfilePic).performClick();
        Host.pump(300);
        // The dialog is looked up by tag in the profile's child fragment manager, so the avatar
        // click must have shown it within the 300 ms pump; a null here means it never opened.
        DialogFragment choice = (DialogFragment) profile.getChildFragmentManager().findFragmentByTag("PhotoChoiceDialogFragment");
        choice.getDialog().findViewById(choiceId).performClick();
        Host.pump(300);
        // MainActivity's own notification permission request comes first in the queue.
        ShadowActivity.IntentForResult next;
        // Each started-for-result intent can be taken from the shadow's queue only once, so the
        // loop drops permission requests until it reaches the photo intent. It returns null when
        // nothing else is queued.
        do {
            next = Shadows.shadowOf(main).getNextStartedActivityForResult();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction()));
        return next;
    }

    @Test
    public void profileShowsDetailsPagesAndNewPhotoFromGallery() throws Exception {
        MainActivity main = tab(R.id.layoutProfile);
        ProfileFragment profile = (ProfileFragment) current(main);
        assertEquals("Aisha Ahmed", text(profile.getView(), R.id.editTextFullName));
        assertEquals("Maafannu", text(profile.getView(), R.id.editTextLocation));
        // The profile keeps its pager pages in fragments: page 0 holds the account details, page 1
        // the referral list, and page 2 the list reached through the third tab.
        assertEquals("aisha", text(profile.fragments.get(0).getView(), R.id.editTextUsername));
        RecyclerView referrals = profile.fragments.get(1).getView().findViewById(R.id.recyclerView);
        // The referral count is compared with the backend's own list for the same user, so the
        // check holds whatever rows the seed data contains.
        assertEquals(Host.api("7771001", "GET", "/api/referrals/users", null).getJSONArray("referrals").length(), referrals.getAdapter().getItemCount());
        ((TabLayout) profile.getView().findViewById(R.id.tabLayout)).getTabAt(2).view.performClick();
        Host.pump(1500);
        // Page 2's list is read only after its tab has been clicked and pumped, and it must have
        // at least four rows.
        RecyclerView board = profile.fragments.get(2).getView().findViewById(R.id.recyclerView);
        assertTrue(board.getAdapter().getItemCount() >= 4);

        // The gallery hands back a picked file, a 1600x1200 JPEG that Compressor halves.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Permission is granted before the choice is made, so no grant step is pending when the
        // picker intent is read from the queue.
        ShadowActivity.IntentForResult pick = choosePhoto(main, R.id.textViewGallery);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File jpeg = new File(main.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        App app = (App) main.getApplication();
        String before = app.getWallet().getAvatarUrl();
        // The result is delivered against the app's own request intent, which routes it back to
        // the handler that asked, with the file Uri as data. The 3000 ms pump covers scaling and
        // upload.
        Shadows.shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        Host.pump(3000);
        String avatar = app.getWallet().getAvatarUrl();
        assertNotEquals(before, avatar);
        // The new avatar URL is fetched and decoded. A width of 800 from a 1600-wide source shows
        // that the scaled image reached the server, not the original.
        try (InputStream in = new URL(avatar).openStream()) {
            assertEquals(800, BitmapFactory.decodeStream(in).getWidth());
        }

        profile.getView().findViewById(R.id.tvReferAFriend).performClick();
        Host.pump(1500);
        // The code text lives in the dialog's own window, not the profile's view, so it is read
        // through that window's decor view.
        DialogFragment code = (DialogFragment) profile.getChildFragmentManager().findFragmentByTag("MyReferralCodeDialogFragment");
        assertEquals("AISHA100", text(code.getDialog().getWindow().getDecorView(), R.id.textViewCode));
    }

    @Test
    public void settingsShowsVersionFaqAboutAndLiveChat() throws Exception {
        MainActivity main = tab(R.id.layoutProfile);
        main.findViewById(R.id.layoutSettings).performClick();
        // Host.follow returns the activity started from main, so settings is a live activity the
        // test can keep clicking in.
        Activity settings = Host.follow(main, 3000, 500);
        // Offline, OneSignal has no push token, so the device is not subscribed.
        assertEquals(OneSignal.getDeviceState().isSubscribed(), ((CheckBox) settings.findViewById(R.id.checkboxNotification)).isChecked());
        assertEquals("Version 1.0", text(settings.getWindow().getDecorView(), R.id.textViewVersion));

        settings.findViewById(R.id.layoutFaq).performClick();
        // FAQ and About are both opened from settings, so each follow call starts from settings
        // and not from the screen opened before it.
        Activity faq = Host.follow(settings, 2000, 300);
        ExpandableListView list = faq.findViewById(R.id.listView);
        assertEquals(4, list.getExpandableListAdapter().getGroupCount());
        settings.findViewById(R.id.layoutAbout).performClick();
        Activity about = Host.follow(settings, 2000, 300);
        assertEquals("Version 1.0", text(about.getWindow().getDecorView(), R.id.textViewVersion));

        settings.findViewById(R.id.layoutLiveChat).performClick();
        // Live chat gets longer waits than the other screens. After the send, the first row must
        // be an incoming message and the last one the text just typed.
        Activity chat = Host.follow(settings, 4000, 1500);
        RecyclerView messages = chat.findViewById(R.id.recyclerView);
        ((TextView) chat.findViewById(R.id.editTextMessage)).setText("Is roaming included?");
        chat.findViewById(R.id.textViewSend).performClick();
        Host.pump(1500);
        // The last adapter position holds the newest message: with n of 5, position 4 is read.
        int n = messages.getAdapter().getItemCount();
        assertTrue(messages.findViewHolderForAdapterPosition(0) instanceof ChatAdapter.IncomingViewHolder);
        RecyclerView.ViewHolder mine = messages.findViewHolderForAdapterPosition(n - 1);
        assertTrue(mine instanceof ChatAdapter.OutgoingViewHolder);
        assertEquals("Is roaming included?", text(mine.itemView, R.id.textViewMessage));
    }

    @Test
    public void pushOpenedWithAppClosedGoesThroughSplashToTransfers() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // A token issued by the backend is stored before configureHttp runs, which gives the app a
        // session without starting MainActivity, so no activity is open when the push is tapped.
        new PreferenceStore(app).setAccessToken(Host.backend().issueToken("7771001"));
        app.configureHttp();
        PushTap.open(new JSONObject().put("type", "send"));
        // With no activity running, the start is recorded on the application's shadow, and it must
        // be the splash screen.
        Intent splash = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The splash intent is launched for real and followed to MainActivity with long waits,
        // which cover the splash's own loading before it hands over.
        MainActivity main = (MainActivity) Host.follow(Host.launch(splash), 15000, 2500);
        WalletFragment wallet = (WalletFragment) current(main);
        // The routed push must leave the wallet's pager on the page titled Transfers.
        assertEquals("Transfers", wallet.viewPager.getAdapter().getPageTitle(wallet.viewPager.getCurrentItem()));
    }

    @Test
    public void liveBalanceFollowsTransferFromAnotherUser() throws Exception {
        MainActivity main = tab(R.id.layoutWallet);
        TextView balance = main.findViewById(R.id.textViewAvailableAmount);
        double before = Double.parseDouble(balance.getText().toString());
        // The transfer is made as 7771002 directly against the backend, so the app can only learn
        // of it through its own updates.
        assertTrue(Host.api("7771002", "POST", "/api/transfer/send", new JSONObject().put("receiver", "aisha").put("rb", 5).toString()).getBoolean("success"));
        // Locale.US keeps a dot as the decimal mark to match the screen. A shown balance of 20.0
        // expects "25.00".
        String expected = String.format(Locale.US, "%.2f", before + 5);
        // Polls every 200 ms, at most 40 times (8 seconds), and stops as soon as the shown text
        // matches.
        for (int i = 0; i < 40 && !expected.contentEquals(balance.getText()); i++) {
            Host.pump(200);
        }
        assertEquals(expected, balance.getText().toString());
    }

    @Test
    public void pushOpenedInFrontRoutesEachType() throws Exception {
        MainActivity main = (MainActivity) Host.startLoggedIn("7771001");
        // Each type is paired with the simple class name of the fragment it must bring up; unknown
        // stands for a type with no route of its own and must end on UsageFragment.
        String[][] routes = {{"send", "WalletFragment"}, {"request", "WalletFragment"}, {"accept", "WalletFragment"},
                {"offers", "MerchantsFragment"}, {"notification", "NotificationsFragment"}, {"unknown", "UsageFragment"}};
        for (String[] route : routes) {
            // Returning to Profile before each tap means every route must switch the tab itself;
            // otherwise a leftover wallet tab would let a send push pass without any routing.
            main.findViewById(R.id.layoutProfile).performClick();
            Host.pump(500);
            PushTap.open(new JSONObject().put("type", route[0]));
            Host.pump(1500);
            Fragment shown = current(main);
            // The type is passed as the failure message, so a broken route names itself.
            assertEquals(route[0], route[1], shown.getClass().getSimpleName());
            if (shown instanceof WalletFragment) {
                ViewPager pager = ((WalletFragment) shown).viewPager;
                assertEquals("Transfers", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
            }
        }
        // A url push must start the web view activity from main with the url as an extra; the
        // title is sent too but not checked.
        PushTap.open(new JSONObject().put("type", "url").put("url", "https://news.example/a").put("title", "News"));
        Intent web = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://news.example/a", web.getStringExtra("url"));
        // A chat push must start the live chat activity, again recorded on main's shadow.
        PushTap.open(new JSONObject().put("type", "chat"));
        assertEquals(LiveChatActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraPhotoIsUploadedOnceAndNotAgainOnRevisit() throws Exception {
        MainActivity main = tab(R.id.layoutProfile);
        // Both camera and media permissions are granted before the camera choice, so no grant step
        // sits in front of the capture intent.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // The camera writes its shot to the output Uri it was given.
        ShadowActivity.IntentForResult shot = choosePhoto(main, R.id.textViewCamera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The output Uri comes from the app's own capture intent, so the JPEG written through the
        // content resolver lands where the app will read it.
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        App app = (App) main.getApplication();
        String before = app.getWallet().getAvatarUrl();
        // An empty result intent is enough here, because the image is already at the output Uri.
        Shadows.shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        Host.pump(3000);
        String uploaded = app.getWallet().getAvatarUrl();
        assertNotEquals(before, uploaded);

        // Leaving for Home and coming back shows the profile again. A second upload would produce
        // yet another URL, so an unchanged URL after 3000 ms means the photo went up only once.
        main.findViewById(R.id.layoutHome).performClick();
        Host.pump(500);
        main.findViewById(R.id.layoutProfile).performClick();
        Host.pump(3000);
        assertEquals(uploaded, app.getWallet().getAvatarUrl());
    }

    @Test
    public void photoWhoseUploadFailedIsNotSentAgainOnRevisit() throws Exception {
        MainActivity main = tab(R.id.layoutProfile);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ShadowActivity.IntentForResult pick = choosePhoto(main, R.id.textViewGallery);
        File jpeg = new File(main.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        App app = (App) main.getApplication();
        String before = app.getWallet().getAvatarUrl();
        // The current backend address is saved so the finally block can put it back even if
        // delivery throws.
        String backend = System.getProperty("backend.url");
        System.setProperty("backend.url", "http://127.0.0.1:1"); // the upload finds no server
        try {
            // The result is delivered while the property points at an address with no server, so
            // this upload attempt fails.
            Shadows.shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
            Host.pump(1500);
        } finally {
            // The address is restored before the revisit, so any retry during the revisit would
            // reach the server and change the URL.
            System.setProperty("backend.url", backend);
        }

        main.findViewById(R.id.layoutHome).performClick();
        Host.pump(500);
        main.findViewById(R.id.layoutProfile).performClick();
        Host.pump(3000);
        // The avatar still matches the value from before the pick, so the failed photo was neither
        // kept nor sent again.
        assertEquals(before, app.getWallet().getAvatarUrl());
    }
}
