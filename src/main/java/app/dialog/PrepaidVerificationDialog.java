/*
 * Collects a code while a countdown runs from 2:00 in three animated digits (minutes, tens of
 * seconds, units of seconds), then passes the entered code or a cancel to a listener. onCreateView
 * finds the views, starts the countdown and fades in the waiting layout. On each timer tick the
 * remaining seconds go to updateDigits, which changes only the digits that differ. When all three
 * read 0, it stops the timer and animateToTimeout shakes the content and cross-fades to the
 * timeout layout. The retry link calls back into the parent fragment, and onDestroyView stops the
 * timer.
 */
package app.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.norbeto.android.youthapp.App;

import app.animation.ShakeAnimator;
import listener.ProgressListener;
import app.registration.MobileFragment;

import mv.com.dhiraagu.youth.R;

public class PrepaidVerificationDialog extends DialogFragment implements View.OnClickListener {

    public interface VerificationListener {
        void onCodeSubmitted(String value);
        void onCodeCancelled();
    }

    private VerificationListener listener;

    private EditText numberInput;

    private TextView submitButton;

    private TextView cancelButton;

    private LinearLayout contentLayout;
    private RelativeLayout waitingLayout;

    private RelativeLayout timeoutLayout;

    private App app;

    /**
     * This value is static, so every instance shares it. It is read once, when countdownTimer is
     * built: 120 gives a timer of (120 + 1) * 1000 = 121000 ms.
     */
    private static int totalSeconds = 120;

    private TextSwitcher digit1Switcher;
    private TextSwitcher digit2Switcher;
    private TextSwitcher digit3Switcher;

    /**
     * These hold the last text written to each switcher. They start empty, so the first tick
     * writes all three switchers.
     */
    private String digit1Text = "";
    private String digit2Text = "";
    private String digit3Text = "";

    private TextView smsRetryView;

    /**
     * Each switcher gets its own factory. A ViewSwitcher calls makeView to build the two views it
     * alternates between, each a 12sp green TextView.
     */
    private ViewSwitcher.ViewFactory createDigitFactory() {
        return new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView t = new TextView(getActivity());
                t.setTextSize(12);
                t.setTextColor(ContextCompat.getColor(getActivity(), R.color.green));
                return t;
            }
        };
    }

    /**
     * This needs the three switchers already found, which is why onCreateView calls it after
     * findViewById. Each factory must be set before setText, because setText fills the switcher's
     * child views.
     */
    private void startCountdown() {

        // The same two animation instances are shared by all three switchers: counter_in brings
        // a digit in, fade_out takes the old one out.
        Animation digitIn = AnimationUtils.loadAnimation(getActivity(), R.anim.counter_in);
        Animation digitOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

        digit1Switcher.setInAnimation(digitIn);
        digit1Switcher.setOutAnimation(digitOut);
        digit1Switcher.setFactory(createDigitFactory());

        digit2Switcher.setInAnimation(digitIn);
        digit2Switcher.setOutAnimation(digitOut);
        digit2Switcher.setFactory(createDigitFactory());

        digit3Switcher.setInAnimation(digitIn);
        digit3Switcher.setOutAnimation(digitOut);
        digit3Switcher.setFactory(createDigitFactory());

        // These show 2:00 straight away, before the timer reports its first tick.
        digit1Switcher.setText("2");
        digit2Switcher.setText("0");
        digit3Switcher.setText("0");

        countdownTimer.start();
    }

    /**
     * ShakeAnimator reports progress to the callback. Only a reported value of exactly 50 triggers
     * the swap: the waiting layout fades out while the timeout layout fades in, both over 100 ms.
     */
    private void animateToTimeout() {

        ShakeAnimator shakeAnimator = new ShakeAnimator(contentLayout);
        shakeAnimator.setCallback(new ProgressListener() {
            @Override public void onProgress(int progress) {
                if (progress == 50) {

                    // Alpha is set to 0 before the view is made visible, so it does not flash at
                    // full opacity before the fade starts.
                    timeoutLayout.setAlpha(0f);
                    timeoutLayout.setVisibility(View.VISIBLE);

                    ObjectAnimator out = ObjectAnimator.ofFloat(waitingLayout, "alpha", 1f, 0f);
                    out.setDuration(100);

                    ObjectAnimator in = ObjectAnimator.ofFloat(timeoutLayout, "alpha", 0f, 1f);
                    in.setDuration(100);

                    AnimatorSet set = new AnimatorSet();
                    set.play(out).with(in);
                    set.start();
                }
            }
        });

        shakeAnimator.shake();
    }

    /**
     * Resets to the waiting state. The timeout layout is hidden with GONE, so it takes no space,
     * and the waiting layout fades from 0 to 1 over 100 ms.
     */
    private void showWaiting() {

        waitingLayout.setAlpha(0f);
        waitingLayout.setVisibility(View.VISIBLE);

        timeoutLayout.setAlpha(0f);
        timeoutLayout.setVisibility(View.GONE);

        ObjectAnimator animator = ObjectAnimator.ofFloat(waitingLayout, "alpha", 0f, 1f);
        animator.setDuration(100);
        animator.start();
    }

    /**
     * Each instance builds its own timer when it is constructed, ticking every 1000 ms. onFinish
     * does nothing, so reaching 0:00 is detected only in updateDigits.
     */
    private CountDownTimer countdownTimer = new CountDownTimer((totalSeconds + 1) * 1000, 1000) {
        public void onTick(long millisUntilFinished) {

            // The extra second added to the timer length is taken back here. For example, 75400 ms
            // gives 75 - 1 = 74 seconds, which shows as 1, 1 and 4.
            long secondsRemaining = (millisUntilFinished / 1000) - 1;

            // minutes digit, then the tens and units digits of the seconds
            String digit1 = String.valueOf((secondsRemaining / 60) % 60);
            // %02d always yields two characters, so the split below works for single-digit seconds
            // too: 5 becomes "05", giving "0" and "5".
            String digit2digit3 = String.format("%02d", secondsRemaining % 60);

            String digit2 = digit2digit3.substring(0, 1);
            String digit3 = digit2digit3.substring(1);

            updateDigits(digit1, digit2, digit3);
        }

        public void onFinish() {

        }
    };

    private void updateDigits(String digit1, String digit2, String digit3) {

        // Only a digit that changed is passed to its switcher. The minute digit therefore animates
        // only when it actually changes.
        if (!this.digit1Text.equalsIgnoreCase(digit1)) {
            this.digit1Text = digit1;
            digit1Switcher.setText(digit1);
        }

        if (!this.digit2Text.equalsIgnoreCase(digit2)) {
            this.digit2Text = digit2;
            digit2Switcher.setText(digit2);
        }

        if (!this.digit3Text.equalsIgnoreCase(digit3)) {
            this.digit3Text = digit3;
            digit3Switcher.setText(digit3);
        }

        // When the display reads 0:00, cancelling the timer stops further ticks, so
        // animateToTimeout runs only once.
        if (this.digit1Text.equalsIgnoreCase("0")) {
            if (this.digit2Text.equalsIgnoreCase("0")) {
                if (this.digit3Text.equalsIgnoreCase("0")) {

                    countdownTimer.cancel();

                    animateToTimeout();
                }
            }
        }
    }

    /**
     * Any failure while hiding the keyboard is printed and ignored, so the code is still
     * submitted. The input is read after dismiss, from the view reference this dialog still holds.
     */
    private void submitCode() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(numberInput.getWindowToken(), 0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        dismiss();

        if (listener != null) {
            listener.onCodeSubmitted(numberInput.getText().toString());
        }
    }

    public void setListener(VerificationListener listener) {
        this.listener = listener;
    }

    @Override public void onClick(View view) {

        if (view == submitButton) {
            // Empty input shakes the field and returns without calling the listener. Exceptions
            // from the shake are ignored.
            if (numberInput.getText().length() == 0) {
                try {
                    ShakeAnimator shakeAnimator = new ShakeAnimator(numberInput);
                    shakeAnimator.shake();
                }
                catch (Exception e) {

                }
                return;
            }
            submitCode();
        }

        if (view == cancelButton) {
            dismiss();
            if (listener != null) {
                listener.onCodeCancelled();
            }
        }

        // The cast requires the dialog to be shown from a MobileFragment's child fragment manager.
        // With any other parent fragment the cast throws.
        if (view == smsRetryView) {
            dismiss();
            MobileFragment frag = (MobileFragment)getParentFragment();
            frag.addToPrepaid();
        }
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        app = (App)getActivity().getApplication();

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.dialogfragment_prepaid_verification, container, false);

        numberInput = view.findViewById(R.id.editTextNumber);

        submitButton = view.findViewById(R.id.textViewYes);
        submitButton.setOnClickListener(this);

        cancelButton = view.findViewById(R.id.textViewNo);
        cancelButton.setOnClickListener(this);

        contentLayout = view.findViewById(R.id.layoutContent);

        waitingLayout = view.findViewById(R.id.layoutWaiting);
        timeoutLayout = view.findViewById(R.id.layoutTimeout);

        digit1Switcher = view.findViewById(R.id.textSwitcherDigit1);
        digit2Switcher = view.findViewById(R.id.textSwitcherDigit2);
        digit3Switcher = view.findViewById(R.id.textSwitcherDigit3);

        smsRetryView = view.findViewById(R.id.textViewSmsRetry);
        smsRetryView.setOnClickListener(this);

        // startCountdown runs only after every switcher has been found. showWaiting then puts the
        // layouts into the waiting state.
        startCountdown();

        showWaiting();

        return view;
    }

    @Override
    public void onDestroyView() {
        // The countdown started in onCreateView ends with the view, however the dialog closed.
        countdownTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window fills the screen width and wraps its content height once the dialog is
            // showing.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
