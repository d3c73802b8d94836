/*
 * Collects the user's ID number for registration step "6". A TextWatcher clears the error style on
 * each edit and shows the continue styler only while the field holds at least minLength
 * characters. On submit, any character outside ASCII letters and digits triggers a shake;
 * otherwise the text is stored on RegisterActivity and the step advances.
 */
package app.registration;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.RegisterActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.animation.ShakeAnimator;
import listener.ProgressListener;
import mv.com.dhiraagu.youth.R;

public class IdNumberFragment extends Fragment implements View.OnClickListener, TextWatcher {

    /**
     * The minimum length for both the continue styler and submit. With a value of 1, any non-empty
     * entry passes the length check.
     */
    private static int minLength = 1;

    private EditText idField;

    private RegisterActivity registerActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        registerActivity = (RegisterActivity) getActivity();
        registerActivity.setCurrentStep("6");

        //inflate view
        View view = inflater.inflate(R.layout.fragment_id_number, container, false);

        //init views
        idField = view.findViewById(R.id.editTextIdNumber);

        //listeners
        idField.addTextChangedListener(this);
        registerActivity.continueButton.setOnClickListener(this);

        // Set after the watcher is added, so onTextChanged runs for the restored number and sets
        // the continue styler from its length. No separate show or hide is done here.
        idField.setText(registerActivity.idNumber);

        return view;
    }

    public static IdNumberFragment newInstance(){
        IdNumberFragment idNumberFragment = new IdNumberFragment();

        //args
        Bundle args = new Bundle();
        idNumberFragment.setArguments(args);

        return idNumberFragment;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.textViewContinue){
            submitId();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //change edit text background and text color to normal state
        idField.setTextColor(ContextCompat.getColor(getActivity(), R.color.primaryTextColor));
        idField.setBackgroundResource(R.drawable.edit_text_bg_normal);

        if(s.length() < minLength){
            registerActivity.continueStyler.hide();
        }
        else{
            registerActivity.continueStyler.show();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}


    private void submitId(){
        // The length is checked again on submit, so a click with an empty field is ignored.
        if(idField.getText().length() < minLength){
            return;
        }

        //check if it has characters other than letters and digits
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
        Matcher matcher = pattern.matcher(idField.getText().toString());
        if(matcher.find()){
            showIdError();
            return;
        }

        registerActivity.idNumber = idField.getText().toString();

        registerActivity.continueFromIdNumber();
    }

    private void showIdError(){
        ShakeAnimator shakeAnimator = new ShakeAnimator(idField);
        shakeAnimator.setCallback(new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                // The error colours apply once the shake reports a progress of 50, and the next
                // edit resets them through onTextChanged.
                if(progress == 50){
                    //change background to error background
                    idField.setTextColor(ContextCompat.getColor(getActivity(), R.color.edittext_error_text_color));
                    idField.setBackgroundResource(R.drawable.edit_text_bg_error);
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
