/*
 * Plain stand-in for android-gif-drawable's GifImageView, not the library: the library's native GIF
 * decoder cannot load under Robolectric (the host), so it is not a dependency and this package is
 * the app's only pl.droidsonroids.gif. Only the members the app calls.
 *
 * ImageView decodes android:src itself (the GIF's first frame); the drawable is wrapped in a
 * GifDrawable, so code that casts getDrawable() to GifDrawable works.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Every non-null drawable is wrapped, GIF or not, while the library's setImageDrawable
        // leaves drawables unwrapped.
        if (drawable != null && !(drawable instanceof GifDrawable)) {
            drawable = new GifDrawable(drawable);
        }
        super.setImageDrawable(drawable);
    }
}
