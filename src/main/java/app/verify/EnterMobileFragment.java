/*
 * Collects a mobile number on the login flow's first screen and posts it to the login endpoint.
 * onCreateView takes the hosting LoginActivity, registers this fragment as the number field's text
 * watcher and as the click listener of the activity's continue text, then plays an entry
 * animation. Text length enables or disables the activity's loginHelper; a continue click stores
 * the number, hides the keyboard and sends a form POST behind a loading dialog, whose response
 * either opens the activity's second fragment or shows a snackbar.
 */
package app.verify;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.LoginActivity;

import app.callback.ResponseCallback;
import app.contacts.LoadingDialog;
import app.contacts.SnackbarHelper;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;

import mv.com.dhiraagu.youth.R;

import okhttp3.FormBody;

import org.json.JSONObject;

public class EnterMobileFragment extends Fragment implements View.OnClickListener, TextWatcher {
    /**
     * Shared by onTextChanged and continueClicked: a 6-character entry keeps continue disabled and
     * is ignored, and a 7-character entry passes. Any characters count, not only digits.
     */
    private static int minLength = 7;

    private LinearLayout contentLayout;
    private EditText mobileInput;

    /**
     * This fragment reads and writes the activity's public fields (input, loginHelper, closeImage,
     * continueText), so it only works hosted by a LoginActivity.
     */
    private LoginActivity loginActivity;
    private App app;

    private LoadingDialog progressDialog;


    @Override
    public void onClick(View view) {
        // Only the continue id is handled; the listener is registered on
        // loginActivity.continueText in onCreateView.
        int id = view.getId();

        if (id == R.id.textViewContinue) {
            continueClicked();
        }

    }

    private void continueClicked() {
        // Repeats the length rule, so a click that arrives with fewer than 7 characters sends
        // nothing.
        if (mobileInput.getText().length() < minLength) {
            return;
        }

        // Stored on the activity first, because submitMobileLogin reads the number from there.
        loginActivity.input = mobileInput.getText().toString();


        // A failure here, such as no attached activity, is only logged so that the request is
        // still sent.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mobileInput.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        submitMobileLogin();
    }

    private void submitMobileLogin() {

        try {

            HttpRequest apiRequest = new HttpRequest("https://api.backend.example/api/user/login", HttpRequest.HttpMethod.POST);
            FormBody.Builder builder = new FormBody.Builder();
            // add percent-encodes the value, so the number is sent exactly as typed.
            builder.add("mobile", loginActivity.input);

            apiRequest.setFormBody(builder.build());

            ApiCall apiCall = new ApiCall(getActivity(), apiRequest, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse httpResponse) {
                    handleLoginResult(httpResponse);
                }
            });

            // The dialog goes up before execute and is dismissed by the callback; an exception
            // while building the request is logged and no dialog appears.
            progressDialog.show();
            apiCall.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void handleLoginResult(HttpResponse httpResponse) {
        // Dismissed before branching so success, HTTP error and parse failure all clear the
        // dialog.
        progressDialog.dismiss();

        if (httpResponse.isSuccessful()) {

            try {
                JSONObject jsonObject = new JSONObject(httpResponse.getMessage());

                // When success is false, nothing is shown and the user stays on this screen. A body
                // that is not valid JSON or lacks the flag shows the generic error.
                if (jsonObject.getBoolean("success")) {
                    loginActivity.showSecondFragment();
                }

            } catch (Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(getActivity(), e);
            }

        } else {
            SnackbarHelper.getInstance().showError(getActivity(), httpResponse);
        }
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit; deleting one digit from "1234567" leaves 6 characters and disables
        // the helper again.
        if (s.length() < minLength) {
            loginActivity.loginHelper.disable();
        } else {
            loginActivity.loginHelper.enable();
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loginActivity = (LoginActivity) getActivity();
        loginActivity.closeImage.setImageResource(R.drawable.arrow_down);
        app = (App) getActivity().getApplication();
        progressDialog = new LoadingDialog(getActivity());

        View view = inflater.inflate(R.layout.fragment_enter_mobile, container, false);
        contentLayout = view.findViewById(R.id.layoutContent);
        mobileInput = view.findViewById(R.id.editTextNumber);
        mobileInput.addTextChangedListener(this);

        // Starts disabled; only onTextChanged enables it once the field reaches minLength.
        loginActivity.loginHelper.disable();
        loginActivity.continueText.setOnClickListener(this);

        // Runs before layout, when contentLayout's getTop() and getHeight() are normally 0, so the
        // content jumps 50 px down and slides from 50 back to 0.
        animateIn();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        app.getAnalytics().setCurrentScreen(getActivity(), this.getClass().getSimpleName(), this.getClass().getSimpleName());
    }

    private void animateIn() {
        // Moves the content down at once, then slides it back in while fading in.
        final ObjectAnimator moveDown = ObjectAnimator.ofFloat(contentLayout, "translationY", 0f, contentLayout.getTop() + 50);
        // A 1 ms duration applies the offset almost at once, before slideUp and fadeIn run
        // together.
        moveDown.setDuration(1);

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(contentLayout, "alpha", 0, 1);
        fadeIn.setDuration(400);

        ObjectAnimator slideUp = ObjectAnimator.ofFloat(contentLayout, "translationY", contentLayout.getHeight() + 50, 0);
        slideUp.setDuration(400);

        AnimatorSet set = new AnimatorSet();
        set.play(slideUp).with(fadeIn).after(moveDown);
        set.start();

    }

    private void animateOutAndFinish() {
        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(contentLayout, "alpha", 1, 0);
        fadeOut.setDuration(400);

        final ObjectAnimator slideDown = ObjectAnimator.ofFloat(contentLayout, "translationY", 0, contentLayout.getHeight() + 50);
        slideDown.setDuration(400);

        AnimatorSet set = new AnimatorSet();
        set.play(slideDown).with(fadeOut);

        // Finishing waits for onAnimationEnd so the slide-out and fade-out play before the
        // activity closes.
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                getActivity().finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.start();
    }

    /**
     * Lets the host close this screen with the exit animation instead of finishing at once.
     */
    public void finishWithAnimation() {
        animateOutAndFinish();
    }

    public static EnterMobileFragment newInstance() {
        EnterMobileFragment fragment = new EnterMobileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


}
