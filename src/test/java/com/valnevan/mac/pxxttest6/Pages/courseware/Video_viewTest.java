/*
 * Drives the course video screen through Robolectric against a simulated media file, and checks
 * the player state, the dialogs shown and the report requests collected in SchoolServer.REPORTS.
 * Most tests open the screen with a link built from a course, a student, a file path, an
 * idle-reminder interval in minutes and a saved position in seconds. They then wait for playback
 * and advance the clock. The static helpers are shared by every test: media registers the
 * simulated file, open builds and starts the screen, playing waits for playback, reports counts
 * requests, and touch with at synthesizes gestures on the player.
 */
package com.valnevan.mac.pxxttest6.Pages.courseware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import app.player.view.PlayerView;

import com.valnevan.huoerxinhe.R;
import com.valnevan.mac.pxxttest6.AppTestCase;
import com.valnevan.mac.pxxttest6.Pages.Main.ActivityMain;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import school.SchoolServer;

public class Video_viewTest extends AppTestCase {
    /**
     * The media file every link points to; the simulated player knows a file only under the exact
     * address it was registered with.
     */
    static final String FILE = SchoolServer.BASE + "kj/lesson1.mp4";

    /**
     * Runs before each test so the default file plays as a ten-minute video: MediaInfo takes a
     * duration of 600000 ms and a preparation delay of 100 ms.
     */
    @Before
    public void tenMinuteVideo() {
        media(new MediaInfo(600000, 100));
    }

    /**
     * Registers duration, delay and scheduled events for FILE with Robolectric's simulated
     * MediaPlayer; calling it again inside a test replaces the ten-minute entry, as the
     * end-of-video test does with a 20-second one.
     */
    static void media(MediaInfo info) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), info);
    }

    /**
     * Builds the screen's launch intent: urlStr carries the app's base address resource and url
     * the video link; link(5, 90) opens with a five-minute reminder interval and a 90-second saved
     * position.
     */
    static Intent link(int idleMinutes, int seconds) {
        return new Intent(context(), Video_view.class).putExtra("urlStr", context().getString(R.string.Url))
                .putExtra("url", SchoolServer.videoLink("101", "2023001", "~/kj/lesson1.mp4", idleMinutes, seconds));
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so the
     * screen is already running; the controller is returned so tests can later pause, resume or
     * destroy it.
     */
    static ActivityController<Video_view> open(int idleMinutes, int seconds) {
        return Robolectric.buildActivity(Video_view.class, link(idleMinutes, seconds)).setup();
    }

    /**
     * Reaches the platform MediaPlayer inside the player view, so assertions check the simulated
     * player itself rather than the view's own flags.
     */
    static MediaPlayer mp(Video_view video) {
        return video.player.videoView.mediaPlayer.player;
    }

    static Video_view playing(Video_view video) {
        // Blocks until the video view reports playing, which covers the 100 ms preparation delay;
        // returns the same activity so calls can be chained.
        waitFor(() -> video.player.videoView.isPlaying());
        return video;
    }

    static long reports(String text) {
        // Counts requests whose text contains the fragment, so a short prefix such as "ChkCai"
        // counts every report type at once.
        return SchoolServer.REPORTS.stream().filter(r -> r.contains(text)).count();
    }

    /** The dialog now showing (the last one shown). */
    static Dialog showing() {
        // Requires the latest dialog to be still showing, so one already dismissed is never
        // returned.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Feeds a gesture straight into the touch listener on the video view's parent: the first point
     * becomes ACTION_DOWN, the last ACTION_UP and any between ACTION_MOVE, 20 ms apart. Two equal
     * points make a tap; one point alone would send only a down event.
     */
    static void touch(PlayerView player, float[]... points) {
        View box = (View) player.videoView.getParent();
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            shadowOf(box).getOnTouchListener().onTouch(box,
                    MotionEvent.obtain(down, down + 20L * i, action, points[i][0], points[i][1], 0));
        }
        // Lets the work the gesture posted run before the caller checks the result.
        elapse(100);
    }

    /**
     * Turns fractions of the video view's size into pixels; for a 1000 by 600 view, at(player,
     * 0.75f, 0.25f) gives 750, 150.
     */
    static float[] at(PlayerView player, float x, float y) {
        return new float[]{x * player.videoView.getWidth(), y * player.videoView.getHeight()};
    }

    /**
     * On Wi-Fi a video link clicked in the main screen's web view is taken over and starts the
     * video screen at once, with one start report of type=2; on mobile data nothing starts until
     * the warning's continue button is tapped, which starts the same link and sends a second start
     * report.
     */
    @Test
    public void videoLinkOpensPlayerOnWifiAtOnceElseAfterWarning() {
        network(ConnectivityManager.TYPE_WIFI);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, new Intent(context(), ActivityMain.class)
                .putExtra("username", "2023001").putExtra("urlStr", context().getString(R.string.Url))).setup().get();
        android.webkit.WebView web = (android.webkit.WebView) main.webView.getView();
        String url = SchoolServer.videoLink("101", "2023001", "~/kj/lesson1.mp4", 5, 0);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        Intent started = nextStarted(main);
        String start = "ChkCaiDataTimes_PG.aspx?stu_no=2023001&cls_no=201&cai_no=101&type=2&cur_id=301";
        waitFor(() -> reports(start) == 1);
        playing(Robolectric.buildActivity(Video_view.class, started).setup().get());

        network(ConnectivityManager.TYPE_MOBILE);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        assertNull(shadowOf(main).peekNextStartedActivity());
        tap(dialogWith("请注意当前为非WIFI环境，浏览视频将消耗大量流量"), "继续观看");
        assertEquals(url, nextStarted(main).getStringExtra("url"));
        waitFor(() -> reports(start) == 2);
    }

    /**
     * Saved position 0 plays at once with no dialog; a saved 90 seconds holds playback behind a
     * dialog whose continue-studying button seeks to at least 90000 ms, whose study-again button
     * plays from under one second, and whose back button finishes the screen.
     */
    @Test
    public void playsTheLinkedFileAndAsksWhereToResumeASavedPosition() {
        Video_view fromStart = playing(open(5, 0).get());
        assertEquals("ijkhttphook:" + FILE, fromStart.playUrl);
        assertTrue(fromStart.playing);
        assertNull(ShadowDialog.getLatestDialog());

        Video_view resumed = open(5, 90).get();
        tap(showing(), "继续学习");
        waitFor(() -> mp(resumed).getCurrentPosition() >= 90000);
        assertTrue(resumed.playing && mp(resumed).isPlaying());
        Video_view restarted = open(5, 90).get();
        Dialog ask = showing();
        assertFalse(mp(restarted).isPlaying());
        tap(ask, "重新学习");
        assertTrue(mp(restarted).isPlaying() && mp(restarted).getCurrentPosition() < 1000);
        Video_view closed = open(5, 90).get();
        tap(showing(), "返回");
        assertTrue(closed.isFinishing());
    }

    /**
     * One minute of playback is expected to give six location reports, one per 10 seconds, one of
     * them carrying location=60 with type=1, and exactly one report of one minute studied
     * (times=1).
     */
    @Test
    public void reportsLocationEvery10SecondsAndOneMinuteEvery60() {
        playing(open(5, 0).get());
        elapse(60000);
        waitFor(() -> reports("ChkCaiStudyLocation_PG.aspx?stu_no=2023001&cai_no=101&cls_no=201&location=") == 6
                && reports("&location=60&type=1&cur_id=301") == 1
                && reports("ChkCaiDataTimes_PG.aspx?stu_no=2023001&cls_no=201&cai_no=101&type=0&cur_id=301&times=1") == 1);
    }

    /**
     * With a one-minute idle interval, playback stops after 60 s behind a reminder; confirming
     * resumes, and the next 60 s stop it again with reminderDialog showing.
     */
    @Test
    public void pausesWithReminderAfterIdleMinutesAndResumesOnConfirm() {
        Video_view video = playing(open(1, 0).get());
        elapse(60000);
        assertFalse(mp(video).isPlaying());
        tap(dialogWith("继续学习"), "继续学习");
        assertTrue(mp(video).isPlaying());
        elapse(60000);
        assertFalse(mp(video).isPlaying());
        assertTrue(video.reminderDialog.isShowing());
    }

    /**
     * A 20-second file reaching its end asks whether to replay; OK restarts from under one second,
     * and back on the second end finishes. A file with an error scheduled at 5000 ms shows the
     * cannot-play toast and finishes.
     */
    @Test
    public void endOffersReplayAndErrorCloses() {
        media(new MediaInfo(20000, 100));
        Video_view video = playing(open(5, 0).get());
        elapse(20000);
        tap(dialogWith("课件播放完毕，是否重新播放？"), "确定");
        assertTrue(video.playing && mp(video).isPlaying() && mp(video).getCurrentPosition() < 1000);
        elapse(20000);
        Dialog again = showing();
        assertTrue(texts(again.getWindow().getDecorView()).contains("课件播放完毕，是否重新播放？"));
        tap(again, "返回");
        assertTrue(video.isFinishing());

        MediaInfo broken = new MediaInfo(20000, 100);
        broken.scheduleErrorAtOffset(5000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        media(broken);
        Video_view failing = playing(open(5, 0).get());
        elapse(5000);
        assertEquals("当前无法播放，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertTrue(failing.isFinishing());
    }

    /**
     * Volume starts at 0, and a plug broadcast with state 1 must set music volume to 30 % of its
     * maximum, truncated: a maximum of 15 would give (int) 4.5 = 4.
     */
    @Test
    public void headsetSetsMediaVolumeTo30Percent() {
        Video_view video = open(5, 0).get();
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        video.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
        elapse(10);
        assertEquals((int) (0.3 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * The file is registered under its percent-encoded name while the link carries the raw Chinese
     * path, so playback starts only if the screen encodes the name when building the address.
     */
    @Test
    public void fileNamedInChinesePlays() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SchoolServer.BASE + "kj/" + Uri.encode("第一课") + ".mp4"),
                new MediaInfo(600000, 100));
        playing(Robolectric.buildActivity(Video_view.class, link(5, 0).putExtra("url",
                SchoolServer.videoLink("101", "2023001", "~/kj/第一课.mp4", 5, 0))).setup().get());
    }

    /**
     * While the screen is paused, 60 simulated seconds send no report of any kind; after resuming,
     * 10 seconds of playback give the first location report.
     */
    @Test
    public void pausedScreenReportsNothingUntilResumed() {
        ActivityController<Video_view> controller = open(5, 0);
        playing(controller.get());
        controller.pause();
        for (int i = 0; i < 6; i++) {
            elapse(10000);
        }
        assertEquals(0, reports("ChkCai"));
        playing(controller.resume().get());
        elapse(10000);
        waitFor(() -> reports("ChkCaiStudyLocation") == 1);
    }

    /**
     * With the display rotated 270 degrees in landscape, the fullscreen button and back both
     * request portrait and back does not finish, so reverse landscape counts as landscape.
     */
    @Test
    public void reverseLandscapeCountsAsLandscape() {
        Video_view video = playing(open(5, 0).get());
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(video.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        video.player.fullscreenButton.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, video.getRequestedOrientation());
        // Sensor orientation is set first, so the next assertion shows that back itself requested
        // portrait.
        video.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        video.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, video.getRequestedOrientation());
        assertFalse(video.isFinishing());
    }

    /**
     * Taps toggle the bars, which hide again after 5 seconds; the play button toggles the video
     * view and its own flag; while locked a tap leaves the bars hidden and only the lock button
     * visible; unlocking brings the bars back; back finishes the screen.
     */
    @Test
    public void tapTogglesControlsAndButtonsPlayPauseLockAndBack() {
        Video_view video = playing(open(5, 0).get());
        PlayerView player = video.player;
        touch(player, at(player, 0.5f, 0.5f), at(player, 0.5f, 0.5f));
        assertEquals(View.VISIBLE, player.topBox.getVisibility());
        elapse(5000);
        assertEquals(View.INVISIBLE, player.topBox.getVisibility());
        touch(player, at(player, 0.5f, 0.5f), at(player, 0.5f, 0.5f));
        // The second tap comes 600 ms after the first (500 here plus the 100 each touch waits) and
        // is expected to hide the controls again.
        elapse(500);
        touch(player, at(player, 0.5f, 0.5f), at(player, 0.5f, 0.5f));
        assertEquals(View.INVISIBLE, player.bottomBox.getVisibility());

        player.playButton.performClick();
        assertFalse(player.videoView.isPlaying() || player.playButton.playing);
        player.playButton.performClick();
        assertTrue(player.videoView.isPlaying() && player.playButton.playing);

        player.lockButton.performClick();
        touch(player, at(player, 0.5f, 0.5f), at(player, 0.5f, 0.5f));
        assertEquals(View.INVISIBLE, player.topBox.getVisibility());
        assertEquals(View.VISIBLE, player.lockButton.getVisibility());
        player.lockButton.performClick();
        assertEquals(View.VISIBLE, player.topBox.getVisibility());
        player.backButton.performClick();
        assertTrue(video.isFinishing());
    }

    /**
     * The fullscreen button requests landscape, and once the configuration turns landscape the
     * action bar hides; back then requests portrait without finishing; in portrait the bar
     * reappears within 500 ms, and two quick taps request landscape again.
     */
    @Test
    public void fullscreenButtonDoubleTapAndBackInLandscape() {
        ActivityController<Video_view> controller = open(5, 0);
        Video_view video = playing(controller.get());
        PlayerView player = video.player;
        player.fullscreenButton.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        // The changed qualifiers reach the activity only through this configuration change call.
        controller.configurationChange(video.getResources().getConfiguration());
        assertFalse(video.getSupportActionBar().isShowing());
        video.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, video.getRequestedOrientation());
        assertFalse(video.isFinishing());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(video.getResources().getConfiguration());
        elapse(500);
        assertTrue(video.getSupportActionBar().isShowing());
        touch(player, at(player, 0.5f, 0.5f), at(player, 0.5f, 0.5f));
        // The two taps are 100 ms apart, since each touch waits 100 ms, and act as a double tap.
        touch(player, at(player, 0.5f, 0.5f), at(player, 0.5f, 0.5f));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, video.getRequestedOrientation());
    }

    /**
     * An upward swipe on the right side must raise music volume, one on the left side must raise
     * window brightness, and a full-width swipe to the right must seek to between 100000 and
     * 102000 ms of this ten-minute file.
     */
    @Test
    public void swipesSetVolumeBrightnessAndPositionSeekBarSeeksTimesShow() {
        Video_view video = playing(open(5, 0).get());
        PlayerView player = video.player;
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        touch(player, at(player, 0.75f, 0.75f), at(player, 0.75f, 0.5f), at(player, 0.75f, 0.25f), at(player, 0.75f, 0.25f));
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        float brightness = video.getWindow().getAttributes().screenBrightness;
        touch(player, at(player, 0.25f, 0.75f), at(player, 0.25f, 0.5f), at(player, 0.25f, 0.25f), at(player, 0.25f, 0.25f));
        assertTrue(video.getWindow().getAttributes().screenBrightness > brightness);
        touch(player, at(player, 0, 0.5f), at(player, 0.5f, 0.5f), at(player, 1, 0.5f), at(player, 1, 0.5f));
        int position = mp(video).getCurrentPosition();
        assertTrue(position >= 100000 && position < 102000);

        // Calls the seek bar's listener around setProgress as a drag would; progress 500 is
        // expected to show a current time starting 05:0 against a total of 10:00.
        player.seekListener.onStartTrackingTouch(player.seekBar);
        player.seekBar.setProgress(500);
        player.seekListener.onStopTrackingTouch(player.seekBar);
        elapse(1000);
        assertEquals("10:00", player.totalTimeText.getText().toString());
        assertTrue(player.currentTimeText.getText().toString().startsWith("05:0"));
    }

    /**
     * Back finishes with result code 1001, destroying releases the MediaPlayer, and 200 more
     * seconds add no report to the single location report sent before leaving.
     */
    @Test
    public void leavingReleasesPlayerStopsReportsAndReturns1001() {
        ActivityController<Video_view> controller = open(5, 0);
        Video_view video = playing(controller.get());
        MediaPlayer media = mp(video);
        elapse(10000);
        waitFor(() -> reports("ChkCaiStudyLocation") == 1);
        video.onBackPressed();
        assertTrue(video.isFinishing());
        controller.pause().stop().destroy();
        // ShadowMediaPlayer reaches END only through release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(media).getState());
        assertEquals(1001, shadowOf(video).getResultCode());
        for (int i = 0; i < 20; i++) {
            elapse(10000);
        }
        assertEquals(1, reports("ChkCai"));
    }
}
