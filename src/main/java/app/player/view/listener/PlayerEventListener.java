/*
 * A callback that receives each player event as a single integer.
 */
package app.player.view.listener;

public interface PlayerEventListener {
    void onEvent(int event);
}
