/*
 * Runs an animated start screen. Two art images slide in from the right, then pan left and right
 * until the activity is destroyed. The logo GIF plays once, and the footer drops into place with a
 * bounce. A login tap hides the footer, shrinks and lifts the logo, and fades in a solid layer
 * before opening the login screen. A sign-up tap plays an exit animation and opens the
 * registration screen. onActivityResult picks the reverse path by request code: 52 for login and
 * 51 for sign-up. The pan animators are kept in fields so onDestroy can stop their chain.
 */
package com.norbeto.android.youthapp.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import base.BaseActivity;

import mv.com.dhiraagu.youth.R;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GetStartedActivity extends BaseActivity {

    private ImageView firstArtImage;
    private ImageView secondArtImage;
    private GifImageView logoAnimView;
    /**
     * Taken from logoAnimView in onCreate and shared by every method that resets, starts or stops
     * the logo, so onCreate must set it before any of them runs.
     */
    private GifDrawable logoGifDrawable;
    private LinearLayout footerLayout;
    private RelativeLayout solidLayout;
    /**
     * The pan legs start each other in a chain. Each field holds the latest instance of its leg
     * and is replaced every time that leg restarts, so onDestroy can reach whichever one is
     * running.
     */
    private ObjectAnimator secondArtPanLeftAnimator;
    private ObjectAnimator firstArtPanLeftAnimator;
    private ObjectAnimator secondArtPanRightAnimator;
    private ObjectAnimator firstArtPanRightAnimator;

    /**
     * The three animations start together. The login screen opens only when the 1000 ms logo
     * animation ends, by which point the 1000 ms footer hide and the 300 ms solid fade have also
     * finished.
     */
    private void startLoginTransition() {

        hideFooter();
        animateLogoUpAndOpenLogin();
        showSolidBackground();
    }

    private void startSignUpTransition() {

        // One Animation instance is attached to all three views so they move in step, and it is
        // started once after all are attached. clearAnimation first drops any view animation still
        // attached to each view.
        Animation exitAnimation = AnimationUtils.loadAnimation(this, R.anim.get_start_exit);
        firstArtImage.clearAnimation();
        firstArtImage.setAnimation(exitAnimation);
        secondArtImage.clearAnimation();
        secondArtImage.setAnimation(exitAnimation);
        logoAnimView.clearAnimation();
        logoAnimView.setAnimation(exitAnimation);
        exitAnimation.start();
        hideFooter();
        // At 1800 ms the solid layer fades in, 800 ms after the registration screen is launched at
        // 1000 ms. onActivityResult for code 51 fades it out again.
        int time = 1000 + 800;

        new Handler().postDelayed(new Runnable() {
            public void run() {
                showSolidBackground();
            }
        }, time);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Request code 51 is what onActivityResult checks to undo this transition.
                startActivityForResult(new Intent(GetStartedActivity.this, RegisterActivity.class), 51);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        }, 1000);
    }

    /**
     * Leftward leg of the first image's loop, taking 10 s. When it ends it starts the rightward
     * leg, which starts this one again.
     */
    private void startFirstArtPanLeft() {

        // Integer division comes first. For a 1000 px image, 1000 / 8 = 125 and 125 * 5 = 625, so
        // the leg starts at -625; a 1003 px image also gives -625. firstTo reads secondArtImage's
        // width, so with a 1000 px second image the leg ends at -500.
        float firstFrom = -(firstArtImage.getWidth() / 8 * 5);
        float firstTo = -(secondArtImage.getWidth() / 2);
        firstArtPanLeftAnimator = ObjectAnimator.ofFloat(firstArtImage, "translationX",
                firstFrom, firstTo);
        firstArtPanLeftAnimator.setDuration(10000);
        firstArtPanLeftAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startFirstArtPanRight();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        firstArtPanLeftAnimator.start();
    }

    /**
     * Leftward leg of the second image's loop, taking 30 s; its rightward leg takes 20 s. For a
     * 1000 px image it moves from 125 * 0.5 = 62.5 to -500, starting from the point where the
     * entrance slide-in leaves the image.
     */
    private void startSecondArtPanLeft() {

        float secondFrom = (secondArtImage.getWidth() / 8 * (float) 0.5);
        float secondTo = -(secondArtImage.getWidth() / 2);
        secondArtPanLeftAnimator = ObjectAnimator.ofFloat(secondArtImage, "translationX",
                secondFrom, secondTo);
        secondArtPanLeftAnimator.setDuration(30000);
        secondArtPanLeftAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startSecondArtPanRight();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        secondArtPanLeftAnimator.start();
    }

    /**
     * Called only on the first entry. Each image first jumps in 1 ms to translationX equal to its
     * own width, to the right of its resting place. Both then slide in over 1100 ms to the points
     * where the pan loops start. For 1000 px images those points are -625 for the first and 62.5
     * for the second.
     */
    private void playEntranceAnimations() {

        ObjectAnimator firstHideAnim = ObjectAnimator.ofFloat(firstArtImage, "translationX",
                (float) 0, firstArtImage.getWidth());
        firstHideAnim.setDuration(1);
        ObjectAnimator secondHideAnim = ObjectAnimator.ofFloat(secondArtImage, "translationX",
                (float) 0, secondArtImage.getWidth());
        secondHideAnim.setDuration(1);
        float firstFrom = firstArtImage.getWidth();
        float firstTo = -(firstArtImage.getWidth() / 8 * 5);
        ObjectAnimator firstArtAnimator = ObjectAnimator.ofFloat(firstArtImage, "translationX",
                firstFrom, firstTo);
        firstArtAnimator.setDuration(1100);
        float secondFrom = secondArtImage.getWidth();
        float secondTo = secondArtImage.getWidth() / 8 * (float) 0.5;
        ObjectAnimator secondArtAnimator = ObjectAnimator.ofFloat(secondArtImage, "translationX",
                secondFrom, secondTo);
        secondArtAnimator.setDuration(1100);
        AnimatorSet animatorSet = new AnimatorSet();
        // play with with makes the two slide-ins start together. The two after calls make them
        // wait until both 1 ms jumps, which start at once, have ended.
        animatorSet.play(secondArtAnimator)
                .with(firstArtAnimator)
                .after(secondHideAnim)
                .after(firstHideAnim);

        // The pan loops start when the 1100 ms slide-ins end, from the positions the slide-ins
        // stop at, so they do not fight the slide-ins over translationX.
        firstArtAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startFirstArtPanLeft();
                startSecondArtPanLeft();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
        // The GIF restarts from its first frame 600 ms after the entrance starts, partway through
        // the 1100 ms slide-ins. The listener added in startIntroAnimation stops it after one
        // loop.
        final int time = 600;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                logoGifDrawable.reset();
                logoGifDrawable.start();
            }
        }, time);
    }

    /**
     * Fades the footer out while sliding it up by its own height over 1000 ms. showFooter runs the
     * reverse, and bounceFooter also sets the alpha back to 1.
     */
    private void hideFooter() {

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(footerLayout, "alpha", 1f, 0f);
        alphaAnimator.setDuration(1000);
        float toY = -footerLayout.getHeight();
        ObjectAnimator buttonAnimator = ObjectAnimator.ofFloat(footerLayout,
                "translationY", 0, toY);
        buttonAnimator.setDuration(1000);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(buttonAnimator)
                .with(alphaAnimator);
        animatorSet.start();

    }

    private void animateLogoUpAndOpenLogin() {
        // The logo's upward travel. For example, a 200 px top margin, a 56 px toolbar, a 24 px
        // status bar and a 16 px gap give 200 - 56 - 24 + 16 = 136 px. restoreLogoScale computes
        // the same value to move it back.
        float logoOffsetY = getResources().getDimensionPixelSize(R.dimen.get_start_logo_margin_top) -
                getResources().getDimensionPixelSize(R.dimen.tool_bar_height) -
                getStatusBarHeight() + getResources().getDimensionPixelSize(R.dimen.get_start_logo_gap);
        ObjectAnimator logoAnimatorX = ObjectAnimator.ofFloat(logoAnimView, "scaleX",
                1f, 0.765f);
        logoAnimatorX.setDuration(1000);
        ObjectAnimator logoAnimatorY = ObjectAnimator.ofFloat(logoAnimView, "scaleY",
                1f, 0.765f);
        logoAnimatorY.setDuration(1000);
        ObjectAnimator logoAnimatorT = ObjectAnimator.ofFloat(logoAnimView, "translationY",
                0, -logoOffsetY);
        logoAnimatorT.setDuration(1000);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(logoAnimatorX)
                .with(logoAnimatorY)
                .with(logoAnimatorT);
        // Login opens only after the shrink and lift finish, using a fade transition. Request code
        // 52 tells onActivityResult to reverse this.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startActivityForResult(new Intent(GetStartedActivity.this,
                        LoginActivity.class), 52);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * Fades the solid layer from clear to opaque over 300 ms, always starting from alpha 0
     * whatever its current alpha is.
     */
    private void showSolidBackground() {
        ObjectAnimator backAnim = ObjectAnimator.ofFloat(solidLayout, "alpha",
                0, 1f);
        backAnim.setDuration(300);
        AnimatorSet showAnimatorSet = new AnimatorSet();
        showAnimatorSet.play(backAnim);
        showAnimatorSet.start();
    }

    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no status_bar_height dimension, and the
        // height then stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * onEnter is true from onCreate and false on return from sign-up. Both paths bounce the footer
     * in after 400 ms, but only the first entry slides the art images in.
     */
    private void startIntroAnimation(final boolean onEnter) {
        // Drops any view animation still attached, such as the sign-up exit animation, before the
        // intro plays again.
        firstArtImage.clearAnimation();
        secondArtImage.clearAnimation();
        logoAnimView.clearAnimation();
        // The GIF is parked on frame 0 and stopped, so it shows its first frame until the delayed
        // restart.
        logoGifDrawable.seekToFrame(0);
        logoGifDrawable.stop();
        // Stopping after each completed loop makes the GIF play once per start; the listener is
        // added once, on enter, and stays for the returns from sign-up.
        if (onEnter) {
            logoGifDrawable.addAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationCompleted(int loopNumber) {
                    logoGifDrawable.stop();
                }
            });
        }
        footerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                bounceFooter();
            }
        }, 400);
        // Posted 1 ms later on secondArtImage's queue, so the widths used by
        // playEntranceAnimations are read after onCreate has returned.
        secondArtImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onEnter) {
                    playEntranceAnimations();
                } else {
                    // On return from sign-up the pan loops started on the first entry are still
                    // chaining. Only the logo GIF is replayed, after the same 600 ms as the
                    // entrance path.
                    final int time = 600;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            logoGifDrawable.reset();
                            logoGifDrawable.start();
                        }
                    }, time);
                }
            }
        }, 1);
    }

    /**
     * Plays an instant drop below by the footer's height with alpha set to 1, then a 400 ms
     * accelerating rise. Two shrinking overshoots follow, each 150 ms down and 150 ms back, for
     * 1000 ms in all.
     */
    private void bounceFooter() {
        // offset is an int, so offset / 4 truncates. A 20 px bounce_size gives overshoots of 20 px
        // and then 5 px.
        int offset = getResources().getDimensionPixelSize(R.dimen.bounce_size);
        ObjectAnimator hideAnim = ObjectAnimator.ofFloat(footerLayout, "translationY",
                0, footerLayout.getHeight());
        hideAnim.setDuration(0);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(footerLayout, "alpha",
                0, 1f);
        alphaAnimator.setDuration(0);
        ObjectAnimator buttonAnimator1 = ObjectAnimator.ofFloat(footerLayout, "translationY",
                footerLayout.getHeight(), 0);
        buttonAnimator1.setInterpolator(new AccelerateInterpolator());
        buttonAnimator1.setDuration(400);
        ObjectAnimator buttonAnimator2 = ObjectAnimator.ofFloat(footerLayout, "translationY",
                0, offset);
        buttonAnimator2.setInterpolator(new DecelerateInterpolator());
        buttonAnimator2.setDuration(150);
        ObjectAnimator buttonAnimator3 = ObjectAnimator.ofFloat(footerLayout, "translationY",
                offset, 0);
        buttonAnimator3.setInterpolator(new AccelerateInterpolator());
        buttonAnimator3.setDuration(150);
        ObjectAnimator buttonAnimator4 = ObjectAnimator.ofFloat(footerLayout, "translationY",
                0, offset / 4);
        buttonAnimator4.setInterpolator(new DecelerateInterpolator());
        buttonAnimator4.setDuration(150);
        ObjectAnimator buttonAnimator5 = ObjectAnimator.ofFloat(footerLayout, "translationY",
                offset / 4, 0);
        buttonAnimator5.setInterpolator(new AccelerateInterpolator());
        buttonAnimator5.setDuration(150);
        ObjectAnimator buttonAnimator6 = ObjectAnimator.ofFloat(footerLayout, "translationY",
                0, offset / 8);
        buttonAnimator6.setInterpolator(new DecelerateInterpolator());
        buttonAnimator6.setDuration(150);
        ObjectAnimator buttonAnimator7 = ObjectAnimator.ofFloat(footerLayout, "translationY",
                offset / 4, 0);
        buttonAnimator7.setInterpolator(new DecelerateInterpolator());
        buttonAnimator7.setDuration(150);
        AnimatorSet animatorSet = new AnimatorSet();
        // Each animator starts from the value the previous one ended at, so this order forms one
        // continuous path from below the screen to rest.
        animatorSet.playSequentially(hideAnim, alphaAnimator, buttonAnimator1, buttonAnimator2, buttonAnimator3,
                buttonAnimator4, buttonAnimator5);
        animatorSet.start();
    }

    /**
     * Rightward leg of the first image's loop, running the leftward leg's path in reverse over 15
     * s. When it ends it starts the 10 s leftward leg again.
     */
    private void startFirstArtPanRight() {

        float firstFrom = -(secondArtImage.getWidth() / 2);
        float firstTo = -(firstArtImage.getWidth() / 8 * 5);
        firstArtPanRightAnimator = ObjectAnimator.ofFloat(firstArtImage, "translationX",
                firstFrom, firstTo);
        firstArtPanRightAnimator.setDuration(15000);
        firstArtPanRightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startFirstArtPanLeft();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        firstArtPanRightAnimator.start();
    }

    /**
     * Rightward leg of the second image's loop, returning to the slide-in resting point over 20 s.
     * It and startSecondArtPanLeft call each other from onAnimationEnd, so the loop runs until
     * onDestroy removes the listeners.
     */
    private void startSecondArtPanRight() {

        float secondFrom = -(secondArtImage.getWidth() / 2);
        float secondTo = (secondArtImage.getWidth() / 8 * (float) 0.5);
        secondArtPanRightAnimator = ObjectAnimator.ofFloat(secondArtImage, "translationX",
                secondFrom, secondTo);
        secondArtPanRightAnimator.setDuration(20000);
        secondArtPanRightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                startSecondArtPanLeft();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        secondArtPanRightAnimator.start();
    }

    /**
     * Reverse of hideFooter: the footer moves from its own height above into place while fading
     * in, over 1000 ms.
     */
    private void showFooter() {
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(footerLayout, "alpha", 0f, 1f);
        alphaAnimator.setDuration(1000);
        float fromY = -footerLayout.getHeight();
        ObjectAnimator buttonAnimator = ObjectAnimator.ofFloat(footerLayout,
                "translationY", fromY, 0);
        buttonAnimator.setDuration(1000);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(buttonAnimator)
                .with(alphaAnimator);
        animatorSet.start();
    }

    /**
     * Reverse of animateLogoUpAndOpenLogin: scale goes from 0.765 back to 1 and translationY from
     * minus the same computed offset back to 0, over 1000 ms.
     */
    private void restoreLogoScale() {
        float logoOffsetY = getResources().getDimensionPixelSize(R.dimen.get_start_logo_margin_top) -
                getResources().getDimensionPixelSize(R.dimen.tool_bar_height) -
                getStatusBarHeight() + getResources().getDimensionPixelSize(R.dimen.get_start_logo_gap);
        ObjectAnimator logoAnimatorX = ObjectAnimator.ofFloat(logoAnimView, "scaleX",
                0.765f, 1f);
        logoAnimatorX.setDuration(1000);
        ObjectAnimator logoAnimatorY = ObjectAnimator.ofFloat(logoAnimView, "scaleY",
                0.765f, 1f);
        logoAnimatorY.setDuration(1000);
        ObjectAnimator logoAnimatorT = ObjectAnimator.ofFloat(logoAnimView, "translationY",
                -logoOffsetY, 0);
        logoAnimatorT.setDuration(1000);
        AnimatorSet returnAnimatorSet = new AnimatorSet();
        returnAnimatorSet.play(logoAnimatorX)
                .with(logoAnimatorY)
                .with(logoAnimatorT);
        returnAnimatorSet.start();
    }

    private void hideSolidBackground() {
        ObjectAnimator backAnim = ObjectAnimator.ofFloat(solidLayout, "alpha",
                1f, 0f);
        int time = 700;
        // The 700 ms delay plus the 300 ms fade end at 1000 ms, together with the 1000 ms footer
        // and logo animations that run beside it on return from login.
        backAnim.setStartDelay(time);
        backAnim.setDuration(300);
        AnimatorSet hideAnimatorSet = new AnimatorSet();
        hideAnimatorSet.play(backAnim);
        hideAnimatorSet.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 52) {
            showFooter();
            restoreLogoScale();
            hideSolidBackground();
        }
        if (requestCode == 51) {
            // For sign-up, bounceFooter inside the intro brings the footer back, since hideFooter
            // left it transparent and raised.
            startIntroAnimation(false);
            hideSolidBackground();
        }
    }

    /**
     * Each id is tested separately, and a view with neither id has no effect.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.textViewLogin) {
            startLoginTransition();
        }

        if (view.getId() == R.id.textViewSignUp) {
            startSignUpTransition();
        }
    }

    @Override
    protected void onDestroy() {
        // The pan loops start each other from onAnimationEnd, which cancel() also calls, so their
        // listeners are removed before they are cancelled.
        for (ObjectAnimator animator : new ObjectAnimator[]{firstArtPanLeftAnimator, firstArtPanRightAnimator,
                secondArtPanLeftAnimator, secondArtPanRightAnimator}) {
            // A leg that has never started leaves its field null.
            if (animator != null) {
                animator.removeAllListeners();
                animator.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);
        firstArtImage = findViewById(R.id.imageViewArt1);
        secondArtImage = findViewById(R.id.imageViewArt2);
        footerLayout = findViewById(R.id.layoutFooter);
        solidLayout = findViewById(R.id.layoutSolid);
        logoAnimView = findViewById(R.id.imageViewLogoAnim);
        // The layout must give this view a GifDrawable; the cast fails for any other drawable
        // type.
        logoGifDrawable = ((GifDrawable) logoAnimView.getDrawable());
        // startIntroAnimation(true) also adds the one-loop listener to the GIF, which later
        // returns from sign-up rely on.
        startIntroAnimation(true);
    }
}
