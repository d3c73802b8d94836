/*
 * Runs one horizontal shake of a view through eight evenly spaced translationX keyframes and
 * reports progress through ProgressReporter.
 */
package app.animation;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.progress.ProgressListener;

/**
 * Shakes a view sideways for 500 ms and ends where it started. The callback gets progress 0 to
 * 100, with 50 reported exactly once.
 */
public class ShakeAnimator {

    private final View view;
    private ProgressListener callback;

    public ShakeAnimator(View view) {
        this.view = view;
    }

    public void setCallback(ProgressListener callback) {
        this.callback = callback;
    }

    public void shake() {
        // 10 dp each way, then smaller swings back to the start.
        float d = 10 * view.getResources().getDisplayMetrics().density;
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationX",
                0f, -d, d, -d, d, -d / 2, d / 2, 0f);
        animator.setDuration(500);
        animator.setInterpolator(new LinearInterpolator());
        ProgressReporter.attach(animator, callback);
        animator.start();
    }
}
