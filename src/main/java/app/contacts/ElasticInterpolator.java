/*
 * Maps animation progress to a curve that oscillates around 1 with exponentially shrinking
 * amplitude.
 */
package app.contacts;

import android.view.animation.Interpolator;

public class ElasticInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        // Endpoints are returned exactly, because the formula only approaches 1 and never lands on
        // it.
        if (input == 0.0F) {
            return input;
        } else if (input == 1.0F) {
            return 1.0F;
        } else {
            float c4 = 8.482301F;
            return (float) Math.pow(2.0F, -10.0F * input) * (float) Math.sin((input - 0.12F) * c4 / 0.6F) + 1.0F;
        }
    }
}
