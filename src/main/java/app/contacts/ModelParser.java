/*
 * Static converters that turn JSON objects from server responses into the app's model objects,
 * with nested users handled by parseUser. Each single-object parser builds a fresh model and
 * copies fields with strict getters. It returns null when a required key is missing or has the
 * wrong type, so callers must null-check. parsePlans instead skips bad entries and returns the
 * rest. Dates are parsed with two SimpleDateFormat instances held in static fields and shared by
 * all calls.
 */
package app.contacts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Notification;
import app.model.Option;
import app.model.PaymentRecord;
import app.model.Reminder;
import app.model.Request;
import app.model.ServiceUsage;
import app.model.Transfer;
import app.model.Usage;
import app.model.User;

public class ModelParser {
    /**
     * Date-only pattern, used for the user's birthday; it uses the default locale and time zone.
     */
    private static SimpleDateFormat format;
    /**
     * Date-and-time pattern for the created_at and seen_at strings of messages and notifications.
     */
    private static SimpleDateFormat dateTimeFormat;

    static {
        format = new SimpleDateFormat("yyyy-MM-dd");
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Reads id, atoll_name and island_name into an Option's index, label and value; any failure
     * yields null.
     */
    public static Option parseAtoll(JSONObject json) {
        try {
            Option candidate = new Option();
            candidate.setIndex(json.getInt("id"));
            candidate.setLabel(json.getString("atoll_name"));
            candidate.setValue(json.getString("island_name"));
            return candidate;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies each merchant key to one PaymentRecord setter, for example id to setAmountCents and
     * offersCount to setPosition; every key is required.
     */
    public static PaymentRecord parseMerchant(JSONObject json) {
        try {
            PaymentRecord paymentRecord = new PaymentRecord();
            paymentRecord.setAmountCents(json.getInt("id"));
            paymentRecord.setMethod(json.getString("name"));
            paymentRecord.setCurrency(json.getString("image"));
            paymentRecord.setStatus(json.getString("thumbnail"));
            paymentRecord.setReference(json.getString("description"));
            paymentRecord.setPosition(json.getInt("offersCount"));

            // is_favourite must be a boolean or a "true"/"false" string; any other value drops the
            // whole record as null.
            paymentRecord.setPaid(json.getBoolean("is_favourite"));

            return paymentRecord;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a Reminder from a message object, including its nested user and created_at timestamp;
     * a bad created_at or a missing required key returns null.
     */
    public static Reminder parseMessage(JSONObject json) {
        try {
            Reminder reminder = new Reminder();
            reminder.setPriority(json.getInt("id"));
            // A malformed nested user does not fail the message: parseUser returns null and that
            // null is stored.
            reminder.setOffer(parseUser(json.getJSONObject("user")));

            reminder.setTitle(json.getString("message"));
            reminder.setDescription(json.getString("read"));
            reminder.setCode(json.getString("type"));
            reminder.setDueDate(dateTimeFormat.parse(json.getString("created_at")));
            // seen_at is optional: when it is absent, null or unparseable, the scheduled time
            // stays unset and the message is still returned.
            try {
                if (!json.isNull("seen_at")) {
                    reminder.setScheduledAt(dateTimeFormat.parse(json.getString("seen_at")));
                }
            } catch (Exception e) {
            }
            return reminder;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Always fills id, time and optionally read; extra fields come only for type "offers",
     * compared case-insensitively.
     */
    public static Notification parseNotification(JSONObject json) {
        try {
            Notification notification = new Notification();
            notification.setCount(json.getInt("id"));
            notification.setTime(dateTimeFormat.parse(json.getString("created_at")));
            String type = json.getString("type");
            // read is optional; when it is missing or null, the Notification keeps its default.
            if (json.has("read") && !json.isNull("read")) {
                notification.setRead(json.getBoolean("read"));
            }
            if (type.equalsIgnoreCase("offers")) {
                notification.setType(Notification.NotificationType.OFFER);
                JSONObject offer = json.getJSONObject("offer");
                notification.setTitle(offer.getString("description"));
                // The link falls back to "" when the offer has no url or a null one, so it is
                // never null.
                String url = ((offer.has("url") && !offer.isNull("url")) ? offer.getString("url") : "");
                notification.setLink(url);
            }
            return notification;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps each voucher key to one Usage setter; every key is required, so any missing or
     * non-numeric one returns null.
     */
    public static Usage parseVoucher(JSONObject json) {
        try {
            Usage usage = new Usage();
            usage.setMax(json.getInt("id"));
            usage.setUsed(json.getInt("merchant_id"));
            usage.setUnit(json.getString("title"));
            usage.setPeriod(json.getString("description"));
            usage.setStart(json.getString("code"));
            usage.setEnd(json.getString("image"));
            usage.setLevel(json.getInt("discount"));
            usage.setRank(json.getInt("status"));
            usage.setTotal(json.getInt("count"));
            return usage;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a Transfer from the top-level id and timestamp, a Request built from the nested
     * transaction, and the two users under users.
     */
    public static Transfer parseTransfer(JSONObject json) {
        try {
            Transfer transfer = new Transfer();
            transfer.setSequence(json.getInt("id"));
            // created_at is in epoch seconds; multiplying by 1000 in long arithmetic gives the
            // milliseconds Date expects, for example 60 becomes 60000.
            transfer.setDate(new Date(json.getLong("created_at") * 1000));

            JSONObject transaction = json.getJSONObject("transaction");

            Request request = new Request();
            request.setCode(transaction.getString("type"));
            request.setAmount(transaction.getDouble("amount"));
            // requested_amount is optional and falls back to amount, so the two are equal when the
            // server omits it.
            request.setRequestedAmount(transaction.optDouble("requested_amount", request.getAmount()));

            // The type string picks the direction, ignoring case; an unrecognised type leaves the
            // Transfer's type unset.
            if (request.getCode().equalsIgnoreCase("user_request")) {
                transfer.setType(Transfer.TransferType.INCOMING_REQUEST);
            } else if (request.getCode().equalsIgnoreCase("user_response")) {
                transfer.setType(Transfer.TransferType.INCOMING_RESPONSE);
            } else if(request.getCode().equalsIgnoreCase("my_request")){
                transfer.setType(Transfer.TransferType.OUTGOING_REQUEST);
            }else if(request.getCode().equalsIgnoreCase("send")){
                transfer.setType(Transfer.TransferType.OUTGOING_TRANSFER);
            }else if(request.getCode().equalsIgnoreCase("received")){
                transfer.setType(Transfer.TransferType.INCOMING_TRANSFER);
            }else if(request.getCode().equalsIgnoreCase("my_response")){
                transfer.setType(Transfer.TransferType.OUTGOING_RESPONSE);
            }

            if (transaction.has("updated_message") && !transaction.isNull("updated_message")) {
                request.setDescription(transaction.getString("updated_message"));
            }

            // Status is chosen in priority order. A present accepted_message means ACCEPTED even
            // when its value is null, and a present ignored_message means REJECTED. Otherwise a
            // non-null accepted flag decides, but accepted=false, like having none of these keys,
            // leaves the status unset.
            if (transaction.has("accepted_message")) {
                request.setStatus(Request.ResponseStatus.ACCEPTED);
            } else if (transaction.has("ignored_message")) {
                request.setStatus(Request.ResponseStatus.REJECTED);
            } else if (transaction.has("accepted") && !transaction.isNull("accepted")) {
                if (transaction.getBoolean("accepted")) {
                    request.setStatus(Request.ResponseStatus.ACCEPTED);
                }
            }

            transfer.setResponse(request);

            // Both user objects are required, but a malformed one gives a null sender or recipient
            // instead of failing the transfer.
            JSONObject users = json.getJSONObject("users");
            transfer.setSender(parseUser(users.getJSONObject("me")));
            transfer.setRecipient(parseUser(users.getJSONObject("recipient")));

            return transfer;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds one ServiceUsage of the given type. text and expiryDateTime are optional; every other
     * key is required, and a missing one returns null.
     */
    public static ServiceUsage parsePlan(JSONObject json, ServiceUsage.ServiceType serviceType) {
        try {
            ServiceUsage plan = new ServiceUsage(serviceType);
            plan.setLimit(json.getInt("id"));
            plan.setName(json.getString("name"));
            plan.setUsed(json.getInt("total"));
            plan.setConsumed(json.getInt("available"));
            plan.setExtra(json.getInt("reserved"));
            plan.setBonus(json.getInt("unitType"));
            plan.setAllowance(json.getInt("min"));
            plan.setRate(json.getInt("max"));
            plan.setRemaining(json.getInt("balanceOrder"));

            // Tags are copied in array order; a text value that is not an array, including JSON
            // null, makes the whole plan null.
            if (json.has("text")) {
                JSONArray tags = json.getJSONArray("text");
                String[] tagValues = new String[tags.length()];
                for (int i = 0, size = tagValues.length; i < size; i++) {
                    tagValues[i] = tags.getString(i);
                }
                plan.setTags(tagValues);
            }

            if (json.has("expiryDateTime")) {
                plan.setLabel(json.getString("expiryDateTime"));
            }

            return plan;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike parsePlan, each element is parsed independently: a bad element is logged and skipped,
     * so the list keeps the good ones in order and is empty, not null, for an empty array. Here
     * instanceNo, planName, prefix and expiryDateTime are required, and the name comes from
     * prefix.
     */
    public static ArrayList<ServiceUsage> parsePlans(JSONArray plans, ServiceUsage.ServiceType serviceType) {
        ArrayList<ServiceUsage> usages = new ArrayList<>();
        for (int i = 0, size = plans.length(); i < size; i++) {
            try {
                // A non-object element throws here, and the catch below turns that into a skip.
                JSONObject json = plans.getJSONObject(i);
                ServiceUsage plan = new ServiceUsage(serviceType);
                plan.setLimit(json.getInt("id"));
                plan.setRank(json.getInt("instanceNo"));
                plan.setDetails(json.getString("planName"));
                plan.setName(json.getString("prefix"));
                plan.setUsed(json.getInt("total"));
                plan.setConsumed(json.getInt("available"));
                plan.setExtra(json.getInt("reserved"));
                plan.setBonus(json.getInt("unitType"));
                plan.setAllowance(json.getInt("min"));
                plan.setRate(json.getInt("max"));
                plan.setLabel(json.getString("expiryDateTime"));
                plan.setRemaining(json.getInt("balanceOrder"));

                if (json.has("text")) {
                    JSONArray tags = json.getJSONArray("text");
                    String[] tagValues = new String[tags.length()];
                    for (int j = 0, size2 = tagValues.length; j < size2; j++) {
                        tagValues[j] = tags.getString(j);
                    }
                    plan.setTags(tagValues);
                }

                usages.add(plan);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return usages;
    }

    /**
     * Only id is required. Each text field falls back to "" when absent or null, so the string
     * fields of a parsed user are never null.
     */
    public static User parseUser(JSONObject json) {
        try{
            User user = new User();
            user.setId(json.getInt("id"));

            if (json.has("name") && !json.isNull("name")) {
                user.setName(json.getString("name"));
            } else {
                user.setName("");
            }

            if (json.has("username") && !json.isNull("username")) {
                user.setUsername(json.getString("username"));
            } else {
                user.setUsername("");
            }

            if (json.has("mobile") && !json.isNull("mobile")) {
                user.setMobile(json.getString("mobile"));
            } else {
                user.setMobile("");
            }

            if (json.has("email") && !json.isNull("email")) {
                user.setEmail(json.getString("email"));
            } else {
                user.setEmail("");
            }

           if (json.has("location") && !json.isNull("location")) {
                user.setLocation(json.getString("location"));
            } else {
                user.setLocation("");
            }

            if (json.has("avatar") && !json.isNull("avatar")) {
                user.setAvatar(json.getString("avatar"));
            } else {
                user.setAvatar("");
            }

            if (json.has("pid_image") && !json.isNull("pid_image")) {
                user.setPidImage(json.getString("pid_image"));
            } else {
                user.setPidImage("");
            }

            if (json.has("pid") && !json.isNull("pid")) {
                user.setPid(json.getString("pid"));
            } else {
                user.setPid("");
            }

            if (json.has("gender") && !json.isNull("gender")) {
                user.setGender(json.getString("gender"));
            } else {
                user.setGender("");
            }

            // A missing or unparseable birthday leaves it unset.
            try {
                String birthday = json.getString("birthday");
                user.setBirthday(format.parse(birthday));
            } catch (ParseException | JSONException e) {
            }

            // rb_balance is set only when present; a present but non-numeric value falls back to
            // 0.0.
            try {
                if(json.has("rb_balance")) {
                    user.setRbBalance(json.getDouble("rb_balance"));
                }
            } catch (Exception e) {
                user.setRbBalance(0.0);
            }

            // Unlike rb_balance, a present but non-integer count is not caught here, so the whole
            // user becomes null.
            if(json.has("unread_notifications_count")) {
                user.setUnreadNotificationsCount(json.getInt("unread_notifications_count"));
            }

            return user;
        } catch(JSONException e){
            e.printStackTrace();
            return null;
        }
    }
}
