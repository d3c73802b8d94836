/*
 * Collects the mobile number for registration step "4" and checks it with the backend before
 * saving it on RegisterActivity. Continue runs validateMobile, which checks a minimum length and
 * the platform phone pattern, then posts the number to checkMobile. A success flag with is_prepaid
 * true opens a confirmation dialog; confirming posts to addToPrepaid, whose success opens a code
 * dialog, and the submitted code goes to confirmPrepaid. A successful confirmation shows the
 * server's message and, on OK, reruns the number check from the start. Every request sends the
 * field's current text and shows the shared loading dialog until its response handler dismisses
 * it.
 */
package app.registration;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.RegisterActivity;

import app.animation.ShakeAnimator;
import app.callback.ResponseCallback;
import app.contacts.LoadingDialog;
import app.contacts.SnackbarHelper;
import app.dialog.MessageDialog;
import app.dialog.PrepaidConfirmationDialog;
import app.dialog.PrepaidVerificationDialog;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.progress.ProgressListener;

import mv.com.dhiraagu.youth.R;

import org.json.JSONObject;

public class MobileFragment extends Fragment implements View.OnClickListener, TextWatcher {

    private RegisterActivity activity;
    private LoadingDialog progressDialog;
    private App app;

    private EditText      mobileInput;
    private TextView      errorView;

    /**
     * Shared by validateMobile and the Continue styling in onTextChanged; a 6-character number
     * keeps Continue disabled.
     */
    private static int minLength = 7;

    /**
     * Called both after local validation and after a prepaid confirmation is acknowledged, so the
     * number is checked again before the flow moves on.
     */
    private void checkMobileRegistered() {
        try {
            HttpRequest          request = new HttpRequest("https://backend.example/api/user/checkMobile", HttpRequest.HttpMethod.POST);
            JSONObject           object  = new JSONObject();
            object.put("mobile", mobileInput.getText().toString());
            request.setJsonBody(object);

            ApiCall call = new ApiCall(getActivity(), request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    onCheckMobileResponse(response);
                }
            });
            progressDialog.show();
            call.execute();
        } catch (Exception e) {
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(getActivity(), e);
        }
    }

    public static MobileFragment newInstance() {
        MobileFragment fragment = new MobileFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only a true success flag leads anywhere: to the prepaid dialog when is_prepaid is true,
     * otherwise straight to saveMobileAndProceed. The branches that return skip the shake; a false
     * flag, a failed response or a parse exception all fall through to showMobileError.
     */
    private void onCheckMobileResponse(HttpResponse response) {
        progressDialog.dismiss();

        if (response.isSuccessful()) {
            try {
                JSONObject parsed = new JSONObject(response.getMessage());

                if (parsed.getBoolean("success")) {
                    // getBoolean throws on a missing key, so has() is checked first and a reply
                    // without is_prepaid is treated as not prepaid.
                    if (parsed.has("is_prepaid")) {
                        if (parsed.getBoolean("is_prepaid")) {
                            PrepaidConfirmationDialog dialog = new PrepaidConfirmationDialog();

                            dialog.setListener(new PrepaidConfirmationDialog.ConfirmationListener() {
                                @Override
                                public void onConfirmed() {
                                    addToPrepaid();
                                }

                                @Override
                                public void onCancelled() { }
                            });
                            dialog.show(getChildFragmentManager(), "PrepaidConfirmationDialogFragment");
                            return;

                        } else {
                            saveMobileAndProceed();
                            return;
                        }
                    } else {
                        saveMobileAndProceed();
                        return;
                    }
                } else {
                    // The call succeeded but the reply said no, so the message under the field is
                    // built from that response.
                    errorView.setText(SnackbarHelper.getInstance().messageFor(getActivity(), response));
                    errorView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(getActivity(), e);
            }
        } else {
            errorView.setText(SnackbarHelper.getInstance().messageFor(getActivity(), response));
            errorView.setVisibility(View.VISIBLE);
        }

        showMobileError();
    }

    /**
     * Unlike the check handler, failures here go to a snackbar and do not shake the field. A
     * success flag opens the code dialog; cancelling it ends the flow silently.
     */
    private void onAddToPrepaidResponse(HttpResponse response) {
        progressDialog.dismiss();

        if (response.isSuccessful()) {
            try {
                JSONObject parsed = new JSONObject(response.getMessage());

                if (parsed.getBoolean("success")) {
                    PrepaidVerificationDialog prepaidVerificationDialog = new PrepaidVerificationDialog();
                    prepaidVerificationDialog.setListener(new PrepaidVerificationDialog.VerificationListener() {
                        @Override
                        public void onCodeSubmitted(String code) {
                            confirmPrepaid(code);
                        }

                        @Override
                        public void onCodeCancelled() { }
                    });
                    prepaidVerificationDialog.show(getChildFragmentManager(), "PrepaidVerificationDialogFragment");
                } else {
                    SnackbarHelper.getInstance().showError(getActivity(), response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(getActivity(), e);
            }
        } else {
            SnackbarHelper.getInstance().showError(getActivity(), response);
        }
    }

    /**
     * A failure to dismiss the loading dialog is swallowed so the response is still handled.
     */
    private void onConfirmPrepaidResponse(HttpResponse response) {
        try {
            progressDialog.dismiss();
        } catch (Exception e) { }

        if (response.isSuccessful()) {
            try {
                JSONObject parsed = new JSONObject(response.getMessage());

                if (parsed.getBoolean("success")) {
                    // getString throws if a successful reply lacks message, which ends in the
                    // exception snackbar instead of the dialog.
                    String message = parsed.getString("message");

                    MessageDialog dialog = new MessageDialog();
                    dialog.setMessage(message);
                    dialog.setListener(new MessageDialog.MessageListener() {
                        @Override
                        public void onOk() {
                            checkMobileRegistered();
                        }
                    });
                    dialog.show(getChildFragmentManager(), "MessageDialogFragment");
                } else {
                    SnackbarHelper.getInstance().showError(getActivity(), response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                SnackbarHelper.getInstance().showException(getActivity(), e);
            }
        } else {
            SnackbarHelper.getInstance().showError(getActivity(), response);
        }
    }

    /**
     * Turns the field red at the animator's progress 50; onTextChanged restores the colours on the
     * next edit.
     */
    private void showMobileError() {
        ShakeAnimator animator = new ShakeAnimator(mobileInput);
        animator.setCallback(new ProgressListener() {
            @Override
            public void onProgress(int animProgress) {
                if (animProgress == 50) {
                    mobileInput.setTextColor(ContextCompat.getColor(getActivity(), R.color.edittext_error_text_color));
                    mobileInput.setBackgroundResource(R.drawable.edit_text_bg_error);
                }
            }
        });
        animator.shake();
    }

    /**
     * Stores the field text as typed and leaves navigation to the activity.
     */
    private void saveMobileAndProceed() {
        activity.mobile = mobileInput.getText().toString();
        activity.onMobileEntered();
    }

    /**
     * Local failures only shake the field and leave the error text untouched. Patterns.PHONE must
     * match the whole string, so "123-4567" passes while "abc1234" fails.
     */
    private void validateMobile() {
        if (mobileInput.getText().length() < minLength) {
            showMobileError();
            return;
        }

        if (!Patterns.PHONE.matcher(mobileInput.getText().toString()).matches()) {
            showMobileError();
            return;
        }

        checkMobileRegistered();
    }

    /**
     * Sends the number again with the entered code; it is the only request here that sets timeouts
     * on the HttpRequest.
     */
    private void confirmPrepaid(String code) {
        try {
            HttpRequest          request = new HttpRequest("https://backend.example/api/user/confirmPrepaid", HttpRequest.HttpMethod.POST);
            request.setTimeouts(300);
            JSONObject           object  = new JSONObject();
            object.put("mobile", mobileInput.getText().toString());
            object.put("code", code);
            request.setJsonBody(object);

            ApiCall call = new ApiCall(getActivity(), request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    onConfirmPrepaidResponse(response);
                }
            });
            progressDialog.show();
            call.execute();
        } catch (Exception e) {
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(getActivity(), e);
        }
    }

    /**
     * Called here only from the prepaid confirmation dialog's listener.
     */
    public void addToPrepaid() {
        try {
            HttpRequest          request = new HttpRequest("https://backend.example/api/user/addToPrepaid", HttpRequest.HttpMethod.POST);
            JSONObject           object  = new JSONObject();
            object.put("mobile", mobileInput.getText().toString());
            request.setJsonBody(object);

            ApiCall call = new ApiCall(getActivity(), request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    onAddToPrepaidResponse(response);
                }
            });
            progressDialog.show();
            call.execute();
        } catch (Exception e) {
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(getActivity(), e);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.textViewContinue) {
            validateMobile();
        }
    }

    /**
     * The watcher is attached before setText restores the earlier number, so onTextChanged runs
     * and sets Continue's enabled state from that text's length.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (RegisterActivity) getActivity();
        activity.setCurrentStep("4");

        app = (App) activity.getApplication();

        progressDialog = new LoadingDialog(getActivity());
        View                        view                     = inflater.inflate(R.layout.fragment_mobile, container, false);

        mobileInput = view.findViewById(R.id.editTextMobile);
        mobileInput.addTextChangedListener(this);

        errorView = view.findViewById(R.id.textViewErrorMsg);

        activity.continueButton.setOnClickListener(this);

        mobileInput.setText(activity.mobile);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        App app = (App) getActivity().getApplication();
        app.getAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
    }

    /**
     * Each edit hides the server error and resets the colours. Continue's styling follows the
     * length threshold, and validateMobile checks the length again on click.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mobileInput.setTextColor(ContextCompat.getColor(getActivity(), R.color.primaryTextColor));
        mobileInput.setBackgroundResource(R.drawable.edit_text_bg_normal);

        errorView.setVisibility(View.GONE);

        if (s.length() < minLength) {
            activity.continueStyler.disable();
        } else {
            activity.continueStyler.enable();
        }
    }
}
