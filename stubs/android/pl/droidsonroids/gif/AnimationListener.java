/*
 * Plain stand-in for android-gif-drawable's AnimationListener, not the library: the library's
 * native GIF decoder cannot load under Robolectric (the host), so it is not a dependency and this
 * package is the app's only pl.droidsonroids.gif. Only the members the app calls.
 */
package pl.droidsonroids.gif;

public interface AnimationListener {
    /**
     * Called when a loop of the animation ends; loopNumber counts from 0.
     */
    void onAnimationCompleted(int loopNumber);
}
