// Backend stand-in for tests and for starting the app locally: NOT the real backend.
// One parsed request: method, path, query, bearer token, and body fields from JSON, a url-encoded
// form or a multipart form (files kept apart).
package backend;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

final class Req {
  String method;
  String path;
  /** scheme://host[:port] as the client addressed this server (from the Host header). */
  String base;
  String bearer;
  final Map<String, String> query = new HashMap<>();
  final Map<String, String> form = new HashMap<>();
  final Map<String, byte[]> files = new HashMap<>();
  final Map<String, String> fileTypes = new HashMap<>();
  JSONObject json = new JSONObject();

  static Req of(HttpServletRequest r) throws IOException {
    Req q = new Req();
    q.method = r.getMethod().toUpperCase();
    String p = URLDecoder.decode(r.getRequestURI(), StandardCharsets.UTF_8).trim();
    while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
    q.path = p;
    String host = r.getHeader("Host");
    q.base = "http://" + (host == null || host.isEmpty() ? r.getServerName() + ":" + r.getServerPort() : host);
    decodeInto(r.getQueryString(), q.query);
    String auth = r.getHeader("Authorization");
    if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) q.bearer = auth.substring(7).trim();
    String ct = r.getContentType() == null ? "" : r.getContentType().toLowerCase();
    if (ct.startsWith("multipart/")) {
      try {
        for (Part part : r.getParts()) {
          byte[] bytes = read(part.getInputStream());
          if (part.getSubmittedFileName() != null) {
            q.files.put(part.getName(), bytes);
            q.fileTypes.put(part.getName(), part.getContentType());
          } else {
            q.form.put(part.getName(), new String(bytes, StandardCharsets.UTF_8));
          }
        }
      } catch (Exception e) {
        throw new IOException("bad multipart body: " + e.getMessage(), e);
      }
    } else {
      String body = new String(read(r.getInputStream()), StandardCharsets.UTF_8).trim();
      if (ct.startsWith("application/x-www-form-urlencoded")) {
        decodeInto(body, q.form);
      } else if (body.startsWith("{")) {
        try {
          q.json = new JSONObject(body);
        } catch (Exception e) {
          throw new IOException("bad JSON body: " + e.getMessage(), e);
        }
      }
    }
    return q;
  }

  private static void decodeInto(String s, Map<String, String> into) {
    if (s == null || s.isEmpty()) return;
    for (String pair : s.split("&")) {
      int i = pair.indexOf('=');
      String k = i < 0 ? pair : pair.substring(0, i);
      String v = i < 0 ? "" : pair.substring(i + 1);
      into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
  }

  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    return out.toByteArray();
  }

  /** A body field (JSON, then form), trimmed; "" when absent or null. */
  String str(String key) {
    if (json.has(key) && !json.isNull(key)) return String.valueOf(json.opt(key)).trim();
    String v = form.get(key);
    return v == null ? "" : v.trim();
  }

  boolean has(String key) {
    return (json.has(key) && !json.isNull(key)) || form.containsKey(key);
  }

  double num(String key, double def) {
    try {
      String s = str(key);
      return s.isEmpty() ? def : Double.parseDouble(s);
    } catch (NumberFormatException e) {
      return Double.NaN;
    }
  }

  Boolean bool(String key) {
    String s = str(key).toLowerCase();
    if (s.equals("true") || s.equals("1")) return true;
    if (s.equals("false") || s.equals("0")) return false;
    return null;
  }

  JSONArray arr(String key) {
    Object o = json.opt(key);
    return o instanceof JSONArray ? (JSONArray) o : new JSONArray();
  }

  int page() {
    try {
      return Math.max(1, Integer.parseInt(query.getOrDefault("page", "1").trim()));
    } catch (NumberFormatException e) {
      return 1;
    }
  }
}
