/*
 * Runs a two-step mobile login inside one fragment holder. The first step shows
 * EnterMobileFragment, and showSecondFragment replaces it with VerifyMobileFragment on the back
 * stack. Back on the first step hands over to that fragment's finishWithAnimation, and back on the
 * second step pops to the first. The public input string is the state the steps share, and it is
 * saved and restored under the key "input" so it survives recreation. On every creation the
 * continue text gets the grey ButtonStyler style and then fades and slides into place.
 */
package com.norbeto.android.youthapp.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.button.ButtonStyler;
import app.verify.EnterMobileFragment;
import app.verify.VerifyMobileFragment;

import com.norbeto.android.youthapp.App;

import base.BaseActivity;

import mv.com.dhiraagu.youth.R;

public class LoginActivity extends BaseActivity {

	/**
	 * Starts empty and is restored from saved state, so after recreation it holds the value it had
	 * when the state was saved.
	 */
	public String input = "";
	private App app;
	public ImageView closeImage;
	public TextView continueText;
	public ButtonStyler loginHelper;
	
	private void animateIn() {
		//Animate in
    	
    	//Slide the view up and show it
		ObjectAnimator offsetAnim = ObjectAnimator.ofFloat(continueText,
    		    "translationY", 0, continueText.getTop() + 50);
		offsetAnim.setDuration(1);
		ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(continueText, "alpha", 0f, 1f);
		alphaAnim.setDuration(400);
    	ObjectAnimator slideInAnim = ObjectAnimator.ofFloat(continueText,
    		    "translationY", continueText.getTop() + 50, 0);
		slideInAnim.setDuration(400);
    	
    	//Play animation
    	AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(slideInAnim).with(alphaAnim).after(offsetAnim);
		animatorSet.start();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Turning off the window transition leaves the fragments' own animations as the only
		// motion on close.
		overridePendingTransition(0,0);
	}
				
    public void showFirstFragment() {
    	FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// Not added to the back stack, so back on this step is never popped by the system and is
		// routed to the fragment instead.
		fragmentTransaction.replace(R.id.layoutFragmentHolder, EnterMobileFragment.newInstance());
		// Allowing state loss stops the commit from throwing if it runs after state was saved, at
		// the cost of the change possibly not being restored.
		fragmentTransaction.commitAllowingStateLoss();
	}
	
    public void showSecondFragment() {
    	FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    	// Being on the back stack lets super.onBackPressed return to the mobile entry step, using
    	// the reverse slides given as pop animations.
    	fragmentTransaction.addToBackStack(null);
    	fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction.replace(R.id.layoutFragmentHolder, VerifyMobileFragment.newInstance());
		fragmentTransaction.commitAllowingStateLoss();
	}
	
	@Override
	public void onBackPressed() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layoutFragmentHolder);
		// Back with any other fragment, or with none, is ignored.
		if (fragment instanceof EnterMobileFragment) {
			((EnterMobileFragment) fragment).finishWithAnimation();
		} else if (fragment instanceof VerifyMobileFragment) {
			super.onBackPressed();
		}
	}

	public void onClick(View view) {
		if (view.getId() == R.id.layoutClose) {
			// The close control goes through the same path as the back key.
			onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (App) getApplication();

		setContentView(R.layout.activity_login);
		
		closeImage = findViewById(R.id.imageViewClose);
		continueText = findViewById(R.id.textViewContinue);
		loginHelper = new ButtonStyler();
		loginHelper.attach(continueText);
		loginHelper.applyGreyStyle();
		
		// The check prevents a second EnterMobileFragment being placed over the fragments the
		// system has restored.
		if (savedInstanceState == null) {
			showFirstFragment();
		} else {
			// A recreated activity keeps its restored fragments and back stack, and the mobile
			// that the code step sends.
			input = savedInstanceState.getString("input", "");
		}
		
		animateIn();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("input", input);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
