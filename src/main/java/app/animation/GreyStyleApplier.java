/*
 * Fades a view to half alpha and back, reporting progress through ProgressReporter to an optional
 * listener.
 */
package app.animation;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.progress.ProgressListener;

/**
 * Animates a button's change to the grey look: it fades to half alpha and back over 300 ms. The
 * listener gets progress 0 to 100; at 50, while the button is faded, the listener swaps its
 * background.
 */
public class GreyStyleApplier {

    private ProgressListener listener;

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is taken at this call; with none, no progress is reported. At progress 50, 150
     * ms in, alpha is at its lowest.
     */
    public void apply(View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.5f, 1f);
        animator.setDuration(300);
        animator.setInterpolator(new LinearInterpolator());
        ProgressReporter.attach(animator, listener);
        animator.start();
    }
}
