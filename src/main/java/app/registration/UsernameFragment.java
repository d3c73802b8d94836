/*
 * Collects the username for registration step "3": Continue runs a local check that allows only
 * ASCII letters and digits, then posts the name to the backend and saves it on RegisterActivity
 * when the reply's success flag is true. Rejections from either check show a message under the
 * field and shake the prefix and the input together, and typing clears both.
 */
package app.registration;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.RegisterActivity;

import app.animation.ShakeAnimator;
import app.callback.ResponseCallback;
import app.contacts.LoadingDialog;
import app.contacts.SnackbarHelper;
import app.http.ApiCall;
import app.http.HttpRequest;
import app.http.HttpResponse;
import app.progress.ProgressListener;

import java.util.regex.Pattern;

import mv.com.dhiraagu.youth.R;

import org.json.JSONObject;

public class UsernameFragment extends Fragment implements View.OnClickListener, TextWatcher {

    private RegisterActivity activity;
    private LoadingDialog progressDialog;

    private LinearLayout usernameLayout;
    private EditText     namePrefix;
    private EditText      usernameInput;
    private TextView      errorView;

    /**
     * With 1, only an empty field counts as too short, both for Continue's styling and in
     * validateUsername.
     */
    private static int minLength = 1;

    private void checkUsernameAvailable() {
        try {
            HttpRequest          request = new HttpRequest("https://backend.example/api/user/checkUsername", HttpRequest.HttpMethod.POST);
            JSONObject           object  = new JSONObject();
            object.put("username", usernameInput.getText().toString());
            request.setJsonBody(object);

            ApiCall call = new ApiCall(getActivity(), request, new ResponseCallback() {
                @Override
                public void onResponse(HttpResponse response) {
                    onCheckUsernameResponse(response);
                }
            });
            progressDialog.show();
            call.execute();
        } catch (Exception e) {
            e.printStackTrace();
            SnackbarHelper.getInstance().showException(getActivity(), e);
        }
    }

    public static UsernameFragment newInstance() {
        UsernameFragment fragment = new UsernameFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only a true success flag saves and returns; a false flag or a failed response shows the
     * server's message, a parse exception shows a snackbar, and all three then shake.
     */
    private void onCheckUsernameResponse(HttpResponse response) {
        progressDialog.dismiss();

        if (response.isSuccessful()) {
            try {
                if (new JSONObject(response.getMessage()).getBoolean("success")) {
                    saveUsernameAndProceed();
                    return;
                } else {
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

        showUsernameError();
    }

    /**
     * Shakes the layout that holds both fields and turns both red at progress 50, so the prefix
     * and the name read as one input.
     */
    private void showUsernameError() {
        ShakeAnimator animator = new ShakeAnimator(usernameLayout);
        animator.setCallback(new ProgressListener() {
            @Override
            public void onProgress(int animProgress) {
                if (animProgress == 50) {
                    namePrefix.setTextColor(ContextCompat.getColor(getActivity(), R.color.edittext_error_text_color));
                    namePrefix.setBackgroundResource(R.drawable.edit_text_bg_error);
                    usernameInput.setTextColor(ContextCompat.getColor(getActivity(), R.color.edittext_error_text_color));
                    usernameInput.setBackgroundResource(R.drawable.edit_text_bg_error);
                }
            }
        });
        animator.shake();
    }

    /**
     * Stores only the typed part; the text in namePrefix is not included.
     */
    private void saveUsernameAndProceed() {
        activity.username = usernameInput.getText().toString();
        activity.onUsernameEntered();
    }

    /**
     * An empty field returns silently, with no shake or message. The pattern looks for any
     * character outside a-z, A-Z and 0-9, so "ali_99" is rejected for the underscore, while
     * "Ali99" goes on to the server check.
     */
    private void validateUsername() {
        if (usernameInput.getText().length() < minLength) {
            return;
        }

        Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
        if (pattern.matcher(usernameInput.getText().toString()).find()) {
            errorView.setText(getString(R.string.usernames_hint));
            errorView.setVisibility(View.VISIBLE);
            showUsernameError();
            return;
        }

        checkUsernameAvailable();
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
            validateUsername();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The watcher is attached before setText restores the earlier username, so onTextChanged sets
     * Continue's enabled state for that text.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (RegisterActivity) getActivity();
        activity.setCurrentStep("3");

        progressDialog = new LoadingDialog(getActivity());
        View                        view                     = inflater.inflate(R.layout.fragment_user_name, container, false);

        usernameLayout = view.findViewById(R.id.layoutUsername);
        namePrefix = view.findViewById(R.id.editTextNamePrefix);
        usernameInput = view.findViewById(R.id.editTextUsername);
        usernameInput.addTextChangedListener(this);
        errorView = view.findViewById(R.id.textViewErrorMsg);

        activity.continueButton.setOnClickListener(this);

        usernameInput.setText(activity.username);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        App app = (App) getActivity().getApplication();
        app.getAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
    }

    /**
     * Resets both fields because showUsernameError colours both.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        namePrefix.setTextColor(ContextCompat.getColor(getActivity(), R.color.primaryTextColor));
        namePrefix.setBackgroundResource(R.drawable.edit_text_bg_normal);
        usernameInput.setTextColor(ContextCompat.getColor(getActivity(), R.color.primaryTextColor));
        usernameInput.setBackgroundResource(R.drawable.edit_text_bg_normal);

        errorView.setVisibility(View.GONE);

        if (s.length() < minLength) {
            activity.continueStyler.disable();
        } else {
            activity.continueStyler.enable();
        }
    }
}
