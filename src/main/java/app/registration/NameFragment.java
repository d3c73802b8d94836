/*
 * Collects the user's name for registration step "2" and stores it on RegisterActivity. A
 * TextWatcher clears the error style and shows the continue styler only while the text has at
 * least minLength characters. Continue stores the text as typed and advances, and does nothing for
 * shorter text.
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

import mv.com.dhiraagu.youth.R;

public class NameFragment extends Fragment implements View.OnClickListener, TextWatcher {

    /**
     * With a value of 1, any non-empty text is accepted, spaces included; no character check is
     * made.
     */
    private static int minLength = 1;

    private EditText nameField;

    private RegisterActivity registerActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        registerActivity = (RegisterActivity) getActivity();
        registerActivity.setCurrentStep("2");

        //inflate view
        View view = inflater.inflate(R.layout.fragment_enter_name, container, false);

        //init views
        nameField = view.findViewById(R.id.editTextName);

        //listeners
        nameField.addTextChangedListener(this);
        registerActivity.continueButton.setOnClickListener(this);

        // Set after the watcher is added, so onTextChanged runs for the restored name and sets the
        // continue styler.
        nameField.setText(registerActivity.name);

        return view;
    }

    public static NameFragment newInstance(){
        NameFragment nameFragment = new NameFragment();

        //args
        Bundle args = new Bundle();
        nameFragment.setArguments(args);

        return nameFragment;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.textViewContinue){
            submitName();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //change edit text background and text color to normal state
        nameField.setTextColor(ContextCompat.getColor(getActivity(), R.color.primaryTextColor));
        nameField.setBackgroundResource(R.drawable.edit_text_bg_normal);

        if(s.length() < minLength){
            registerActivity.continueStyler.hide();
        }
        else{
            registerActivity.continueStyler.show();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}

    private void submitName(){
        // Uses the same length rule as onTextChanged, so an empty field never advances.
        if(nameField.getText().length() < minLength){
            return;
        }

        // Stored as typed, without trimming.
        registerActivity.name = nameField.getText().toString();

        registerActivity.continueFromName();
    }

    @Override
    public void onResume() {
        super.onResume();

        //set current screen name for analytics
        App application = (App) getActivity().getApplication();
        application.getAnalytics().setCurrentScreen(getActivity(), getClass().getSimpleName(), getClass().getSimpleName());
    }
}
