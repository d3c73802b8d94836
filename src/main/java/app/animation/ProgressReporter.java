/*
 * Wraps a ValueAnimator so a listener sees whole-number progress from 0 to 100 that only rises.
 * Each frame's value comes from the animated fraction, and a final 100 is sent when the run ends.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import app.progress.ProgressListener;

/**
 * Reports an animator's run to a listener as progress 0 to 100. Frames can skip values, so the
 * midpoint 50 is reported exactly once, when the run reaches or passes it; a run that ends early
 * (cancel, or animations switched off) still reports 50 and 100.
 */
final class ProgressReporter {

    private final ProgressListener listener;
    /**
     * Last value passed on; it starts at -1 so the first frame's 0 is reported.
     */
    private int last = -1;

    private ProgressReporter(ProgressListener listener) {
        this.listener = listener;
    }

    static void attach(ValueAnimator animator, ProgressListener listener) {
        if (listener == null) {
            return;
        }
        final ProgressReporter reporter = new ProgressReporter(listener);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                reporter.report((int) (animation.getAnimatedFraction() * 100));
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Also runs after a cancel; if the last frame already gave 100, this call is
                // dropped.
                reporter.report(100);
            }
        });
    }

    private void report(int progress) {
        // Values only go up; one that is not above the last reported is dropped.
        if (progress <= last) {
            return;
        }
        // Example: last 40 and the next frame gives 63, so 50 is sent, then 63; a later 63 or
        // lower is dropped.
        if (last < 50 && progress > 50) {
            listener.onProgress(50);
        }
        listener.onProgress(progress);
        last = progress;
    }
}
