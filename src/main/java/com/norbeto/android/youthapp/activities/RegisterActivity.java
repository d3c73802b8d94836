/*
 * Runs sign-up as a chain of fragments in one holder. onCreate shows the photo step, each step
 * fragment writes its answer into the public fields, and then it calls the matching continue
 * method, which replaces the holder with the next fragment. continueButton and continueStyler are
 * public so every step can restyle the one shared button. continueFromEmail packs all answers into
 * extras for the review screen.
 */
package com.norbeto.android.youthapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.button.ButtonStyler;
import app.model.Option;
import app.registration.AddProfilePicFragment;
import app.registration.BirthdayFragment;
import app.registration.EmailFragment;
import app.registration.GenderFragment;
import app.registration.IdNumberFragment;
import app.registration.LocationFragment;
import app.registration.MobileFragment;
import app.registration.NameFragment;
import app.registration.UsernameFragment;

import base.BaseActivity;

import mv.com.dhiraagu.youth.R;

/**
 * Hosts the nine sign-up steps, one fragment each, and keeps what they collect. Each step handles
 * the shared continue button itself and calls back here to move on; after the last step the
 * answers go to RegisterReviewActivity. Back returns to the previous step, or closes on the first.
 */
public class RegisterActivity extends BaseActivity {

    /**
     * Styles the continue button as usable (show/enable) or not (hide/disable).
     */
    public static class ContinueStyler extends ButtonStyler {
        public void show() {
            applyGradientStyle();
        }

        public void hide() {
            applyGreyStyle();
        }
    }

    /**
     * The answers are public fields that step fragments write directly; nothing here checks them
     * before they are sent on.
     */
    public String profilePicPath;
    public String name;
    public String username;
    public String mobile;
    public Option location;
    public String idNumber;
    /**
     * Starts as an empty string, unlike the other text answers, so it is not null until a step
     * sets it.
     */
    public String gender = "";
    /**
     * Sent under the birthday extra as a long; the review test supplies that extra in epoch
     * milliseconds.
     */
    public long birthDate;
    public String email;

    public TextView continueButton;
    /**
     * Shared by all steps; onCreate attaches it to continueButton and starts it grey until a step
     * restyles it.
     */
    public ContinueStyler continueStyler;

    private TextView stepText;

    private void showStep(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.layoutFragmentHolder, fragment);
        // Every step but the first is stacked, so back returns to the step before it.
        if (getSupportFragmentManager().findFragmentById(R.id.layoutFragmentHolder) != null)
            fragmentTransaction.addToBackStack(null);
        // commitAllowingStateLoss lets a step change run even after the state was saved; such a
        // change is then missing from the saved state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void setCurrentStep(String step) {
        // The total is fixed at nine, so a caller passes only its own number; for example, "3"
        // shows "Step 3 of 9".
        stepText.setText("Step " + step + " of 9");
    }

    /**
     * Each continue method only shows the next fragment, and their order here is the step order:
     * photo, name, username, mobile, location, id number, gender, birthday, email.
     */
    public void continueFromProfilePic() {
        showStep(NameFragment.newInstance());
    }

    public void continueFromName() {
        showStep(UsernameFragment.newInstance());
    }

    public void onUsernameEntered() {
        showStep(MobileFragment.newInstance());
    }

    public void onMobileEntered() {
        showStep(LocationFragment.newInstance());
    }

    public void onLocationEntered() {
        showStep(IdNumberFragment.newInstance());
    }

    public void continueFromIdNumber() {
        showStep(GenderFragment.newInstance());
    }

    public void continueFromGender() {
        showStep(BirthdayFragment.newInstance());
    }

    public void continueFromBirthday() {
        showStep(EmailFragment.newInstance());
    }

    public void continueFromEmail() {
        // The review is started without finishing this activity, so back from the review returns
        // to the email step.
        Intent intent = new Intent(this, RegisterReviewActivity.class);
        intent.putExtra("profilePic", profilePicPath);
        intent.putExtra("fullName", name);
        intent.putExtra("username", username);
        intent.putExtra("mobile", mobile);
        // The review screen shows the location as the text the location list shows for it.
        intent.putExtra("location", location != null ? location.toString() : "");
        intent.putExtra("idNumber", idNumber);
        intent.putExtra("gender", gender);
        intent.putExtra("birthday", birthDate);
        intent.putExtra("email", email);
        startActivity(intent);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.layoutBack) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        stepText = findViewById(R.id.textViewStep);

        continueButton = findViewById(R.id.textViewContinue);

        continueStyler = new ContinueStyler();
        continueStyler.attach(continueButton);
        // The button starts grey; the steps switch it to the gradient style through
        // continueStyler.
        continueStyler.applyGreyStyle();

        // A recreated activity gets its fragments back from the saved state.
        if (savedInstanceState == null)
            showStep(AddProfilePicFragment.newInstance());
    }
}
