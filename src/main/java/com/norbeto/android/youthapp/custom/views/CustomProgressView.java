/*
 * Inflates a layout holding an icon into this RelativeLayout and animates it in two modes. With
 * entry and exit enabled, startEntryAnimation grows the container from scale 0 to 1 while spinning
 * the icon, then keeps it spinning. startExitAnimation blows the container up, fades it out, and
 * then cancels the entry spin. A ProgressCallback, if set, hears when entry ends, when exit starts
 * and when exit ends with the caller's id. With the mode off, making the view visible or not
 * starts or stops a looping spin through setVisibility.
 */
package com.norbeto.android.youthapp.custom.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import mv.com.dhiraagu.youth.R;

import app.contacts.ElasticInterpolator;

public class CustomProgressView extends RelativeLayout {

    private ImageView iconView;
    private View container;
    private ProgressCallback callback;
    /**
     * The looping spin for the mode without entry and exit; it is kept so the next startLoading or
     * stopLoading can cancel it.
     */
    private AnimatorSet loadingAnimatorSet;
    /**
     * Created in initViews on the thread that builds the view; it is used only to time the entry
     * callback.
     */
    private Handler handler;

    private AnimatorSet entryAnimatorSet;
    /**
     * Milliseconds for the entry scale and the first spin; the exit lasts a quarter of it, which
     * is 375 ms at the default.
     */
    private int entrySpeed = 1500;
    private int rotateSpeed = 1500;

    private AnimatorSet exitAnimatorSet;

    /**
     * When false, setVisibility runs the looping spin; when true, visibility changes leave
     * animation to the entry and exit calls.
     */
    private boolean enableEntryExit = false;

    public CustomProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    private void initViews()
    {
        handler = new Handler();
        // With this view as root, inflate attaches the layout here and returns this view, so
        // scaling container scales the whole view.
        container = View.inflate(getContext(), R.layout.layout_custom_progress_view, this);
        iconView = container.findViewById(R.id.imageViewIcon);

        if(enableEntryExit)
        {
            container.setScaleX(0);
            container.setScaleY(0);
        }
    }

    public void startEntryAnimation()
    {
        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(iconView, "rotation",0f, 360f);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setDuration(entrySpeed);

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(container, "scaleX",0f, 1f);
        scaleXAnimator.setInterpolator(new ElasticInterpolator());
        scaleXAnimator.setDuration(entrySpeed);

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(container, "scaleY",0f, 1f);
        scaleYAnimator.setInterpolator(new ElasticInterpolator());
        scaleYAnimator.setDuration(entrySpeed);

        // Waits entrySpeed ms while the first turn and the scale-up run, then repeats without end
        // until the exit end cancels the set.
        ObjectAnimator repeatRotateAnimator = ObjectAnimator.ofFloat(iconView, "rotation",0f, 360f);
        repeatRotateAnimator.setInterpolator(new LinearInterpolator());
        repeatRotateAnimator.setStartDelay(entrySpeed);
        repeatRotateAnimator.setDuration(rotateSpeed);
        repeatRotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        entryAnimatorSet = new AnimatorSet();
        entryAnimatorSet.playTogether(rotateAnimator, scaleXAnimator, scaleYAnimator, repeatRotateAnimator);
        entryAnimatorSet.start();

        // Reports the entry's end by time, 100 ms after the scale-ups finish (1600 ms at the
        // default), because a set holding an endless animator does not end on its own.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(callback != null)
                {
                    callback.onEntryEnd();
                }

            }
        }, entrySpeed+100);

    }

    /**
     * Same as startExitAnimation; status comes back unchanged through onExitEnd.
     */
    public void exitWithStatus(int status) { startExitAnimation(status); }

    public void startExitAnimation(final int actionID)
    {
        if(callback != null)
        {
            callback.onExitStart();
        }

        // Only an end value is given, so each animator starts from the current value, for example
        // scale 1 to 15 after a full entry.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(container, "scaleX", 15f);
        scaleXAnimator.setInterpolator(new AccelerateInterpolator());
        scaleXAnimator.setDuration(entrySpeed/4);

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(container, "scaleY", 15f);
        scaleYAnimator.setInterpolator(new AccelerateInterpolator());
        scaleYAnimator.setDuration(entrySpeed/4);

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(container, "alpha", 0f);
        alphaAnimator.setInterpolator(new AccelerateInterpolator());
        alphaAnimator.setDuration(entrySpeed/4);

        exitAnimatorSet = new AnimatorSet();
        exitAnimatorSet.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator);
        exitAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // Stops the endless entry spin only after the fade-out, so the icon keeps turning
                // while it leaves.
                if(entryAnimatorSet != null)
                    entryAnimatorSet.cancel();

                if(callback != null)
                {
                    callback.onExitEnd(actionID);
                }

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        exitAnimatorSet.start();

    }

    /**
     * Goes through the overridden setVisibility, so with entry and exit off this also stops the
     * looping spin, and show starts it.
     */
    public void hide()
    {
        setVisibility(GONE);
    }

    public void show()
    {
        setVisibility(VISIBLE);
    }

    public int getEntrySpeed() {
        return entrySpeed;
    }

    public int getRotateSpeed() {
        return rotateSpeed;
    }

    /**
     * Each call cancels the set stored before and builds a new one, so stopLoading ends the spin.
     */
    public void startLoading()
    {
        stopLoading();

        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(iconView, "rotation",0f, 360f);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setDuration(rotateSpeed);
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);

        loadingAnimatorSet = new AnimatorSet();
        loadingAnimatorSet.playSequentially(rotateAnimator);
        loadingAnimatorSet.start();
    }

    public void stopLoading()
    {
        if (loadingAnimatorSet != null)
            loadingAnimatorSet.cancel();
    }

    public void setCallback(ProgressCallback callback) {
        this.callback = callback;
    }

    /**
     * Scale 0 keeps the container hidden until startEntryAnimation grows it; scale 1 shows it at
     * full size for the looping mode.
     */
    public void setEnableEntryExit(boolean enableEntryExit) {
        this.enableEntryExit = enableEntryExit;

        if(container != null)
        {
            container.setScaleX(enableEntryExit ? 0:1);
            container.setScaleY(enableEntryExit ? 0:1);
        }

    }

    @Override
    public void setVisibility(int visibility) {

        if(!enableEntryExit)
        {
            // In a layout editor preview no spin is started or stopped.
            boolean isInEditMode = isInEditMode();

            if(visibility == View.VISIBLE)
            {
                if(!isInEditMode)
                    startLoading();
            }
            else
            {
                if(!isInEditMode)
                {
                    stopLoading();
                }
            }
        }

        super.setVisibility(visibility);
    }

    /**
     * Implemented by the host to follow entry and exit; onExitEnd gets the id passed to
     * startExitAnimation.
     */
    public interface ProgressCallback
    {
        void onEntryEnd();

        void onExitStart();

        void onExitEnd(int actionID);
    }
}
