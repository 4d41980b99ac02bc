/*
 * Starts ActivitySplash against the test SchoolServer and checks both ways it can end. With the
 * server up, it starts the login screen and finishes; with the server stopped, it shows a
 * connection-failure dialog, finishes and starts nothing. waitFor polls because finishing happens
 * after the server call ends, not during setup.
 */
package com.valnevan.mac.pxxttest6.Pages.Other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valnevan.mac.pxxttest6.AppTestCase;
import com.valnevan.mac.pxxttest6.Pages.Login.ActivityLogin;

import org.junit.Test;
import org.robolectric.Robolectric;

import school.SchoolServer;

public class ActivitySplashTest extends AppTestCase {

    @Test
    public void opensLoginScreenAfterServerAnswers() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        Intent next = nextStarted(splash);
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        waitFor(splash::isFinishing);
    }

    @Test
    public void showsErrorAndClosesWhenServerCannotBeReached() {
        SchoolServer.stop();
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        dialogWith("网络连接失败，请稍后再试");
        waitFor(splash::isFinishing);
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }
}
