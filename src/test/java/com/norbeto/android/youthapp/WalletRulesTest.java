/*
 * Robolectric tests drive the wallet pages of a logged-in app and check the rules they follow: the
 * build page caps amounts by the RB balance, the take-back page refuses amounts under its minimum,
 * and failed server answers close the loading dialog. They also check that recycled request rows
 * reset their state and that history items take their type from the side of the transfer. release
 * moves a SeekBar and fires only the stop-tracking callback, as a finished drag does. answering,
 * clickAgainst and confirmAgainst point backend.url at a local HttpServer with one fixed reply for
 * the length of a click, then point it back. incomingRequests picks an answered and a pending
 * incoming request from the first two history pages; the row test and the dialog test both use it.
 */
package com.norbeto.android.youthapp;

import static com.norbeto.android.youthapp.WalletJobsTest.balance;
import static com.norbeto.android.youthapp.WalletJobsTest.pullAndSwipe;
import static com.norbeto.android.youthapp.WalletJobsTest.rb;
import static com.norbeto.android.youthapp.WalletJobsTest.shows;
import static com.norbeto.android.youthapp.WalletJobsTest.standIn;
import static com.norbeto.android.youthapp.WalletJobsTest.wallet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import adapters.TransferAdapter;
import app.addons.PackageBuilderFragment;
import app.addons.TakebackFragment;
import app.contacts.ModelParser;
import app.dialog.RespondRequestDialog;
import app.dialog.SendDialogFragment;
import app.fragments.WalletFragment;
import app.model.Transfer;
import host.Host;
import host.ContactsProviderStandIn;
import mv.com.dhiraagu.youth.R;

/** The rules the wallet jobs rest on: caps by balance, the take-back minimum, transfer types. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class WalletRulesTest {

    /** A bar let go at its end, as a user's drag would. */
    static void release(SeekBar.OnSeekBarChangeListener page, View root, int bar, int progress) {
        SeekBar seekBar = root.findViewById(bar);
        // A negative progress counts back from the bar's end, so with a max of 100, -4 sets 96.
        // SeekBar clamps anything above its max, so 1 << 20 simply pins the bar to its end.
        seekBar.setProgress(progress < 0 ? seekBar.getMax() + progress : progress);
        // Only the stop-tracking callback fires, so the page reacts as it would to a finished
        // drag. Callers read the bar only after the Host.pump(1200) that follows.
        page.onStopTrackingTouch(seekBar);
        Host.pump(1200);
    }

    @Test
    public void buildIsCappedByTheBalanceAndSendingNeedsMoreThan10() throws Exception {
        // A fresh account on 7779901 is registered over plain HTTP before the app starts, so this
        // test alone spends its balance. The 200 check stops the test early if the registration is
        // refused.
        HttpURLConnection c = (HttpURLConnection) new URL(Host.backend().url() + "/api/user/register").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"name\":\"Nadha Rules\",\"username\":\"nadharules\",\"mobile\":\"7779901\",\"pid\":\"A1\","
                    + "\"gender\":\"female\",\"birthday\":\"2004-01-02\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        // The contacts provider is registered and READ_CONTACTS granted before the login, so
        // contacts can be read from the start.
        ContactsProviderStandIn.register();
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Activity main = Host.startLoggedIn("7779901");
        WalletFragment w = wallet(main, 0);
        PackageBuilderFragment build = (PackageBuilderFragment) w.fragments.get(0);
        View root = build.getView();
        // The data arrow is tapped first. The checks below then expect the SMS bar, driven far
        // past its end, to settle at 200 with a total of 50.00 RB.
        root.findViewById(R.id.imageViewDataRight).performClick();
        release(build, root, R.id.seekBarText, 1 << 20);
        assertEquals(200, ((SeekBar) root.findViewById(R.id.seekBarText)).getProgress());
        assertEquals("+200 SMS", ((TextView) root.findViewById(R.id.textViewSMSIndicator)).getText().toString());
        assertEquals("50.00 RB", ((TextView) main.findViewById(R.id.textViewTotalAmount)).getText().toString());
        // With the SMS taking the whole balance, even 10 on the voice bar must fall back to 0.
        release(build, root, R.id.seekBarVoice, 10);
        assertEquals(0, ((SeekBar) root.findViewById(R.id.seekBarVoice)).getProgress());
        // Confirming spends it all, so the account's RB as read by rb and the balance the wallet
        // shows must both reach 0.
        main.findViewById(R.id.imageViewConfirm).performClick();
        Host.pump(2500);
        assertEquals(0, rb("7779901"), 0.001);
        assertEquals(0, balance(w), 0.001);

        // With nothing left, the swipe on page 4 must end in the low-RB message. The loop polls
        // for it up to 30 times at 100 ms each before the final check.
        w.viewPager.setCurrentItem(4);
        Host.pump(1500);
        pullAndSwipe(w.fragments.get(4), 200);
        for (int i = 0; i < 30 && !shows(main, main.getString(R.string.low_rb_msg)); i++) Host.pump(100);
        assertEquals(true, shows(main, main.getString(R.string.low_rb_msg)));
    }

    @Test
    public void takeBackUnderOneRbSendsNothing() throws Exception {
        Activity main = Host.startLoggedIn("7771003");
        WalletFragment w = wallet(main, 1);
        double before = rb("7771003");
        TakebackFragment take = (TakebackFragment) w.fragments.get(1);
        // Confirming with nothing chosen must already give the minimum take-back toast.
        main.findViewById(R.id.imageViewConfirm).performClick();
        assertEquals(main.getString(R.string.minimum_takeback_amount), ShadowToast.getTextOfLatestToast());
        // The toast is reset so that the later check can only pass on a new toast.
        ShadowToast.reset();
        // Releasing 4 short of the end must leave the bar at its max. Even that full SMS amount is
        // under the minimum, so the second confirm gives the same toast and the account's RB stays
        // as it was.
        release(take, take.getView(), R.id.seekBarText, -4);
        SeekBar sms = take.getView().findViewById(R.id.seekBarText);
        assertEquals(sms.getMax(), sms.getProgress());
        main.findViewById(R.id.imageViewConfirm).performClick();
        Host.pump(1500);
        assertEquals(main.getString(R.string.minimum_takeback_amount), ShadowToast.getTextOfLatestToast());
        assertEquals(before, rb("7771003"), 0.001);
    }

    /** Points the app at a server that answers every request with this body (200), in place of the stand-in. */
    static HttpServer answering(String body) throws Exception {
        // Port 0 lets the system choose a free port, and the port actually bound is read back from
        // getAddress for backend.url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path and method gets the same 200 answer, so one body serves both the action and
        // any reload that follows it.
        server.createContext("/", exchange -> {
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // backend.url now names this server until clickAgainst sets it back.
        System.setProperty("backend.url", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** Clicks the view while a server answering body stands in for the backend, then points the app back at the stand-in. */
    static void clickAgainst(View view, String body) throws Exception {
        HttpServer server = answering(body);
        try {
            view.performClick();
            Host.pump(1500);
        } finally {
            System.setProperty("backend.url", Host.backend().url());
            server.stop(0);
        }
    }

    /** Confirms the page's selection against a server answering body; the loading dialog must close with a message. */
    static void confirmAgainst(Activity main, String body) throws Exception {
        clickAgainst(main.findViewById(R.id.imageViewConfirm), body);
        // Both a refusal and a reply without a user must close the loading dialog and show the
        // generic retry message.
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
        assertEquals(true, shows(main, main.getString(R.string.generic_error_msg_try_again)));
    }

    @Test
    public void buildAndTakeBackCloseTheirDialogWhenTheServerSaysNoOrTheWalletFails() throws Exception {
        Activity main = Host.startLoggedIn("7771003");
        WalletFragment w = wallet(main, 0);
        PackageBuilderFragment build = (PackageBuilderFragment) w.fragments.get(0);
        build.getView().findViewById(R.id.imageViewSmsRight).performClick();
        Host.pump(1200);
        // A refused build keeps the chosen amounts, so the user can confirm again.
        confirmAgainst(main, "{\"success\":false}");
        assertEquals(true, build.hasSelection());
        confirmAgainst(main, "{\"success\":true}"); // built, then the wallet answer has no user
        // A build the server accepted clears the selection even though the wallet reload after it
        // fails.
        assertEquals(false, build.hasSelection());

        w.viewPager.setCurrentItem(1);
        Host.pump(1500);
        TakebackFragment take = (TakebackFragment) w.fragments.get(1);
        // Tapping the data and SMS left arrows sets amounts to take back. The same
        // refuse-then-accept pair must first keep them and then clear them.
        take.getView().findViewById(R.id.imageViewDataLeft).performClick();
        take.getView().findViewById(R.id.imageViewSmsLeft).performClick();
        Host.pump(1200);
        confirmAgainst(main, "{\"success\":false}");
        assertEquals(true, take.hasPendingAmounts());
        confirmAgainst(main, "{\"success\":true}");
        assertEquals(false, take.hasPendingAmounts());
    }

    /** The stand-in's incoming requests to 7771001: [0] answered (from Mariyam, no photo), [1] pending (from Hassan). */
    static Transfer[] incomingRequests() throws Exception {
        // Slot 1 takes a request whose response has no status, and slot 0 one that has a status. A
        // later match overwrites an earlier one, and a slot stays null if the first two history
        // pages hold no such request.
        Transfer[] found = new Transfer[2];
        for (int page = 1; page <= 2; page++) {
            JSONArray data = standIn("7771001", "/api/transfer/history?page=" + page).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                Transfer t = ModelParser.parseTransfer(data.getJSONObject(i));
                if (t.getType() == Transfer.TransferType.INCOMING_REQUEST) found[t.getResponse().getStatus() == null ? 1 : 0] = t;
            }
        }
        return found;
    }

    @Test
    public void aRecycledRequestRowShowsItsOwnButtonsAndPhoto() throws Exception {
        Activity main = Host.startLoggedIn("7771001");
        Transfer[] requests = incomingRequests();
        TransferAdapter adapter = new TransferAdapter(main, null);
        adapter.addItems(Arrays.asList(requests));
        // The adapter may order the items itself, so the position of the answered request is
        // looked up rather than assumed.
        int answered = adapter.getItem(0) == requests[0] ? 0 : 1;
        // View type 0 is cast to the incoming-request holder. This one holder is then bound to
        // both rows in turn, as a recycled row would be.
        TransferAdapter.IncomingRequestViewHolder row = (TransferAdapter.IncomingRequestViewHolder) adapter.onCreateViewHolder(new FrameLayout(main), 0);
        // The pending row is bound first and pumped so its photo gets set. Rebinding the answered
        // row must then clear the photo and hide the buttons, and binding the pending row again
        // must show them.
        adapter.onBindViewHolder(row, 1 - answered);
        Host.pump(1500);
        assertNotNull(row.photo.getDrawable());
        adapter.onBindViewHolder(row, answered);
        assertNull(row.photo.getDrawable());
        assertEquals(View.GONE, row.buttons.getVisibility());
        adapter.onBindViewHolder(row, 1 - answered);
        assertEquals(View.VISIBLE, row.buttons.getVisibility());
    }

    @Test
    public void transferDialogsWithNoFriendsOrNoAmountsSayWhy() throws Exception {
        Activity main = Host.startLoggedIn("7771001"); // contacts not read: no friends
        FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager();
        SendDialogFragment send = new SendDialogFragment();
        // With no contacts read, the dialog has no friends. Typing into the search and clearing it
        // must still leave nothing chosen, so Send asks the user to pick a contact.
        send.show(fm, "SendDialogFragment");
        Host.pump(500);
        TextView search = send.getView().findViewById(R.id.editTextSearch);
        search.setText("ha");
        search.setText("");
        send.getView().findViewById(R.id.textViewSend).performClick();
        assertEquals(main.getString(R.string.contact_select_msg), ShadowToast.getTextOfLatestToast());
        send.dismiss();

        ((App) main.getApplication()).getWallet().setScore(5);
        // With the score set to 5 just before, answering the pending request must stop at the
        // low-RB toast.
        RespondRequestDialog respond = new RespondRequestDialog();
        respond.setRequest(incomingRequests()[1]);
        respond.show(fm, "RespondDialogFragment");
        Host.pump(500);
        respond.getView().findViewById(R.id.textViewSend).performClick();
        assertEquals(main.getString(R.string.low_rb_msg), ShadowToast.getTextOfLatestToast());
        respond.dismiss();

        // With money to send, a request the server refuses says why and keeps the dialog.
        ((App) main.getApplication()).getWallet().setScore(50);
        respond = new RespondRequestDialog();
        respond.setRequest(incomingRequests()[1]);
        respond.show(fm, "RespondDialogFragment");
        Host.pump(500);
        // The refusal's own message must be shown, and the dialog must stay added.
        clickAgainst(respond.getView().findViewById(R.id.textViewSend), "{\"success\":false,\"message\":\"This request was already answered\"}");
        assertTrue(shows(main, "This request was already answered"));
        assertTrue(respond.isAdded());
    }

    @Test
    public void historyTypesFollowTheSideOfTheTransfer() throws Exception {
        Host.backend();
        // Each server type string maps to the enum value that parseTransfer must give. A type
        // missing from the map gives null, which fails the check.
        Map<String, Transfer.TransferType> types = new HashMap<>();
        types.put("send", Transfer.TransferType.OUTGOING_TRANSFER);
        types.put("received", Transfer.TransferType.INCOMING_TRANSFER);
        types.put("my_request", Transfer.TransferType.OUTGOING_REQUEST);
        types.put("user_request", Transfer.TransferType.INCOMING_REQUEST);
        types.put("my_response", Transfer.TransferType.OUTGOING_RESPONSE);
        types.put("user_response", Transfer.TransferType.INCOMING_RESPONSE);
        int seen = 0;
        for (int page = 1; page <= 2; page++) {
            JSONArray data = standIn("7771001", "/api/transfer/history?page=" + page).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                Transfer t = ModelParser.parseTransfer(item);
                assertEquals(types.get(item.getJSONObject("transaction").getString("type")), t.getType());
                // The recipient's name must also come through from the users.recipient object.
                assertEquals(item.getJSONObject("users").getJSONObject("recipient").getString("name"), t.getRecipient().getName());
                // Each type seen sets the bit at its enum ordinal, so types with ordinals 0 and 3
                // make seen 0b1001. A bit count of at least 4 means four different types appeared
                // over the two pages.
                seen |= 1 << t.getType().ordinal();
            }
        }
        assertEquals(true, Integer.bitCount(seen) >= 4);
    }
}
