/*
 * Records the user's gender as "male" or "female" on RegisterActivity for registration step "7".
 * The two image views work as a pair of toggles: a tap selects one, deselects the other, stores
 * the value and shows the continue styler. Continue advances only once the stored value is not the
 * empty string.
 */
package app.registration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.norbeto.android.youthapp.App;
import com.norbeto.android.youthapp.activities.RegisterActivity;

import mv.com.dhiraagu.youth.R;

public class GenderFragment extends Fragment implements View.OnClickListener {

    private ImageView femaleView;
    private ImageView maleView;

    private RegisterActivity registerActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        registerActivity = (RegisterActivity) getActivity();
        registerActivity.setCurrentStep("7");

        //inflate view
        View view = inflater.inflate(R.layout.fragment_gender, container, false);

        //init views
        maleView = view.findViewById(R.id.imageViewMale);
        femaleView = view.findViewById(R.id.imageViewFemale);

        //listeners
        maleView.setOnClickListener(this);
        femaleView.setOnClickListener(this);

        registerActivity.continueButton.setOnClickListener(this);

        // Restores the selection from the activity's stored value, compared ignoring case. Any
        // other value, such as the empty string, leaves both views unselected and the continue
        // styler hidden.
        if(registerActivity.gender.equalsIgnoreCase("male")){
            maleView.setSelected(true);
            femaleView.setSelected(false);
            registerActivity.continueStyler.show();
        }
        else if(registerActivity.gender.equalsIgnoreCase("female")){
            maleView.setSelected(false);
            femaleView.setSelected(true);
            registerActivity.continueStyler.show();
        }
        else{
            registerActivity.continueStyler.hide();
        }

        return view;
    }

    public static GenderFragment newInstance(){
        GenderFragment genderFragment = new GenderFragment();

        //args
        Bundle args = new Bundle();
        genderFragment.setArguments(args);

        return genderFragment;

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.textViewContinue){

            // The empty string marks that no choice has been made, so the click is ignored.
            if(registerActivity.gender.equalsIgnoreCase("")){
                return;
            }

            registerActivity.continueFromGender();
        }

        if(v == maleView){
            maleView.setSelected(true);
            femaleView.setSelected(false);

            // Written straight to the activity, so onCreateView restores this choice when the view
            // is created again.
            registerActivity.gender = "male";

            registerActivity.continueStyler.show();
        }

        if(v == femaleView){
            maleView.setSelected(false);
            femaleView.setSelected(true);

            registerActivity.gender = "female";

            registerActivity.continueStyler.show();
        }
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
