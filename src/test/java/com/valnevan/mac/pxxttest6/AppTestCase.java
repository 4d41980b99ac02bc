package com.valnevan.mac.pxxttest6;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.net.DataTimesFetcher;
import okhttp3.Dispatcher;
import school.SchoolServer;

/**
 * Runs the app against the school server's replacement. The app's network callbacks run on
 * their own threads, some with their own loopers, so the helpers let real time and the main
 * looper's fake time go on together.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startServer() throws Exception {
        SchoolServer.start();
    }

    @After
    public void resetServer() throws Exception {
        // Reports still in flight would land in the next test's REPORTS.
        Dispatcher calls = DataTimesFetcher.createInstance().client.dispatcher();
        waitFor(() -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
        SchoolServer.databaseDown = false;
        SchoolServer.REPORTS.clear();
        SchoolServer.start();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets 10 ms of fake time pass per step until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            elapse(10);
        }
    }

    /** Lets fake time pass on the main looper, and a little real time for the other threads. */
    public static void elapse(long millis) {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits until no thread is left looping in a callback of the type's inner classes. */
    public static void noThreadLoopsIn(Class<?> type) {
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(frames ->
                Arrays.stream(frames).anyMatch(f -> f.getClassName().equals(Looper.class.getName()) && f.getMethodName().contains("loop"))
                        && Arrays.stream(frames).anyMatch(f -> f.getClassName().startsWith(type.getName() + "$"))));
    }

    public static Intent nextStarted(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The dialog shown (now or before) that holds the text; waits for it. */
    public static Dialog dialogWith(String text) {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
                if (texts(dialog.getWindow().getDecorView()).contains(text)) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public static void tap(Dialog dialog, String button) {
        for (View view : views(dialog.getWindow().getDecorView())) {
            if (view instanceof Button && ((Button) view).getText().toString().equals(button)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + button);
    }

    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : views(root)) {
            if (view instanceof TextView && view.isShown()) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    public static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int c = 0; c < group.getChildCount(); c++) {
                    views.add(group.getChildAt(c));
                }
            }
        }
        return views;
    }

    /** type: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, or -1 for no network. */
    public static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
