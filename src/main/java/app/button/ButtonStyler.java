/*
 * Switches one Android view between a grey look and a gradient look through two style appliers.
 * attach must run before either style method, because it stores the view and builds both appliers.
 * Each applier gets a progress listener that swaps the view's background drawable when progress
 * reaches 50. The two flags let a style apply only once until the other style has been applied,
 * and enable and disable map to the gradient and grey styles.
 */
package app.button;

import android.view.View;

import app.animation.GradientStyleApplier;
import app.animation.GreyStyleApplier;
import app.progress.ProgressListener;

import mv.com.dhiraagu.youth.R;

public class ButtonStyler {

    private GreyStyleApplier greyStyle;
    private GradientStyleApplier gradientStyle;
    private View button;
    /**
     * Both flags start false, so after attach the first call to either style method applies its
     * style.
     */
    private boolean greyApplied = false;
    private boolean gradientApplied = false;

    /**
     * Runs only while greyApplied is false and then sets it, so repeated calls do nothing
     * until applyGradientStyle runs.
     */
    public void applyGreyStyle() {
        if (!greyApplied) {
            greyStyle.apply(button);

            gradientApplied = false;
            greyApplied = true;
        }
    }

    /**
     * Clearing greyApplied here is what lets a later disable run again.
     */
    public void applyGradientStyle() {
        if (!gradientApplied) {
            gradientStyle.apply(button);

            gradientApplied = true;
            greyApplied = false;
        }
    }

    public void enable() { applyGradientStyle(); }

    public void disable() { applyGreyStyle(); }

    /**
     * A second call replaces the view and both appliers. The listeners read the field through
     * ButtonStyler.this at callback time, so they use whichever view is current.
     */
    public void attach(View button) {
        this.button = button;

        greyStyle = new GreyStyleApplier();
        greyStyle.setListener(new ProgressListener() {
            @Override
            public void onProgress(int p) {
                if (p == 50) {
                    ButtonStyler.this.button.setBackgroundResource(R.drawable.grey_button_small);
                }
            }
        });
        gradientStyle = new GradientStyleApplier();
        gradientStyle.setListener(new ProgressListener() {
            @Override
            public void onProgress(int p) {
                if (p == 50) {
                    ButtonStyler.this.button.setBackgroundResource(R.drawable.filled_gradient_button_small);
                }
            }
        });
    }
}
