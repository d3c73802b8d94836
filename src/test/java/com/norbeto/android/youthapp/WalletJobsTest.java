/*
 * Exercises the wallet tab's pages (build, take back, add-ons, top-up and transfers) by driving
 * views and synthetic touches in the logged-in app. It checks both the balance the app shows and
 * the backend's own record read through Host.api. The helpers are static package members: wallet
 * opens a pager page, shows searches a view tree for visible text, dialog finds a live dialog
 * fragment by tag, and drag and pullAndSwipe build finger gestures. Each test reads the starting
 * RB balance from the backend first and compares later values with it, so the seed amounts do not
 * matter.
 */
package com.norbeto.android.youthapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import adapters.TransferAdapter;
import app.addons.TransferFragment;
import app.fragments.WalletFragment;
import com.norbeto.android.youthapp.activities.BMLWebViewActivity;
import com.norbeto.android.youthapp.custom.views.TouchLayout;
import host.Host;
import host.ContactsProviderStandIn;
import host.WalletPaymentPageStandIn;
import mv.com.dhiraagu.youth.R;

/** The Wallet tab's jobs, from the app's start after log in, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class WalletJobsTest {

    /** Taps the Wallet tab and opens a page of its pager. */
    static WalletFragment wallet(Activity main, int page) {
        main.findViewById(R.id.layoutWallet).performClick();
        Host.pump(1500);
        WalletFragment w = (WalletFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.layoutFragmentHolder);
        // Page 0 is the pager's starting item, so only the other pages need setCurrentItem and a
        // second pump.
        if (page > 0) {
            w.viewPager.setCurrentItem(page);
            Host.pump(1500);
        }
        return w;
    }

    static double balance(WalletFragment w) {
        // Parses the header text as a plain number, so it must hold digits only, with no unit.
        return Double.parseDouble(((TextView) w.getView().findViewById(R.id.textViewAvailableAmount)).getText().toString());
    }

    /** The stand-in's answer to a GET as the user (its state, not the app's). */
    static JSONObject standIn(String mobile, String path) throws Exception {
        return Host.api(mobile, "GET", path, null);
    }

    static double rb(String mobile) throws Exception {
        // Reads rb_balance from the backend's user record for that mobile. Tests compare it with a
        // 0.001 delta because the value is a double.
        return standIn(mobile, "/api/user").getDouble("rb_balance");
    }

    /** Whether a TextView under the view shows text containing s (snackbars, rows, dialogs). */
    static boolean shows(View v, String s) {
        // Only visible TextViews count, so hidden rows or text left behind by dismissed views do
        // not match; the match is a substring test.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(s)) return true;
        // Recurses depth-first and stops at the first match. A null view is neither a TextView nor
        // a ViewGroup, so it gives false; that lets shows wrap a dialog lookup that found nothing.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
            }
        }
        return false;
    }

    /**
     * Searches the activity's whole window from its decor view, so text outside the fragment's
     * layout is found as well.
     */
    static boolean shows(Activity a, String s) {
        return shows(a.getWindow().getDecorView(), s);
    }

    static View dialog(FragmentManager fm, String tag) {
        // Returns null both when no fragment has the tag and when the fragment is no longer added,
        // so a dismissed dialog reads as absent; otherwise it returns the fragment's content view.
        DialogFragment d = (DialogFragment) fm.findFragmentByTag(tag);
        return d == null || !d.isAdded() ? null : d.getView();
    }

    /** A finger drag on the view, point to point, in steps of 20 ms. */
    static void drag(View v, float... xy) {
        // All events share one down time. Each event time is t + i*10 where i steps by 2, so
        // consecutive points are 20 ms apart.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair becomes the down, the last pair the up, and every pair between them a
            // move. xy must hold an even number of values, and with a single pair no up is sent.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0);
            v.dispatchTouchEvent(e);
            // Each event taken from MotionEvent's pool is recycled once it has been dispatched.
            e.recycle();
        }
    }

    @Test
    public void buildSpendsBalanceOnDataVoiceAndSms() throws Exception {
        Activity main = Host.startLoggedIn("7771003");
        WalletFragment w = wallet(main, 0);
        // The starting balance for 7771003 is read from the backend before anything on screen
        // changes.
        double before = rb("7771003");
        View page = w.fragments.get(0).getView();
        String data = ((TextView) page.findViewById(R.id.textViewData)).getText().toString();
        // One tap on each right arrow adds a step of data, voice and SMS. Together they must cost
        // 35.00 RB, and the header must already show the balance the build would leave.
        page.findViewById(R.id.imageViewDataRight).performClick();
        page.findViewById(R.id.imageViewVoiceRight).performClick();
        page.findViewById(R.id.imageViewSmsRight).performClick();
        Host.pump(1500);
        assertEquals("35.00 RB", ((TextView) main.findViewById(R.id.textViewTotalAmount)).getText().toString());
        assertEquals(String.format("%.2f RB", before - 35), ((TextView) main.findViewById(R.id.textViewBalance)).getText().toString());
        // Confirm submits the build. Afterwards both the backend balance and the app's header must
        // be 35 RB lower.
        main.findViewById(R.id.imageViewConfirm).performClick();
        Host.pump(2500);
        assertEquals(before - 35, rb("7771003"), 0.001);
        assertEquals(before - 35, balance(w), 0.001);
        JSONObject usage = standIn("7771003", "/api/usages").getJSONObject("data");
        // The data figure must grow by 100 units at 1024 units per shown unit: from "2.00",
        // (2*1024+100)/1024 = 2.0977, shown as "2.10".
        assertEquals(String.format("%.2f", (Double.parseDouble(data) * 1024 + 100) / 1024), ((TextView) page.findViewById(R.id.textViewData)).getText().toString());
        assertTrue(usage.getJSONObject("sms").getLong("available") >= 100);
    }

    @Test
    public void takeBackReturnsAllowanceForBalance() throws Exception {
        Activity main = Host.startLoggedIn("7771001");
        WalletFragment w = wallet(main, 1);
        double before = rb("7771001");
        // Available data is read from the backend before the take back, nested as
        // data.data.available.
        long dataKb = standIn("7771001", "/api/usages").getJSONObject("data").getJSONObject("data").getLong("available");
        View page = w.fragments.get(1).getView();
        // The left arrows take back one step of data and one of SMS, which must return 30.00 RB.
        page.findViewById(R.id.imageViewDataLeft).performClick();
        page.findViewById(R.id.imageViewSmsLeft).performClick();
        Host.pump(1500);
        assertEquals("30.00 RB", ((TextView) main.findViewById(R.id.textViewTotalAmount)).getText().toString());
        main.findViewById(R.id.imageViewConfirm).performClick();
        Host.pump(2500);
        assertEquals(before + 30, rb("7771001"), 0.001);
        assertEquals(before + 30, balance(w), 0.001);
        // The backend's available data must drop by exactly 100*1024 of its units, which is one
        // step.
        assertEquals(dataKb - 100 * 1024, standIn("7771001", "/api/usages").getJSONObject("data").getJSONObject("data").getLong("available"));
    }

    @Test
    public void addOnIsBoughtThroughTheConfirmDialog() throws Exception {
        Activity main = Host.startLoggedIn("7771003");
        WalletFragment w = wallet(main, 2);
        double before = rb("7771003");
        View page = w.fragments.get(2).getView();
        assertTrue(shows(page, "Double data on Social Media"));
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // The first row must already be laid out for its holder to be read, and it carries the
        // 15.00 RB price.
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(shows(first, "15.00 RB"));
        first.performClick();
        Host.pump(500);
        // The confirm dialog lives in the activity's fragment manager, not in the wallet
        // fragment's child manager.
        View confirm = dialog(((FragmentActivity) main).getSupportFragmentManager(), "ConfirmationDialogFragment");
        assertTrue(shows(confirm, "Valid for"));
        confirm.findViewById(R.id.textViewSocialMediaYes).performClick();
        Host.pump(2500);
        // The purchase is proven three ways: the message shown in main's window, a backend balance
        // drop of 15, and a non-empty addons list.
        assertTrue(shows(main, "Now you are all set"));
        assertEquals(before - 15, rb("7771003"), 0.001);
        assertEquals(before - 15, balance(w), 0.001);
        assertTrue(standIn("7771003", "/api/usages").getJSONObject("data").getJSONArray("addons").length() > 0);
    }

    @Test
    public void voucherTopUpAddsOnce() throws Exception {
        Activity main = Host.startLoggedIn("7771003");
        WalletFragment w = wallet(main, 3);
        double before = rb("7771003");
        View pager = w.fragments.get(3).getView().findViewById(R.id.viewPager);
        // The leftward horizontal drag turns the top-up pager to another page before the upward
        // drag opens a top-up screen. The card test below skips it and gets the card screen
        // instead.
        drag(pager, 300, 300, 200, 300, 100, 300, 40, 300);
        Host.pump(800);
        drag(pager, 180, 450, 180, 350, 180, 250, 180, 150);
        Activity voucher = Host.follow(main, 4000, 1000);
        String[] code = {"5000", "6000", "7000", "8000"};
        int[] ids = {R.id.editTextNumber1, R.id.editTextNumber2, R.id.editTextNumber3, R.id.editTextNumber4};
        // The code is entered as four groups, one per field.
        for (int i = 0; i < 4; i++) ((EditText) voucher.findViewById(ids[i])).setText(code[i]);
        voucher.findViewById(R.id.buttonContinue).performClick();
        Host.pump(2000);
        // Success is read from the message dialog in the voucher activity's manager, and the
        // backend balance must then be 50 RB higher.
        assertTrue(shows(dialog(((FragmentActivity) voucher).getSupportFragmentManager(), "MessageDialogFragment"), "successful"));
        assertEquals(before + 50, rb("7771003"), 0.001);
        // Pressing continue again resubmits the same code. It must be refused as already used, and
        // the balance must stay at +50, not +100.
        voucher.findViewById(R.id.buttonContinue).performClick();
        Host.pump(2000);
        assertTrue(shows(voucher, "already been used"));
        assertEquals(before + 50, rb("7771003"), 0.001);
    }

    @Test
    public void cardTopUpShowsTheFailedReceiptAndReportsIt() throws Exception {
        Activity main = Host.startLoggedIn("7771003");
        WalletFragment w = wallet(main, 3);
        double before = rb("7771003");
        // Only the upward drag is made, with the pager left on its first page, which opens the
        // card amount screen.
        drag(w.fragments.get(3).getView().findViewById(R.id.viewPager), 180, 450, 180, 350, 180, 250, 180, 150);
        Activity card = Host.follow(main, 4000, 1000);
        ((EditText) card.findViewById(R.id.editTextAmount)).setText("9000");
        card.findViewById(R.id.buttonContinue).performClick();
        Host.pump(1500);
        // 9000 is above the limit, so it must be refused on the same screen.
        assertTrue(shows(card, "The maximum top up is 5000 MVR"));
        ((EditText) card.findViewById(R.id.editTextAmount)).setText("100");
        card.findViewById(R.id.buttonContinue).performClick();
        // 100 passes, and continue opens the payment web view, which the test follows.
        Activity web = Host.follow(card, 4000, 1000);
        // WalletPaymentPageStandIn.pay acts on the web view. The receipt then shows Failed, the
        // amount and the account number, and the backend balance must not change.
        WalletPaymentPageStandIn.pay(web, web.findViewById(R.id.webView));
        Host.pump(2000);
        assertEquals("Failed", ((TextView) web.findViewById(R.id.textViewPaymentStatus)).getText().toString());
        assertEquals("MVR 100", ((TextView) web.findViewById(R.id.textViewAmountWithGST)).getText().toString());
        assertEquals("7771003", ((TextView) web.findViewById(R.id.textViewAccountNumber)).getText().toString());
        assertEquals(before, rb("7771003"), 0.001);
    }

    /** The card payment page opened with no wallet loaded (a process restored on it) says so. */
    @Test
    public void cardPaymentPageWithoutWalletShowsAnError() throws Exception {
        // Host.backend() is called without any log in, so the payment activity starts with only an
        // amount extra and no wallet loaded.
        Host.backend();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BMLWebViewActivity.class).putExtra("amount", "100");
        Activity web = Host.launch(intent);
        Host.pump(500);
        assertTrue(shows(web, "Something went wrong"));
    }

    /** Job 22: a refresh of the transfers asks for the first page once. */
    @Test
    public void aRefreshOfTransfersAsksForTheFirstPageOnce() throws Exception {
        Activity main = Host.startLoggedIn("7771003");
        TransferFragment transfers = (TransferFragment) wallet(main, 4).fragments.get(4);
        // System.out is teed into log while still printing to the console, so the request lines
        // written during the refresh can be counted.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new HomeJobsTest.TeeOutputStream(out, log), true));
        try {
            transfers.refreshTransfers(); // as after a send, a request or an answer
            Host.pump(2000);
        } finally {
            // Output is restored in finally, so a failure does not leave later tests writing into
            // the tee.
            System.setOut(out);
        }
        // split with limit -1 keeps trailing pieces, so n matches give n+1 pieces. A result of 2
        // means exactly one history request.
        assertEquals(2, log.toString().split("GET /api/transfer/history ", -1).length);
        assertEquals(11, ((RecyclerView) transfers.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    /** Pull down on the list, then swipe right (dx > 0: send) or left (request), and let go. */
    static void pullAndSwipe(Fragment transfers, float dx) {
        // Events go straight to the TouchLayout's onTouchEvent, which bypasses dispatch and any
        // interception by its children.
        TouchLayout touch = transfers.getView().findViewById(R.id.layoutTouch);
        long t = SystemClock.uptimeMillis();
        // The path presses at y 100, pulls 200 px down, slides dx sideways and releases at the
        // same spot; a dx of 200 ends at x 380.
        float[][] points = {{180, 100}, {180, 300}, {180 + dx, 300}, {180 + dx, 300}};
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 50, action, points[i][0], points[i][1], 0);
            touch.onTouchEvent(e);
            e.recycle();
            // The longer 600 ms pause follows the pull, so the pulled state settles before the
            // sideways move.
            Host.pump(i == 1 ? 600 : 100);
        }
        View terms = dialog(transfers.getChildFragmentManager(), "TermsDialogFragment");
        // A terms dialog may appear first; it is accepted when it shows and skipped when it does
        // not.
        if (terms != null) terms.findViewById(R.id.textViewAccept).performClick();
        // Polls every 100 ms, up to 40 times (4 seconds), until either a snackbar or the expected
        // send or request dialog is present.
        for (int i = 0; i < 40 && transfers.getActivity().findViewById(com.google.android.material.R.id.snackbar_text) == null
                && dialog(transfers.getChildFragmentManager(), dx > 0 ? "SendDialogFragment" : "RequestDialogFragment") == null; i++) {
            Host.pump(100);
        }
        Host.pump(300);
    }

    /** The dialog's friend list: taps the friend whose row shows the name. */
    static void pickFriend(View dialog, String name) {
        RecyclerView friends = dialog.findViewById(R.id.recyclerView);
        // Rows are checked in adapter order, and the first whose visible text contains the name is
        // clicked. If no row matches, nothing is clicked and the method returns quietly.
        for (int i = 0; i < friends.getAdapter().getItemCount(); i++) {
            View row = friends.findViewHolderForAdapterPosition(i).itemView;
            if (shows(row, name)) {
                row.performClick();
                Host.pump(600);
                return;
            }
        }
    }

    static View requestRow(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            // Only incoming-request rows qualify, so the user's own outgoing rows with the same
            // text are passed over. The method returns null when nothing matches.
            if (h instanceof TransferAdapter.IncomingRequestViewHolder && shows(h.itemView, text)) return h.itemView;
        }
        return null;
    }

    @Test
    public void transfersSendRequestRespondAndIgnore() throws Exception {
        // The contacts provider and the READ_CONTACTS grant are set up before the app starts, so
        // the friend lists have contacts to offer.
        ContactsProviderStandIn.register();
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // Both users' backend balances are read before the app starts, and every later balance
        // check compares with these.
        double aisha = rb("7771001"), hassan = rb("7771002");
        Activity main = Host.startLoggedIn("7771001");
        Fragment transfers = wallet(main, 4).fragments.get(4);
        RecyclerView list = transfers.getView().findViewById(R.id.recyclerView);
        int firstPage = list.getAdapter().getItemCount();
        // Scrolling to the last loaded row must fetch another page, so the item count grows past
        // the first page.
        list.scrollToPosition(firstPage - 1);
        Host.pump(2500);
        assertTrue(list.getAdapter().getItemCount() > firstPage);
        list.scrollToPosition(0);
        Host.pump(300);

        // A positive dx opens the send dialog. Sending to the friend moves 10 RB from 7771001 to
        // 7771002, and the new transfer becomes the top row.
        pullAndSwipe(transfers, 200);
        View send = dialog(transfers.getChildFragmentManager(), "SendDialogFragment");
        pickFriend(send, "Hassan Ali");
        send.findViewById(R.id.textViewSend).performClick();
        Host.pump(2500);
        assertEquals(aisha - 10, rb("7771001"), 0.001);
        assertEquals(hassan + 10, rb("7771002"), 0.001);
        assertTrue(shows(list.findViewHolderForAdapterPosition(0).itemView, "Hassan Ali"));

        // A negative dx opens the request dialog, and afterwards the top row reads that 10 RB was
        // requested.
        pullAndSwipe(transfers, -200);
        View request = dialog(transfers.getChildFragmentManager(), "RequestDialogFragment");
        pickFriend(request, "Hassan Ali");
        request.findViewById(R.id.textViewRequest).performClick();
        Host.pump(2500);
        assertTrue(shows(list.findViewHolderForAdapterPosition(0).itemView, "You requested 10 RB"));

        // A second session as 7771002 answers the request. Paying it through the respond dialog
        // sends 10 RB back, so both balances return to their starting values.
        Activity second = Host.startLoggedIn("7771002");
        transfers = wallet(second, 4).fragments.get(4);
        list = transfers.getView().findViewById(R.id.recyclerView);
        requestRow(list, "requested 10 RB").findViewById(R.id.textViewRespond).performClick();
        Host.pump(800);
        dialog(transfers.getChildFragmentManager(), "RespondDialogFragment").findViewById(R.id.textViewSend).performClick();
        Host.pump(2500);
        assertEquals(aisha, rb("7771001"), 0.001);
        assertEquals(hassan, rb("7771002"), 0.001);
        // A separate incoming request for 30 RB must show its Ignore button. Ignoring it leaves
        // the balance as it was, and the backend history records it as ignored.
        View pending = requestRow(list, "requested 30 RB");
        assertTrue(pending.findViewById(R.id.textViewIgnore).isShown());
        pending.findViewById(R.id.textViewIgnore).performClick();
        Host.pump(2500);
        assertEquals(hassan, rb("7771002"), 0.001);
        assertTrue(standIn("7771002", "/api/transfer/history").toString().contains("Request ignored"));
    }
}
