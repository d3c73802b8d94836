// Backend stand-in for tests and for starting the app locally: NOT the real backend.
// The card-payment pages (a billing stand-in that never takes money: every payment ends "Failed")
// and generated placeholder PNGs for image URLs.
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.imageio.ImageIO;

final class Pages {
  /** The receipt fields the app scrapes: <span id="ctl00_ContentPlaceHolder1_lbl_X">value</span>. */
  static final String FIELD = "<span id=\"ctl00_ContentPlaceHolder1_lbl_%s\">%s</span>";

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static Api.Out html(String title, String body) {
    String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
        + title + "</h3>" + body + "<p><small>Test stand-in: no payment is ever taken.</small></p></body></html>";
    return new Api.Out(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
  }

  private static String hidden(String name, String value) {
    return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
  }

  /** POST form type, serviceno, amount, mid, userid: shows the order and a Pay button. */
  static Api.Out mobilePay(Req q, Store s) {
    String service = q.str("serviceno"), amount = q.str("amount");
    if (service.isEmpty() || amount.isEmpty()) return html("Payment error", "<p>Missing service number or amount.</p>");
    String order = "ORD" + (100000 + s.nextOrder++);
    s.lastPayment = new String[] {service, amount, order};
    return html("Card payment", "<p>Service number: " + esc(service) + "<br>Amount: MVR " + esc(amount) + "<br>Order: "
        + order + "</p><form method=\"post\" action=\"/ocs/service_reload_payment_response.aspx\">"
        + hidden("order", order) + hidden("serviceno", service) + hidden("amount", amount)
        + "<p>Card number<br><input name=\"card\" value=\"4000 0000 0000 0002\"></p><button id=\"pay\">Pay</button></form>");
  }

  /** The receipt page; the payment always failed. GET shows the last order. */
  static Api.Out paymentResponse(Req q, Store s) {
    String[] last = s.lastPayment;
    String service = q.str("serviceno").isEmpty() ? last[0] : q.str("serviceno");
    String amount = q.str("amount").isEmpty() ? last[1] : q.str("amount");
    String order = q.str("order").isEmpty() ? last[2] : q.str("order");
    String invoice = order.isEmpty() ? "" : "INV" + order.substring(3);
    String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
    String[][] rows = {{"Invoice No", "InvoiceNo", invoice}, {"Order No", "OrderNo", order}, {"Date", "date", date},
        {"Service No", "ServiceNo", service}, {"Amount", "amount", amount}, {"Status", "status", "Failed"}};
    StringBuilder b = new StringBuilder("<table>");
    for (String[] r : rows) {
      b.append("<tr><td>").append(r[0]).append("</td><td>")
          .append(String.format(FIELD, r[1], esc(r[2]))).append("</td></tr>");
    }
    return html("Payment receipt", b.append("</table>").toString());
  }

  /** A 96x96 PNG whose colour comes from the path, standing in for every served picture. */
  static byte[] png(String path) {
    BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    int h = path.hashCode();
    g.setColor(new Color(60 + (h & 0x7f), 60 + ((h >> 8) & 0x7f), 60 + ((h >> 16) & 0x7f)));
    g.fillRect(0, 0, 96, 96);
    g.setColor(Color.WHITE);
    g.fillOval(28, 28, 40, 40);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write(img, "png", out);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return out.toByteArray();
  }
}
