/*
 * Touch listener that classifies a drag, measured from its touch-down point, into a horizontal and
 * a vertical direction and reports changes to subclass hooks. Each axis leaves NONE only once the
 * finger is more than 120 px from the start on that axis, and each transition fires
 * onDirectionChanged with both current directions. On lift, onSwipeEnd receives the final pair.
 * Subclasses must override both hooks, because the base versions throw.
 */
package app.contacts;

import android.view.MotionEvent;
import android.view.View;

public class SwipeListener implements View.OnTouchListener {
    /**
     * Touch-down coordinates, the origin for every move's displacement.
     */
    private float downX = 0, downY = 0;
    /**
     * Current direction on each axis; new values are compared against these to detect a change,
     * and touch-down resets both.
     */
    private Direction verticalDirection = Direction.NONE;
    private Direction horizontalDirection = Direction.NONE;

    public static enum Direction {
        NONE,
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    // Meant to be overridden by subclasses.
    public void onDirectionChanged(Direction horizontal, Direction vertical) {
        // Throwing null raises a NullPointerException, so this base version fails whenever it is
        // not overridden.
        throw null;
    }

    // Meant to be overridden by subclasses.
    public void onSwipeEnd(Direction horizontal, Direction vertical) {
        throw null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // True consumes the event; it is true for every down and up, while a move returns true
        // only when a direction changed, letting other moves reach the view's own handling.
        boolean dirChange = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            horizontalDirection = Direction.NONE;
            verticalDirection = Direction.NONE;
            dirChange = true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Example: down at x=100 and a move to x=250 gives dx=150, which is over 120, so
            // RIGHT; moving back to x=180 gives dx=80 and returns to NONE.
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;

            if (Math.abs(dx) > 120f) {
                if (dx > 0) {
                    if (horizontalDirection != Direction.RIGHT) {
                        horizontalDirection = Direction.RIGHT;
                        // Fires only on a transition, not on every move event.
                        onDirectionChanged(horizontalDirection, verticalDirection);
                        dirChange = true;
                    }
                } else {
                    if (horizontalDirection != Direction.LEFT) {
                        horizontalDirection = Direction.LEFT;
                        onDirectionChanged(horizontalDirection, verticalDirection);
                        dirChange = true;
                    }
                }
            } else {
                if (horizontalDirection != Direction.NONE) {
                    horizontalDirection = Direction.NONE;
                    onDirectionChanged(horizontalDirection, verticalDirection);
                    dirChange = true;
                }
            }

            // Screen y grows downward, so a positive dy means DOWN.
            if (Math.abs(dy) > 120f) {
                if (dy > 0) {
                    if (verticalDirection != Direction.DOWN) {
                        verticalDirection = Direction.DOWN;
                        onDirectionChanged(horizontalDirection, verticalDirection);
                        dirChange = true;
                    }
                } else {
                    if (verticalDirection != Direction.UP) {
                        verticalDirection = Direction.UP;
                        onDirectionChanged(horizontalDirection, verticalDirection);
                        dirChange = true;
                    }
                }
            } else {
                if (verticalDirection != Direction.NONE) {
                    verticalDirection = Direction.NONE;
                    onDirectionChanged(horizontalDirection, verticalDirection);
                    dirChange = true;
                }
            }
        }

        // Directions are not reset on lift; the next touch-down resets them.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            dirChange = true;
            onSwipeEnd(horizontalDirection, verticalDirection);
        }

        return dirChange;
    }
}
