/*
 * Stand-in for the app's host, an Android device and its launcher: the start (README). It
 * starts the school server's replacement and launches the app in Robolectric as Android does:
 * the launcher activity of the manifest, then each screen that the app itself starts, until the
 * login screen is up. It prints each screen it reaches with the texts shown on it, then stops
 * the server. Run it with: mvn -q test -Dtest=AppStart
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnevan.mac.pxxttest6.Pages.Login.ActivityLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import school.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        SchoolServer.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            Activity screen = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            while (!(screen instanceof ActivityLogin)) {
                Intent next = null;
                for (int i = 0; i < 1000 && next == null && !screen.isDestroyed(); i++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                    next = shadowOf(screen).getNextStartedActivity();
                }
                print("dialogs", null);
                if (next == null) {
                    System.out.println("the app started no further screen");
                    return;
                }
                screen = launch(next);
            }
        } finally {
            SchoolServer.stop();
        }
    }

    static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        print("screen " + type.getSimpleName(), activity.getWindow().getDecorView());
        return activity;
    }

    static void print(String title, View root) {
        ArrayList<View> views = new ArrayList<>();
        if (root != null) {
            views.add(root);
        } else {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                views.add(dialog.getWindow().getDecorView());
            }
            ShadowDialog.reset();
        }
        StringBuilder shown = new StringBuilder(title + ":");
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                    views.add(((ViewGroup) view).getChildAt(c));
                }
            } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
                TextView text = (TextView) view;
                shown.append(" [").append(text.getText().length() > 0 ? text.getText() : text.getHint()).append("]");
            }
        }
        System.out.println(shown);
    }
}
