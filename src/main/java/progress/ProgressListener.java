package progress;

/**
 * The same listener as app.progress.ProgressListener, so it can be passed to
 * ShakeAnimator.setCallback.
 */
public interface ProgressListener extends app.progress.ProgressListener {
}
