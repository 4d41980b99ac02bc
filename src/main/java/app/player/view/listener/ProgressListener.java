/*
 * Optional playback position and completion callbacks, both empty by default.
 */
package app.player.view.listener;

public interface ProgressListener {
    default void onProgress(int position, int duration) {
    }

    default void onComplete() {
    }
}
