/*
 * Plain stand-in for android-gif-drawable's GifDrawable, not the library: the library's native GIF
 * decoder cannot load under Robolectric (the host), so it is not a dependency and this package is
 * the app's only pl.droidsonroids.gif. Only the members the app calls.
 *
 * It wraps the drawable ImageView decoded from the GIF, so the GIF's first frame is what shows.
 * start() "plays" one loop: after one post to the main thread the listeners get
 * onAnimationCompleted, so code waiting for the end of the animation goes on.
 */
package pl.droidsonroids.gif;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GifDrawable extends DrawableWrapper implements Animatable {

    private final List<AnimationListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    private int loopNumber;

    private final Runnable loopEnd = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            running = false;
            int loop = loopNumber++;
            for (AnimationListener listener : new ArrayList<>(listeners)) {
                listener.onAnimationCompleted(loop);
            }
        }
    };

    /**
     * This constructor is package-private and takes an already decoded drawable, while the
     * library's GifDrawable has public constructors that decode GIF data from sources such as a
     * file, a stream or a byte array.
     */
    GifDrawable(Drawable firstFrame) {
        super(firstFrame);
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.post(loopEnd);
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(loopEnd);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Rewinds and plays again.
     */
    public void reset() {
        stop();
        start();
    }

    /**
     * Only the first frame is ever shown, so there is nothing to seek.
     */
    public void seekToFrame(int frameIndex) {
    }
}
