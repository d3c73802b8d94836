/*
 * Sits over a RecyclerView and, for each gesture, either passes touches to the list or tracks them
 * as a swipe. A down event records the start point and clears both directions. Tracked moves set a
 * direction on each axis once the offset passes 80 px, and every change is reported through
 * onDirectionChanged. An up event reports the last directions through onSwipeEnd. The shared
 * consumed flag, set by handleMove and cleared on up, stops events from reaching the list for the
 * rest of a gesture.
 */
package com.norbeto.android.youthapp.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.contacts.SwipeListener;

public class TouchLayout extends RelativeLayout
{
    /**
     * Public, so outside code can read or set it; while it is true, down, move and up events are
     * not forwarded to the list.
     */
    public boolean consumed = false;
    /**
     * Must be set before the first touch, since down, move and up dispatch to it and canScrollUp
     * queries it.
     */
    private RecyclerView recyclerView;

    /**
     * Start point of the current gesture; offsets are measured from here, not from the previous
     * move.
     */
    private float downX = 0, downY = 0;

    /**
     * Last reported direction on each axis; a callback fires only on a change, so many moves the
     * same way report once.
     */
    private SwipeListener.Direction horizontalDirection = SwipeListener.Direction.NONE;
    private SwipeListener.Direction verticalDirection = SwipeListener.Direction.NONE;

    private SwipeCallback callback;

    public TouchLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public boolean canScrollUp()
    {
        // True while the list can still scroll toward its start, meaning it is not at its top.
        return ViewCompat.canScrollVertically(this.recyclerView, -1);
    }

    /**
     * Each axis is judged on its own: with a down at (100,100) and a move at (190,130), moveX is
     * 90 and gives RIGHT, while moveY is 30 and leaves the vertical direction at NONE; a later
     * move at (150,130) sets horizontal back to NONE.
     */
    public void handleMove(MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_MOVE) {

            // Set before any threshold check, so the first tracked move already keeps the rest of
            // the gesture from the list.
            consumed = true;

            float moveX = event.getX() - downX;
            float moveY = event.getY() - downY;

            //Movements shorter than 80 px count as no direction
            if (Math.abs(moveX) > 80.0F) {

                if (moveX > 0) {

                    if (horizontalDirection != SwipeListener.Direction.RIGHT) {

                        horizontalDirection = SwipeListener.Direction.RIGHT;
                        // Both axes are passed, so each report gives the full current state.
                        if (callback != null)
                            callback.onDirectionChanged(horizontalDirection, verticalDirection);

                    }

                } else {

                    if (horizontalDirection != SwipeListener.Direction.LEFT) {

                        horizontalDirection = SwipeListener.Direction.LEFT;
                        if (callback != null)
                            callback.onDirectionChanged(horizontalDirection, verticalDirection);

                    }

                }

            } else {

                if (horizontalDirection != SwipeListener.Direction.NONE) {

                    horizontalDirection = SwipeListener.Direction.NONE;
                    if (callback != null)
                        callback.onDirectionChanged(horizontalDirection, verticalDirection);

                }

            }

            if (Math.abs(moveY) > 80.0F) {

                if (moveY > 0) {

                    if (verticalDirection != SwipeListener.Direction.DOWN) {

                        verticalDirection = SwipeListener.Direction.DOWN;

                        if (callback != null)
                            callback.onDirectionChanged(horizontalDirection, verticalDirection);

                    }

                } else {

                    if (verticalDirection != SwipeListener.Direction.UP) {

                        verticalDirection = SwipeListener.Direction.UP;

                        if (callback != null)
                            callback.onDirectionChanged(horizontalDirection, verticalDirection);

                    }

                }

            } else {

                if (verticalDirection != SwipeListener.Direction.NONE) {

                    verticalDirection = SwipeListener.Direction.NONE;

                    if (callback != null)
                        callback.onDirectionChanged(horizontalDirection, verticalDirection);

                }

            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            horizontalDirection = SwipeListener.Direction.NONE;
            verticalDirection = SwipeListener.Direction.NONE;

            downX = event.getX();
            downY = event.getY();

            // Forwarded only if nothing has set consumed since the last up.
            if(!consumed)
            {
                recyclerView.dispatchTouchEvent(event);
            }

            consumed = false;

        }
        else if(event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // A downward drag becomes a swipe only when the list is already at its top. Otherwise
            // it goes to the list, as upward drags do, until a swipe has taken the gesture; after
            // that, upward moves are tracked too, so a reversed drag ends without DOWN.
            if((event.getY() - downY) > 0)
            {
                if(!canScrollUp())
                {
                    handleMove(event);
                }
                else
                {
                    if(!consumed)
                        recyclerView.dispatchTouchEvent(event);
                }
            }
            else
            {
                if(!consumed)
                recyclerView.dispatchTouchEvent(event);
                else
                    handleMove(event);
            }
        }
        else if(event.getAction() == MotionEvent.ACTION_UP)
        {

            // Gets the directions from the last tracked move; both are then cleared for the next
            // gesture.
            if(callback != null)
            {
                callback.onSwipeEnd(horizontalDirection, verticalDirection);
            }

            horizontalDirection = SwipeListener.Direction.NONE;
            verticalDirection = SwipeListener.Direction.NONE;

            if(!consumed)
            {
                recyclerView.dispatchTouchEvent(event);
            }

            consumed = false;

        }
        else
        {
            // Other actions, such as cancel or extra pointers, get the default handling; they
            // reach neither the list nor the direction state.
            return super.onTouchEvent(event);
        }


        // Returning true claims the gesture, so its later moves and its up keep coming to this
        // view.
        return true;
    }

    public void setCallback(SwipeCallback callback) {
        this.callback = callback;
    }

    public void setRecyclerView(RecyclerView recyclerView)
    {
        this.recyclerView = recyclerView;
    }

    /**
     * onDirectionChanged fires during a move whenever either axis changes, and onSwipeEnd fires
     * once per up.
     */
    public interface SwipeCallback
    {
        void onSwipeEnd(SwipeListener.Direction horizontal, SwipeListener.Direction vertical);

        void onDirectionChanged(SwipeListener.Direction horizontal, SwipeListener.Direction vertical);
    }
}
