/*
 * Shows the third onboarding page as a looping Lottie animation read from the onboard_3 assets.
 * The composition loads asynchronously after inflation, and the callback attaches it and turns on
 * looping. onResume plays only while the visible hint is true and onPause pauses;
 * setUserVisibleHint also starts playback when the resumed page is shown and pauses it when the
 * page is hidden, so the loop does not run off screen.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;

import mv.com.dhiraagu.youth.R;

public class IntroStep3Fragment extends Fragment {

    private LottieAnimationView animationView;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_step3, container, false);
        animationView = view.findViewById(R.id.animationView);
        loadAnimation();
        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
        animationView.pauseAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The hint defaults to true, so outside a pager this plays on every resume.
        if (getUserVisibleHint() == false)
            return;

        animationView.playAnimation();


    }

    private void loadAnimation() {
        // Set before loading so image layers in data.json resolve against this folder.
        animationView.setImageAssetsFolder("animations/onboard_3/images");

        LottieComposition.Factory.fromAssetFileName(getContext(), "animations/onboard_3/data.json", new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(@Nullable LottieComposition composition) {
                // A failed load leaves the view empty and looping is never enabled.
                if(composition==null)
                    return;

                animationView.setComposition(composition);

                // Looping is set only after the composition arrives, so it applies only on a
                // successful load.
                animationView.loop(true);

            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming visible after resume does not run onResume by itself, so this call starts
        // playback, and leaving the page pauses it. isResumed() ensures the view exists.
        if(isVisibleToUser && isResumed()){
            onResume();
        }
        else if(isResumed()){
            animationView.pauseAnimation();
        }

    }

    public static IntroStep3Fragment newInstance() {
        IntroStep3Fragment fragment = new IntroStep3Fragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
}
