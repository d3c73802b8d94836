/*
 * Verifies a mobile number with an SMS code inside LoginActivity, then loads the signed-in user's
 * data before opening MainActivity. On creation it starts a two-minute countdown shown as three
 * animated digits. When the countdown reaches 0:00, the content shakes and swaps to a timeout
 * layout, and the retry link requests a new code and restarts the countdown. Once six characters
 * are typed, Continue sends the code, and a successful reply stores an access token and starts a
 * chain of requests: user, then usages, then rates, each started from the previous handler. The
 * loading dialog shown for the verify request stays up through the chain and is dismissed on a
 * failure or when the rates arrive.
 */
package app.verify;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.LoginActivity;
import com.norbeto.android.youthapp.activities.MainActivity;

import app.animation.ShakeAnimator;
import app.callback.ResponseCallback;
import app.contacts.DimensionUtils;
import app.contacts.LoadingDialog;
import app.contacts.ModelParser;
import app.contacts.PreferenceStore;
import app.contacts.SnackbarHelper;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.model.Dashboard;
import app.model.ServiceUsage;
import app.progress.ProgressListener;
import app.res.KeyMaterial;

import java.util.ArrayList;

import mv.com.dhiraagu.youth.R;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyMobileFragment extends Fragment implements View.OnClickListener,TextWatcher{

    /**
     * Countdown length in seconds; 120 gives the 2:00 that startCountdown shows.
     */
    private static int COUNTDOWN_SECONDS=120;
    /**
     * Number of characters codeInput must hold before Continue is enabled or a verify request is
     * sent.
     */
    private static int CODE_LENGTH=6;

    private RelativeLayout contentLayout, waitingLayout, timeoutLayout;

    /**
     * In order, these hold the minute digit, the tens-of-seconds digit and the units-of-seconds
     * digit of the countdown.
     */
    private TextSwitcher digit1Switcher,digit2Switcher,digit3Switcher;

    private EditText codeInput;
    /**
     * Last text pushed into each digit switcher. updateDigits compares against these so a switcher
     * only animates when its digit changes, and because they start empty the first tick sets all
     * three.
     */
    private String digit1Value="",digit2Value="",digit3Value="";
    private TextView retryText,messageText;

    private App app;

    private LoadingDialog progressDialog;

    private LoginActivity loginActivity;

    /**
     * The timer runs one second longer than COUNTDOWN_SECONDS and onTick subtracts that second
     * back, so the display trails the timer and 0:00 appears on a tick. updateDigits, not
     * onFinish, reacts to it.
     */
    private CountDownTimer countDownTimer=new CountDownTimer((COUNTDOWN_SECONDS+1)*1000,1000) {
        public void onTick(long millisUntilFinished) {
            // Split the remaining time into the minute digit and the two second digits
            long secondsLeft = (millisUntilFinished/1000) - 1;
            // Example: 65000 ms left gives secondsLeft 64, seconds "04", tens "0", units "4" and
            // minutes "1", shown as 1:04.
            String seconds = String.format("%02d", secondsLeft%60);
            String secondsTens=seconds.substring(0,1);
            String secondsUnits=seconds.substring(1);
            // The whole minute count goes into one switcher; with 120 seconds it is at most "2".
            String minutes = String.valueOf((secondsLeft / (60)) % 60);

            updateDigits(minutes,secondsTens,secondsUnits);
        }

        public void onFinish() {
        }
    };
    /**
     * Second step of the post-verify chain; its handler stores the user and continues with
     * fetchUsages. The loading dialog is left open here, so only the failure paths dismiss it.
     */
    private void fetchUser() {
        try {
            HttpRequest request=new HttpRequest("https://api.backend.example/api/user", HttpRequest.HttpMethod.GET);
            ApiCall apiCall=new ApiCall(getActivity(), request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleUserResponse(response);
                }
            });
            apiCall.execute();
        }catch (Exception e){
            progressDialog.dismiss();
            e.printStackTrace();

        }
    }
    /**
     * Last request of the chain; on success handleRatesResponse stores the rates and opens the
     * main screen.
     */
    private void fetchRates(){
        try {
            HttpRequest request=new HttpRequest("https://api.backend.example/api/rates", HttpRequest.HttpMethod.GET);
            ApiCall apiCall=new ApiCall(getActivity(), request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleRatesResponse(response);
                }
            });
            apiCall.execute();
        }catch (Exception e){
            progressDialog.dismiss();
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(getActivity(), e);
        }
    }
    /**
     * Third request of the chain; on success handleUsagesResponse stores the dashboard and moves
     * on to fetchRates.
     */
    private void fetchUsages(){
        try {
            HttpRequest request=new HttpRequest("https://api.backend.example/api/usages", HttpRequest.HttpMethod.GET);
            ApiCall apiCall=new ApiCall(getActivity(), request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleUsagesResponse(response);
                }
            });
            apiCall.execute();
        }catch (Exception e){
            progressDialog.dismiss();
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(getActivity(), e);
        }

    }
    /**
     * Each switcher gets its own factory. ViewSwitcher builds its two alternating TextViews from
     * the factory when setFactory is called, so setFactory has to run before any setText.
     */
    private ViewSwitcher.ViewFactory createDigitFactory(){

        return new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView=new TextView(getActivity());
                textView.setTextSize(12);
                textView.setTextColor(ContextCompat.getColor(getActivity(),R.color.green));
                return textView;
            }
        };
    }
    private void startCountdown(){
        Animation counterIn = AnimationUtils.loadAnimation(getActivity(),
                R.anim.counter_in);
        Animation counterOut = AnimationUtils.loadAnimation(getActivity(),
                R.anim.fade_out);

        // The same in and out Animation objects are shared by all three switchers.
        digit1Switcher.setInAnimation(counterIn);
        digit1Switcher.setOutAnimation(counterOut);
        digit1Switcher.setFactory(createDigitFactory());

        digit2Switcher.setInAnimation(counterIn);
        digit2Switcher.setOutAnimation(counterOut);
        digit2Switcher.setFactory(createDigitFactory());

        digit3Switcher.setInAnimation(counterIn);
        digit3Switcher.setOutAnimation(counterOut);
        digit3Switcher.setFactory(createDigitFactory());

        // Shows 2:00 before the first tick arrives.
        digit1Switcher.setText("2");
        digit2Switcher.setText("0");
        digit3Switcher.setText("0");
        countDownTimer.start();
    }
    /**
     * Asks the backend to send an SMS code to the number typed on LoginActivity; the retry link
     * reaches it through resendCode. The dialog is shown only once the request is built, right
     * before execute.
     */
    private void requestCode(){
        try {
            HttpRequest request=new HttpRequest("https://api.backend.example/api/user/login", HttpRequest.HttpMethod.POST);
            FormBody.Builder body=new FormBody.Builder();
            body.add("mobile",loginActivity.input);
            request.setFormBody(body.build());
            ApiCall apiCall=new ApiCall(getActivity(), request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleLoginResponse(response);
                }
            });
            progressDialog.show();
            apiCall.execute();
        }catch (Exception e){
            e.printStackTrace();

        }


    }
    public static VerifyMobileFragment newInstance(){
        VerifyMobileFragment fragment=new VerifyMobileFragment();
        Bundle bundle=new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reply to requestCode. The dialog is dismissed on every outcome because no further request
     * follows.
     */
    private void handleLoginResponse(HttpResponse response){
        progressDialog.dismiss();
        // A successful reply with success false only dismisses the dialog and leaves the screen as
        // it is; a body that fails to parse also shows the generic error.
        if (response.isSuccessful()){

            try {
                JSONObject responseJSON=new JSONObject(response.getMessage());

                if (responseJSON.getBoolean("success")){
                    showWaiting();
                    // Cancelling first clears pending ticks, so the restarted countdown begins
                    // again from the full duration. The stored digit values are kept, so only
                    // digits that differ animate.
                    try{
                        countDownTimer.cancel();
                    }catch (Exception e){

                    }
                    countDownTimer.start();
                }
            }catch (Exception e){
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(getActivity(), e);
            }

        }else{
            SnackbarHelper.getInstance().showError(getActivity(), response);
        }
    }

    /**
     * On success this stores the parsed user through app.setWallet and keeps the dialog open for
     * fetchUsages. A parse error or an HTTP failure dismisses the dialog and shows the problem.
     */
    private void handleUserResponse(HttpResponse response){

        if (response.isSuccessful()){
            try {
                JSONObject jsonObject=new JSONObject(response.getMessage());
                app.setWallet(ModelParser.parseUser(jsonObject));

                fetchUsages();
            } catch (Exception e) {
                progressDialog.dismiss();
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(getActivity(), e);
            }
        }else{
            progressDialog.dismiss();
            SnackbarHelper.getInstance().showError(getActivity(), response);
        }

    }
    /**
     * Dismisses the dialog first on every path. mb, sms and min are read as doubles and mvr as an
     * int. Any missing key throws, shows the exception and leaves the user on this screen without
     * opening MainActivity.
     */
    private void handleRatesResponse(HttpResponse response){

        progressDialog.dismiss();
        if (response.isSuccessful()){
            try {
                JSONObject rates=new JSONObject(response.getMessage());
                app.mbRate=rates.getDouble("mb");
                app.smsRate=rates.getDouble("sms");
                app.minuteRate=rates.getDouble("min");
                app.mvrRate=rates.getInt("mvr");
                openMainScreen();
            } catch (Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(getActivity(),e);
            }
        }else{
            SnackbarHelper.getInstance().showError(getActivity(), response);
        }

    }
    /**
     * Builds a Dashboard from the data object. The voice, data and sms plans, static_text and the
     * three texts are required: a missing one throws JSONException, the catch dismisses the
     * dialog, and fetchRates is never called.
     */
    private void handleUsagesResponse(HttpResponse response){
        boolean success=response.isSuccessful();
        try {
            String message=response.getMessage();
            if (success){
                JSONObject responseJSON=new JSONObject(message);
                JSONObject data=responseJSON.getJSONObject("data");

                Dashboard planProfile=new Dashboard();
                planProfile.voiceUsage= ModelParser.parsePlan(data.getJSONObject("voice"), ServiceUsage.ServiceType.VOICE);
                planProfile.dataUsage= ModelParser.parsePlan(data.getJSONObject("data"), ServiceUsage.ServiceType.DATA);
                planProfile.textUsage= ModelParser.parsePlan(data.getJSONObject("sms"), ServiceUsage.ServiceType.TEXT);

                // bonusUsage is null when bonus_data is absent. usages is never null: a missing
                // addons array becomes an empty list.
                if (data.has("bonus_data")){
                    planProfile.bonusUsage= ModelParser.parsePlan(data.getJSONObject("bonus_data"), ServiceUsage.ServiceType.BONUS);
                }else{
                    planProfile.bonusUsage=null;
                }

                if (data.has("addons")){
                    planProfile.usages= ModelParser.parsePlans(data.getJSONArray("addons"), ServiceUsage.ServiceType.ADDON);
                }else{
                    planProfile.usages=new ArrayList<>();
                }

                planProfile.title=data.getString("static_text");

                JSONObject texts=data.getJSONObject("text");

                planProfile.dataText=texts.getString("data");
                planProfile.smsText=texts.getString("sms");

                planProfile.voiceText=texts.getString("voice");
                // The profile is stored before fetchRates, so it is already set when the main
                // screen opens.
                app.setProfile(planProfile);
                fetchRates();

            }else{
                // An error reply is read for an error field. A body without one, or one that is
                // not JSON, falls through to the catch and is shown as an exception.
                progressDialog.dismiss();
                JSONObject responseJSON=new JSONObject(message);
                String error = responseJSON.getString("error");
                SnackbarHelper.getInstance().showMessage(getActivity(), error);
            }
        }catch (Exception e){

            progressDialog.dismiss();
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(getActivity(), e);
        }


    }
    /**
     * Reply to verifyCode. A successful body must contain access_token. If it does not, the body
     * is read instead as an errors array, and the first message is offered with a retry action.
     */
    private void handleVerifyResponse(HttpResponse response){
        if (response.isSuccessful()){

            try {
                JSONObject credential=new JSONObject(response.getMessage());
                String accessToken = credential.getString("access_token");

                // The token is saved before configureHttp and fetchUser, so the HTTP setup and the
                // first authenticated request both come after it is stored.
                new PreferenceStore(getActivity()).setAccessToken(accessToken);
                app.configureHttp();
                fetchUser();
            }catch (Exception e){
                progressDialog.dismiss();
                e.printStackTrace();
                try {

                    JSONObject errorObject=new JSONObject(response.getMessage());
                    JSONArray errors=errorObject.getJSONArray("errors");
                    JSONObject error=errors.getJSONObject(0);
                    String message=error.getString("message");
                    // The retry action only clears codeInput, which through onTextChanged also
                    // disables Continue.
                    SnackbarHelper.getInstance().showRetry(getActivity(), message, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            codeInput.setText("");
                        }
                    });
                }catch (Exception ex){
                    // If neither shape parses, nothing is shown beyond the dismissed dialog.
                    ex.printStackTrace();
                }
            }
        }else{
            progressDialog.dismiss();

            SnackbarHelper.getInstance().showError(getActivity(), response);

        }
    }
    private void resendCode(){
        requestCode();
    }
    /**
     * Called from updateDigits at 0:00. Clearing and disabling the input and disabling Continue
     * stop a code from being sent until showWaiting re-enables the input after a resend.
     */
    private void showTimeout(){

        codeInput.setText("");
        codeInput.setEnabled(false);
        loginActivity.loginHelper.disable();
        ShakeAnimator shakeAnimator=new ShakeAnimator(contentLayout);
        shakeAnimator.setCallback(new ProgressListener() {
            @Override
            public void onProgress(int value) {
                // Halfway through the shake, cross-fade from waiting to timeout
                if (value==50){
                    timeoutLayout.setAlpha(0.0f);
                    timeoutLayout.setVisibility(View.VISIBLE);

                    ObjectAnimator waitingObjectAnimator = ObjectAnimator.ofFloat(waitingLayout, "alpha",  1.0f, 0.0f);
                    waitingObjectAnimator.setDuration(100);

                    ObjectAnimator timeoutObjectAnimator = ObjectAnimator.ofFloat(timeoutLayout, "alpha", 0.0f, 1.0f);
                    timeoutObjectAnimator.setDuration(100);

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.play(waitingObjectAnimator).with(timeoutObjectAnimator);

                    animatorSet.start();
                }

            }
        });
        shakeAnimator.shake();
    }
    /**
     * The clear-task and new-task flags start MainActivity as the root of a fresh task, so back
     * does not return to login. Finishing the host activity also ends this fragment.
     */
    private void openMainScreen(){


        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right,  R.anim.slide_out_left);
        getActivity().finish();
    }
    /**
     * Fades the waiting layout in over 100 ms and hides the timeout layout, the reverse of
     * showTimeout. It is used at creation and after a successful resend.
     */
    private void showWaiting(){
        waitingLayout.setAlpha(0.0f);
        waitingLayout.setVisibility(View.VISIBLE);

        timeoutLayout.setAlpha(0.0f);
        timeoutLayout.setVisibility(View.GONE);

        ObjectAnimator waitingObjectAnimator = ObjectAnimator.ofFloat(waitingLayout, "alpha", 0.0f, 1.0f);
        waitingObjectAnimator.setDuration(100);
        waitingObjectAnimator.start();
        // Clearing the text also triggers onTextChanged. Continue is then disabled explicitly, and
        // the input is re-enabled in case showTimeout disabled it.
        codeInput.setText("");
        loginActivity.loginHelper.disable();
        codeInput.setEnabled(true);

    }

    /**
     * Called on every tick with three short strings. Comparing them to the stored values avoids
     * replaying the switch animation for digits that did not change.
     */
    private void updateDigits(String minutes, String secondsTens, String secondsUnits){

        if (!digit1Value.equalsIgnoreCase(minutes)){
            digit1Value =minutes;
            digit1Switcher.setText(digit1Value);
        }
        if (!digit2Value.equalsIgnoreCase(secondsTens)){
            digit2Value =secondsTens;
            digit2Switcher.setText(digit2Value);
        }
        if (!digit3Value.equalsIgnoreCase(secondsUnits)){
            digit3Value =secondsUnits;
            digit3Switcher.setText(digit3Value);
        }
        // Countdown reached 0:00
        if (digit1Value.equalsIgnoreCase("0")&&digit2Value.equalsIgnoreCase("0")&&digit3Value.equalsIgnoreCase("0")){
            // Cancelling here stops further ticks, so showTimeout runs once per countdown.
            countDownTimer.cancel();
            showTimeout();
        }
    }

    /**
     * Hides the keyboard, then posts the mobile number, the code and the client credentials. The
     * reply goes to handleVerifyResponse, which starts the data-loading chain. Keyboard errors are
     * ignored so that the request still goes out.
     */
    private void verifyCode(String code){

        try{
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
        }catch (Exception e){

        }
        try {
            HttpRequest request=new HttpRequest("https://api.backend.example/api/user/verify", HttpRequest.HttpMethod.POST);
            FormBody.Builder body=new FormBody.Builder();
            // The mobile is encoded as typed. addEncoded sends the other values without further
            // escaping, so code and both credentials must already be form-safe.
            body.add("mobile",loginActivity.input);
            body.addEncoded("code",code);
            // The credentials are byte arrays turned into strings with the platform default
            // charset.
            body.addEncoded("client_id",new String(DimensionUtils.clientId));
            body.addEncoded("client_secret",new String(KeyMaterial.keyBytes));

            request.setFormBody(body.build());
            ApiCall apiCall=new ApiCall(getActivity(), request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    handleVerifyResponse(response);
                }
            });
            progressDialog.show();
            apiCall.execute();
        }catch (Exception e){
            progressDialog.dismiss();
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(getActivity(),e);
        }
    }
    @Override
    public void onClick(View v) {

        // retryText is matched by reference and Continue by id, because Continue belongs to
        // LoginActivity rather than to this fragment's layout.
        if (v==retryText){
            resendCode();
        }
        if (v.getId() == R.id.textViewContinue){


            // Input shorter than CODE_LENGTH is ignored here as well, whatever enabled state
            // onTextChanged last set.
            if (codeInput.getText().length()<CODE_LENGTH){
                return;
            }
            verifyCode(codeInput.getText().toString());

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host must be a LoginActivity, because the fragment reads its input, closeImage,
        // continueText and loginHelper throughout.
        app=(App)getActivity().getApplication();
        loginActivity=(LoginActivity)getActivity();

        loginActivity.closeImage.setImageResource(R.drawable.back);
        // Continue is owned by the activity, so this fragment registers itself as its click
        // listener here.
        loginActivity.continueText.setOnClickListener(this);
        progressDialog=new LoadingDialog(getActivity());
        View root=inflater.inflate(R.layout.fragment_verify_mobile, container, false);
        contentLayout=root.findViewById(R.id.layoutContent);
        waitingLayout=root.findViewById(R.id.layoutWaiting);
        timeoutLayout=root.findViewById(R.id.layoutTimeout);
        codeInput=root.findViewById(R.id.editTextNumber);
        codeInput.addTextChangedListener(this);
        digit1Switcher=root.findViewById(R.id.textSwitcherDigit1);
        digit2Switcher=root.findViewById(R.id.textSwitcherDigit2);
        digit3Switcher=root.findViewById(R.id.textSwitcherDigit3);
        messageText=root.findViewById(R.id.textViewMessage);
        // The waiting message is HTML built from sms_waiting_msg, with the typed mobile number
        // formatted in.
        messageText.setText(Html.fromHtml(String.format(getString(R.string.sms_waiting_msg),loginActivity.input)));
        retryText=root.findViewById(R.id.textViewSmsRetry);
        retryText.setOnClickListener(this);

        // startCountdown installs the digit factories before any tick can call setText, and
        // showWaiting then sets the initial layout state.
        startCountdown();
        showWaiting();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the fragment resumes, this reports its class name as the current analytics
        // screen.
        app.getAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // codeInput holds the verification code. Continue is enabled only once it reaches
        // CODE_LENGTH characters.
        if (s.length()<CODE_LENGTH){
            loginActivity.loginHelper.disable();
        }else{
            loginActivity.loginHelper.enable();
        }
    }

    /**
     * Cancels the timer so that later ticks don't update the switchers or show the timeout after
     * the fragment is gone. Any exception from cancel is ignored.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        try{
            countDownTimer.cancel();
        }catch (Exception e){

        }
    }
}
