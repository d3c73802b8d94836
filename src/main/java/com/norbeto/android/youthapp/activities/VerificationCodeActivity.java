/*
 * Runs the SMS code step of sign-in for the mobile number passed in the intent extras. It shows a
 * countdown, enables Continue once the typed code reaches codeLength characters, and lets the user
 * ask for a new SMS. A confirmed code starts a chain of requests, each started from the previous
 * response handler: verify stores the access token, then the user, usages and rates are fetched
 * into the App object, and only the rates handler opens MainActivity. The progress dialog shown at
 * verify stays up across the whole chain until a failure or the rates response dismisses it. The
 * countdown timer is shared state: it is started in setup, restarted after a resent code, and
 * cancelled at zero or on destroy.
 */
package com.norbeto.android.youthapp.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;

import com.norbeto.android.youthapp.App;

import activity.BaseActivity;
import app.animation.ShakeAnimator;
import app.button.ButtonStyler;
import app.callback.ResponseCallback;
import app.contacts.DimensionUtils;
import app.contacts.LoadingDialog;
import app.contacts.ModelParser;
import app.contacts.PreferenceStore;
import app.contacts.SnackbarHelper;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;
import listener.ProgressListener;
import app.model.Dashboard;
import app.model.ServiceUsage;
import app.res.KeyMaterial;

import mv.com.dhiraagu.youth.R;

import okhttp3.FormBody;

import org.json.JSONObject;

import java.util.ArrayList;

public class VerificationCodeActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    /**
     * Countdown length in seconds. Minutes go into a single switcher, so values of 600 or more
     * would put two characters there. The initial digits set in setupDigitSwitchers are literals
     * for 120 and must change with this value.
     */
    private static int timeoutSeconds = 120;
    /**
     * Number of characters the code must reach before Continue is styled active and before a click
     * sends it for verification.
     */
    private static int codeLength = 6;

    private App app;

    private RelativeLayout contentLayout;
    private RelativeLayout waitingLayout;
    private RelativeLayout timeoutLayout;

    private EditText codeInput;

    /**
     * The three animated countdown digits, in order: minutes, tens of seconds and units of
     * seconds.
     */
    private TextSwitcher digit1Switcher;
    private TextSwitcher digit2Switcher;
    private TextSwitcher digit3Switcher;

    private TextView messageView;
    private TextView smsRetryView;

    private TextView continueView;

    private LoadingDialog progressDialog;

    public ButtonStyler continueButtonController;

    /**
     * Last text given to each switcher. They start empty, so the first tick sets all three;
     * comparing against them keeps unchanged digits from replaying their animation.
     */
    private String currentDigit1 = "";
    private String currentDigit2 = "";
    private String currentDigit3 = "";

    /**
     * Read from the intent extras in onCreate and sent with both the code request and the
     * verification.
     */
    private String mobile = "";

    /**
     * Runs one second longer than timeoutSeconds because each tick subtracts one second. The
     * display therefore reaches 0:00 on a tick while the timer is still running, and that tick,
     * not onFinish, triggers the timeout.
     */
    private CountDownTimer countDownTimer = new CountDownTimer((timeoutSeconds + 1) * 1000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {

            // Whole seconds left minus one. For example, 61000 ms gives 61 - 1 = 60, shown as
            // minutes "1" and seconds "00", so the digits are 1, 0, 0. Any value from 1000 to 1999
            // ms gives 0, 0, 0.
            long timerValue = (millisUntilFinished / 1000) - 1;
            String minutes = String.valueOf((timerValue / 60) % 60);
            // Zero-padded to two characters so both substrings below always exist.
            String seconds = String.format("%02d", timerValue % 60);
            updateCountdownDigits(minutes, seconds.substring(0, 1), seconds.substring(1));
        }

        @Override
        public void onFinish() {
        }
    };

    /**
     * Requests a fresh code; the countdown restarts only if the server then reports success.
     */
    private void resendSms() {
        requestVerificationCode();
    }

    /**
     * Called when the countdown reaches zero. It clears and locks the input so no code can be
     * sent, then shakes the content. When the shake reports progress 50, it crossfades the waiting
     * panel out and the timeout panel in over 100 ms.
     */
    private void showTimeout() {
        codeInput.setText("");
        codeInput.setEnabled(false);
        continueButtonController.applyGreyStyle();
        ShakeAnimator animator = new ShakeAnimator(contentLayout);
        animator.setCallback(new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                if (progress == 50) {
                    // Alpha is zeroed before the panel is made visible so it does not show at full
                    // opacity before the fade starts.
                    timeoutLayout.setAlpha(0f);
                    timeoutLayout.setVisibility(View.VISIBLE);
                    ObjectAnimator waitingFadeOut = ObjectAnimator.ofFloat(waitingLayout, "alpha", 1f, 0f);
                    waitingFadeOut.setDuration(100);
                    ObjectAnimator timeoutFadeIn = ObjectAnimator.ofFloat(timeoutLayout, "alpha", 0f, 1f);
                    timeoutFadeIn.setDuration(100);
                    AnimatorSet set = new AnimatorSet();
                    set.play(waitingFadeOut).with(timeoutFadeIn);
                    set.start();
                }
            }
        });
        animator.shake();
    }

    /**
     * The clear-task flags remove the sign-in screens, so back from MainActivity does not return
     * here.
     */
    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }

    /**
     * Returns to the waiting state and undoes what showTimeout did. The timeout panel is removed
     * with GONE, the waiting panel fades in from 0 over 100 ms, and the input is cleared and
     * re-enabled with Continue greyed.
     */
    private void showWaiting() {
        // Animate layouts
        waitingLayout.setAlpha(0f);
        waitingLayout.setVisibility(View.VISIBLE);
        timeoutLayout.setAlpha(0f);
        timeoutLayout.setVisibility(View.GONE);
        ObjectAnimator waitingFadeIn = ObjectAnimator.ofFloat(waitingLayout, "alpha", 0f, 1f);
        waitingFadeIn.setDuration(100);
        waitingFadeIn.start();
        // Set state
        codeInput.setText("");
        continueButtonController.applyGreyStyle();
        codeInput.setEnabled(true);
    }

    /**
     * Updates only the switchers whose digit changed, so each TextSwitcher animates just its own
     * changes. The all-zero check runs after the updates, so the 0:00 frame is set before the
     * timer is cancelled and the timeout shown.
     */
    private void updateCountdownDigits(String digit1, String digit2, String digit3) {
        if (!currentDigit1.equalsIgnoreCase(digit1)) {
            currentDigit1 = digit1;
            digit1Switcher.setText(digit1);
        }
        if (!currentDigit2.equalsIgnoreCase(digit2)) {
            currentDigit2 = digit2;
            digit2Switcher.setText(digit2);
        }
        if (!currentDigit3.equalsIgnoreCase(digit3)) {
            currentDigit3 = digit3;
            digit3Switcher.setText(digit3);
        }
        if (currentDigit1.equalsIgnoreCase("0") && currentDigit2.equalsIgnoreCase("0") && currentDigit3.equalsIgnoreCase("0")) {
            countDownTimer.cancel();
            showTimeout();
        }
    }

    /**
     * Sends the number, the typed code and the client credentials as a form POST. The dialog shown
     * here is dismissed only by a failure in one of the chained handlers or by
     * handleRatesResponse, so it covers the whole sign-in chain.
     */
    private void verifyCode(String code) {
        try {
            HttpRequest req = new HttpRequest("https://backend.example/api/user/verify", HttpRequest.HttpMethod.POST);
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("mobile", mobile);
            // addEncoded passes these values as they are, without form-encoding them, unlike
            // mobile above.
            formBuilder.addEncoded("code", code);
            formBuilder.addEncoded("client_id", new String(DimensionUtils.clientId));
            formBuilder.addEncoded("client_secret", new String(KeyMaterial.keyBytes));
            req.setFormBody(formBuilder.build());
            ApiCall api = new ApiCall(this, req, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleVerifyResponse(response);
                }
            });
            progressDialog.show();
            api.execute();
        } catch (Exception e) {
            progressDialog.dismiss();
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(this, e);
        }
    }

    /**
     * Second request of the chain, started by handleVerifyResponse after the token is stored; the
     * response continues in handleUserResponse.
     */
    private void fetchUser() {
        try {
            HttpRequest req = new HttpRequest("https://backend.example/api/user", HttpRequest.HttpMethod.GET);
            ApiCall api = new ApiCall(this, req, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleUserResponse(response);
                }
            });
            api.execute();
        } catch (Exception e) {
            progressDialog.dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Last request of the chain; its handler is the one that opens MainActivity.
     */
    private void fetchRates() {
        try {
            HttpRequest req = new HttpRequest("https://backend.example/api/rates", HttpRequest.HttpMethod.GET);
            ApiCall api = new ApiCall(this, req, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleRatesResponse(response);
                }
            });
            api.execute();
        } catch (Exception e) {
            progressDialog.dismiss();
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(this, e);
        }
    }

    /**
     * Third request, started once the user is parsed; its response builds the dashboard and then
     * triggers fetchRates.
     */
    private void fetchUsages() {
        try {
            HttpRequest req = new HttpRequest("https://backend.example/api/usages", HttpRequest.HttpMethod.GET);
            ApiCall api = new ApiCall(this, req, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleUsagesResponse(response);
                }
            });
            api.execute();
        } catch (Exception e) {
            progressDialog.dismiss();
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(this, e);
        }
    }

    /**
     * Builds the views a switcher flips between. Each switcher gets its own factory call, so every
     * switcher has its own views.
     */
    private ViewSwitcher.ViewFactory createDigitFactory() {
        return new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView digitView = new TextView(VerificationCodeActivity.this);
                digitView.setTextSize(12f);
                digitView.setTextColor(ContextCompat.getColor(VerificationCodeActivity.this, R.color.green));
                return digitView;
            }
        };
    }

    /**
     * The same in and out Animation objects are shared by all three switchers. Factories are set
     * before setText because a TextSwitcher needs its child views to show text. The timer starts
     * here, so in onCreate the display setup and the countdown begin together.
     */
    private void setupDigitSwitchers() {
        Animation in = AnimationUtils.loadAnimation(this, R.anim.counter_in);
        Animation out = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        digit1Switcher.setInAnimation(in);
        digit1Switcher.setOutAnimation(out);
        digit1Switcher.setFactory(createDigitFactory());
        digit2Switcher.setInAnimation(in);
        digit2Switcher.setOutAnimation(out);
        digit2Switcher.setFactory(createDigitFactory());
        digit3Switcher.setInAnimation(in);
        digit3Switcher.setOutAnimation(out);
        digit3Switcher.setFactory(createDigitFactory());
        // Initial 2:00 display; these literals match timeoutSeconds = 120.
        digit1Switcher.setText("2");
        digit2Switcher.setText("0");
        digit3Switcher.setText("0");
        countDownTimer.start();
    }

    /**
     * Asks the server to send a new SMS code to the number; the response goes to
     * handleRequestCodeResponse, which dismisses the dialog.
     */
    private void requestVerificationCode() {

        try {
            HttpRequest req = new HttpRequest("https://backend.example/api/user/login", HttpRequest.HttpMethod.POST);
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("mobile", mobile);
            req.setFormBody(formBuilder.build());
            ApiCall api = new ApiCall(this, req, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleRequestCodeResponse(response);
                }
            });
            progressDialog.show();
            api.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a parsed body with success true resets the screen and restarts the countdown. If
     * success is false or the body cannot be parsed, the screen stays as it was and only a stack
     * trace is printed.
     */
    private void handleRequestCodeResponse(HttpResponse response) {

        progressDialog.dismiss();

        if (response.isSuccessful()) {

            try {

                JSONObject jsonObject = new JSONObject(response.getMessage());

                if (jsonObject.getBoolean("success")) {
                    showWaiting();
                    try {
                        // Cancelled first so the countdown restarts from the full duration.
                        countDownTimer.cancel();
                    }catch (Exception ex){};
                    countDownTimer.start();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            SnackbarHelper.getInstance().showError(this, response);
        }
    }

    /**
     * Stores the parsed user through app.setWallet and then moves on to usages. A failure here
     * ends the chain: the dialog is dismissed and an error is shown.
     */
    private void handleUserResponse(HttpResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getMessage());
                app.setWallet(ModelParser.parseUser(jsonObject));
                fetchUsages();
            } catch (Exception e) {
                progressDialog.dismiss();
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(this, e);
            }
        } else {
            progressDialog.dismiss();
            SnackbarHelper.getInstance().showError(this, response);
        }
    }

    /**
     * The dialog is dismissed first because this is the end of the chain whatever the outcome. A
     * missing key or a non-numeric value throws into the catch, and MainActivity is not opened.
     */
    private void handleRatesResponse(HttpResponse response) {

        progressDialog.dismiss();

        if (response.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getMessage());

                app.mbRate = jsonObject.getDouble("mb");
                app.smsRate = jsonObject.getDouble("sms");
                app.minuteRate = jsonObject.getDouble("min");
                // mvr is read as an int, unlike the three double rates.
                app.mvrRate = jsonObject.getInt("mvr");

                openMain();

            } catch (Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(this, e);
            }
        } else {
            SnackbarHelper.getInstance().showError(this, response);
        }
    }

    /**
     * Builds a Dashboard from body.data. The voice, data and sms plans are required; bonus_data
     * and addons are optional and become null and an empty list when absent. The title and texts
     * come from static_text and data.text. Any missing required key throws and ends the chain in
     * the catch.
     */
    private void handleUsagesResponse(HttpResponse response) {

        try {

            if (response.isSuccessful()) {

                JSONObject json = new JSONObject(response.getMessage());
                // json now points at the data object; the data plan below is a nested key of the
                // same name.
                json = json.getJSONObject("data");
                Dashboard dashboard = new Dashboard();
                dashboard.voiceUsage = ModelParser.parsePlan(json.getJSONObject("voice"), ServiceUsage.ServiceType.VOICE);
                dashboard.dataUsage = ModelParser.parsePlan(json.getJSONObject("data"), ServiceUsage.ServiceType.DATA);
                dashboard.textUsage = ModelParser.parsePlan(json.getJSONObject("sms"), ServiceUsage.ServiceType.TEXT);
                if (json.has("bonus_data")) {
                    dashboard.bonusUsage = ModelParser.parsePlan(json.getJSONObject("bonus_data"), ServiceUsage.ServiceType.BONUS);
                } else {
                    dashboard.bonusUsage = null;
                }
                dashboard.usages = json.has("addons") ? ModelParser.parsePlans(json.getJSONArray("addons"), ServiceUsage.ServiceType.ADDON) : new ArrayList<ServiceUsage>();
                dashboard.title = json.getString("static_text");
                json = json.getJSONObject("text");
                dashboard.dataText = json.getString("data");
                dashboard.smsText = json.getString("sms");
                dashboard.voiceText = json.getString("voice");
                app.setProfile(dashboard);

                fetchRates();

            } else {
                progressDialog.dismiss();
                // The error body must carry an error string. A non-JSON body throws here and falls
                // through to the generic exception snackbar.
                String error = new JSONObject(response.getMessage()).getString("error");
                SnackbarHelper.getInstance().showFatalError(this, error);
            }

        } catch (Exception e) {
            progressDialog.dismiss();
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(this, e);
        }
    }

    /**
     * First handler of the chain. The token is saved to PreferenceStore before app.configureHttp
     * is called, and only then is the user fetched.
     */
    private void handleVerifyResponse(HttpResponse response) {
        if (response.isSuccessful()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getMessage());
                String accessToken = jsonObject.getString("access_token");
                new PreferenceStore(this).setAccessToken(accessToken);
                app.configureHttp();
                fetchUser();
            } catch (Exception e) {
                progressDialog.dismiss();
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(this, e);
            }
        } else {
            progressDialog.dismiss();
            SnackbarHelper.getInstance().showError(this, response);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Styles Continue by length alone: fewer than codeLength characters greys it, and codeLength
     * or more gives it the gradient. onClick repeats the length check before sending.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() < codeLength) {
            continueButtonController.applyGreyStyle();
        } else {
            continueButtonController.applyGradientStyle();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Finishes with the reverse slide animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.layoutBack) {
            onBackPressed();
        }
        if (view == smsRetryView) {
            resendSms();
        }
        // A click on Continue with a short code is ignored without a message; otherwise the full
        // text is sent for verification.
        if (view.getId() == R.id.textViewContinue) {
            if (codeInput.getText().length() < codeLength) {
                return;
            }
            verifyCode(codeInput.getText().toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new LoadingDialog(this);

        app = (App) getApplication();
        progressDialog = new LoadingDialog(this);
        setContentView(R.layout.activity_verification_code);

        contentLayout = findViewById(R.id.layoutContent);
        waitingLayout = findViewById(R.id.layoutWaiting);
        timeoutLayout = findViewById(R.id.layoutTimeout);

        codeInput = findViewById(R.id.editTextNumber);
        // Registered before any text exists, so the Continue style follows every edit, including
        // the clears done by showWaiting and showTimeout.
        codeInput.addTextChangedListener(this);
        digit1Switcher = findViewById(R.id.textSwitcherDigit1);
        digit2Switcher = findViewById(R.id.textSwitcherDigit2);
        digit3Switcher = findViewById(R.id.textSwitcherDigit3);

        messageView = findViewById(R.id.textViewMessage);

        smsRetryView = findViewById(R.id.textViewSmsRetry);
        smsRetryView.setOnClickListener(this);

        continueView = findViewById(R.id.textViewContinue);
        continueButtonController = new ButtonStyler();
        continueButtonController.attach(continueView);
        // Starts grey because the input is empty.
        continueButtonController.applyGreyStyle();

        try {
            // With no extras, getExtras() returns null and this line throws; the catch then
            // finishes the activity before the countdown starts.
            mobile = getIntent().getExtras().getString("mobile");
            // The number is inserted into a string resource that is parsed as HTML, so markup in
            // the resource is rendered.
            messageView.setText(Html.fromHtml(String.format(getString(R.string.sms_waiting_msg), mobile)));
            setupDigitSwitchers();
            showWaiting();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // Stops the ticks so they no longer update the switchers or call showTimeout after the
            // activity is destroyed.
            countDownTimer.cancel();
        }catch (Exception ex){};
    }
}
