/*
 * Wraps a GestureDetector as a touch listener. Every touch event goes to the detector, and its
 * fling callback picks the dominant axis, checks distance and speed, then calls the matching
 * overridable hooks.
 */
package app.contacts;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a fling on the view into one swipe call. Flings shorter than 100 px or slower than
 * 100 px/s along their main axis are ignored. An upward fling calls onSwipeUp, onSwipeTop (the
 * same event under its other name) and onExpand; a downward one calls onSwipeDown and onCollapse.
 * All are no-ops until overridden. A null context is accepted (the system's default gesture
 * thresholds are used).
 */
public class PageSwipeListener implements View.OnTouchListener {

    /**
     * Raw pixels, not dp: at density 3 a 100 px fling is about 33 dp.
     */
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector detector;

    public PageSwipeListener(Context context) {
        detector = new GestureDetector(context, new FlingListener());
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeDown() {
    }

    /**
     * Upward fling: the sheet under the finger opens.
     */
    public void onExpand() {
    }

    /**
     * Downward fling: the sheet under the finger closes.
     */
    public void onCollapse() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = detector.onTouchEvent(event);
        // Taking ACTION_DOWN keeps the rest of the gesture coming to this listener.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN || handled;
    }

    private class FlingListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Its return becomes the detector's result for ACTION_DOWN.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Either event can be null; no swipe is reported then.
            if (e1 == null || e2 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // The larger displacement picks the axis, and a tie goes vertical. Example: dx 150 and
            // dy -40 is horizontal; it passes if |velocityX| is at least 100, and with dx positive
            // it calls onSwipeRight.
            if (Math.abs(dx) > Math.abs(dy)) {
                if (Math.abs(dx) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY) {
                    return false;
                }
                if (dx > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
            } else {
                if (Math.abs(dy) < SWIPE_DISTANCE || Math.abs(velocityY) < SWIPE_VELOCITY) {
                    return false;
                }
                // Screen y grows downward, so a negative dy is an upward fling.
                if (dy < 0) {
                    onSwipeUp();
                    onSwipeTop();
                    onExpand();
                } else {
                    onSwipeDown();
                    onCollapse();
                }
            }
            // True marks the fling as handled, and onTouch returns it for the up event.
            return true;
        }
    }
}
