/*
 * A SeekBar that stores a lock flag set through setSeekLock and logs each new value under the tag
 * setSeekLock.
 */
package com.norbeto.android.youthapp.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatSeekBar;

public class CustomSeekBar extends AppCompatSeekBar
{
    private boolean seekLocked = false;

    public CustomSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setSeekLock(boolean lock)
    {
        this.seekLocked = lock;

        Log.d("setSeekLock", String.valueOf(lock));
    }
}
