/*
 * Taps document links on ActivityMain's web view and checks the download-then-open flow. A file
 * already in the download dir opens at once; a missing one is fetched through PdfDownloader's
 * OkHttp client into that dir and then its viewer starts, with a confirm dialog first when not on
 * Wi-Fi. holdDownloads swaps in a client whose interceptor blocks every request on a latch, so a
 * test can count queued and running calls before anything completes. The After method opens that
 * latch and clears the downloader singleton, so a blocked thread ends and the next test gets a new
 * instance.
 */
package com.valnevan.mac.pxxttest6.Pages.Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.net.DensityUtils;
import app.net.PdfDownloader;

import com.valnevan.huoerxinhe.R;
import com.valnevan.mac.pxxttest6.AppTestCase;
import com.valnevan.mac.pxxttest6.Pages.courseware.OfficeRead;
import com.valnevan.mac.pxxttest6.Pages.courseware.PDF_view;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import school.SchoolServer;

public class DocumentLinkTest extends AppTestCase {
    /**
     * A link to kj/lesson2.pdf on the test server, where that file exists; the trailing "_1" shows
     * up in the saved name lesson2_1.pdf.
     */
    static final String PDF = SchoolServer.documentLink("102", "2023001", "~/kj/lesson2.pdf", "PDF", 0, "_1");
    ActivityMain main;
    /**
     * Shared by holdDownloads and release; a single countDown frees every request waiting on it.
     */
    final CountDownLatch gate = new CountDownLatch(1);

    @After
    public void release() {
        // Opening the gate before dropping the instance lets any request still held finish instead
        // of leaving its thread blocked after the test.
        gate.countDown();
        PdfDownloader.instance = null;
    }

    /** ActivityMain as the login screen starts it, on the given network, storage granted or not. */
    void start(int network, boolean storage) {
        network(network);
        if (storage) {
            // Without this grant the activity finds storage refused, which the permission test
            // relies on.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        Intent intent = new Intent(context(), ActivityMain.class).putExtra("username", "2023001")
                .putExtra("urlStr", context().getString(R.string.Url));
        main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
    }

    /** The page's link tap, as the WebView engine delivers it. */
    void click(String url) {
        android.webkit.WebView view = (android.webkit.WebView) main.webView.getView();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** The downloader's requests wait until the gate opens. */
    static void holdDownloads(CountDownLatch gate) {
        PdfDownloader.getInstance().client = new OkHttpClient.Builder().addInterceptor(chain -> {
            try {
                // Each request blocks here until the test or release counts the gate down. An
                // interrupt is rethrown as an IOException, which OkHttp treats as a failed call.
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return chain.proceed(chain.request());
        }).build();
    }

    static int calls() {
        Dispatcher dispatcher = PdfDownloader.getInstance().client.dispatcher();
        // Counts running plus queued calls, so a call held at the gate counts once whether or not
        // the dispatcher has started it.
        return dispatcher.runningCallsCount() + dispatcher.queuedCallsCount();
    }

    File saved(String name) {
        return new File(DensityUtils.getDownloadDir(main) + name);
    }

    void viewer(Class<?> type, String url) {
        Intent next = nextStarted(main);
        assertEquals(type.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("url"));
    }

    @Test
    public void downloadsMissingDocumentOnWifiThenOpensIt() throws Exception {
        start(ConnectivityManager.TYPE_WIFI, true);
        click(PDF);
        viewer(PDF_view.class, PDF);
        assertArrayEquals(Files.readAllBytes(new File(SchoolServer.files, "kj/lesson2.pdf").toPath()),
                Files.readAllBytes(saved("lesson2_1.pdf").toPath()));
    }

    @Test
    public void opensDownloadedDocumentAtOnceWithoutRequest() throws Exception {
        String url = SchoolServer.documentLink("104", "2023001", "~/kj/lesson4.xls", "EXCEL", 0, "_1");
        start(ConnectivityManager.TYPE_WIFI, true);
        holdDownloads(gate);
        // A file already at the saved name makes the tap open OfficeRead directly; a calls() of 0
        // shows that no request was even queued.
        Files.write(saved("lesson4_1.xls").toPath(), "saved".getBytes());
        click(url);
        assertEquals(OfficeRead.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, calls());
    }

    @Test
    public void offWifiWarnsFirstThenDownloads() {
        start(ConnectivityManager.TYPE_MOBILE, true);
        click(PDF);
        tap(dialogWith("请注意当前为非WIFI环境，下载文件将消耗大量流量"), "下载文件");
        viewer(PDF_view.class, PDF);
    }

    @Test
    public void refusedPermissionFailsWithoutDownload() {
        start(ConnectivityManager.TYPE_WIFI, false);
        holdDownloads(gate);
        // With the held client, any download that had begun would still be counted at the gate, so
        // a calls() of 0 proves none began.
        click(PDF);
        dialogWith("下载失败");
        assertEquals(0, calls());
    }

    @Test
    public void linkNamingNoFileSaysItDoesNotExist() {
        start(ConnectivityManager.TYPE_WIFI, true);
        // The path ends at a directory, so the link names no file to fetch or save.
        click(SchoolServer.documentLink("106", "2023001", "~/kj/", "PDF", 0, "_1"));
        dialogWith("文件不存在");
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void failedDownloadSaysTryLaterAndLetsTryAgain() {
        start(ConnectivityManager.TYPE_WIFI, true);
        click(SchoolServer.documentLink("107", "2023001", "~/kj/missing.pdf", "PDF", 0, "_1"));
        dialogWith("下载失败，请稍后再试");
        noThreadLoopsIn(ActivityMain.class);
        assertFalse(saved("missing_1.pdf").exists());
        assertNull(shadowOf(main).peekNextStartedActivity());
        // Retrying a good link after the failure still downloads and opens it, so a failed
        // download does not block later taps.
        click(PDF);
        viewer(PDF_view.class, PDF);
    }

    @Test
    public void secondTapDuringDownloadStartsNoSecondOne() {
        start(ConnectivityManager.TYPE_WIFI, true);
        holdDownloads(gate);
        click(PDF);
        // The second tap comes while the first request is held at the gate and adds no call.
        click(PDF);
        assertEquals(1, calls());
        gate.countDown();
        viewer(PDF_view.class, PDF);
        // After the gate opens, another 100 ms shows that no second viewer start was left queued
        // by the second tap.
        elapse(100);
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void completedDownloadNotificationOpensDocument() throws Exception {
        String url = SchoolServer.documentLink("103", "2023001", "~/kj/lesson3.doc", "WORD", 5, "_1");
        start(ConnectivityManager.TYPE_WIFI, true);
        click(url);
        viewer(OfficeRead.class, url);
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the PendingIntent only queues the start, so the main looper is idled before the
        // application's started activities are read.
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OfficeRead.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("url"));
    }
}
