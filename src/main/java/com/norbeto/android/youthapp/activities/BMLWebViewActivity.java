/*
 * Runs a bank card top-up inside a WebView. It POSTs a signed form to the payment page and watches
 * page loads. When the response page finishes, it hides the WebView and injects script that sends
 * the page's HTML back through the HTMLOUT bridge. After checking that the current page has the
 * payment page's origin, the bridge pulls receipt fields by element id, shows the receipt and
 * reports the result to the wallet API through postTopupResult. handleApiResponse then shows any
 * failure. pageState decides whether Back asks for confirmation or finishes with RESULT_OK.
 */
package com.norbeto.android.youthapp.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.custom.views.CustomProgressView;
import base.BaseActivity;
import app.callback.ResponseCallback;
import app.contacts.DimensionUtils;
import app.contacts.LoadingDialog;
import app.contacts.SnackbarHelper;
import app.dialog.ConfirmationDialog;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;

import java.security.MessageDigest;

import mv.com.dhiraagu.youth.R;

import org.json.JSONObject;

public class BMLWebViewActivity extends BaseActivity {
    private ScrollView receiptLayout;
    private TextView receiptNoText;
    private TextView accountText;
    private TextView amountText;
    private TextView statusText;
    private TextView transactionText;
    private TextView dateText;
    private CustomProgressView progressView;
    private LoadingDialog loadingDialog;

    private WebView webView;
    /**
     * 0 until the response page has finished loading, then 1; from then on Back finishes with
     * RESULT_OK instead of asking.
     */
    private int pageState = 0;
    /** The page the WebView last started loading; the bridge acts only for the payment page's origin. */
    private String pageUrl;
    private App app;

    /**
     * Dismisses the dialog that postTopupResult showed. An HTTP success whose body has "success":
     * false shows the server's message; a body that cannot be parsed is shown as an exception.
     */
    private void handleApiResponse(HttpResponse httpResponse) {

        loadingDialog.dismiss();
        if (httpResponse.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(httpResponse.getMessage());
                boolean success = jsonObject.getBoolean("success");
                if (!success) {
                    SnackbarHelper.getInstance().showMessage(BMLWebViewActivity.this, jsonObject.getString("message"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(BMLWebViewActivity.this, e);
            }
        } else {
            SnackbarHelper.getInstance().showError(BMLWebViewActivity.this, httpResponse);
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's UTF-8 bytes, always 32 characters. Any
     * Throwable is rethrown unchanged through sneakyThrow, so callers need no throws clause.
     */
    public static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes("UTF-8"), 0, s.length());
            return toHex(digest.digest());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased at runtime, so the cast does nothing and the original throwable
        // propagates. The RuntimeException return type lets call sites write "throw
        // sneakyThrow(t)".
        throw (T) thrown;
    }

    private WebViewClient webClient = new WebViewClient() {
        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The URL is compared case-insensitively with the routed address of the response page.
            if (url.equalsIgnoreCase(ApiCall.route("https://portal.example/ocs/service_reload_payment_response.aspx"))) {
                pageState = 1;
                webView.setVisibility(View.GONE);
                // The injected script calls window.HTMLOUT.processHTMLPage1 with "<html>" plus the
                // document's innerHTML plus "</html>", which rebuilds the whole page as one
                // string.
                webView.loadUrl("javascript:window.HTMLOUT.processHTMLPage1" + "('" + "<html>" + "'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            } else {
                // Every other page hides the receipt and spinner and reveals the WebView, which
                // starts out INVISIBLE.
                receiptLayout.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Recorded at load start so the bridge checks the page that is now loading rather than
            // an earlier one.
            pageUrl = url;
            progressView.setVisibility(View.VISIBLE);
            // The response page is hidden as soon as it starts, so its raw HTML never shows before
            // the receipt does.
            if (url.equalsIgnoreCase(ApiCall.route("https://portal.example/ocs/service_reload_payment_response.aspx"))) {
                webView.setVisibility(View.GONE);
            }
        }
    };

    private class HtmlBridge {
        @JavascriptInterface
        public void processHTMLPage1(String html) {
            // JavascriptInterface methods run on a WebView background thread, so the work is moved
            // to the UI thread, where the views and pageUrl are updated.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Calls arriving while a page from any other scheme, host or port is loaded
                    // are ignored.
                    if (!isPaymentOrigin(pageUrl)) {
                        return;
                    }
                    String receiptNo = "";
                    String orderNo;
                    String date;
                    String serviceNo;
                    String amount;
                    String status;

                    // The receipt number is optional. Without the invoice label, its row is hidden
                    // and receiptNo stays empty, which is the value then posted.
                    if (html.toLowerCase().contains("ctl00_ContentPlaceHolder1_lbl_InvoiceNo".toLowerCase())) {
                        receiptNo = extractReceiptField(html, "ctl00_ContentPlaceHolder1_lbl_InvoiceNo");
                        receiptNoText.setText(receiptNo);
                        findViewById(R.id.layoutReceiptNo).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutReceiptNo).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.layoutReceiptNo).setVisibility(View.GONE);
                        findViewById(R.id.layoutReceiptNo).setVisibility(View.GONE);
                    }
                    orderNo = extractReceiptField(html, "ctl00_ContentPlaceHolder1_lbl_OrderNo");
                    transactionText.setText(orderNo);
                    date = extractReceiptField(html, "ctl00_ContentPlaceHolder1_lbl_date");
                    dateText.setText(date);
                    serviceNo = extractReceiptField(html, "ctl00_ContentPlaceHolder1_lbl_ServiceNo");
                    accountText.setText(serviceNo);
                    amount = extractReceiptField(html, "ctl00_ContentPlaceHolder1_lbl_amount");
                    amountText.setText("MVR " + amount);

                    status = extractReceiptField(html, "ctl00_ContentPlaceHolder1_lbl_status");
                    statusText.setText(status);
                    // Only a status of "successful", in any case, counts as success. Any other
                    // text, including the empty string from a missing label, is posted as a
                    // failure.
                    if (status.equalsIgnoreCase("successful")) {
                        postTopupResult(receiptNo, amount, orderNo, true);
                        statusText.setTextColor(ContextCompat.getColor(BMLWebViewActivity.this, R.color.payment_success));
                    } else {
                        postTopupResult(receiptNo, amount, orderNo, false);
                        statusText.setTextColor(ContextCompat.getColor(BMLWebViewActivity.this, R.color.payment_failed));
                    }

                    receiptLayout.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Sends the parsed receipt to the wallet API as a JSON POST. The loading dialog is shown just
     * before execute, and handleApiResponse dismisses it.
     */
    private void postTopupResult(String invoiceNo, String amount, String transactionNo, boolean status) {
        try {
            HttpRequest httpRequest = new HttpRequest("https://wallet-api.example/api/bmlTopup", HttpRequest.HttpMethod.POST);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("invoice_no", invoiceNo);
            jsonObject.put("status", status);
            jsonObject.put("amount", amount);
            jsonObject.put("transaction_no", transactionNo);
            httpRequest.setJsonBody(jsonObject);
            ApiCall apiCall = new ApiCall(BMLWebViewActivity.this, httpRequest, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse httpResponse) {
                    handleApiResponse(httpResponse);
                }
            });
            loadingDialog.show();
            apiCall.execute();
        } catch (Exception e) {
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(BMLWebViewActivity.this, e);
        }
    }


    /**
     * Yes finishes with the RESULT_CANCELED set in onCreate; No leaves the payment page open.
     */
    private void showExitConfirmation() {
        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.setMessage(getString(R.string.payment_page_exit_confirmation));
        dialog.setListener(new ConfirmationDialog.ConfirmationListener() {
            @Override
            public void onYes() {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }

            @Override
            public void onNo() {

            }
        });
        dialog.show(getSupportFragmentManager(), "ConfirmationDialogFragment");
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first; for example, 0x3A becomes "3a".
     * The & 0xf mask means a negative byte such as 0xF0 still yields "f0".
     */
    private static String toHex(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // k is 0 for the high nibble and 1 for the low nibble, and the loop breaks after the
            // second digit.
            for (int j = ((bytes[i] >>> 4) & 0xf), k = 0; ; j = (bytes[i] & 0xf), k++) {
                if (j >= 0 && j <= 9) buffer.append((char) (j + '0'));
                else buffer.append((char) (j + 'a' - 10));
                if (k >= 1) break;
            }
        }
        return buffer.toString();
    }

    /** Whether the url has the payment page's scheme, host and port. */
    private boolean isPaymentOrigin(String url) {
        Uri payment = Uri.parse(ApiCall.route("https://portal.example/ocs/mobile_pay.aspx"));
        Uri page = Uri.parse(url == null ? "" : url);
        return payment.getScheme().equalsIgnoreCase(page.getScheme())
                && payment.getHost().equalsIgnoreCase(page.getHost())
                && payment.getPort() == page.getPort();
    }

    /**
     * serviceno is the wallet's kind and amount is the intent's "amount" extra. mid is the MD5 of
     * serviceno + amount + PAY_KEY, so for serviceno "A" and amount "100" it hashes "A100"
     * followed by the key. A missing wallet or extra throws inside onCreate's try and is shown as
     * a snackbar.
     */
    private String buildPostBody() {
        String serviceno = app.getWallet().getKind();
        String amount = getIntent().getExtras().getString("amount");
        String mid = md5(serviceno + amount + new String(DimensionUtils.PAY_KEY));
        return "type=3" +
                        "&serviceno=" + serviceno +
                        "&amount=" + amount +
                        "&mid=" + mid +
                        "&userid=";
    }

    /**
     * Finds the formatted start tag, skips to the first '>' after it, and returns the text up to
     * the next end tag. A missing start tag returns "". A missing end tag makes substring throw,
     * which is caught and also returns "".
     */
    private String extractReceiptField(String html, String tag) {
        try {
            String startTag = getString(R.string.payment_receipt_tag_start, tag);
            String endTag = getString(R.string.payment_receipt_tag_end);
            String result = "";

            int start = html.indexOf(startTag);
            if (start > -1) {
                result = html.substring(html.indexOf(">", start) + 1);
                result = result.substring(0, result.indexOf(endTag));
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void onBackPressed() {
        // Once the response page has been reached, the payment is over and Back returns RESULT_OK
        // with no confirmation.
        if (pageState == 1) {
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            showExitConfirmation();
        }
    }

    public void onClick(View view) {
        if (view.getId() == R.id.layoutBack) {
            onBackPressed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ((App) getApplication());
        // The default result is cancelled, so leaving before the response page reports a cancel.
        setResult(RESULT_CANCELED);
        loadingDialog = new LoadingDialog(this);
        setContentView(R.layout.activity_bml_web_view);
        webView = findViewById(R.id.webView);
        receiptLayout = findViewById(R.id.layoutReceipt);

        receiptNoText = findViewById(R.id.textViewReceiptNo);
        accountText = findViewById(R.id.textViewAccountNumber);
        amountText = findViewById(R.id.textViewAmountWithGST);
        statusText = findViewById(R.id.textViewPaymentStatus);
        transactionText = findViewById(R.id.textViewTransactionNo);
        dateText = findViewById(R.id.textViewTransactionDate);
        progressView = findViewById(R.id.customProgressView);

        // JavaScript must be enabled for both the payment page and the injected script that calls
        // the bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new BMLWebViewActivity.HtmlBridge(), "HTMLOUT");
        webView.setWebViewClient(webClient);
        // INVISIBLE rather than GONE keeps the layout in place while the first page loads;
        // onPageFinished reveals it.
        webView.setVisibility(View.INVISIBLE);
        try {
            // postUrl sends the form body as a POST.
            webView.postUrl(ApiCall.route("https://portal.example/ocs/mobile_pay.aspx"), buildPostBody().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(BMLWebViewActivity.this, e);
        }
    }
}
