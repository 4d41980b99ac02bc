/*
 * Optional state-change and back callbacks; implementers override only what they need.
 */
package app.player.view.listener;

public interface PlayerStateListener {
    default void onStateChanged(int state, int extra) {
    }

    default void onBack() {
    }
}
