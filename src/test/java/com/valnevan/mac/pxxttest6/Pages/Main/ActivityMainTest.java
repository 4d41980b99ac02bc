/*
 * Drives ActivityMain under Robolectric through its web view's client callbacks, touch events and
 * back presses, then checks which url was loaded, which views show and which screens were started.
 * The helpers reach the shadow of the activity's engine view, so a test can act as the engine:
 * open pushes a history entry and then fires page start and finish, and touch sends one event to
 * both the activity and the view. Every helper reads the main field, so each test calls start
 * before anything else. The SchoolServer constants build the urls that the activity is expected to
 * request or is fed.
 */
package com.valnevan.mac.pxxttest6.Pages.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.valnevan.huoerxinhe.R;
import com.valnevan.mac.pxxttest6.AppTestCase;
import com.valnevan.mac.pxxttest6.Pages.Exam.ActivityKaoshiLianxiJilu;
import com.valnevan.mac.pxxttest6.Pages.Login.ActivityLogin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import school.SchoolServer;

public class ActivityMainTest extends AppTestCase {
    /**
     * The first url the activity loads; its stu_no matches the username extra that start passes.
     */
    static final String HOME = SchoolServer.BASE + "swebmb/stumain.aspx?stu_no=2023001";
    /**
     * An info page. The swipe test expects the status bar image to be hidden on it, and no forward
     * swipe to work from it once it has finished loading.
     */
    static final String CLASS_INFO = SchoolServer.BASE + "swebmb/classinfo.aspx?stu_no=2023001";
    static final String NOTICE = SchoolServer.BASE + "swebmb/notice.aspx";

    /**
     * Set by start and read by every helper below, so calling a helper before start fails on a
     * null field.
     */
    ActivityMain main;

    /** Opens the home page as the login screen does. */
    ActivityMain start() {
        Intent intent = new Intent(context(), ActivityMain.class);
        intent.putExtra("username", "2023001");
        intent.putExtra("urlStr", context().getString(R.string.Url));
        // setup runs the whole lifecycle up to resume and visible, so the first page request has
        // already been made when this returns.
        return main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
    }

    android.webkit.WebView view() {
        // main.webView wraps the engine view; getView returns the android.webkit.WebView whose
        // shadow records loads, reloads and history moves.
        return (android.webkit.WebView) main.webView.getView();
    }

    ShadowWebView web() {
        return shadowOf(view());
    }

    WebViewClient client() {
        return web().getWebViewClient();
    }

    WebChromeClient chrome() {
        return web().getWebChromeClient();
    }

    /** The engine navigates to the url and finishes loading it. */
    void open(String url) {
        // The history entry is pushed first so that getUrl, goBack and goForward on the shadow see
        // this page; the two client calls then run ActivityMain's handling for page start and page
        // finish.
        web().pushEntryToHistory(url);
        client().onPageStarted(view(), url, null);
        client().onPageFinished(view(), url);
    }

    boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    int picture() {
        // The resource id the error picture was created from, compared against R.drawable.nonet or
        // loadfailed to tell which error is shown.
        return shadowOf(main.backgroundImage.getDrawable()).getCreatedFromResId();
    }

    /** A touch as the screen delivers it, once the layout has caught up. */
    void touch(int action, int x) {
        elapse(20);
        // Both the down time and the event time are 0 and y is fixed at 300, so only the action
        // and x vary; the same event object goes to both dispatches.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 300, 0);
        main.dispatchTouchEvent(event);
        // Robolectric's engine view gets no frame (WebView.setFrame goes to its inert provider), so
        // the window routes no touch to it: hand it the touch as a device's window would.
        view().dispatchTouchEvent(event);
    }

    void swipe(int fromX, int toX) {
        // A swipe is a down at fromX and an up at toX with no moves in between, so the activity's
        // gesture handling sees only these two points.
        touch(MotionEvent.ACTION_DOWN, fromX);
        touch(MotionEvent.ACTION_UP, toX);
    }

    /** The 30 s check sleeps on its own thread: wake it as if the time had passed. */
    static void thirtySecondsPass() {
        // Interrupts each live thread whose stack holds any frame of a nested or anonymous class
        // of ActivityMain. This ends a sleep on that thread with an InterruptedException.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                // The '$' keeps the test's own frames from matching: "ActivityMainTest" starts
                // with "ActivityMain" but not with "ActivityMain$", so the test thread is never
                // interrupted.
                if (frame.getClassName().startsWith(ActivityMain.class.getName() + "$")) {
                    thread.interrupt();
                }
            }
        }
    }

    @Test
    public void loadsHomePageWithProgressBarUntilDone() {
        start();
        assertEquals(HOME, web().getLastLoadedUrl());
        assertTrue(shown(main.progressBar));
        client().onPageStarted(view(), HOME, null);
        // The bar mirrors the progress value and stays visible at 60. It is checked as hidden only
        // after both progress 100 and page finish.
        chrome().onProgressChanged(view(), 60);
        assertEquals(60, main.progressBar.getProgress());
        assertTrue(shown(main.progressBar));
        chrome().onProgressChanged(view(), 100);
        client().onPageFinished(view(), HOME);
        assertFalse(shown(main.progressBar));
        assertTrue(shown(main.statusBarImage));
        assertFalse(shown(main.errorLayout));
    }

    @Test
    public void noNetworkShowsErrorPageAndTapLoadsHomePage() {
        network(-1);
        start();
        assertTrue(shown(main.errorLayout));
        assertEquals(R.drawable.nonet, picture());
        // Under network(-1) the activity shows the nonet picture and makes no first load at all,
        // so there is no failed request to retry.
        assertNull(web().getLastLoadedUrl());
        network(ConnectivityManager.TYPE_MOBILE);
        // Once the network is back, a single touch down on the error screen hides it and loads the
        // home url.
        touch(MotionEvent.ACTION_DOWN, 100);
        assertFalse(shown(main.errorLayout));
        assertEquals(HOME, web().getLastLoadedUrl());
    }

    @Test
    public void loadErrorOrThirtySecondsShowErrorPageAndTapReloads() {
        start();
        open(HOME);
        // A receive error for the page's url shows the loadfailed picture; the touch then triggers
        // exactly one reload.
        client().onReceivedError(view(), -2, "net::ERR_FAILED", HOME);
        assertTrue(shown(main.errorLayout));
        assertEquals(R.drawable.loadfailed, picture());
        touch(MotionEvent.ACTION_DOWN, 100);
        assertFalse(shown(main.errorLayout));
        assertEquals(1, web().getReloadInvocations());
        client().onPageStarted(view(), HOME, null);
        // With a page started but never finished, waking the sleeping check shows the error layout
        // and hides the bar. waitFor polls because this happens off the test thread.
        thirtySecondsPass();
        waitFor(() -> shown(main.errorLayout));
        assertEquals(R.drawable.loadfailed, picture());
        assertFalse(shown(main.progressBar));
    }

    @Test
    public void backGoesBackInPageThenTwiceOnHomePageCloses() {
        start();
        open(HOME);
        open(NOTICE);
        // The first back steps the engine history from NOTICE to HOME. On the home page the next
        // back only shows a toast, and only the one after it finishes the activity.
        main.onBackPressed();
        assertEquals(HOME, main.webView.getUrl());
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void edgeSwipesGoBackAndForwardButNotForwardOnInfoPages() {
        start();
        // screenWidth is read from the activity, so the swipe points scale with the emulated
        // screen.
        int width = main.screenWidth;
        open(HOME);
        open(CLASS_INFO);
        assertFalse(shown(main.statusBarImage));
        open(NOTICE);
        open(SchoolServer.BASE + "swebmb/news.aspx");
        assertTrue(shown(main.statusBarImage));
        // With four pages in history (HOME, CLASS_INFO, NOTICE, news), a drag across half the
        // width goes nowhere, while a drag to width-10 goes back to NOTICE. For a width of 480, a
        // drag from 10 to 250 is ignored but a drag from 10 to 470 goes back.
        swipe(10, 10 + width / 2);
        assertEquals(0, web().getGoBackInvocations());
        swipe(10, width - 10);
        assertEquals(NOTICE, main.webView.getUrl());
        // A right-edge drag to the left goes forward to news; the two back swipes after it walk
        // news, then NOTICE, then CLASS_INFO.
        swipe(width - 10, 10);
        assertEquals(1, web().getGoForwardInvocations());
        swipe(10, width - 10);
        swipe(10, width - 10);
        assertEquals(CLASS_INFO, main.webView.getUrl());
        // Finishing CLASS_INFO again makes it the current page, and from there the forward swipe
        // is ignored, so the count stays at 1.
        client().onPageFinished(view(), CLASS_INFO);
        swipe(width - 10, 10);
        assertEquals(1, web().getGoForwardInvocations());
    }

    @Test
    public void logoutAsksThenForgetsNameAndOpensLogin() throws Exception {
        // The stored name lets the last assert show that logging out removes it from the userinfo
        // preferences.
        context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("name", "2023001").commit();
        start();
        open(NOTICE);
        // The server's generic error page is intercepted and replaced by a load of HOME.
        assertTrue(client().shouldOverrideUrlLoading(view(), SchoolServer.BASE + "GenericErrorPage.htm?aspxerrorpath=/swebmb/x.aspx"));
        assertEquals(HOME, web().getLastLoadedUrl());
        String logout = SchoolServer.BASE + "swebmb/logout.aspx";
        assertTrue(client().shouldOverrideUrlLoading(view(), logout));
        // A plain logout url gets stu_no and nowurl appended, where nowurl is the logout url
        // itself, URL-encoded so that ':' and '/' become %3A and %2F.
        assertEquals(logout + "?stu_no=2023001&nowurl=" + URLEncoder.encode(logout, "UTF-8"), web().getLastLoadedUrl());
        // Only logout1 asks for confirmation; confirming starts the login screen, finishes this
        // one and clears name.
        assertTrue(client().shouldOverrideUrlLoading(view(), SchoolServer.BASE + "swebmb/logout1.aspx?stu_no=2023001"));
        tap(dialogWith("请确认是否退出登陆"), "确定");
        assertEquals(ActivityLogin.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(main.userPrefs.getString("name", null));
    }

    /**
     * Kept by openRecords so that closed can hand the same intent back along with the records
     * screen's result code.
     */
    ShadowActivity.IntentForResult started;

    /** Follows a record link and opens the record screen as ActivityMain asked for it. */
    ActivityKaoshiLianxiJilu openRecords(String link, String type) {
        assertTrue(client().shouldOverrideUrlLoading(view(), link));
        started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3000, started.requestCode);
        assertEquals(link, started.intent.getStringExtra("urlStr"));
        assertEquals(type, started.intent.getStringExtra("type"));
        // The records screen is built from the exact intent main asked for, so its extras are
        // exactly the ones main sent.
        return Robolectric.buildActivity(ActivityKaoshiLianxiJilu.class, started.intent).setup().get();
    }

    void closed(ActivityKaoshiLianxiJilu records) {
        assertTrue(records.isFinishing());
        // receiveResult matches the intent to its request code, 3000, and delivers the records
        // screen's result code to main's onActivityResult.
        shadowOf(main).receiveResult(started.intent, shadowOf(records).getResultCode(), null);
    }

    @Test
    public void recordPagesOpenRecordScreenAndItsResultLoadsHomeOrReloads() {
        start();
        open(NOTICE);
        String tests = SchoolServer.BASE + "swebmb/mytestinfo.aspx?stu_no=2023001";
        ActivityKaoshiLianxiJilu records = openRecords(tests, "0");
        android.webkit.WebView recordsView = (android.webkit.WebView) records.webView.getView();
        assertEquals(tests, shadowOf(recordsView).getLastLoadedUrl());
        // A home url inside the records screen is intercepted there and ends it with 3001, and
        // main answers that result by loading HOME.
        assertTrue(shadowOf(recordsView).getWebViewClient().shouldOverrideUrlLoading(recordsView, HOME));
        assertEquals(3001, shadowOf(records).getResultCode());
        closed(records);
        assertEquals(HOME, web().getLastLoadedUrl());

        open(NOTICE);
        records = openRecords(SchoolServer.BASE + "swebmb/myJudge.aspx?stu_no=2023001", "1");
        assertEquals(1, web().getReloadInvocations());
        records.onBackPressed();
        closed(records);
        // After a back press on the records screen, the result leaves NOTICE as the last loaded
        // url, unlike the 3001 result above, which loads HOME.
        assertEquals(NOTICE, web().getLastLoadedUrl());
    }

    @Test
    public void pageAlertAndConfirmShowAsDialogsAndAnswerAsTapped() {
        start();
        // Every JsResult's confirm goes to confirmed::add, so the list records which results were
        // confirmed and in what order. The alert's OK counts as a confirm; the cancelled result
        // never enters the list.
        List<JsResult> confirmed = new ArrayList<>();
        JsResult alert = new JsResult(confirmed::add);
        JsResult yes = new JsResult(confirmed::add);
        JsResult no = new JsResult(confirmed::add);
        chrome().onJsAlert(view(), HOME, "已保存", alert);
        tap(dialogWith("已保存"), "确定");
        chrome().onJsConfirm(view(), HOME, "确认提交？", yes);
        tap(dialogWith("确认提交？"), "确定");
        chrome().onJsConfirm(view(), HOME, "确认删除？", no);
        tap(dialogWith("确认删除？"), "取消");
        assertEquals(Arrays.asList(alert, yes), confirmed);
        assertTrue(shadowOf(no).wasCancelled());
    }

    @Test
    public void comingBackFromViewerReloadsPage() {
        start();
        // Request code 1000 reloads the page for both a cancel and 1001, giving two reloads.
        main.onActivityResult(1000, Activity.RESULT_CANCELED, null);
        main.onActivityResult(1000, 1001, null);
        assertEquals(2, web().getReloadInvocations());
    }
}
