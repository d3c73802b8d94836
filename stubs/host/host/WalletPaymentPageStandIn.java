/*
 * Host stand-in for the WebView of the card payment (BMLWebViewActivity): under Robolectric a
 * WebView loads no page. This plays what the WebView would do: it posts the app's form to the
 * payment page, "presses Pay" (posts the page's form to the receipt page), tells the app's
 * WebViewClient that each page finished, and hands the receipt's HTML to the app's JS bridge
 * "HTMLOUT" as the javascript: URL the app loads would. Not app code.
 */
package host;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

import app.http.ApiCall;

/**
 * Gets the app's form from the activity's buildPostBody by reflection and posts it to the routed
 * payment URL. Every hidden input on the returned page is re-encoded and posted to the routed
 * receipt URL, with onPageStarted and onPageFinished fired around each post. The receipt reaches
 * the annotated HTMLOUT bridge methods only when the last loaded URL calls
 * HTMLOUT.processHTMLPage1.
 */
public class WalletPaymentPageStandIn {
    private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">");

    /** Loads the payment page with the body the app posts, pays, and hands the receipt to the app. */
    public static void pay(Activity activity, WebView webView) throws Exception {
        ShadowWebView shadow = Shadows.shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();
        Method body = activity.getClass().getDeclaredMethod("buildPostBody");
        body.setAccessible(true);
        String payUrl = ApiCall.route("https://portal.example/ocs/mobile_pay.aspx");
        client.onPageStarted(webView, payUrl, null);
        String page = post(payUrl, (String) body.invoke(activity));
        client.onPageFinished(webView, payUrl);
        Host.pump(200);

        StringBuilder form = new StringBuilder();
        Matcher m = HIDDEN.matcher(page);
        while (m.find()) {
            form.append(form.length() > 0 ? "&" : "").append(m.group(1)).append('=').append(URLEncoder.encode(m.group(2), "UTF-8"));
        }
        String receiptUrl = ApiCall.route("https://portal.example/ocs/service_reload_payment_response.aspx");
        client.onPageStarted(webView, receiptUrl, null);
        String receipt = post(receiptUrl, form.toString());
        client.onPageFinished(webView, receiptUrl);
        if (shadow.getLastLoadedUrl() != null && shadow.getLastLoadedUrl().contains("HTMLOUT.processHTMLPage1")) {
            String inner = receipt.substring(receipt.indexOf("<html>") + 6, receipt.lastIndexOf("</html>"));
            Object bridge = shadow.getJavascriptInterface("HTMLOUT");
            for (Method method : bridge.getClass().getDeclaredMethods()) {
                if (method.isAnnotationPresent(JavascriptInterface.class)) {
                    method.setAccessible(true);
                    method.invoke(bridge, "<html>" + inner + "</html>");
                }
            }
        }
    }

    private static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }
}
