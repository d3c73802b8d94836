/*
 * A single-method callback that an animation calls as it advances.
 */
package app.progress;

/**
 * Receives an animation's progress from 0 to 100.
 */
public interface ProgressListener {
    void onProgress(int progress);
}
