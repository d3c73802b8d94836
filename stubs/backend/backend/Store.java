// Backend stand-in for tests and for starting the app locally: NOT the real backend.
// In-memory state and its seed. Every access holds the Store's monitor (see Backend.handle).
package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {
  static final double RATE_MB = 0.1, RATE_SMS = 0.2, RATE_MIN = 0.5, MVR_PER_RB = 1.0;
  static final double TOPUP_MIN = 10, TOPUP_MAX = 5000;

  static final class User {
    int id;
    String name, username, mobile, email = "", location = "", pid = "", gender = "", birthday = "";
    String referralCode, referralType;
    Integer referredBy;
    double balance;
    String avatarPath; // path on this server, e.g. /avatars/4.jpg?v=1, or null
    byte[] avatar;
    String avatarType = "image/jpeg";
    int avatarVersion;
    // Allowances: data in KB, voice in seconds, SMS in count ("available" = still usable).
    long dataTotal, dataAvail, voiceTotal, voiceAvail, smsTotal, smsAvail, bonusTotal, bonusAvail;
    final List<Addon> addons = new ArrayList<>();
    final Set<Integer> favourites = new HashSet<>();
    final Set<Integer> readNotifications = new HashSet<>();
    final List<Chat> chat = new ArrayList<>();
  }

  static final class Addon {
    int id, instanceNo;
    String planName, prefix;
    long totalKb, availKb;
    long expires; // epoch ms
  }

  record Bundle(int id, int categoryType, String category, String name, String systemName, double price, long bytes, int expiresInHours) {
  }

  record Offer(int id, int merchantId, String title, String description, String code, int discount) {
  }

  record Merchant(int id, String name, String description, List<Offer> offers) {
  }

  static final class Note {
    int id;
    long created;
    String text, url;
  }

  /** kind: send (from pays to), request (from asks to for money), response (from answered to's request). */
  static final class Tx {
    int id, from, to;
    String kind;
    double amount, requested, paid; // paid: what the answer to a request paid
    long created; // epoch seconds
    Boolean accepted; // requests and responses: null = pending, true/false once answered
  }

  static final class Chat {
    int id;
    boolean fromUser, read;
    String text;
    long created, seen; // epoch ms, seen 0 = not seen
  }

  final Map<Integer, User> users = new LinkedHashMap<>();
  final Map<String, Integer> tokens = new HashMap<>();
  final Map<String, String> smsCodes = new HashMap<>();
  final Set<String> prepaidConfirmed = new HashSet<>();
  final List<String[]> locations = new ArrayList<>();
  final List<Bundle> bundles = new ArrayList<>();
  final Map<Integer, Merchant> merchants = new LinkedHashMap<>();
  final List<Note> notes = new ArrayList<>();
  final List<Tx> txs = new ArrayList<>();
  final Map<String, Double> vouchers = new LinkedHashMap<>();
  final Set<String> usedVouchers = new HashSet<>();
  final Set<String> creditedInvoices = new HashSet<>();
  String[] lastPayment = {"", "", ""}; // service no, amount, order no of the last card payment page
  int nextUser = 1, nextTx = 1, nextChat = 1, nextAddon = 1, nextOrder = 1;
  final SecureRandom random = new SecureRandom();

  Store() {
    seed();
  }

  static String digits(String s) {
    return s == null ? "" : s.replaceAll("[^0-9]", "");
  }

  /** Same number when the digits match, or when one ends with the other's last 7 digits (country code). */
  static boolean sameMobile(String a, String b) {
    String x = digits(a), y = digits(b);
    if (x.length() < 7 || y.length() < 7) return x.equals(y) && !x.isEmpty();
    return x.endsWith(y.substring(y.length() - 7)) && y.endsWith(x.substring(x.length() - 7));
  }

  User byMobile(String mobile) {
    for (User u : users.values()) if (sameMobile(u.mobile, mobile)) return u;
    return null;
  }

  User byUsername(String username) {
    for (User u : users.values()) if (u.username.equalsIgnoreCase(username.replaceFirst("^@", ""))) return u;
    return null;
  }

  User byReferralCode(String code) {
    for (User u : users.values()) if (u.referralCode != null && u.referralCode.equalsIgnoreCase(code.trim())) return u;
    return null;
  }

  String newToken(User u) {
    byte[] b = new byte[20];
    random.nextBytes(b);
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(String.format("%02x", x));
    tokens.put(sb.toString(), u.id);
    return sb.toString();
  }

  /** Makes a 6-digit code and "sends" it: the SMS gateway here is stdout. */
  String sendSmsCode(String mobile) {
    String code = String.format("%06d", random.nextInt(1_000_000));
    smsCodes.put(digits(mobile), code);
    System.out.println("SMS to " + mobile + ": " + code);
    return code;
  }

  int unread(User u) {
    int n = 0;
    for (Note note : notes) if (!u.readNotifications.contains(note.id)) n++;
    return n;
  }

  User addUser(String name, String username, String mobile, String gender, String birthday, double balance) {
    User u = new User();
    u.id = nextUser++;
    u.name = name; u.username = username; u.mobile = mobile; u.gender = gender; u.birthday = birthday;
    u.balance = balance;
    u.dataTotal = u.dataAvail = 2048 * 1024; // 2 GB
    u.voiceTotal = u.voiceAvail = 100 * 60;  // 100 min
    u.smsTotal = u.smsAvail = 100;
    u.bonusTotal = 500 * 1024;
    u.bonusAvail = 350 * 1024;
    users.put(u.id, u);
    return u;
  }

  Tx addTx(String kind, int from, int to, double amount, long created, Boolean accepted) {
    Tx t = new Tx();
    t.id = nextTx++; t.kind = kind; t.from = from; t.to = to; t.amount = amount; t.requested = amount; t.paid = amount;
    t.created = created; t.accepted = accepted;
    txs.add(t);
    return t;
  }

  private void seed() {
    long now = System.currentTimeMillis() / 1000, day = 86400;
    User a = addUser("Aisha Ahmed", "aisha", "7771001", "female", "1998-04-12", 350);
    a.email = "aisha@mail.example"; a.location = "Maafannu"; a.pid = "A100001"; a.referralCode = "AISHA100";
    a.avatarPath = "/images/avatar-1.png";
    User h = addUser("Hassan Ali", "hassan", "7771002", "male", "1996-11-03", 120);
    h.email = "hassan@mail.example"; h.location = "Henveiru"; h.pid = "A100002";
    h.referredBy = a.id; h.referralType = "MIGRATED"; h.avatarPath = "/images/avatar-2.png";
    User m = addUser("Mariyam Zahir", "mariyam", "7771003", "female", "2000-01-25", 480);
    m.location = "Maafushi"; m.pid = "A100003"; m.referredBy = a.id; m.referralType = "PORTED";

    String[][] locs = {{"1", "Male'", "Maafannu"}, {"2", "Male'", "Henveiru"}, {"3", "Kaafu", "Maafushi"},
        {"4", "Addu", "Hithadhoo"}, {"5", "Laamu", "Gan"}};
    for (String[] l : locs) locations.add(l);

    long gb = 1024L * 1024 * 1024;
    bundles.add(new Bundle(101, 1, "Social Media", "Social 1GB", "social_1gb", 15, gb, 72));
    bundles.add(new Bundle(102, 1, "Social Media", "Social 3GB", "social_3gb", 35, 3 * gb, 168));
    bundles.add(new Bundle(201, 2, "Data Boost", "Boost 2GB", "boost_2gb", 25, 2 * gb, 168));
    bundles.add(new Bundle(202, 2, "Data Boost", "Boost 10GB", "boost_10gb", 99, 10 * gb, 720));

    String[][] ms = {{"Cafe Lagoon", "Coffee, juices and light bites by the harbour."},
        {"Island Books", "New and used books, stationery and gifts."},
        {"Reef Sports", "Snorkelling gear, swimwear and sports shoes."}};
    String[][][] offers = {
        {{"20% off any coffee", "Show the code at the counter.", "LAGOON20", "20"}, {"Free pastry", "With any large drink.", "LAGOONPAS", "100"}},
        {{"15% off novels", "Valid on all fiction titles.", "BOOKS15", "15"}},
        {{"25% off masks", "Snorkel masks and fins.", "REEF25", "25"}, {"10% off shoes", "All running shoes.", "REEF10", "10"}}};
    int offerId = 11;
    for (int i = 0; i < ms.length; i++) {
      Merchant mer = new Merchant(i + 1, ms[i][0], ms[i][1], new ArrayList<>());
      for (String[] o : offers[i]) mer.offers().add(new Offer(offerId++, mer.id(), o[0], o[1], o[2], Integer.parseInt(o[3])));
      merchants.put(mer.id(), mer);
    }
    a.favourites.add(1);

    for (int i = 1; i <= 14; i++) {
      Note n = new Note();
      n.id = i; n.created = (now - (15 - i) * day / 2) * 1000;
      Merchant mer = merchants.get(1 + i % 3);
      n.text = mer.name() + ": " + mer.offers().get(0).title() + " (offer " + i + ")";
      n.url = i % 2 == 0 ? "/images/offer-" + i + ".png" : null;
      notes.add(n);
    }
    for (int i = 1; i <= 4; i++) a.readNotifications.add(i);

    vouchers.put("1000200030004000", 100.0);
    vouchers.put("5000600070008000", 50.0);
    vouchers.put("9000100011001200", 20.0);

    addTx("send", a.id, h.id, 20, now - 20 * day, null);
    addTx("send", m.id, a.id, 50, now - 19 * day, null);
    addTx("request", m.id, a.id, 40, now - 18 * day, true);
    addTx("response", a.id, m.id, 40, now - 18 * day + 3600, true);
    for (int i = 0; i < 8; i++) addTx("send", i % 2 == 0 ? a.id : m.id, i % 2 == 0 ? m.id : a.id, 5 + i, now - (16 - i) * day, null);
    addTx("send", h.id, a.id, 10, now - 5 * day, null);
    addTx("request", a.id, h.id, 30, now - 3 * day, null);
    addTx("request", h.id, a.id, 15, now - 2 * day, null);

    chat(a, false, "Hi Aisha! How can we help you today?", (now - 2 * day) * 1000);
    chat(a, true, "How do I build my own bundle?", (now - day) * 1000);
    chat(a, false, "Open Wallet, pick Build, set data, minutes and SMS, then confirm.", (now - day + 600) * 1000);
  }

  Chat chat(User u, boolean fromUser, String text, long createdMs) {
    Chat c = new Chat();
    c.id = nextChat++; c.fromUser = fromUser; c.text = text; c.created = createdMs;
    c.read = true;
    c.seen = createdMs + 60_000;
    u.chat.add(c);
    return c;
  }
}
