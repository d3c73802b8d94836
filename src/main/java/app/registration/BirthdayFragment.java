/*
 * Collects the user's birth date for registration step "8" and stores it on RegisterActivity as
 * milliseconds. Tapping the field opens a DatePickerDialog. A picked date is shown, but it is kept
 * in birthDate only if it is before today; otherwise the field shakes into its error style. The
 * continue button copies birthDate to the activity and advances, and does nothing while no valid
 * date is held.
 */
package app.registration;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.RegisterActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.animation.ShakeAnimator;
import listener.ProgressListener;
import mv.com.dhiraagu.youth.R;

public class BirthdayFragment extends Fragment implements View.OnClickListener{

    private RegisterActivity registerActivity;

    private EditText birthdayField;
    /**
     * Formats a date as day, full month name and year in the default locale. The text is
     * upper-cased for display, and onDateSet uses the same format to strip the time of day before
     * comparing.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");

    /**
     * Starts at the current time in onCreateView. onDateSet writes each pick into it, so the
     * picker reopens at the last picked day.
     */
    private Calendar calendar;
    /**
     * Null until a valid date is picked or restored. A pick that fails the check sets it back to
     * null, which blocks continue.
     */
    private Date birthDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        registerActivity = (RegisterActivity) getActivity();
        registerActivity.setCurrentStep("8");

        calendar = Calendar.getInstance();

        //inflate view
        View view = inflater.inflate(R.layout.fragment_birthday, container, false);

        //init views
        birthdayField = view.findViewById(R.id.editTextBirthday);

        //listeners
        birthdayField.setOnClickListener(this);
        registerActivity.continueButton.setOnClickListener(this);

        //set birth date
        if(registerActivity.birthDate > 0){
            birthDate = new Date(registerActivity.birthDate);

            birthdayField.setText(dateFormat.format(birthDate).toUpperCase());

            //show progress button
            registerActivity.continueStyler.show();
        }
        else{
            registerActivity.continueStyler.hide();
        }

        return view;
    }

    public static BirthdayFragment newInstance(){
        BirthdayFragment birthdayFragment = new BirthdayFragment();

        //args
        Bundle args = new Bundle();
        birthdayFragment.setArguments(args);

        return birthdayFragment;
    }

    @Override
    public void onClick(View v) {
        if(v == birthdayField){
            showDatePicker();
        }

        if(v.getId() == R.id.textViewContinue){

            // With no date, or only a rejected one, the click is ignored.
            if(birthDate == null){
                return;
            }

            registerActivity.birthDate = birthDate.getTime();

            registerActivity.continueFromBirthday();
        }
    }

    private void showDatePicker(){
        //hide progress button
        registerActivity.continueStyler.hide();

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                try{
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    // Set before the check so the field shows the picked date even when it is then
                    // rejected.
                    birthDate = calendar.getTime();

                    birthdayField.setTextColor(ContextCompat.getColor(getActivity(), R.color.primaryTextColor));
                    birthdayField.setBackgroundResource(R.drawable.edit_text_bg_normal);
                    birthdayField.setText(dateFormat.format(birthDate).toUpperCase());
                    // Formatting and parsing back drops the time of day, so the two dates are
                    // compared by calendar day. Picking today gives equal values, after() is false
                    // and the date is rejected, while yesterday is accepted.
                    Date inputDate = dateFormat.parse(dateFormat.format(calendar.getTime()));
                    Date currentDate = dateFormat.parse(dateFormat.format(new Date()));
                    //current date should be later than the input date
                    if(currentDate.after(inputDate)){
                        //show progress button
                        registerActivity.continueStyler.show();
                    }
                    else{
                        birthDate = null;
                        showBirthdayError();
                    }
                }catch(ParseException e){
                    e.printStackTrace();
                }
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    private void showBirthdayError(){
        ShakeAnimator shakeAnimator = new ShakeAnimator(birthdayField);
        shakeAnimator.setCallback(new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                // The error colours switch when the animator reports a progress of 50, partway
                // through the shake. The next pick in onDateSet restores the normal style.
                if(progress == 50){
                    //change background to error background
                    birthdayField.setTextColor(ContextCompat.getColor(getActivity(), R.color.edittext_error_text_color));
                    birthdayField.setBackgroundResource(R.drawable.edit_text_bg_error);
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
