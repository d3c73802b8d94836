package com.norbeto.android.youthapp;

import static com.norbeto.android.youthapp.WalletJobsTest.balance;
import static com.norbeto.android.youthapp.WalletJobsTest.pullAndSwipe;
import static com.norbeto.android.youthapp.WalletJobsTest.rb;
import static com.norbeto.android.youthapp.WalletJobsTest.shows;
import static com.norbeto.android.youthapp.WalletJobsTest.standIn;
import static com.norbeto.android.youthapp.WalletJobsTest.wallet;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.addons.PackageBuilderFragment;
import app.addons.TakebackFragment;
import app.contacts.ModelParser;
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
        seekBar.setProgress(progress < 0 ? seekBar.getMax() + progress : progress);
        page.onStopTrackingTouch(seekBar);
        Host.pump(1200);
    }

    @Test
    public void buildIsCappedByTheBalanceAndSendingNeedsMoreThan10() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Host.backend().url() + "/api/user/register").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"name\":\"Nadha Rules\",\"username\":\"nadharules\",\"mobile\":\"7779901\",\"pid\":\"A1\","
                    + "\"gender\":\"female\",\"birthday\":\"2004-01-02\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        ContactsProviderStandIn.register();
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        Activity main = Host.startLoggedIn("7779901");
        WalletFragment w = wallet(main, 0);
        PackageBuilderFragment build = (PackageBuilderFragment) w.fragments.get(0);
        View root = build.getView();
        root.findViewById(R.id.imageViewDataRight).performClick();
        release(build, root, R.id.seekBarText, 1 << 20);
        assertEquals(200, ((SeekBar) root.findViewById(R.id.seekBarText)).getProgress());
        assertEquals("+200 SMS", ((TextView) root.findViewById(R.id.textViewSMSIndicator)).getText().toString());
        assertEquals("50.00 RB", ((TextView) main.findViewById(R.id.textViewTotalAmount)).getText().toString());
        release(build, root, R.id.seekBarVoice, 10);
        assertEquals(0, ((SeekBar) root.findViewById(R.id.seekBarVoice)).getProgress());
        main.findViewById(R.id.imageViewConfirm).performClick();
        Host.pump(2500);
        assertEquals(0, rb("7779901"), 0.001);
        assertEquals(0, balance(w), 0.001);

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
        main.findViewById(R.id.imageViewConfirm).performClick();
        assertEquals(main.getString(R.string.minimum_takeback_amount), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        release(take, take.getView(), R.id.seekBarText, -4);
        SeekBar sms = take.getView().findViewById(R.id.seekBarText);
        assertEquals(sms.getMax(), sms.getProgress());
        main.findViewById(R.id.imageViewConfirm).performClick();
        Host.pump(1500);
        assertEquals(main.getString(R.string.minimum_takeback_amount), ShadowToast.getTextOfLatestToast());
        assertEquals(before, rb("7771003"), 0.001);
    }

    @Test
    public void historyTypesFollowTheSideOfTheTransfer() throws Exception {
        Host.backend();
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
                assertEquals(item.getJSONObject("users").getJSONObject("recipient").getString("name"), t.getRecipient().getName());
                seen |= 1 << t.getType().ordinal();
            }
        }
        assertEquals(true, Integer.bitCount(seen) >= 4);
    }
}
