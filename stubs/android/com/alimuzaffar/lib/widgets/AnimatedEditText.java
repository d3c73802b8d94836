/*
 * Plain stand-in for AnimatedEditText of com.alimuzaffar.lib:animated-edit-text, not the library:
 * Maven Central does not serve that library, so it is not a dependency. It is an ordinary
 * EditText without the library's text animation; the app uses only EditText members on it.
 */
package com.alimuzaffar.lib.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class AnimatedEditText extends AppCompatEditText {

    public AnimatedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
