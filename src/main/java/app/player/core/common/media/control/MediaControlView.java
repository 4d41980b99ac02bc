/*
 * Lets a media control view be shown, hidden and asked whether it shows.
 */
package app.player.core.common.media.control;

public interface MediaControlView {
    void show();

    void hide();

    boolean isShowing();
}
