/*
 * Runs the intro as four fragments in a NonSwipeableViewPager with a dots indicator. Pages change
 * through the Next button or through a PageSwipeListener on the pager. Moving past the last page,
 * or pressing Skip, opens GetStartedActivity and finishes this activity. The adapter reads the
 * fragments list that onCreate fills. The footer slides and fades in 100 ms after creation.
 */
package com.norbeto.android.youthapp.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.contacts.PageSwipeListener;

import com.norbeto.android.youthapp.custom.views.NonSwipeableViewPager;
import com.tbuonomo.viewpagerdotsindicator.BaseDotsIndicator;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import mv.com.dhiraagu.youth.R;

import onboarding.IntroStep1Fragment;
import onboarding.IntroStep2Fragment;
import onboarding.IntroStep3Fragment;
import onboarding.IntroStep4Fragment;

public class OnBoardingActivity extends BaseActivity {
	
	private class OnBoardingPagerAdapter extends FragmentPagerAdapter {
        public OnBoardingPagerAdapter(FragmentManager supportFragmentManager) {
			super(supportFragmentManager);
		}

        @Override
        public int getCount() {
            // The count and the pages come straight from the fragments list, which must be filled
            // before the adapter is set.
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
	
	private NonSwipeableViewPager pager;
    private LinearLayout footer;
    private List<Fragment> fragments = new ArrayList<>();
    
    private void animateFooterIn() {
    	// A 1 ms move pushes the footer down by its own height, and then a 1 ms fade-in plays with
    	// a 600 ms slide back to 0. The height is read when this method runs, so the slide
    	// distance depends on layout having run by then.
    	ObjectAnimator outAnim = ObjectAnimator.ofFloat(footer,
    		    "translationY", 0, footer.getHeight());
		outAnim.setDuration(1);
		ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(footer, "alpha", 0f, 1f);
		alphaAnim.setDuration(1);
    	ObjectAnimator inAnim = ObjectAnimator.ofFloat(footer,
    		    "translationY", footer.getHeight(), 0);
		inAnim.setDuration(600);

    	//Play animation
    	AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.play(inAnim).with(alphaAnim).after(outAnim);
		animatorSet.start();
    }

    private void openGetStarted() {
        Intent intent = new Intent(this, GetStartedActivity.class);
        startActivity(intent);
        // Finishing after the start removes the intro from the back stack, so back from the next
        // screen does not return here.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }

    public void onClick(View view) {
        if (view.getId() == R.id.textViewSkip) {
            openGetStarted();
        }
        if (view.getId() == R.id.textViewNext) {
            int nextIndex = pager.getCurrentItem() + 1;
            // On the last page, index 3 of 4, nextIndex is 4, which is greater than 3, so Next
            // opens the next screen instead of paging.
            if (nextIndex > pager.getAdapter().getCount() - 1) {
                openGetStarted();
                return;
            }
            pager.setCurrentItem(nextIndex, true);
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_onboarding);

        pager = findViewById(R.id.viewPager);
        footer = findViewById(R.id.layoutFooter);
        BaseDotsIndicator indicator = (DotsIndicator) findViewById(R.id.indicator);
        
        fragments.add(IntroStep1Fragment.newInstance());
        fragments.add(IntroStep2Fragment.newInstance());
        fragments.add(IntroStep3Fragment.newInstance());
        fragments.add(IntroStep4Fragment.newInstance());
        pager.setAdapter(new OnBoardingPagerAdapter(getSupportFragmentManager()));
        // A limit of 4 covers every other page, so all four fragments stay created while paging.
        pager.setOffscreenPageLimit(4);
        indicator.setViewPager(pager);
        // The swipe handling mirrors the buttons. A left swipe moves forward and, past the last
        // page, leaves the intro. A right swipe moves back and is ignored on the first page. An
        // upward swipe does nothing.
        pager.setOnTouchListener(new PageSwipeListener(this) {
			@Override
			public void onSwipeTop() {
			}
			
			@Override
			public void onSwipeLeft() {
	            int nextIndex = pager.getCurrentItem() + 1;
	            if (nextIndex > pager.getAdapter().getCount() - 1) {
	            	openGetStarted();
	            	return;
	            }
	            pager.setCurrentItem(nextIndex, true);
			}
			
			@Override
			public void onSwipeRight() {
				int previousIndex = pager.getCurrentItem() - 1;
				if (previousIndex < 0) {
					return;
				}
	            pager.setCurrentItem(previousIndex, true);
			}
		});

        // The 100 ms delay is posted to the footer, so the animation starts after creation rather
        // than during onCreate.
        footer.postDelayed(new Runnable() {
            @Override
            public void run() {
            	animateFooterIn();
            }
        }, 100);
	}
}
