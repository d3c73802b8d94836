/*
 * Checks ModelParser against JSON built in the test. A user's fields must land on the Offer
 * getters the wallet reads. A transfer's type, date, parties, response status and requested amount
 * must come out of its nested objects. Parsing the same transfer twice must give equal objects.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.Offer;
import app.model.Transfer;

/** The parsers the jobs rest on: a user joins the wallet model, a transfer its type and parties. */
@RunWith(RobolectricTestRunner.class)
public class ModelParserTest {
    /**
     * One user is used for both parties of the transfer; replacing "7," with "8," changes only its
     * id, which gives a second user.
     */
    private static final String USER = "{\"id\":7,\"name\":\"Aisha\",\"username\":\"aisha\",\"mobile\":\"7771001\","
            + "\"birthday\":\"2001-02-03\",\"rb_balance\":120.5,\"unread_notifications_count\":3}";

    @Test
    public void userFillsTheWalletModel() throws Exception {
        Offer user = ModelParser.parseUser(new JSONObject(USER));
        assertEquals(7, user.getSlot());
        assertEquals(120.5, user.getBalance(), 0);
        assertEquals(3, user.getUnreadCount());
        assertEquals("aisha", user.getUsername());
        assertEquals("7771001", user.getMobile());
        user.setScore(99);
        // Writing score and reading it back as balance shows the two share one field.
        assertEquals(99, user.getBalance(), 0);
        // only id is required: no birthday leaves it unset
        Offer noBirthday = ModelParser.parseUser(new JSONObject("{\"id\":1}"));
        assertEquals(1, noBirthday.getSlot());
        assertNull(noBirthday.getBirthday());
    }

    @Test
    public void transferTypesAndStatus() throws Exception {
        String json = "{\"id\":5,\"created_at\":1700000000,\"transaction\":{\"type\":\"user_request\",\"amount\":20,"
                + "\"accepted_message\":null},\"users\":{\"me\":" + USER + ",\"recipient\":" + USER.replace("7,", "8,") + "}}";
        Transfer transfer = ModelParser.parseTransfer(new JSONObject(json));
        assertEquals(Transfer.TransferType.INCOMING_REQUEST, transfer.getType());
        // created_at is given in seconds; the parsed Date holds it multiplied by 1000, as
        // milliseconds.
        assertEquals(1700000000000L, transfer.getDate().getTime());
        // The recipient comes from users.recipient, whose id was rewritten to 8.
        assertEquals(8, transfer.getRecipient().getSlot());
        // With accepted_message present but null, the status is expected to be ACCEPTED.
        assertEquals("ACCEPTED", transfer.getResponse().getStatus().name());
        // without requested_amount the requested amount is the amount
        assertEquals(20, transfer.getResponse().getRequestedAmount(), 0);

        // a partial payment: 20 paid of 40 requested
        Transfer response = ModelParser.parseTransfer(new JSONObject(json.replace("\"user_request\",\"amount\":20",
                "\"my_response\",\"amount\":20,\"requested_amount\":40")));
        assertEquals(Transfer.TransferType.OUTGOING_RESPONSE, response.getType());
        assertEquals(40, response.getResponse().getRequestedAmount(), 0);
        // The paid amount stays 20, while the requested amount is read from requested_amount as
        // 40.
        assertEquals(20, response.getResponse().getAmount(), 0);

        // the same id read twice is one transfer in a set
        assertEquals(1, new HashSet<>(Arrays.asList(transfer, ModelParser.parseTransfer(new JSONObject(json)))).size());
    }
}
