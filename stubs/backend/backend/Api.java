// Backend stand-in for tests and for starting the app locally: NOT the real backend.
// Routing (by path only) and the handlers. Callers hold the Store's monitor.
package backend;

import backend.Store.Addon;
import backend.Store.Bundle;
import backend.Store.Chat;
import backend.Store.Merchant;
import backend.Store.Note;
import backend.Store.Offer;
import backend.Store.Tx;
import backend.Store.User;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns one parsed request into an Out: route picks a handler from the method and path, the
 * handlers read and change the Store directly, and they build their JSON bodies with the static
 * helpers below. Handlers that change a user's RB balance also hand that user to
 * Backend.pushBalance before answering.
 */
final class Api {
  /**
   * Page sizes used by page(): transfer history and notifications show 10 entries per page, and
   * chat messages show 20.
   */
  static final int PAGE = 10, CHAT_PAGE = 20;
  /**
   * Group 1 is the action and group 2 is the numeric id. route joins the method and group 1, as in
   * "POST transfer/accept", to pick the handler.
   */
  private static final Pattern ID_PATH = Pattern.compile(
      "/api/(transfer/accept|notification/read|merchants|starMerchant)/(\\d+)");
  /**
   * The single path segment between addons/ and /image is matched against each bundle's
   * systemName.
   */
  private static final Pattern ADDON_IMAGE = Pattern.compile("/api/addons/([^/]+)/image");
  private static final Pattern REF_USER = Pattern.compile("/api/referral_code/([^/]+)/user");
  /**
   * Only the numeric user id is taken from the path. A user with no uploaded avatar gets a 404.
   */
  private static final Pattern AVATAR = Pattern.compile("/avatars/(\\d+)\\.jpg");

  /**
   * A finished response: HTTP status, Content-Type header value and the raw body bytes.
   */
  record Out(int status, String type, byte[] body) {
  }

  /** One entry of a page (a lambda that may throw: Android's org.json has checked exceptions). */
  interface Item {
    /**
     * i is an index into the whole sorted list, not a position on the page, so the lambdas can
     * look the entry up directly.
     */
    JSONObject apply(int i) throws Exception;
  }

  private final Backend backend;
  /**
   * Kept as a shortcut to the Store that Backend owns, so handlers and Backend change the same
   * data.
   */
  private final Store s;

  Api(Backend backend) {
    this.backend = backend;
    this.s = backend.store;
  }

  // ---- responses

  static JSONObject o() {
    return new JSONObject();
  }

  /**
   * Uses toString, so a JSONArray works here as well as a JSONObject; locations() sends a bare
   * array this way.
   */
  static Out json(int status, Object o) {
    return new Out(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
  }

  static Out ok(JSONObject o) throws Exception {
    // Adds success true only when the key is absent, so a body that already has success false
    // keeps it. The object passed in is changed and returned.
    return json(200, o.has("success") ? o : o.put("success", true));
  }

  static Out ok(String message) throws Exception {
    return ok(o().put("message", message));
  }

  /** Error body read by every caller: success false, message, error, and errors[{id,message}]. */
  static JSONObject error(String id, String message) {
    // Android's org.json put throws the checked JSONException. Rethrowing it unchecked lets
    // error() be called where no throws clause is allowed.
    try {
      return o().put("success", false).put("message", message).put("error", message)
          .put("errors", new JSONArray().put(o().put("id", id).put("message", message)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static Out fail(int status, String id, String message) {
    return json(status, error(id, message));
  }

  /**
   * Formats in the JVM's default time zone. A new SimpleDateFormat is made on every call because
   * instances cannot be shared between threads.
   */
  static String dateTime(long ms) {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
  }

  static double round2(double v) {
    // Rounds half up to two decimals: for example 3.14159 becomes 314.159, which rounds to 314,
    // giving 3.14. Every balance is stored after passing through this.
    return Math.round(v * 100.0) / 100.0;
  }

  private static String abs(Req q, String path) {
    // A null path gives an empty string rather than JSON null, so avatar fields are always
    // strings. Other paths get the request's base URL in front.
    return path == null ? "" : q.base + path;
  }

  // ---- routing

  Out route(Req q) throws Exception {
    String m = q.method, p = q.path;
    // The first switch holds the endpoints that need no token: sign-up, sign-in, version check,
    // locations, rates and the payment pages. They are matched before the bearer token is looked
    // up.
    switch (m + " " + p) {
      case "POST /api/checkVersion": return checkVersion(q);
      case "POST /api/user/register": return register(q);
      case "POST /api/user/checkUsername": return checkUsername(q);
      case "POST /api/user/checkMobile": return checkMobile(q);
      case "POST /api/user/addToPrepaid": return addToPrepaid(q);
      case "POST /api/user/confirmPrepaid": return confirmPrepaid(q);
      case "POST /api/user/login": return login(q);
      case "POST /api/user/verify": return verify(q);
      case "GET /api/locations": return locations();
      case "GET /api/rates": return rates();
      // The payment pages accept both GET and POST and are rendered by Pages from the same Store.
      case "POST /ocs/mobile_pay.aspx": case "GET /ocs/mobile_pay.aspx": return Pages.mobilePay(q, s);
      case "POST /ocs/service_reload_payment_response.aspx":
      case "GET /ocs/service_reload_payment_response.aspx": return Pages.paymentResponse(q, s);
      default: break;
    }
    Matcher mt;
    // Serves any png path under /images/, with no sign-in. The merchant, offer, add-on and support
    // image URLs built below all point here.
    if (m.equals("GET") && p.startsWith("/images/") && p.endsWith(".png")) {
      return new Out(200, "image/png", Pages.png(p));
    }
    if (m.equals("GET") && (mt = AVATAR.matcher(p)).matches()) {
      User u = s.users.get(Integer.parseInt(mt.group(1)));
      if (u == null || u.avatar == null) return fail(404, "not_found", "No such avatar");
      return new Out(200, u.avatarType, u.avatar);
    }
    // This path starts with /api/ but is matched before the token check, so anyone can look up a
    // referral code.
    if (m.equals("GET") && (mt = REF_USER.matcher(p)).matches()) return referralUser(q, mt.group(1));
    if (!p.startsWith("/api/")) return fail(404, "not_found", "Not found: " + p);

    // The bearer token is mapped to a user id and then to a user. A missing token, an unknown
    // token or a token whose user is gone all end in the same 401.
    Integer uid = q.bearer == null ? null : s.tokens.get(q.bearer);
    User u = uid == null ? null : s.users.get(uid);
    // This body holds only an "error" key, not the full shape that error() builds.
    if (u == null) return json(401, o().put("error", "Unauthenticated."));

    switch (m + " " + p) {
      // The user's own view appears twice: once at the top level and once again under "data".
      case "GET /api/user": return ok(self(u, q).put("data", self(u, q)));
      case "POST /api/user": return updateUser(q, u);
      case "GET /api/user/referral_code": return referralCode(u);
      case "GET /api/usages": return ok(o().put("data", usage(u)));
      case "GET /api/wallet": return ok(o().put("user", self(u, q)).put("usage", usage(u)));
      // The build and take-back endpoints share one handler; the sign 1 or -1 decides the
      // direction.
      case "POST /api/wallet/build": return build(q, u, 1);
      case "POST /api/wallet/take": return build(q, u, -1);
      case "GET /api/user/addons": return addons(u);
      case "POST /api/user/addons/purchase": return purchase(q, u);
      // A fixed promotion text that is the same for every user.
      case "GET /api/checkpromo":
        return ok(o().put("data", o().put("message", "Double data on Social Media bundles this week!")));
      case "POST /api/checkTopupLimit": return topupLimit(q);
      case "POST /api/bmlTopup": return bmlTopup(q, u);
      case "POST /api/friends": return friends(q, u);
      case "POST /api/transfer/send": return send(q, u);
      case "POST /api/transfer/request": return request(q, u);
      case "POST /api/transfer/recharge": return recharge(q, u);
      case "GET /api/transfer/history": return history(q, u);
      case "GET /api/referrals/users": return referrals(q, u);
      case "GET /api/referrals/leaderboard": return leaderboard(q, u, false);
      case "GET /api/referrals/leaderboard/myrank": return leaderboard(q, u, true);
      case "GET /api/notifications": return notifications(q, u);
      case "GET /api/merchants": return merchants(q, u);
      case "GET /api/chat/messages": return chat(q, u);
      case "POST /api/chat/messages": return postChat(q, u);
      default: break;
    }
    // Checked only after the exact-path switch. A known action with the wrong method falls through
    // to the final 404.
    if ((mt = ID_PATH.matcher(p)).matches()) {
      int id = Integer.parseInt(mt.group(2));
      switch (m + " " + mt.group(1)) {
        case "POST transfer/accept": return accept(q, u, id);
        case "POST notification/read": return readNotification(u, id);
        case "GET merchants": return merchant(q, u, id);
        case "POST starMerchant": return star(u, id);
        default: break;
      }
    }
    // Returns a JSON object holding the image URL, not the image itself. The URL points under
    // /images/, which the png branch above serves.
    if (m.equals("GET") && (mt = ADDON_IMAGE.matcher(p)).matches()) {
      for (Bundle b : s.bundles) {
        if (b.systemName().equals(mt.group(1))) {
          return ok(o().put("data", o().put("image", abs(q, "/images/addon-" + b.systemName() + ".png"))));
        }
      }
      return fail(404, "not_found", "Unknown add-on");
    }
    return fail(404, "not_found", "Not found: " + m + " " + p);
  }

  // ---- users and sign-in

  /** The keys ModelParser.parseUser reads. The user's own view adds balance and counts. */
  JSONObject userJson(User u, Req q) throws Exception {
    // pid_image is always sent empty. avatar goes through abs, so it is "" when the user has no
    // avatar.
    return o().put("id", u.id).put("name", u.name).put("username", u.username)
        .put("mobile", u.mobile).put("email", u.email).put("location", u.location)
        .put("avatar", abs(q, u.avatarPath)).put("pid_image", "").put("pid", u.pid)
        .put("gender", u.gender).put("birthday", u.birthday);
  }

  JSONObject self(User u, Req q) throws Exception {
    // The unread count is worked out by the Store at each call, from the notes the user has not
    // marked read.
    JSONObject o = userJson(u, q).put("rb_balance", u.balance).put("unread_notifications_count", s.unread(u));
    // The referral_code key appears only after the code has been created by a call to GET
    // /api/user/referral_code.
    return u.referralCode == null ? o : o.put("referral_code", u.referralCode);
  }

  static int compareVersions(String a, String b) {
    // Splits on runs of non-digits. Example: "1.10" gives [1,10] and "1.9" gives [1,9]; 10 is more
    // than 9, so the result is 1. A leading letter, as in "v1.2", gives an empty first element.
    String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      // A missing or empty element counts as 0, so "1.2" and "1.2.0" compare equal.
      long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
      long r = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
      if (p != r) return p < r ? -1 : 1;
    }
    return 0;
  }

  private Out checkVersion(Req q) throws Exception {
    String v = q.str("current_version");
    // q.str gives an empty string when the field is missing, so a missing and a blank version are
    // rejected alike.
    if (v.isEmpty()) return fail(422, "current_version", "current_version is required");
    // Both flags are sent as 1 or 0. The client is told to update when its version is below the
    // current one, and must update when it is below the minimum.
    JSONObject d = o()
        .put("update_available", compareVersions(v, Backend.currentVersion) < 0 ? 1 : 0)
        .put("update_required", compareVersions(v, Backend.minimumVersion) < 0 ? 1 : 0)
        .put("current_version", Backend.currentVersion).put("minimum_version", Backend.minimumVersion);
    return ok(o().put("data", d));
  }

  private String mobileProblem(String mobile) {
    // Counts only the digits, so "+960 777-1234" passes with 10 digits. It also rejects a number
    // that is already registered.
    if (Store.digits(mobile).length() < 7) return "Enter a valid mobile number";
    if (s.byMobile(mobile) != null) return "This mobile number is already registered";
    return null;
  }

  private String usernameProblem(String username) {
    if (username.isEmpty()) return "Username is required";
    // Only ASCII letters and digits are allowed. The check against existing usernames is done by
    // Store.byUsername.
    if (!username.matches("[A-Za-z0-9]+")) return "Usernames may only contain letters and digits";
    if (s.byUsername(username) != null) return "The username " + username + " is already taken";
    return null;
  }

  private Out checkUsername(Req q) throws Exception {
    String problem = usernameProblem(q.str("username"));
    // A problem is reported with HTTP 200 and success false, not 422, so callers have to read the
    // body.
    return problem == null ? ok("Username is available") : json(200, error("username", problem));
  }

  /** Mobiles starting with 7 are of the prepaid kind until moved with addToPrepaid/confirmPrepaid. */
  private Out checkMobile(Req q) throws Exception {
    String mobile = q.str("mobile"), d = Store.digits(mobile), problem = mobileProblem(mobile);
    if (problem != null) return json(200, error("mobile", problem));
    // A number that is free is marked prepaid when its digits start with 7, until confirmPrepaid
    // adds it to prepaidConfirmed.
    return ok(o().put("is_prepaid", d.startsWith("7") && !s.prepaidConfirmed.contains(d)).put("message", "Mobile number is available"));
  }

  private Out addToPrepaid(Req q) throws Exception {
    String mobile = q.str("mobile"), problem = mobileProblem(mobile);
    if (problem != null) return fail(422, "mobile", problem);
    // The code is sent only when the number is valid and not yet registered.
    s.sendSmsCode(mobile);
    return ok("A confirmation code was sent to " + mobile);
  }

  private Out confirmPrepaid(Req q) throws Exception {
    String mobile = q.str("mobile"), code = q.str("code");
    String expected = s.smsCodes.get(Store.digits(mobile));
    // A missing code and a wrong code get the same answer. The code is removed only on success, so
    // a wrong guess leaves it usable.
    if (expected == null || !expected.equals(code)) return fail(422, "invalid_code", "The confirmation code is incorrect.");
    s.smsCodes.remove(Store.digits(mobile));
    // Once confirmed, checkMobile stops calling the number prepaid, and a referred sign-up from it
    // is typed MIGRATED.
    s.prepaidConfirmed.add(Store.digits(mobile));
    return ok("Your number " + mobile + " has been moved to the prepaid plan.");
  }

  private Out register(Req q) throws Exception {
    // Every failed check adds an {id,message} entry, so the client sees all problems at once
    // rather than only the first.
    JSONArray e = new JSONArray();
    String name = q.str("name"), username = q.str("username"), mobile = q.str("mobile");
    // Gender is lower-cased first, so "Male" is accepted.
    String pid = q.str("pid"), gender = q.str("gender").toLowerCase(), birthday = q.str("birthday");
    String email = q.str("email"), ref = q.str("referral_code");
    String problem;
    if (name.isEmpty()) err(e, "name", "Name is required");
    if ((problem = usernameProblem(username)) != null) err(e, "username", problem);
    if ((problem = mobileProblem(mobile)) != null) err(e, "mobile", problem);
    if (pid.isEmpty()) err(e, "pid", "ID number is required");
    if (!gender.equals("male") && !gender.equals("female")) err(e, "gender", "Gender must be male or female");
    try {
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
      // Non-lenient parsing rejects dates that do not exist, such as 2023-02-30. A date that is
      // not before now is sent into the same catch, giving one message for both cases.
      f.setLenient(false);
      if (!f.parse(birthday).before(new Date())) throw new IllegalArgumentException();
    } catch (Exception x) {
      err(e, "birthday", "Birthday must be a past date (yyyy-MM-dd)");
    }
    // Email is optional. When it is given it needs exactly one @ and a dot after it, with no
    // spaces.
    if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) err(e, "email", "Email is not valid");
    User referrer = ref.isEmpty() ? null : s.byReferralCode(ref);
    // A referral code that is given but unknown is an error; an empty one is simply skipped.
    if (!ref.isEmpty() && referrer == null) err(e, "referral_code", "Referral code is not valid");
    // The top-level message is taken from the first error, and the errors list from error() is
    // replaced with the full list.
    if (e.length() > 0) return json(422, error("validation", e.getJSONObject(0).getString("message")).put("errors", e));
    User u = s.addUser(name, username, mobile, gender, birthday, 50);
    u.pid = pid; u.email = email; u.location = q.str("location");
    if (referrer != null) {
      u.referredBy = referrer.id;
      // The referral type is MIGRATED when the number went through confirmPrepaid, and PORTED
      // otherwise.
      u.referralType = s.prepaidConfirmed.contains(Store.digits(mobile)) ? "MIGRATED" : "PORTED";
    }
    byte[] avatar = q.files.get("avatar");
    // The avatar is optional. An empty upload is ignored.
    if (avatar != null && avatar.length > 0) setAvatar(u, avatar, q.fileTypes.get("avatar"));
    // Registration does not return a token. The client has to finish with verify, using the code
    // sent here.
    s.sendSmsCode(mobile);
    return ok(o().put("message", "Registered. Enter the code sent to " + mobile).put("user", userJson(u, q)));
  }

  private static void err(JSONArray e, String id, String message) throws Exception {
    e.put(o().put("id", id).put("message", message));
  }

  private void setAvatar(User u, byte[] bytes, String type) {
    u.avatar = bytes;
    // A missing content type, or one that is not image/..., is stored as image/jpeg.
    u.avatarType = type == null || !type.startsWith("image/") ? "image/jpeg" : type;
    u.avatarVersion++;
    // The ?v= counter changes the avatar URL on every upload. The AVATAR pattern matches only the
    // "/avatars/<id>.jpg" part.
    u.avatarPath = "/avatars/" + u.id + ".jpg?v=" + u.avatarVersion;
  }

  private Out login(Req q) throws Exception {
    String mobile = q.str("mobile");
    // The same seven-digit check as registration, but it runs before the lookup, so a short number
    // never reaches byMobile.
    if (Store.digits(mobile).length() < 7) return fail(422, "mobile", "Enter a valid mobile number");
    User u = s.byMobile(mobile);
    if (u == null) return fail(404, "unknown_mobile", "No account is registered with " + mobile);
    // The code goes to the stored mobile, not to the text that was typed, which may be formatted
    // differently.
    s.sendSmsCode(u.mobile);
    return ok("A verification code was sent to " + u.mobile);
  }

  private Out verify(Req q) throws Exception {
    // Only checks that client_id and client_secret are both present; their values are not compared
    // with anything.
    if (q.str("client_id").isEmpty() || q.str("client_secret").isEmpty()) return fail(401, "invalid_client", "Client authentication failed");
    User u = s.byMobile(q.str("mobile"));
    if (u == null) return fail(404, "unknown_mobile", "No account is registered with " + q.str("mobile"));
    // Codes are keyed by the digits of the mobile, so "777 1234" and "7771234" share one code. A
    // used code is removed, so it works only once.
    String expected = s.smsCodes.get(Store.digits(u.mobile));
    if (expected == null || !expected.equals(q.str("code"))) return fail(422, "invalid_code", "The verification code is incorrect.");
    s.smsCodes.remove(Store.digits(u.mobile));
    // expires_in is 31536000 seconds, which is 365 days. The token comes from Store.newToken and
    // is what route later looks up.
    return json(200, o().put("token_type", "Bearer").put("expires_in", 31536000).put("access_token", s.newToken(u)));
  }

  private Out updateUser(Req q, User u) throws Exception {
    byte[] avatar = q.files.get("avatar");
    // Rejects a request that has neither an avatar nor any form field.
    if ((avatar == null || avatar.length == 0) && q.form.isEmpty()) return fail(422, "avatar", "Nothing to update");
    if (avatar != null && avatar.length > 0) setAvatar(u, avatar, q.fileTypes.get("avatar"));
    // An empty name is ignored. Email and location, in contrast, are set whenever the field is
    // sent, even when empty, so those two can be cleared.
    if (!q.str("name").isEmpty()) u.name = q.str("name");
    if (q.has("email")) u.email = q.str("email");
    if (q.has("location")) u.location = q.str("location");
    return ok(o().put("message", "Profile updated").put("avatar", abs(q, u.avatarPath)).put("data", self(u, q)));
  }

  private Out referralCode(User u) throws Exception {
    // Created on first request and then kept. Example: username "ali" with id 7 gives "ALI107".
    if (u.referralCode == null) u.referralCode = u.username.toUpperCase() + (100 + u.id);
    return ok(o().put("referral_code", u.referralCode));
  }

  private Out referralUser(Req q, String code) throws Exception {
    User r = s.byReferralCode(code);
    // An unknown code is answered with HTTP 200 and success false, in the same way as
    // checkUsername.
    if (r == null) return json(200, error("referral_code", "Referral code is not valid"));
    return ok(o().put("user", o().put("user_name", r.name).put("profile_pic", abs(q, r.avatarPath))));
  }

  private Out locations() throws Exception {
    JSONArray a = new JSONArray();
    for (String[] l : s.locations) {
      // Each Store location row is id, atoll name, island name. The id is kept as a string in the
      // Store and turned into a number here.
      a.put(o().put("id", Integer.parseInt(l[0])).put("atoll_name", l[1]).put("island_name", l[2]));
    }
    // A bare JSON array with no success wrapper.
    return json(200, a);
  }

  private Out rates() throws Exception {
    return ok(o().put("mb", Store.RATE_MB).put("sms", Store.RATE_SMS).put("min", Store.RATE_MIN).put("mvr", Store.MVR_PER_RB));
  }

  // ---- usage, build and take back

  private static String expiry(long ms) {
    // The Z pattern writes the zone offset, such as +0500, unlike dateTime, which writes no zone.
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(ms));
  }

  /**
   * Units follow unitType: 1 is data in KB, 2 is voice in seconds and 3 is SMS count. reserved and
   * min are always 0, and max is the total.
   */
  private static JSONObject plan(int id, String name, long total, long avail, int unitType, int order, String text) throws Exception {
    return o().put("id", id).put("name", name).put("total", total).put("available", avail)
        .put("reserved", 0).put("unitType", unitType).put("min", 0).put("max", total)
        .put("balanceOrder", order).put("text", new JSONArray().put(text));
  }

  JSONObject usage(User u) throws Exception {
    // Plan expiries are a rolling 30 days from this call, not the end of a calendar month. Bonus
    // data gets 7 days.
    long now = System.currentTimeMillis(), monthEnd = now + 30L * 86400000;
    // Reading usage also deletes expired add-ons from the user for good, so this GET changes
    // state.
    u.addons.removeIf(a -> a.expires < now);
    JSONArray addons = new JSONArray();
    for (Addon a : u.addons) {
      addons.put(o().put("id", a.id).put("instanceNo", a.instanceNo).put("planName", a.planName)
          .put("prefix", a.prefix).put("total", a.totalKb).put("available", a.availKb).put("reserved", 0)
          .put("unitType", 1).put("min", 0).put("max", a.totalKb).put("balanceOrder", 4)
          .put("expiryDateTime", expiry(a.expires)).put("text", new JSONArray()));
    }
    // The voice, data and sms totals only move through build, so "Data left this month" is
    // whatever has been built minus what has been taken back.
    return o()
        .put("voice", plan(1, "Voice", u.voiceTotal, u.voiceAvail, 2, 2, "Local calls").put("expiryDateTime", expiry(monthEnd)))
        .put("data", plan(2, "Data", u.dataTotal, u.dataAvail, 1, 1, "Local data").put("expiryDateTime", expiry(monthEnd)))
        .put("sms", plan(3, "SMS", u.smsTotal, u.smsAvail, 3, 3, "Local SMS").put("expiryDateTime", expiry(monthEnd)))
        .put("bonus_data", plan(4, "Bonus data", u.bonusTotal, u.bonusAvail, 1, 5, "Bonus data").put("expiryDateTime", expiry(now + 7L * 86400000)))
        .put("addons", addons)
        .put("static_text", "Build your own bundle from your RB balance")
        .put("text", o().put("data", "Data left this month").put("sms", "SMS left this month")
            .put("voice", "Minutes left this month"));
  }

  /** sign 1 = build (pay for more allowance), -1 = take back (return allowance for RB). */
  private Out build(Req q, User u, int sign) throws Exception {
    double mb = q.num("data", 0), sms = q.num("sms", 0), min = q.num("voice", 0);
    // Written as a negated test so that NaN amounts fail as well, since every comparison with NaN
    // is false.
    if (!(mb >= 0 && sms >= 0 && min >= 0)) return fail(422, "invalid_amount", "Amounts must be zero or more");
    // All three amounts being zero is rejected.
    if (mb + sms + min == 0) return fail(422, "invalid_amount", "Choose some data, minutes or SMS");
    // Turns the amounts into stored units. Example: data 1.5 MB gives 1536 KB, voice 2.5 minutes
    // gives 150 seconds, and sms 3 gives 3.
    long kb = Math.round(mb * 1024), secs = Math.round(min * 60), count = Math.round(sms);
    // Priced at the current rates in both directions, so taking back refunds what building the
    // same amounts would cost now.
    double cost = round2(mb * Store.RATE_MB + sms * Store.RATE_SMS + min * Store.RATE_MIN);
    // The 1e-9 margin lets a cost equal to the balance through despite floating-point error.
    if (sign > 0 && cost > u.balance + 1e-9) {
      return fail(422, "insufficient_balance", "Your balance of " + u.balance + " RB is not enough for " + cost + " RB");
    }
    // Take back is limited by what is still available in each kind, not by the totals.
    if (sign < 0 && (kb > u.dataAvail || secs > u.voiceAvail || count > u.smsAvail)) {
      return fail(422, "insufficient_allowance", "You can only take back what is still available");
    }
    // Total and available move together, so the amount already used up stays the same.
    u.dataTotal += sign * kb; u.dataAvail += sign * kb;
    u.voiceTotal += sign * secs; u.voiceAvail += sign * secs;
    u.smsTotal += sign * count; u.smsAvail += sign * count;
    // With sign -1 this adds the cost, refunding RB for the allowance given back.
    u.balance = round2(u.balance - sign * cost);
    backend.pushBalance(u);
    return ok(o().put("message", (sign > 0 ? "Built for " : "Took back for ") + cost + " RB")
        .put("amount", cost).put("rb_balance", u.balance).put("user", self(u, q)));
  }

  // ---- add-ons

  private Out addons(User u) throws Exception {
    JSONArray groups = new JSONArray();
    List<String> seen = new ArrayList<>();
    for (Bundle b : s.bundles) {
      // Groups follow the order in which each category first appears in s.bundles. Each group then
      // lists every bundle of that category in Store order.
      if (seen.contains(b.category())) continue;
      seen.add(b.category());
      JSONArray list = new JSONArray();
      for (Bundle c : s.bundles) {
        if (!c.category().equals(b.category())) continue;
        // purchasePrice is the bundle's MVR price. fundAvailable compares the balance with that
        // price turned into RB.
        list.put(o().put("bundleId", c.id()).put("purchasePrice", c.price())
            .put("grantAmount", String.valueOf(c.bytes())).put("expiresIn", c.expiresInHours())
            .put("bundleName", c.name()).put("bundleType", c.categoryType())
            .put("fundAvailable", u.balance >= c.price() / Store.MVR_PER_RB).put("bundleSystemName", c.systemName()));
      }
      groups.put(o().put("categoryName", b.category()).put("categoryType", b.categoryType()).put("bundles", list));
    }
    return ok(o().put("data", o().put("bundleGroup", groups)));
  }

  private Out purchase(Req q, User u) throws Exception {
    String name = q.str("bundle_system_name"), type = q.str("category_type");
    Bundle b = null;
    for (Bundle c : s.bundles) {
      // Keeps the last match. An empty category_type matches a bundle of any type.
      if (c.systemName().equals(name) && (type.isEmpty() || type.equals(String.valueOf(c.categoryType())))) b = c;
    }
    if (b == null) return fail(404, "unknown_bundle", "Unknown add-on " + name);
    // Bundle prices are in MVR, so they are divided by MVR_PER_RB to get RB and then rounded
    // before being charged.
    double price = round2(b.price() / Store.MVR_PER_RB);
    if (price > u.balance + 1e-9) return fail(422, "insufficient_balance", "Not enough RB for " + b.name());
    u.balance = round2(u.balance - price);
    Addon a = new Addon();
    // Add-on ids come from one counter shared by all users.
    a.id = s.nextAddon++;
    a.instanceNo = b.categoryType();
    a.planName = b.category(); a.prefix = b.name();
    // Bundle bytes become KB by integer division, so a remainder of less than 1024 bytes is
    // dropped.
    a.totalKb = a.availKb = b.bytes() / 1024;
    // Expiry counts from the moment of purchase. usage() removes the add-on once this time is
    // past.
    a.expires = System.currentTimeMillis() + b.expiresInHours() * 3600_000L;
    u.addons.add(a);
    backend.pushBalance(u);
    return ok(o().put("message", b.name() + " is active").put("rb_balance", u.balance));
  }

  // ---- money in

  private Out topupLimit(Req q) throws Exception {
    double amount = q.num("amount", Double.NaN);
    // A missing amount becomes NaN, and the negated test rejects it along with zero and negative
    // values. All three limit errors are sent with HTTP 200.
    if (!(amount > 0)) return json(200, error("amount", "Enter a valid amount"));
    if (amount < Store.TOPUP_MIN) return json(200, error("amount", "The minimum top up is " + (int) Store.TOPUP_MIN + " MVR"));
    if (amount > Store.TOPUP_MAX) return json(200, error("amount", "The maximum top up is " + (int) Store.TOPUP_MAX + " MVR"));
    return ok("Amount is within the limit");
  }

  private Out bmlTopup(Req q, User u) throws Exception {
    String invoice = q.str("invoice_no");
    // Only an explicit true status credits anything; false or a missing status gives credited
    // false.
    if (!Boolean.TRUE.equals(q.bool("status"))) {
      return ok(o().put("credited", false).put("message", "Payment was not successful; nothing was credited"));
    }
    // An invoice is credited at most once. A repeat is answered as success with credited false,
    // not as an error.
    if (invoice.isEmpty() || s.creditedInvoices.contains(invoice)) {
      return ok(o().put("credited", false).put("message", "Invoice already credited or missing"));
    }
    double amount;
    try {
      // Strips everything but digits and dots, so "MVR 1,250.00" becomes 1250. An empty result
      // also throws NumberFormatException.
      amount = Double.parseDouble(q.str("amount").replaceAll("[^0-9.]", ""));
    } catch (NumberFormatException e) {
      return fail(422, "amount", "Amount is not valid");
    }
    // The invoice is recorded only after the amount parses, so a bad amount can be retried with
    // the same invoice.
    s.creditedInvoices.add(invoice);
    u.balance = round2(u.balance + amount / Store.MVR_PER_RB);
    backend.pushBalance(u);
    return ok(o().put("credited", true).put("rb_balance", u.balance).put("message", "Top up credited"));
  }

  private Out recharge(Req q, User u) throws Exception {
    // Spaces and dashes are dropped and letters upper-cased: "abcd-efgh ijkl-mnop" becomes
    // "ABCDEFGHIJKLMNOP", which has the required 16 characters.
    String code = q.str("code").replaceAll("[\\s-]", "").toUpperCase();
    if (code.length() != 16) return fail(422, "invalid_code", "A voucher code has 16 characters");
    // The used check comes before the lookup, so a voucher that has been spent reports used_code.
    if (s.usedVouchers.contains(code)) return fail(422, "used_code", "This voucher has already been used");
    Double value = s.vouchers.get(code);
    if (value == null) return fail(422, "invalid_code", "This voucher code is not valid");
    s.usedVouchers.add(code);
    u.balance = round2(u.balance + value);
    backend.pushBalance(u);
    return ok(o().put("message", value + " RB added to your wallet").put("amount", value).put("rb_balance", u.balance));
  }

  // ---- friends and transfers

  private Out friends(Req q, User u) throws Exception {
    // Each other user whose mobile matches any of the submitted numbers is listed once, in s.users
    // order. The caller is always left out.
    JSONArray numbers = q.arr("numbers"), data = new JSONArray();
    for (User f : s.users.values()) {
      if (f.id == u.id) continue;
      for (int i = 0; i < numbers.length(); i++) {
        if (Store.sameMobile(f.mobile, String.valueOf(numbers.opt(i)))) {
          data.put(o().put("id", f.id).put("name", f.name).put("username", f.username)
              .put("avatar", abs(q, f.avatarPath)).put("mobile", f.mobile));
          // Stops at the first matching number, so a friend is not added twice.
          break;
        }
      }
    }
    return ok(o().put("data", data));
  }

  /** A transfer party: by username, else by mobile, else by exact full name (case-insensitive). */
  private User party(String who) {
    // An empty name never matches. Otherwise the name is tried as a username, then a mobile, then
    // a full name.
    if (who.isEmpty()) return null;
    User f = s.byUsername(who);
    if (f == null) f = s.byMobile(who);
    // The f == null test means the first user with that name in s.users order wins.
    for (User x : s.users.values()) if (f == null && x.name.equalsIgnoreCase(who)) f = x;
    return f;
  }

  private Out send(Req q, User u) throws Exception {
    double rb = q.num("rb", 0);
    User to = party(q.str("receiver"));
    if (to == null) return fail(404, "unknown_receiver", "No user " + q.str("receiver"));
    // The receiver is looked up before the amount is checked, so an unknown receiver is reported
    // even when the amount is bad.
    if (to.id == u.id) return fail(422, "self", "You cannot send RB to yourself");
    if (!(rb > 0)) return fail(422, "invalid_amount", "Enter an amount above zero");
    if (rb > u.balance + 1e-9) return fail(422, "insufficient_balance", "Not enough RB");
    u.balance = round2(u.balance - rb);
    to.balance = round2(to.balance + rb);
    // Times are stored in seconds. One send Tx goes from sender to receiver, and both users are
    // pushed.
    s.addTx("send", u.id, to.id, rb, System.currentTimeMillis() / 1000, null);
    backend.pushBalance(u);
    backend.pushBalance(to);
    return ok(o().put("message", "Sent " + rb + " RB to " + to.name).put("rb_balance", u.balance));
  }

  private Out request(Req q, User u) throws Exception {
    double rb = q.num("rb", 0);
    User from = party(q.str("from"));
    if (from == null) return fail(404, "unknown_user", "No user " + q.str("from"));
    if (from.id == u.id) return fail(422, "self", "You cannot request RB from yourself");
    if (!(rb > 0)) return fail(422, "invalid_amount", "Enter an amount above zero");
    // A request Tx has the requester as from and the asked user as to. Nothing moves until accept.
    s.addTx("request", u.id, from.id, rb, System.currentTimeMillis() / 1000, null);
    return ok("Requested " + rb + " RB from " + from.name);
  }

  private Out accept(Req q, User u, int id) throws Exception {
    Tx r = null;
    for (Tx t : s.txs) if (t.id == id) r = t;
    // Only the user who was asked can answer, and the id has to belong to a request, not to a send
    // or a response.
    if (r == null || !r.kind.equals("request") || r.to != u.id) return fail(404, "not_found", "No such request");
    // accepted stays null until the request is answered, so it can be answered only once.
    if (r.accepted != null) return fail(422, "answered", "This request was already answered");
    Boolean accept = q.bool("accept");
    // q.bool gives null for a missing or unreadable value, and that is rejected instead of being
    // read as false.
    if (accept == null) return fail(422, "accept", "accept must be true or false");
    User requester = s.users.get(r.from);
    // On accept, the payer may send a different amount in "rb"; without it, the requested amount
    // is paid. On ignore, the requested amount is recorded.
    double rb = accept ? q.num("rb", r.amount) : r.amount;
    if (accept && !(rb > 0)) return fail(422, "invalid_amount", "Enter an amount above zero");
    if (accept && rb > u.balance + 1e-9) return fail(422, "insufficient_balance", "Not enough RB");
    // The request is marked before the response Tx is added, and the balances move only on accept.
    r.accepted = accept;
    r.paid = rb;
    // The response Tx goes from the payer to the requester and keeps the original requested amount
    // next to the amount paid.
    Tx resp = s.addTx("response", u.id, r.from, rb, System.currentTimeMillis() / 1000, accept);
    resp.requested = r.amount;
    if (accept) {
      u.balance = round2(u.balance - rb);
      requester.balance = round2(requester.balance + rb);
      backend.pushBalance(u);
      backend.pushBalance(requester);
    }
    return ok(accept ? "Sent " + rb + " RB to " + requester.name : "Request ignored");
  }

  private JSONObject txJson(Tx t, User me, Req q) throws Exception {
    // The direction is judged from the viewer's side: as sender, "send" reads as send; as
    // receiver, it reads as received.
    boolean mine = t.from == me.id;
    User other = s.users.get(mine ? t.to : t.from);
    String type;
    switch (t.kind) {
      case "send": type = mine ? "send" : "received"; break;
      case "request": type = mine ? "my_request" : "user_request"; break;
      // Every other kind is treated as a response.
      default: type = mine ? "my_response" : "user_response"; break;
    }
    // requested_amount is set only on responses, so on send and request entries it holds Tx's
    // default value.
    JSONObject tr = o().put("type", type).put("amount", t.amount).put("requested_amount", t.requested);
    if (t.accepted != null) {
      tr.put("accepted", t.accepted.booleanValue());
      if (t.accepted) tr.put("accepted_message", "Accepted").put("updated_message", "Paid " + t.paid + " RB");
      else tr.put("ignored_message", "Ignored").put("updated_message", "Request ignored");
    }
    return o().put("id", t.id).put("created_at", t.created).put("transaction", tr)
        .put("users", o().put("me", userJson(me, q)).put("recipient", userJson(other, q)));
  }

  private Out history(Req q, User u) throws Exception {
    List<Tx> mine = new ArrayList<>();
    for (Tx t : s.txs) {
      // An ignored response is hidden from its requester; the user who ignored it still sees it.
      boolean ignoredToMe = t.kind.equals("response") && Boolean.FALSE.equals(t.accepted) && t.to == u.id;
      if ((t.from == u.id || t.to == u.id) && !ignoredToMe) mine.add(t);
    }
    // Newest first. Entries with the same second are ordered by higher id first, so later ones
    // come first.
    mine.sort(Comparator.comparingLong((Tx t) -> -t.created).thenComparingInt(t -> -t.id));
    return page(q, "/api/transfer/history", mine.size(), PAGE, i -> txJson(mine.get(i), u, q));
  }

  private Out page(Req q, String path, int total, int size, Item item) throws Exception {
    // The last page is the total divided by size, rounded up, and never less than 1. Example: 23
    // entries with size 10 give 3 pages, and page 3 holds indexes 20 to 22.
    int page = q.page(), last = Math.max(1, (total + size - 1) / size);
    JSONArray data = new JSONArray();
    // A page past the end gives an empty data array, because the start index is already at or
    // beyond total.
    for (int i = (page - 1) * size; i < Math.min(total, page * size); i++) data.put(item.apply(i));
    // next_page_url is JSON null on the last page and on any page past it.
    Object next = page < last ? q.base + path + "?page=" + (page + 1) : JSONObject.NULL;
    return ok(o().put("data", data).put("current_page", page).put("next_page_url", next));
  }

  // ---- referrals

  private int referralCount(User u) {
    int n = 0;
    // Counts users whose referredBy is this id. Integer.equals copes with a referredBy that is
    // null.
    for (User x : s.users.values()) if (Integer.valueOf(u.id).equals(x.referredBy)) n++;
    return n;
  }

  private Out referrals(Req q, User u) throws Exception {
    JSONArray a = new JSONArray();
    for (User x : s.users.values()) {
      if (!Integer.valueOf(u.id).equals(x.referredBy)) continue;
      a.put(o().put("id", x.id).put("referral_type", x.referralType)
          .put("referees", o().put("name", x.name).put("avatar", abs(q, x.avatarPath))));
    }
    return ok(o().put("referrals", a));
  }

  private Out leaderboard(Req q, User u, boolean mine) throws Exception {
    List<User> all = new ArrayList<>(s.users.values());
    // Most referrals first, ties by lower id. The counts are worked out again during every
    // comparison.
    all.sort(Comparator.comparingInt((User x) -> -referralCount(x)).thenComparingInt(x -> x.id));
    if (mine) {
      // The rank is the user's place in the full sorted list, so it exists even when the user is
      // outside the top 10.
      return ok(o().put("data", o().put("id", u.id).put("name", u.name)
          .put("avatar", abs(q, u.avatarPath)).put("referral_count", referralCount(u))
          .put("rank", all.indexOf(u) + 1)));
    }
    JSONArray a = new JSONArray();
    // The top 10 at most. Note the key here is referrals_count, while myrank sends referral_count.
    for (User x : all.subList(0, Math.min(10, all.size()))) {
      a.put(o().put("id", x.id).put("name", x.name).put("avatar", abs(q, x.avatarPath))
          .put("referrals_count", referralCount(x)));
    }
    return ok(o().put("data", a));
  }

  // ---- notifications and merchants

  private Out notifications(Req q, User u) throws Exception {
    // Notes are shared by all users, newest first. Only the read flags are kept per user.
    List<Note> list = new ArrayList<>(s.notes);
    list.sort(Comparator.comparingLong((Note n) -> -n.created));
    return page(q, "/api/notifications", list.size(), PAGE, i -> {
      Note n = list.get(i);
      return o().put("id", n.id).put("created_at", dateTime(n.created)).put("type", "offers")
          .put("read", u.readNotifications.contains(n.id))
          .put("offer", o().put("description", n.text).put("url", n.url == null ? JSONObject.NULL : abs(q, n.url)));
    });
  }

  private Out readNotification(User u, int id) throws Exception {
    for (Note n : s.notes) {
      if (n.id == id) {
        // Marking a note twice is harmless; the answer always carries the count after the change.
        u.readNotifications.add(id);
        return ok(o().put("unread_notifications_count", s.unread(u)));
      }
    }
    return fail(404, "not_found", "No such notification");
  }

  private JSONObject merchantJson(Merchant m, User u, Req q) throws Exception {
    return o().put("id", m.id()).put("name", m.name()).put("image", abs(q, "/images/merchant-" + m.id() + ".png"))
        .put("thumbnail", abs(q, "/images/merchant-" + m.id() + "-thumb.png")).put("description", m.description())
        .put("offersCount", m.offers().size()).put("is_favourite", u.favourites.contains(m.id()));
  }

  private Out merchants(Req q, User u) throws Exception {
    JSONArray a = new JSONArray();
    // Listed in the iteration order of s.merchants. is_favourite is given per user.
    for (Merchant m : s.merchants.values()) a.put(merchantJson(m, u, q));
    return ok(o().put("data", a));
  }

  private Out merchant(Req q, User u, int id) throws Exception {
    Merchant m = s.merchants.get(id);
    if (m == null) return fail(404, "not_found", "No such merchant");
    JSONArray offers = new JSONArray();
    for (Offer o : m.offers()) {
      offers.put(o().put("id", o.id()).put("merchant_id", o.merchantId()).put("title", o.title())
          .put("description", o.description()).put("code", o.code()).put("image", abs(q, "/images/offer-" + o.id() + ".png"))
          .put("discount", o.discount()).put("status", 1).put("count", 50));
    }
    return ok(o().put("data", merchantJson(m, u, q).put("offers", offers)));
  }

  private Out star(User u, int id) throws Exception {
    if (!s.merchants.containsKey(id)) return fail(404, "not_found", "No such merchant");
    // If the remove succeeds, the merchant was a favourite and the result is false; add is then
    // not called. Otherwise add runs and its result, true when it inserts, becomes the new state.
    boolean fav = !u.favourites.remove(id) && u.favourites.add(id);
    return ok(o().put("is_favourite", fav).put("message", fav ? "Added to favourites" : "Removed from favourites"));
  }

  // ---- live chat

  private JSONObject chatJson(Chat c, User u, Req q) throws Exception {
    // User messages show the caller's own profile. Support messages show a fixed Support author
    // with id 0.
    JSONObject author = c.fromUser ? userJson(u, q) : o().put("id", 0).put("name", "Support")
        .put("username", "support").put("avatar", abs(q, "/images/support.png")).put("birthday", "");
    return o().put("id", c.id).put("user", author).put("message", c.text).put("read", c.read)
        .put("type", c.fromUser ? "me" : "support").put("created_at", dateTime(c.created))
        .put("seen_at", c.seen == 0 ? JSONObject.NULL : dateTime(c.seen));
  }

  private Out chat(Req q, User u) throws Exception {
    List<Chat> list = new ArrayList<>(u.chat);
    list.sort(Comparator.comparingLong((Chat c) -> -c.created).thenComparingInt(c -> -c.id));
    // The page is built before messages are marked, so this answer still shows support messages as
    // unread and the next fetch shows them as read.
    Out out = page(q, "/api/chat/messages", list.size(), CHAT_PAGE, i -> chatJson(list.get(i), u, q));
    long now = System.currentTimeMillis();
    // Marks every unread support message in the chat, not only those on the page that was
    // returned.
    for (Chat c : u.chat) {
      if (!c.fromUser && !c.read) { c.read = true; c.seen = now; }
    }
    return out;
  }

  private Out postChat(Req q, User u) throws Exception {
    String text = q.str("message");
    if (text.isEmpty()) return fail(422, "message", "Message is empty");
    long now = System.currentTimeMillis();
    // The user's message and the automatic reply both start unread, with no seen time.
    Chat mine = s.chat(u, true, text, now);
    mine.read = false; mine.seen = 0;
    // The reply is timed one second later so it sorts above the user's message. Only the first
    // word of the name is used: "Ali Hassan" becomes "Ali".
    Chat reply = s.chat(u, false, "Thanks, " + u.name.split(" ")[0] + "! A support agent will get back to you shortly.", now + 1000);
    reply.read = false; reply.seen = 0;
    return ok(o().put("data", chatJson(mine, u, q)).put("reply", chatJson(reply, u, q)));
  }
}
