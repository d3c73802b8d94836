/*
 * Shows one offer as a card that starts where the tapped card sat in the offers list and flips
 * over to reveal its code. The intent supplies the Usage under "offer" and the source card's
 * screen top, width and height. Both faces get that size, centred, and the offer face is shifted
 * back to the source top once layout has run. animateIn then enlarges and centres the card and
 * calls flipToCode. A close runs startClose, flipToOffer and animateOut before finishing. The
 * closing flag keeps the open and close chains from cancelling each other's view animations.
 */
package com.norbeto.android.youthapp.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import base.BaseActivity;

import mv.com.dhiraagu.youth.R;

import app.model.Usage;

public class OfferCodeActivity extends BaseActivity {
	
	private RelativeLayout offerLayout;
	private RoundedImageView offerImage;
	private TextView offerTitle;
	private TextView offerDescription;
	private RelativeLayout codeLayout;
	private TextView codeTitle;
	private TextView codeDescription;
	private TextView codeText;
	
	/**
	 * Source top minus centred top, set on the first pre-draw. For example, a card tapped at y=300
	 * whose centred position is y=700 gives -400, which draws the card 400 px higher, back where
	 * it was in the list.
	 */
	private int translationOffset = 0;
	/**
	 * Set once by startClose and never cleared, so each screen closes only once.
	 */
	private boolean closing = false;
	
	private void flipToOffer() {
		// Both faces turn 180 degrees over 500 ms. The alpha swaps have zero duration and fire at
		// 250 ms, when the cards are edge-on, so the face shown changes instantly at the halfway
		// point.
		ObjectAnimator offerFlipAnim = ObjectAnimator.ofFloat(offerLayout, "rotationY", -180, 0);
		offerFlipAnim.setDuration(500);
		ObjectAnimator offerFadeAnim = ObjectAnimator.ofFloat(offerLayout, "alpha", 0f, 1f);
		offerFadeAnim.setStartDelay(250);
		offerFadeAnim.setDuration(0);
		
		ObjectAnimator codeFlipAnim = ObjectAnimator.ofFloat(codeLayout, "rotationY", 0, 180);
		codeFlipAnim.setDuration(500);
		ObjectAnimator codeFadeAnim = ObjectAnimator.ofFloat(codeLayout, "alpha", 1f, 0f);
		codeFadeAnim.setStartDelay(250);
		codeFadeAnim.setDuration(0);
		
    	//Play animation
    	AnimatorSet animatorSet = new AnimatorSet();
    	animatorSet.playTogether(offerFlipAnim, offerFadeAnim, codeFlipAnim, codeFadeAnim);
    	animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The close continues only after the flip back has finished.
				animateOut();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
    	});
		animatorSet.start();	
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0,0);
	}
	
	public void animateIn() {
		new Handler().postDelayed(new Runnable() {
		    @Override
		    public void run() {
				// A close begun in these 100 ms keeps the card where it is: the open animation
				// would cancel the close scale on the code card and with it the rest of the close.
				if (closing) {
					return;
				}
				// The offer face returns to translation 0, the centred spot, and the flip to the
				// code starts only when this 400 ms move ends. The code face gets the same scale,
				// so both faces stay the same size and overlap.
				offerLayout.animate().setDuration(400).scaleX(1.03f).scaleY(1.03f).translationY(0).withEndAction(new Runnable() {
				    @Override
				    public void run() {
				    	flipToCode();
				    }
				});
				codeLayout.animate().setDuration(400).scaleX(1.03f).scaleY(1.03f).translationY(0);
		    }
		}, 100);
	}
	
	public void startClose() {
		// Set before any animation starts, so repeated back presses and the end handler of
		// flipToCode see that a close is under way.
		closing = true;
		// The code face is brought to the same 1.03 scale as the offer face before they flip back.
		codeLayout.animate().setDuration(250).scaleX(1.03f).scaleY(1.03f).withEndAction(new Runnable() {
		    @Override
		    public void run() {
		    	flipToOffer();
		    }
		});
	}
	
	public void animateOut() {
		new Handler().postDelayed(new Runnable() {
		    @Override
		    public void run() {
				// The card shrinks back to scale 1 and returns to translationOffset, its place in
				// the list, and the activity finishes only when that move ends.
				offerLayout.animate().setDuration(400).scaleX(1).scaleY(1).translationY(translationOffset).withEndAction(new Runnable() {
				    @Override
				    public void run() {
				    	finish();
				    }
				});
				codeLayout.animate().setDuration(400).scaleX(1.03f).scaleY(1.03f).translationY(0);
		    }
		}, 100);
	}

	@Override
	public void onBackPressed() {
		// Only the first back press starts the close. The superclass is never called, so the
		// activity finishes only through animateOut.
		if (closing == false) {
			startClose();
		}
	}
	
	public void onClick(View view) {
		if (view.getId() == R.id.layoutRoot) {
			onBackPressed();
		}
	}
	
	public void flipToCode() {
		// The camera distance is scaled by screen density, for example 24000 at a density of 3, so
		// the 3D rotation keeps the same perspective on every screen.
		float scale = getResources().getDisplayMetrics().density;
		offerLayout.setCameraDistance(8000 * scale);
		codeLayout.setCameraDistance(8000 * scale);
		
		// The zero-length set turns the code face to 180 so that it faces away, and it then turns
		// to 0 while the offer face turns to -180.
		ObjectAnimator resetCodeFlipAnim = ObjectAnimator.ofFloat(codeLayout, "rotationY", 180);
		resetCodeFlipAnim.setDuration(0);
		
		ObjectAnimator offerFlipAnim = ObjectAnimator.ofFloat(offerLayout, "rotationY", -180);
		offerFlipAnim.setDuration(500);
		ObjectAnimator offerFadeAnim = ObjectAnimator.ofFloat(offerLayout, "alpha", 1f, 0f);
		offerFadeAnim.setStartDelay(250);
		offerFadeAnim.setDuration(0);
		
		ObjectAnimator codeFlipAnim = ObjectAnimator.ofFloat(codeLayout, "rotationY", 0);
		codeFlipAnim.setDuration(500);
		ObjectAnimator codeFadeAnim = ObjectAnimator.ofFloat(codeLayout, "alpha", 0f, 1f);
		codeFadeAnim.setStartDelay(250);
		codeFadeAnim.setDuration(0);
		
    	//Play animation
    	AnimatorSet animatorSet = new AnimatorSet();
    	animatorSet.playTogether(resetCodeFlipAnim, offerFlipAnim, offerFadeAnim, codeFlipAnim, codeFadeAnim);
    	animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// After the flip, the code card settles from 1.03 back to normal size, unless a close
				// has begun, whose own scale on the code card this would cancel.
				if (!closing) {
					codeLayout.animate().setDuration(250).scaleX(1).scaleY(1);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
    	});
		animatorSet.start();	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_offer_code);
		
		// Missing extras are read as int 0, which would give a zero-size card and a zero top.
		Usage offer = (Usage) getIntent().getExtras().get("offer");
		int top = getIntent().getExtras().getInt("layout.top");
		int width = getIntent().getExtras().getInt("layout.width");
		int height = getIntent().getExtras().getInt("layout.height");

		offerLayout = findViewById(R.id.layoutOffer);
		offerImage = findViewById(R.id.imageViewOfferImage);
		offerTitle = findViewById(R.id.textViewOfferTitle);
		offerDescription = findViewById(R.id.textViewOfferDescription);
		codeLayout = findViewById(R.id.layoutCode);
		codeTitle = findViewById(R.id.textViewCodeTitle);
		codeDescription = findViewById(R.id.textViewCodeDescription);
		codeText = findViewById(R.id.textViewCode);
		
		// Both faces share one set of layout parameters, so they have the source card's size and
		// lie exactly on top of each other in the centre.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
			    width, height);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		offerLayout.setLayoutParams(lp);
		codeLayout.setLayoutParams(lp);
		
		// The code face stays hidden until the halfway point of flipToCode.
		codeLayout.setAlpha(0);
		
		try	{
	        // The image URL comes from getEnd, and a load failure is only logged, so the card
	        // still opens.
	        ImageLoader.getInstance().displayImage(offer.getEnd(), offerImage);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		offerTitle.setText(offer.getUnit());
		offerDescription.setText(offer.getPeriod());
		codeTitle.setText(offer.getUnit());
		codeText.setText(offer.getStart());
		
		offerLayout.getViewTreeObserver().addOnPreDrawListener(
			new ViewTreeObserver.OnPreDrawListener() {
		     
		    @Override
		    public boolean onPreDraw() {
		    	// Removed straight away so that the offset is measured and animateIn starts only
		    	// once. Layout has run by now, so the screen location is the centred one.
		    	offerLayout.getViewTreeObserver().removeOnPreDrawListener(this);
		  		int[] locations = new int[2];
		  		offerLayout.getLocationOnScreen(locations);
		    	
		  		translationOffset = top-locations[1];
		        offerLayout.setTranslationY(translationOffset);
	        	
	        	animateIn();
		         
		        // Returning true lets this first frame draw, already shifted to the source
		        // position.
		        return true;
		    }
		});
	}
}
