/*
 * Opens OfficeRead on courseware prepared by PDF_viewTest's static helpers and checks the study
 * timing it shares with PDF_view. That timing covers a start report on opening, timed reports and
 * reminders driven by the link's minute value, and stopping them on back or destroy. Other tests
 * drive doActionEvent with numeric action codes to check search toasts, sharing, help, the title,
 * drawing modes and full screen, and cover files that fail to load. Report counts come from
 * SchoolServer.REPORTS through reports, and time moves through minutesPass and settle.
 */
package com.valnevan.mac.pxxttest6.Pages.courseware;

import static com.valnevan.mac.pxxttest6.Pages.courseware.PDF_viewTest.MINUTES;
import static com.valnevan.mac.pxxttest6.Pages.courseware.PDF_viewTest.START;
import static com.valnevan.mac.pxxttest6.Pages.courseware.PDF_viewTest.downloaded;
import static com.valnevan.mac.pxxttest6.Pages.courseware.PDF_viewTest.minutesPass;
import static com.valnevan.mac.pxxttest6.Pages.courseware.PDF_viewTest.notice;
import static com.valnevan.mac.pxxttest6.Pages.courseware.PDF_viewTest.open;
import static com.valnevan.mac.pxxttest6.Pages.courseware.PDF_viewTest.reports;
import static com.valnevan.mac.pxxttest6.Pages.courseware.PDF_viewTest.saved;
import static com.valnevan.mac.pxxttest6.Pages.courseware.PDF_viewTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.valnevan.mac.pxxttest6.AppTestCase;
import com.wxiwei.office.common.IOfficeToPicture;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

public class OfficeReadTest extends AppTestCase {

    @Test
    public void showsDocumentReportsStartAndEveryMinuteWithoutNotice() throws Exception {
        OfficeRead read = open(OfficeRead.class, downloaded("lesson3.doc", "WORD", 0)).get();
        assertTrue(String.join("", texts(read.appFrame)).contains("重点词语：学习、课堂、时间。"));
        // With minutes 0, the start report carries the class, courseware and cur_id fields, and a
        // one-minute report follows each minute with no notice dialog.
        waitFor(() -> reports("stu_no=2023001&cls_no=201&cai_no=102&" + START + "&cur_id=301") > 0);
        minutesPass(1);
        waitFor(() -> reports(MINUTES + 1) == 1);
        minutesPass(1);
        waitFor(() -> reports(MINUTES + 1) == 2);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void noticeFirstThenReportsAndRemindsEveryInterval() throws Exception {
        OfficeRead read = open(OfficeRead.class, downloaded("lesson4.xls", "EXCEL", 2)).get();
        minutesPass(2);
        settle();
        // With an interval of 2, letting two minutes pass before the notice is confirmed produces
        // no timed report.
        assertEquals(0, reports(MINUTES));
        tap(dialogWith(notice(2)), "确定");
        PDF_viewTest.remindsAndReportsEvery(2, read.reminderDialog);
    }

    @Test
    public void findsForwardAndBackWithToasts() throws Exception {
        OfficeRead read = open(OfficeRead.class, downloaded("lesson3.doc", "WORD", 0)).get();
        // Every step resets toasts first, so a null expectation means the step showed none.
        // 788529154 is repeated until it gives the end-of-document toast, and 788529153 until the
        // start-of-document toast. A key of a single space gets the not-found toast just like a
        // word absent from the file, while " 学习 " with its spaces is found.
        assertToast(read, 788529152, " 学习 ", null);
        assertToast(read, 788529154, null, null);
        assertToast(read, 788529154, null, "已查找到文档结尾");
        assertToast(read, 788529153, null, null);
        assertToast(read, 788529153, null, "已查找到文档开头");
        assertToast(read, 788529152, "考试", "未找到要查找的内容");
        assertToast(read, 788529152, " ", "未找到要查找的内容");
    }

    static void assertToast(OfficeRead read, int action, Object key, String toast) {
        // Resetting first means getTextOfLatestToast returns only a toast from this action, or
        // null if there was none.
        ShadowToast.reset();
        assertTrue(read.doActionEvent(action, key));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesShowsHelpAndTitle() throws Exception {
        String url = downloaded("lesson5.ppt", "PPT", 0);
        OfficeRead read = open(OfficeRead.class, url).get();
        read.doActionEvent(536870913, null);
        Intent chooser = nextStarted(read);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The shared stream is the downloaded copy's file uri, not the server link.
        assertEquals(Uri.fromFile(saved(url)), files.get(0));
        read.doActionEvent(15, null);
        assertEquals(Uri.parse("http://127.0.0.1:8765/help.html"), nextStarted(read).getData());
        read.doActionEvent(25, "第五课");
        assertEquals("第五课", read.getTitle());
    }

    @Test
    public void switchesDrawingAndHighlightModes() throws Exception {
        OfficeRead read = open(OfficeRead.class, downloaded("lesson3.doc", "WORD", 0)).get();
        // Each pair is an action code and the drawing mode the callout manager must report after
        // it. The last two codes (those >= 536870939) get Boolean.TRUE as the argument; the others
        // get null.
        int[][] steps = {{536870937, 1}, {536870938, 0}, {536870939, 1}, {536870940, 2}};
        for (int[] step : steps) {
            read.doActionEvent(step[0], step[0] >= 536870939 ? Boolean.TRUE : null);
            assertEquals(step[1], read.mainControl.getSysKit().getCalloutManager().drawingMode);
        }
        // Passing false to the last code sets the mode back to 0.
        read.doActionEvent(536870940, false);
        assertEquals(0, read.mainControl.getSysKit().getCalloutManager().drawingMode);
    }

    @Test
    public void loadFailureOffersAnotherAppForAnEmptyFile() throws Exception {
        String url = downloaded("lesson3.doc", "WORD", 0);
        File file = saved(url);
        // An empty file makes loading fail partway; confirming the dialog starts ACTION_VIEW on
        // that file with the Word MIME type.
        Files.write(file.toPath(), new byte[0]);
        OfficeRead read = open(OfficeRead.class, url).get();
        tap(dialogWith("文件部分解析失败，点击确定选择其他应用打开,点击取消继续查看。\n\n请注意，用其他应用打开文档前请将本应用加入内存清理白名单，否则有可能造成无法记录课时。"), "确定");
        Intent open = nextStarted(read);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(file), open.getData());
        assertEquals("application/msword", open.getType());
    }

    @Test
    public void loadFailureForAMissingFileSaysItIsNotValid() throws Exception {
        // missing.doc has no source under kj, so downloaded copies nothing and the viewer opens a
        // path with no file behind it.
        open(OfficeRead.class, downloaded("missing.doc", "WORD", 0));
        waitFor(() -> "对不起，这不是合法文件！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void destroyedWithoutBackStopsReportsAndReminders() throws Exception {
        ActivityController<OfficeRead> controller = open(OfficeRead.class, downloaded("lesson3.doc", "WORD", 1));
        tap(dialogWith(notice(1)), "确定");
        // Destroying without a back action still stops the timing: after three more minutes there
        // is no timed report and the reminder is not showing.
        controller.pause().stop().destroy();
        minutesPass(3);
        settle();
        assertEquals(0, reports(MINUTES));
        assertFalse(controller.get().reminderDialog.isShowing());
    }

    @Test
    public void engineExportsPagePicturesAgainAndSwitchesFullScreen() throws Exception {
        OfficeRead read = open(OfficeRead.class, downloaded("lesson3.doc", "WORD", 0)).get();
        IOfficeToPicture pictures = read.mainControl.officeToPicture;
        // callBack with a bitmap from getBitmap writes tempPic/export_image.jpg, and a later
        // getBitmap must hand back a bitmap that has not been recycled.
        pictures.callBack(pictures.getBitmap(8, 8));
        assertTrue(new File(read.getFilesDir(), "tempPic/export_image.jpg").length() > 0);
        assertFalse(pictures.getBitmap(8, 8).isRecycled());

        // Full screen forces landscape and attaches closeButton; leaving full screen returns to
        // sensor orientation.
        read.fullScreen(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, read.getRequestedOrientation());
        assertTrue(read.closeButton.getParent() != null);
        read.fullScreen(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, read.getRequestedOrientation());
    }

    @Test
    public void backActionReturns1001AndStopsReportsAndReminders() throws Exception {
        ActivityController<OfficeRead> controller = open(OfficeRead.class, downloaded("lesson3.doc", "WORD", 1));
        OfficeRead read = controller.get();
        waitFor(() -> reports(START) > 0);
        tap(dialogWith(notice(1)), "确定");
        // Code 0 ends the screen with 1001, just as a back press does in PDF_viewTest.
        assertTrue(read.doActionEvent(0, null));
        assertEquals(1001, shadowOf(read).getResultCode());
        assertTrue(read.isFinishing());
        controller.pause().stop().destroy();
        minutesPass(3);
        settle();
        assertEquals(0, reports(MINUTES));
        assertFalse(read.reminderDialog.isShowing());
    }
}
