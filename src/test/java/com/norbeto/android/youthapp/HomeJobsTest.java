/*
 * Drives the logged-in app through its home, add-on usage, friends, offers and notifications
 * screens under Robolectric, and checks what it shows against figures read with Host.api. Each
 * test sets up the account's state first (a purchase, a preference or contact permission), then
 * starts MainActivity with Host.startLoggedIn. It moves through the screens with the click and
 * clickRow helpers, which pump Host after each tap. Fragments and dialogs are looked up through
 * the activity's fragment holder and each fragment's child manager by tag. The notifications test
 * copies System.out through TeeOutputStream so it can count the requests the app printed.
 */
package com.norbeto.android.youthapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import adapters.NotificationAdapter;
import app.contacts.ContactManager;
import app.contacts.PreferenceStore;
import app.fragments.FriendsFragment;
import app.fragments.NotificationsFragment;
import app.fragments.SocialMediaFragment;
import app.fragments.UsageFragment;
import app.model.Dashboard;
import app.model.ServiceUsage;
import host.ContactsProviderStandIn;
import host.Host;
import mv.com.dhiraagu.youth.R;

/** Home, add-on usage, friends, offers and notifications, driven from MainActivity after log in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class HomeJobsTest {
    /**
     * The account every test logs in as; api() sends its calls as this user, so the figures a test
     * reads match what the app loads.
     */
    static final String MOBILE = "7771001";

    /** Calls the stand-in as the user with this mobile (to set up or read its state). */
    static JSONObject api(String method, String path, String body) throws Exception {
        return Host.api(MOBILE, method, path, body);
    }

    /**
     * Throws if the id is missing from root or is not a TextView, so a layout change fails the
     * test here rather than in an assertion.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void click(View root, int id) {
        // Every tap is followed by Host.pump so the assertions that follow run after the work the
        // click started.
        root.findViewById(id).performClick();
        Host.pump(1200);
    }

    static Fragment shown(Activity main) {
        // Returns whatever fragment sits in the main holder, which is how the tests check which
        // page a tab or tile opened.
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.layoutFragmentHolder);
    }

    static DialogFragment dialog(Fragment parent, String tag) {
        // Dialogs are shown through the parent fragment's child manager, so they are found there
        // by tag; the result is null when no dialog with that tag is showing.
        return (DialogFragment) parent.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Lays out a list fully (tall) and clicks the child view of row i (or the row). */
    static void clickRow(RecyclerView list, int i, int childId) {
        // The holder exists only for a row that is laid out, so row i must be on screen or this
        // throws; a childId of 0 clicks the whole row instead of a child view.
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
        (childId == 0 ? h.itemView : h.itemView.findViewById(childId)).performClick();
        Host.pump(1200);
    }

    static int mb(JSONObject plan, String key) throws Exception {
        // Turns a plan figure into display MB by dividing by 1024 and rounding, e.g. 1572864 gives
        // 1536.
        return Math.round(plan.getInt(key) / 1024f);
    }

    @Test
    public void homeShowsUsageCirclesTabsBarsAndCharges() throws Exception {
        // Usage is read from the server before launch, so the expected figures match what the home
        // screen loads.
        JSONObject u = api("GET", "/api/usages", null).getJSONObject("data");
        Activity main = Host.startLoggedIn(MOBILE);
        View root = main.getWindow().getDecorView();
        Host.pump(1500);
        // Each plan is rounded to MB on its own before summing, so the expected total adds rounded
        // parts the same way for data, bonus and every add-on.
        int total = mb(u.getJSONObject("data"), "total") + mb(u.getJSONObject("bonus_data"), "total");
        int avail = mb(u.getJSONObject("data"), "available") + mb(u.getJSONObject("bonus_data"), "available");
        JSONArray addons = u.getJSONArray("addons");
        for (int i = 0; i < addons.length(); i++) {
            total += mb(addons.getJSONObject(i), "total");
            avail += mb(addons.getJSONObject(i), "available");
        }
        // Used percent is 100 minus the share left, rounded; with 4048 MB total and 2536 left, 100
        // - 62.65 gives 37.
        assertEquals(String.valueOf(Math.round(100 - 100f * avail / total)), text(root, R.id.textViewPercentageValue));
        assertEquals(main.getString(R.string.data_used), text(root, R.id.textViewPercentageType));
        assertEquals("Data left this month", text(root, R.id.textViewChargesDataDescription));

        click(root, R.id.layoutVoiceClick);
        JSONObject voice = u.getJSONObject("voice");
        // Seconds become whole minutes by integer division, e.g. 5999 s gives 99 minutes, and the
        // percent uses those truncated minutes.
        int voiceLeft = voice.getInt("available") / 60;
        int voiceUsed = Math.round(100 - 100f * voiceLeft / (voice.getInt("total") / 60));
        assertEquals(main.getString(R.string.voice_usage), text(root, R.id.textViewPercentageType));
        assertEquals(String.valueOf(voiceUsed), text(root, R.id.textViewPercentageValue));
        assertEquals(voiceUsed + "%", text(root, R.id.textViewVoiceUsedPercentage));
        assertEquals(String.valueOf(voiceLeft), text(root, R.id.textViewVoiceValueSelected));
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutVoiceProgress).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.layoutYouthDataProgress).getVisibility());
        assertEquals("Minutes left this month", text(root, R.id.textViewChargesVoiceDescription));
        assertEquals(View.VISIBLE, root.findViewById(R.id.textViewChargesVoiceDescription).getVisibility());

        click(root, R.id.layoutTextClick);
        assertEquals(main.getString(R.string.text_usage), text(root, R.id.textViewPercentageType));
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutTextProgress).getVisibility());
        assertEquals(String.valueOf(u.getJSONObject("sms").getInt("available")), text(root, R.id.textViewTextValueSelected));
    }

    @Test
    public void addOnUsageIsGroupedWithBarsAndExpiry() throws Exception {
        // The bundle is bought before launch so the home screen already has an add-on to show a
        // social data bar for.
        api("POST", "/api/user/addons/purchase", "{\"bundle_system_name\":\"social_1gb\"}");
        Activity main = Host.startLoggedIn(MOBILE);
        View root = main.getWindow().getDecorView();
        Host.pump(1500);
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutSocialDataProgress).getVisibility());
        click(root, R.id.txtSocialTapClick);
        assertTrue(shown(main) instanceof SocialMediaFragment);
        RecyclerView groups = root.findViewById(R.id.recyclerViewSocial);
        RecyclerView.ViewHolder group = groups.findViewHolderForAdapterPosition(0);
        assertEquals("Social Media", text(group.itemView, R.id.tvTitle));
        View row = ((RecyclerView) group.itemView.findViewById(R.id.recyclerViewSocialGroup)).getChildAt(0);
        assertEquals("Social 1GB", text(row, R.id.textViewTitle));
        // Only checks that the remaining amount contains the bundle size and the expiry contains a
        // yyyy-mm-dd date, leaving the surrounding wording free.
        assertTrue(text(row, R.id.textViewBundleARemainingAmount).contains("1.0"));
        assertTrue(text(row, R.id.textBundleAExpire).matches(".*\\d{4}-\\d{2}-\\d{2}.*"));
    }

    @Test
    public void friendsAreMatchedSearchedInvitedAndOpened() throws Exception {
        // Contacts are registered and the permission granted so the friends page can read the
        // phone book instead of asking for access.
        ContactsProviderStandIn.register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Terms are reset to not accepted so the terms dialog must appear and be accepted before
        // the list loads.
        new PreferenceStore(RuntimeEnvironment.getApplication()).setTermsAccepted(false);
        Activity main = Host.startLoggedIn(MOBILE);
        View root = main.getWindow().getDecorView();
        click(root, R.id.layoutFriends);
        Fragment friends = shown(main);
        assertTrue(friends instanceof FriendsFragment);
        DialogFragment terms = dialog(friends, "TermsDialogFragment");
        assertNotNull(terms);
        click(terms.getView(), R.id.textViewAccept);
        Host.pump(1500);
        RecyclerView list = root.findViewById(R.id.recyclerView);
        // The count includes letter headers, so position 1 is the first contact under the first
        // header and position 5 the last contact.
        assertEquals(6, list.getAdapter().getItemCount()); // H, Hassan, M, Mariyam, Z, Zaid
        // The first contact shows no invite icon while the last one does; the test expects only
        // contacts that are not already users to be invitable.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageViewInvite).getVisibility());
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.imageViewInvite).getVisibility());

        ((TextView) root.findViewById(R.id.editTextSearch)).setText("zai");
        Host.pump(300);
        // Filtering on the search text leaves one row, the match, with no header.
        assertEquals(1, list.getAdapter().getItemCount());
        clickRow(list, 0, R.id.imageViewInvite);
        click(dialog(friends, "InviteDialogFragment").getView(), R.id.textViewInvite);
        Intent sms = shadowOf(main).getNextStartedActivity();
        // Inviting starts an sms: intent to the contact's number.
        assertEquals("sms:7779999", sms.getDataString());

        ((TextView) root.findViewById(R.id.editTextSearch)).setText("");
        Host.pump(300);
        // With the search cleared, row 1 is again the first contact; its card opens the friend
        // dialog, from which send and request open their own dialogs.
        clickRow(list, 1, 0);
        click(dialog(friends, "FriendDialogFragment").getView(), R.id.textViewSend);
        assertNotNull(dialog(friends, "SendDialogFragment"));
        dialog(friends, "SendDialogFragment").dismiss();
        clickRow(list, 1, 0);
        click(dialog(friends, "FriendDialogFragment").getView(), R.id.textViewRequest);
        assertNotNull(dialog(friends, "RequestDialogFragment"));
        dialog(friends, "RequestDialogFragment").dismiss();
        ((FriendsFragment) friends).onRefresh(); // a pull to refresh keeps one divider
        Host.pump(1500);
        // After the refresh the list has the same six rows, and the decoration count shows the
        // refresh did not add another divider.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(1, list.getItemDecorationCount());

        // Paged away while resumed, the page stops filtering from the toolbar search; back, it filters again.
        friends.setUserVisibleHint(false);
        ((TextView) root.findViewById(R.id.editTextSearch)).setText("zai");
        Host.pump(300);
        assertEquals(6, list.getAdapter().getItemCount());
        friends.setUserVisibleHint(true);
        ((TextView) root.findViewById(R.id.editTextSearch)).setText("mar");
        Host.pump(300);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aSendFromAFriendGoesToTheFriendTappedInTheDialog() throws Exception {
        ContactsProviderStandIn.register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        new PreferenceStore(RuntimeEnvironment.getApplication()).setTermsAccepted(true);
        // Both balances are read before the send so the check can compare changes, not absolute
        // amounts.
        double hassan = WalletJobsTest.rb("7771002"), mariyam = WalletJobsTest.rb("7771003");
        Activity main = Host.startLoggedIn(MOBILE);
        View root = main.getWindow().getDecorView();
        click(root, R.id.layoutFriends);
        Host.pump(1500);
        Fragment friends = shown(main);
        clickRow(root.findViewById(R.id.recyclerView), 1, 0); // Hassan's card
        click(dialog(friends, "FriendDialogFragment").getView(), R.id.textViewSend);
        View send = dialog(friends, "SendDialogFragment").getView();
        // The send starts from the first contact's card but a different friend is picked inside
        // the dialog, so the money must follow the pick.
        WalletJobsTest.pickFriend(send, "Mariyam Zahir");
        click(send, R.id.textViewSend);
        Host.pump(1500);
        // The friend whose card was tapped keeps the same balance, and the picked friend gains 10,
        // the amount this send moves.
        assertEquals(hassan, WalletJobsTest.rb("7771002"), 0.001);
        assertEquals(mariyam + 10, WalletJobsTest.rb("7771003"), 0.001);
    }

    @Test
    public void aSearchThatMatchesNobodyLeavesNoFriendSelected() throws Exception {
        ContactsProviderStandIn.register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        new PreferenceStore(RuntimeEnvironment.getApplication()).setTermsAccepted(true);
        double mariyam = WalletJobsTest.rb("7771003");
        Activity main = Host.startLoggedIn(MOBILE);
        View root = main.getWindow().getDecorView();
        click(root, R.id.layoutFriends);
        Host.pump(1500);
        Fragment friends = shown(main);
        clickRow(root.findViewById(R.id.recyclerView), 1, 0); // Hassan's card
        click(dialog(friends, "FriendDialogFragment").getView(), R.id.textViewRequest);
        View request = dialog(friends, "RequestDialogFragment").getView();
        ((TextView) request.findViewById(R.id.editTextSearch)).setText("qqq");
        click(request, R.id.textViewRequest);
        assertEquals(main.getString(R.string.contact_select_msg), ShadowToast.getTextOfLatestToast());
        dialog(friends, "RequestDialogFragment").dismiss();
        // Clearing the toast record makes the next assertion read only a toast raised by the send
        // dialog.
        ShadowToast.reset();

        clickRow(root.findViewById(R.id.recyclerView), 1, 0);
        click(dialog(friends, "FriendDialogFragment").getView(), R.id.textViewSend);
        View send = dialog(friends, "SendDialogFragment").getView();
        ((TextView) send.findViewById(R.id.editTextSearch)).setText("qqq");
        click(send, R.id.textViewSend);
        assertEquals(main.getString(R.string.contact_select_msg), ShadowToast.getTextOfLatestToast());
        ((TextView) send.findViewById(R.id.editTextSearch)).setText("");
        // Once the search is cleared the list refills, so a friend can be picked and the send goes
        // through.
        Host.pump(600);
        WalletJobsTest.pickFriend(send, "Mariyam Zahir");
        click(send, R.id.textViewSend);
        Host.pump(1500);
        assertEquals(mariyam + 10, WalletJobsTest.rb("7771003"), 0.001);
    }

    static int imageRes(View root, int id) {
        // Robolectric records which drawable resource built an image, so tests can tell a selected
        // icon from a normal one by id.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void offersGridFavouritesStarAndCode() throws Exception {
        JSONArray all = api("GET", "/api/merchants", null).getJSONArray("data");
        int favourites = 0;
        // Counts merchants the server marks favourite, the number of tiles the favourites filter
        // should leave.
        for (int i = 0; i < all.length(); i++) favourites += all.getJSONObject(i).getBoolean("is_favourite") ? 1 : 0;
        Activity main = Host.startLoggedIn(MOBILE);
        View root = main.getWindow().getDecorView();
        click(root, R.id.layoutOffers);
        RecyclerView grid = shown(main).getView().findViewById(R.id.recyclerView);
        assertEquals(all.length(), grid.getAdapter().getItemCount());
        click(root, R.id.layoutFav);
        assertEquals(favourites, grid.getAdapter().getItemCount());
        assertEquals(R.drawable.favorite_selected, imageRes(root, R.id.ivFav));
        click(root, R.id.layoutHome);
        // Going home and back reloads the grid, which must still show only favourites while the
        // star stays selected.
        click(root, R.id.layoutOffers); // the reload keeps the filter the icon shows
        grid = shown(main).getView().findViewById(R.id.recyclerView);
        assertEquals(favourites, grid.getAdapter().getItemCount());
        assertEquals(R.drawable.favorite_selected, imageRes(root, R.id.ivFav));

        clickRow(grid, 0, 0);
        Activity offers = Host.launch(shadowOf(main).getNextStartedActivity());
        Host.pump(2000);
        View top = offers.getWindow().getDecorView();
        int id = all.getJSONObject(0).getInt("id");
        // With the filter on, tile 0 is the first favourite, so the expected merchant is the first
        // one with is_favourite; the first merchant is kept only if none is favourite.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getBoolean("is_favourite")) { id = all.getJSONObject(i).getInt("id"); break; }
        JSONObject merchant = api("GET", "/api/merchants/" + id, null).getJSONObject("data");
        assertEquals(merchant.getString("name"), text(top, R.id.textViewShopName));
        RecyclerView list = top.findViewById(R.id.recyclerView);
        assertEquals(merchant.getJSONArray("offers").length(), list.getAdapter().getItemCount());
        click(top, R.id.layoutFav);
        assertEquals(R.drawable.favorite_normal, imageRes(top, R.id.ivFav));
        // Unstarring is checked on the server as well as on the icon, and starring again restores
        // the favourite for later steps.
        assertEquals(false, api("GET", "/api/merchants/" + id, null).getJSONObject("data").getBoolean("is_favourite"));
        click(top, R.id.layoutFav);
        assertEquals(R.drawable.favorite_selected, imageRes(top, R.id.ivFav));

        clickRow(list, 0, 0);
        Activity code = Host.launch(shadowOf(offers).getNextStartedActivity());
        Host.pump(1500);
        // Tapping the first offer opens a screen whose code must equal that offer's code from the
        // server.
        assertEquals(merchant.getJSONArray("offers").getJSONObject(0).getString("code"),
                text(code.getWindow().getDecorView(), R.id.textViewCode));
    }

    @Test
    public void notificationsPageMarkReadOpenLinksAndBadgeFollows() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Output is copied into log while still printing, with autoflush on, so every request line
        // the app prints is captured.
        System.setOut(new PrintStream(new TeeOutputStream(out, log), true));
        try {
            // The account must start with unread notifications, otherwise the badge and mark-read
            // checks would prove nothing.
            assertTrue(api("GET", "/api/user", null).getInt("unread_notifications_count") > 0);
            Activity main = Host.startLoggedIn(MOBILE);
            View root = main.getWindow().getDecorView();
            assertEquals(R.drawable.notification_unread, imageRes(root, R.id.imageViewNotification));
            click(root, R.id.layoutNotification);
            assertTrue(shown(main) instanceof NotificationsFragment);
            RecyclerView list = shown(main).getView().findViewById(R.id.recyclerView);
            assertEquals(11, list.getAdapter().getItemCount()); // a page of 10 and the loader
            NotificationAdapter adapter = (NotificationAdapter) list.getAdapter();
            // Scrolls in steps until the second page has loaded (14 rows) and the list can scroll
            // no further, stopping after 30 steps if it never does.
            for (int i = 0; i < 30 && (adapter.getItemCount() < 14 || list.canScrollVertically(1)); i++) {
                list.scrollBy(0, 300);
                Host.pump(200);
            }
            assertEquals(14, adapter.getItemCount());
            int linked = ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition();
            while (adapter.getNotification(linked).getLink().isEmpty()) linked--;
            clickRow(list, linked, 0);
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(adapter.getNotification(linked).getLink(), view.getDataString());

            main.onBackPressed();
            Host.pump(1500);
            // Leaving the page must have marked every notification read, so the count is 0 and the
            // badge icon goes back to normal.
            assertEquals(0, api("GET", "/api/user", null).getInt("unread_notifications_count"));
            assertEquals(R.drawable.notification_normal, imageRes(root, R.id.imageViewNotification));
        } finally {
            // System.out is restored in finally so a failed assertion does not leave later tests
            // writing into this log.
            System.setOut(out);
        }
        String sent = log.toString();
        // Split with -1 keeps trailing pieces, so n occurrences give n + 1 parts; 3 parts means
        // exactly two page requests and no third.
        assertEquals(3, sent.split("GET /api/notifications ", -1).length);              // two pages, then stops
        assertFalse(sent.contains("POST /api/notification/read/0 "));
        for (int id = 1; id <= 14; id++) {
            // The trailing space keeps read/1 from matching read/10 through read/14; at most two
            // parts means no notification was marked read twice.
            assertTrue(sent.split("POST /api/notification/read/" + id + " ", -1).length <= 2);
        }
    }

    static ServiceUsage plan(ServiceUsage.ServiceType type, int total, int available) {
        // Builds a plan from total and available in the order the tests pass them, through setUsed
        // and then setConsumed.
        ServiceUsage plan = new ServiceUsage(type);
        plan.setUsed(total);
        plan.setConsumed(available);
        return plan;
    }

    @Test
    public void usageFiguresAddDataBonusAndAddOnsInDisplayUnits() throws Exception {
        Activity main = Host.startLoggedIn(MOBILE);
        UsageFragment home = (UsageFragment) shown(main);
        Dashboard d = new Dashboard();
        d.dataUsage = plan(ServiceUsage.ServiceType.DATA, 2048 * 1024, 1536 * 1024); // 2048 MB, 1536 left
        d.bonusUsage = null;
        d.usages = new ArrayList<>();
        ((App) main.getApplication()).setProfile(d);
        // 1536 left of 2048 gives 75 percent remaining and 25 used.
        assertEquals(75f, home.remainingPercent(), 0.01f);
        assertEquals(25, home.totalUsedPercent());
        d.bonusUsage = plan(ServiceUsage.ServiceType.BONUS, 1000 * 1024, 0);                // all used
        d.usages.add(plan(ServiceUsage.ServiceType.ADDON, 1000 * 1024, 1000 * 1024));       // none used
        // Totals are in MB: 2048 + 1000 + 1000 = 4048 allotted, 1536 + 0 + 1000 = 2536 left, 1512
        // used, and 1512 / 4048 = 37.35 rounds to 37.
        assertEquals(4048, home.totalAllocation());
        assertEquals(2536, home.totalRemaining());
        assertEquals(1512, home.totalUsed());
        assertEquals(37, home.totalUsedPercent());
        // The add-on still has all 1000 available, so its used percent is 0.
        assertEquals(0, home.addOnUsedPercent());
        d.dataUsage = plan(ServiceUsage.ServiceType.DATA, 0, 0);
        d.bonusUsage = null;
        d.usages.clear();
        // With nothing allotted the used percent must come out as 0 and not divide by zero.
        assertEquals(0, home.totalUsedPercent());                                          // nothing allotted
        ServiceUsage voice = plan(ServiceUsage.ServiceType.VOICE, 6000, 5999);               // 100 min, 99.98 left
        // The asserts expect seconds to become whole minutes: 5999 gives 99 and 6000 gives 100,
        // leaving 1 minute, which is 1 percent.
        assertEquals(99, voice.getConsumed());
        assertEquals(1, voice.getRemaining());
        assertEquals(1, voice.getRemainingPercent());
    }

    /** Copies what the stand-in prints, so a test can read which requests the app made. */
    static class TeeOutputStream extends OutputStream {
        /**
         * Every byte goes to a first and then to b, so the console still shows output while the
         * copy collects it.
         */
        private final OutputStream a, b;

        TeeOutputStream(OutputStream a, OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public synchronized void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }
    }
}
