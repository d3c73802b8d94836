/*
 * Collects an optional email for registration step "9" and stores it on RegisterActivity. The
 * continue styler is always shown. On continue, a non-empty entry must match Android's
 * EMAIL_ADDRESS pattern or the field shakes into its error style, and any later edit resets that
 * style through the TextWatcher.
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.RegisterActivity;

import app.animation.ShakeAnimator;
import listener.ProgressListener;
import mv.com.dhiraagu.youth.R;

public class EmailFragment extends Fragment implements View.OnClickListener, TextWatcher {

    private EditText emailField;

    private RegisterActivity registerActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        registerActivity = (RegisterActivity) getActivity();
        registerActivity.setCurrentStep("9");

        //inflate view
        View view = inflater.inflate(R.layout.fragment_email, container, false);

        //init views
        emailField = view.findViewById(R.id.editTextEmail);

        //listeners
        emailField.addTextChangedListener(this);
        // Points the shared continue button at this fragment, so its clicks reach submitEmail.
        registerActivity.continueButton.setOnClickListener(this);

        //show progress button
        registerActivity.continueStyler.show();

        // Set after the watcher is added, so restoring a stored email also runs onTextChanged and
        // the field starts in the normal style.
        emailField.setText(registerActivity.email);

        return view;
    }

    public static EmailFragment newInstance(){
        EmailFragment emailFragment = new EmailFragment();

        //args
        Bundle args = new Bundle();
        emailFragment.setArguments(args);

        return emailFragment;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.textViewContinue){
            submitEmail();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every change and clears the error style that showEmailError applied.
        emailField.setTextColor(ContextCompat.getColor(getActivity(), R.color.primaryTextColor));
        emailField.setBackgroundResource(R.drawable.edit_text_bg_normal);
    }

    @Override
    public void afterTextChanged(Editable s) {}

    private void submitEmail(){
        // If the field is empty, any email stored before is dropped.
        if(emailField.getText().length() > 0){
            // A non-matching entry, such as one without an '@', is not saved and the step does not
            // advance.
            if(!Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString()).matches()){
                showEmailError();
                return;
            }
            registerActivity.email = emailField.getText().toString();
        }
        else{
            registerActivity.email = null;
        }

        registerActivity.continueFromEmail();
    }

    private void showEmailError(){
        ShakeAnimator shakeAnimator = new ShakeAnimator(emailField);
        shakeAnimator.setCallback(new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                // The error colours apply once the shake reports a progress of 50, and the next
                // edit resets them through onTextChanged.
                if(progress == 50){
                    //change background to error background
                    emailField.setTextColor(ContextCompat.getColor(getActivity(), R.color.edittext_error_text_color));
                    emailField.setBackgroundResource(R.drawable.edit_text_bg_error);
                }
            }
        });
        shakeAnimator.shake();
    }

    @Override
    public void onResume() {
        super.onResume();

        //set current screen name for analytics
        App application = (App) getActivity().getApplication();
        // The screen name and the class argument are both the simple class name.
        application.getAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
    }
}
