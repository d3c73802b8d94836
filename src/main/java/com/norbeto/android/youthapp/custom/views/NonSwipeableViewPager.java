/*
 * Keeps a ViewPager from taking drags. Both touch hooks return false, so it never claims a gesture
 * from its children and never scrolls under a finger.
 */
package com.norbeto.android.youthapp.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Takes no finger paging: pages change only through setCurrentItem. Touches still reach the
 * children and any OnTouchListener set on the pager.
 */
public class NonSwipeableViewPager extends ViewPager
{
    public NonSwipeableViewPager(Context context)
    {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Because it never intercepts, a drag across a page stays with the child view under the
        // finger.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return false;
    }
}
