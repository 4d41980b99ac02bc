/*
 * Checks that the media controller, once given a support action bar, hides it at once, shows it
 * along with itself, and within 3 seconds hides itself, the bar and every view in extraViews,
 * including one added while shown.
 */
package com.valnevan.mac.pxxttest6.widget.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.VideoView;

import com.valnevan.mac.pxxttest6.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AndroidMediaControllerTest extends AppTestCase {

    @Test
    public void actionBarAndExtraViewsFollowShowAndHide() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AndroidMediaController controller = new AndroidMediaController(activity);
        controller.setMediaPlayer(new VideoView(activity));
        controller.setAnchorView(activity.findViewById(android.R.id.content));
        ActionBar bar = activity.getSupportActionBar();
        controller.setSupportActionBar(bar);
        // Setting the bar is expected to hide it before anything is shown.
        assertFalse(bar.isShowing());

        controller.show();
        elapse(10);
        assertTrue(controller.isShowing() && bar.isShowing());
        View extra = new View(activity);
        controller.extraViews.add(extra);
        // The test expects the controller's automatic hide to happen within these 3000 ms.
        elapse(3000);
        assertFalse(controller.isShowing() || bar.isShowing());
        assertEquals(View.GONE, extra.getVisibility());
    }
}
