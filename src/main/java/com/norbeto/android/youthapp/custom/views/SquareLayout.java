package com.norbeto.android.youthapp.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Height follows width: with an exact width of 300 px, the height spec is also exactly 300 px.
 */
public class SquareLayout extends RelativeLayout
{
    public SquareLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        //Use the width spec for both dimensions to keep the layout square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
