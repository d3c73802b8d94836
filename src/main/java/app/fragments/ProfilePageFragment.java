/*
 * Shows the cached wallet's account details in a form and offers logout behind a confirmation
 * dialog. onCreateView binds the views, points the host MainActivity's toolbar and tab at the
 * profile, and fills the fields once from app.getWallet(). The wallet therefore has to be loaded
 * before this fragment is created, which ProfileFragment does before it builds its pages.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import mv.com.dhiraagu.youth.R;

import app.contacts.PreferenceStore;
import app.dialog.ConfirmationDialog;

public class ProfilePageFragment extends Fragment implements View.OnClickListener {

    private App app;
    private MainActivity mainActivity;
    private PreferenceStore preferenceStore;
    private EditText usernameField;
    private EditText mobileField;
    private EditText idNumberField;
    private EditText genderField;
    private EditText birthdayField;
    private EditText emailField;
    private TextView logoutView;

    private Calendar birthdayCalendar;
    /**
     * Formats as an unpadded day, the full month name in the default locale and a four-digit year.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");



    private void populateFields() {
        usernameField.setText(app.getWallet().getUsername());
        mobileField.setText(app.getWallet().getMobile());
        // Capitalises the first letter when the gender is longer than two characters, so "male"
        // becomes "Male"; shorter values are shown unchanged.
        genderField.setText(app.getWallet().getGender().length() > 2
                ? app.getWallet().getGender().substring(0, 1).toUpperCase() + app.getWallet().getGender().substring(1)
                : app.getWallet().getGender());
        idNumberField.setText(app.getWallet().getIdNumber());
        // The birthday is passed through the calendar before it is formatted for display.
        birthdayCalendar.setTime(app.getWallet().getBirthday());
        birthdayField.setText(dateFormat.format(birthdayCalendar.getTime()));
        emailField.setText(app.getWallet().getEmail());
    }

    /**
     * Creates the page with an empty arguments bundle, since it reads everything from the wallet.
     */
    public static ProfilePageFragment newInstance() {
        Bundle args = new Bundle();
        ProfilePageFragment fragment = new ProfilePageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public ProfilePageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onClick(View view) {
        // Only logout is acted on; clicks from the birthday field also arrive here and do nothing.
        if(view == logoutView) {
            ConfirmationDialog dialog = new ConfirmationDialog();
            dialog.setMessage(getString(R.string.logout_question));
            dialog.setListener(new ConfirmationDialog.ConfirmationListener() {
                @Override
                public void onYes() {
                    // The host is cast to MainActivity to run its logout; choosing no just closes
                    // the dialog.
                    MainActivity activity = (MainActivity) getActivity();
                    activity.logout();
                }

                @Override
                public void onNo() {
                }
            });
            dialog.show(getChildFragmentManager(), "ConfirmationDialogFragment");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        app = (App) getActivity().getApplication();
        mainActivity = (MainActivity) getActivity();
        mainActivity.setToolbarTitle(getString(R.string.profile));
        mainActivity.selectProfileTab();
        preferenceStore = new PreferenceStore(getActivity());
        birthdayCalendar = Calendar.getInstance();

        View rootView = inflater.inflate(R.layout.fragment_profile_page, container, false);
        usernameField = rootView.findViewById(R.id.editTextUsername);
        mobileField = rootView.findViewById(R.id.editTextMobile);
        idNumberField = rootView.findViewById(R.id.editTextIdNumber);
        genderField = rootView.findViewById(R.id.editTextGender);
        birthdayField = rootView.findViewById(R.id.editTextBirthday);
        birthdayField.setOnClickListener(this);
        emailField = rootView.findViewById(R.id.editTextEmail);
        logoutView = rootView.findViewById(R.id.textViewLogout);
        logoutView.setOnClickListener(this);

        populateFields();
        return rootView;
    }
}
