/*
 * Opens PDF_view on courseware links from the test SchoolServer and checks several behaviours: the
 * study reports it sends, the notice and reminder dialogs timed by the link's minute value, the
 * handling of a saved file that is not a PDF, and the 1001 result on back. Its static helpers are
 * shared with OfficeReadTest. downloaded builds a link and copies its source file to where the
 * downloader would save it, open starts a viewer with the extras ActivityMain gives it, and
 * reports counts matching requests seen by the server.
 */
package com.valnevan.mac.pxxttest6.Pages.courseware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.net.DensityUtils;
import app.net.PdfDownloader;

import com.valnevan.huoerxinhe.R;
import com.valnevan.mac.pxxttest6.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import school.SchoolServer;

public class PDF_viewTest extends AppTestCase {
    /**
     * START is part of the report sent on opening. MINUTES + n matches a timed report of n
     * minutes, as in reports(MINUTES + 2) after two minutes.
     */
    static final String START = "type=2", MINUTES = "type=0&cur_id=301&times=";

    /** A home-page link to the file in stubs/server/files/kj, already downloaded when it is there. */
    static String downloaded(String file, String kind, int minutes) throws Exception {
        String url = SchoolServer.documentLink("102", "2023001", "~/kj/" + file, kind, minutes, "_1");
        File source = new File(SchoolServer.files, "kj/" + file);
        // Files absent from the source dir, such as missing.doc, are not copied, so the viewer
        // gets a link whose saved file does not exist.
        if (source.isFile()) {
            Files.copy(source.toPath(), saved(url).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return url;
    }

    static File saved(String url) {
        // Uses the downloader's own name resolution, so the path is where a real download would
        // land, such as lesson2_1.pdf for lesson2.pdf.
        return new File(DensityUtils.getDownloadDir(context()) + PdfDownloader.getInstance().resolveFileName(url));
    }

    /** Opens the viewer as ActivityMain.launchDocumentViewer does. */
    static <A extends Activity> ActivityController<A> open(Class<A> viewer, String url) {
        Intent intent = new Intent(context(), viewer)
                .putExtra("urlStr", context().getString(R.string.Url)).putExtra("url", url);
        return Robolectric.buildActivity(viewer, intent).setup();
    }

    static long reports(String part) {
        // Counts a snapshot of REPORTS using a substring match, so MINUTES + 1 would also match a
        // times=10 report.
        return new ArrayList<>(SchoolServer.REPORTS).stream().filter(r -> r.contains(part)).count();
    }

    static String notice(int n) {
        return "欢迎进入学习课堂,当前课件时间间隔设置为" + n + "，系统将" + n + "分钟自动记录一次学习时间！";
    }

    static void minutesPass(int minutes) {
        elapse(minutes * 60000L);
    }

    /** Lets 300 ms of real time pass, for any report still on its way. */
    static void settle() {
        for (int i = 0; i < 30; i++) {
            elapse(10);
        }
    }

    @Test
    public void reportsStudyStartAndShowsDownloadedPdf() throws Exception {
        String url = downloaded("lesson2.pdf", "PDF", 0);
        PDF_view view = open(PDF_view.class, url).get();
        waitFor(() -> reports("stu_no=2023001&cls_no=201&cai_no=102&" + START + "&cur_id=301") > 0);
        // The view loaded the saved copy and found one page in it.
        assertEquals(saved(url).getName(), view.pdfView.file.getName());
        assertEquals(1, view.pdfView.pageCount);
    }

    @Test
    public void zeroMinutesReportsOneMinuteEveryMinuteWithoutNotice() throws Exception {
        open(PDF_view.class, downloaded("lesson2.pdf", "PDF", 0));
        minutesPass(1);
        waitFor(() -> reports(MINUTES + 1) == 1);
        minutesPass(1);
        waitFor(() -> reports(MINUTES + 1) == 2);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void noticeFirstThenReportsAndRemindsEveryInterval() throws Exception {
        PDF_view view = open(PDF_view.class, downloaded("lesson2.pdf", "PDF", 2)).get();
        minutesPass(2);
        settle();
        assertEquals(0, reports(MINUTES));
        // Before the notice is confirmed, neither a timed report nor a reminder appears, even
        // after a full interval.
        assertFalse(view.dialog.isShowing());
        tap(dialogWith(notice(2)), "确定");
        remindsAndReportsEvery(2, view.dialog);
    }

    /** After the notice: N minutes reported every N minutes, a reminder every N minutes once the last is confirmed. */
    static void remindsAndReportsEvery(int n, android.app.Dialog reminder) {
        minutesPass(n);
        // Traced for n = 2: at minute 2 there is one 2-minute report and the reminder shows. After
        // the continue tap, one more minute shows no reminder, and the minute after that brings a
        // second report and the reminder again.
        waitFor(() -> reports(MINUTES + n) == 1);
        assertTrue(reminder.isShowing());
        tap(reminder, "继续学习");
        minutesPass(n - 1);
        assertFalse(reminder.isShowing());
        minutesPass(1);
        waitFor(() -> reports(MINUTES + n) == 2);
        assertTrue(reminder.isShowing());
    }

    @Test
    public void fileThatIsNotPdfIsDeletedAndScreenCloses() throws Exception {
        String url = downloaded("lesson2.pdf", "PDF", 0);
        // Overwriting the copy with HTML makes it a non-PDF; during setup the viewer deletes it,
        // shows a toast and finishes.
        Files.write(saved(url).toPath(), "<html>404</html>".getBytes());
        PDF_view view = open(PDF_view.class, url).get();
        assertFalse(saved(url).exists());
        assertEquals("文件打开失败，请重试", ShadowToast.getTextOfLatestToast());
        assertTrue(view.isFinishing());
    }

    @Test
    public void backReturns1001AndStopsReportsAndReminders() throws Exception {
        ActivityController<PDF_view> controller = open(PDF_view.class, downloaded("lesson2.pdf", "PDF", 1));
        PDF_view view = controller.get();
        waitFor(() -> reports(START) > 0);
        tap(dialogWith(notice(1)), "确定");
        view.onBackPressed();
        assertEquals(1001, shadowOf(view).getResultCode());
        assertTrue(view.isFinishing());
        // The lifecycle runs to destroy after the back press; then three minutes pass and settle
        // runs, and no timed report or reminder follows.
        controller.pause().stop().destroy();
        minutesPass(3);
        settle();
        assertEquals(0, reports(MINUTES));
        assertFalse(view.dialog.isShowing());
    }
}
