/*
 * Wraps an ijkplayer video view in its own control overlay. The constructor finds the controls in
 * the activity or in a given view, wires the click, seek-bar and touch listeners, seeds window
 * brightness and music volume, and registers an info listener that turns player info codes into
 * playState. onStateChanged then drives the play button, the loading view, progress polling and
 * the event listener. Vertical swipes change brightness on the left half and volume on the right
 * half, while horizontal swipes stage a seek that runs when the finger lifts. Full screen follows
 * the requested orientation, and onConfigurationChanged, onPause and onResume must be forwarded by
 * the host.
 */
package app.player.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.net.DensityUtils;
import app.player.view.listener.PlayerEventListener;
import app.player.view.listener.PlayerStateListener;
import app.player.view.listener.ProgressListener;

import com.valnevan.huoerxinhe.R;
import com.valnevan.mac.pxxttest6.widget.media.IjkVideoView;
import com.valnevan.mac.pxxttest6.widget.media.View.ENDownloadView;
import com.valnevan.mac.pxxttest6.widget.media.View.ENPlayView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 视频播放器（ijkplayer）
 * 功能：
 * 双击切换全屏
 * 上下滑动控制亮度、音量
 * 左右滑动控制播放时间
 * 播放、暂停按钮过渡动画
 * 屏幕锁定
 */
public class PlayerView
{

    public String tag = "播放器输出";
    public Activity activity;
    public Context context;
    public IjkVideoView videoView;
    public RelativeLayout topBox, bottomBox;
    public ImageView backButton,  volumeIcon, dragDirectionIcon,lockButton;
    public Runnable hideControlsRunnable, progressUpdater;
    /**
     * Tracks whether the overlay is showing. Single taps toggle on it, and the playing state shows
     * the play button only while it is true and the screen is unlocked.
     */
    public boolean controlsVisible = true;
    public SeekBar seekBar;
    /**
     * Last duration in ms cached by getDuration.
     */
    public long duration;
    /**
     * seeking is true while the user drags the seek bar, and updateProgress skips while it is set.
     * ready becomes true only on info code 333 and is never reset here. Until then, seek-bar
     * input, swipe gestures and every click but back are ignored.
     */
    public boolean seeking,ready;
    public TextView currentTimeText, totalTimeText,fastForwardTarget,fastForwardAll;
    public ImageView fullscreenButton;
    public ProgressBar volumeProgress,brightnessProgress,fullProgressBar,dragProgress;
    /**
     * screenWidth is read once at construction and splits swipes into a left and a right half.
     * baseVolume is the music volume at the start of a vertical swipe: -1 means not yet read, and
     * it is re-read on each finger lift.
     */
    public int screenWidth, baseVolume = -1;
    public RelativeLayout volumeBox, brightnessBox, dragProgressBox;
    public final AudioManager audioManager;
    /**
     * Highest index of the music stream. Volume swipes scale their fraction by it and clamp the
     * result to 0..maxVolume.
     */
    public final int maxVolume;
    /**
     * Window brightness (0.01 to 1) at the start of a swipe. It is -1 until the constructor seeds
     * it, then re-read from the window on each finger lift.
     */
    public float brightness = -1;
    /**
     * Both values are in ms. adjustProgress writes the swipe's target into targetPosition and
     * copies it to pendingSeek once the jump is at least one second. On finger lift, a pendingSeek
     * of 0 or more makes the view seek to targetPosition, and pendingSeek goes back to -1.
     */
    public long targetPosition = -1,pendingSeek = -1;
    public int aspectRatio = 0;
    public String videoPath;
    public boolean locked = false;
    public ENPlayView playButton;
    public ENDownloadView loadingView;
    /**
     * Current state code. 330 is the starting value before any info arrives; onInfo and
     * onStateChanged use the codes 331 to 336.
     */
    public int playState = 330;
    /**
     * playState saved by onPause, so that onResume restarts playback only if it was 334.
     */
    public int resumeState;
    /**
     * Playback position in ms, stored by updateCurrentPosition and set to 0 when playback
     * completes.
     */
    public int lastPosition;
    /**
     * Set from the configuration in onConfigurationChanged. The back button and the orientation
     * listener branch on it.
     */
    public boolean portrait = true;
    public OrientationEventListener orientationListener;
    public PlayerStateListener stateListener;
    public ProgressListener progressListener;
    public PlayerEventListener eventListener;
    /**
     * Both handlers use the looper of the thread that builds this object. uiHandler carries the
     * one-second progress poll and hideHandler the five-second auto-hide.
     */
    public Handler uiHandler = new Handler();
    public Handler hideHandler = new Handler();



    /**
     * Stores the path, encoded or not, in videoPath and hands it to the video view. It returns
     * this, so calls can be chained.
     */
    public PlayerView setVideoPath(String path){
        // In a path holding any character in the range U+4E00–U+9FA5, every character but the
        // address's own marks (: / ? & = %) is percent-encoded before it reaches the view.
        this.videoPath = containsChinese(path) ? Uri.encode(path, ":/?&=%") : path;
        this.videoView.setVideoPath(videoPath);
        return this;
    }

    /**
     * 根据屏幕旋转值和当前宽高得到屏幕方向，用来控制横屏和竖屏
     * */
    public int getOrientationCode() {
        //方向
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // 分辨率
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // 当前分辨率的宽度
        int curWidth = displayMetrics.widthPixels;
        /// 当前分辨率的高度
        int curHeight = displayMetrics.heightPixels;
        // The first test holds on a display whose natural orientation is portrait: height exceeds
        // width at rotation 0 or 180, or width exceeds height at rotation 90 or 270. In that case
        // the rotation maps straight to an orientation. Example: a display at rotation 0 with
        // 1280×800 pixels fails both tests, falls through below and returns LANDSCAPE.
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && (curHeight > curWidth)) || (
                        (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && (curWidth > curHeight))) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    //正常的竖屏
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_90:
                    //正常的横屏
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180:
                    //反向的竖屏：
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270:
                    //反向的横屏：
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    //其他情况返回：ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }

        // Reached for naturally landscape displays, where the mapping is shifted by a quarter
        // turn. It is also reached when width equals height, since both tests above are strict.
        switch (rotation) {
            case Surface.ROTATION_0:
                //正常的横屏
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_90:
                //正常的竖屏
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case Surface.ROTATION_180:
                //反向的横屏：
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case Surface.ROTATION_270:
                //反向的竖屏：
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            default:
                //其他情况返回：ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }


/**
 * 初始化播放器：加载 ijkplayer 库，读取系统亮度和音量，绑定控件和手势。
 * view 为空时从 Activity 中查找控件，否则从 view 中查找。
 * */
    public PlayerView(Activity activity, View view)
    {
        this.activity = activity;
        this.context = activity;
        //播放视频之前加载
        try {
            // The native libraries are loaded before any playback. Any Throwable thrown here is
            // swallowed, so construction goes on.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        } catch (Throwable e) {
        }
        //得到当前的分辨率 宽
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // 当前音量的最大值
        this.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        //初始化亮度
        try {
            // Copies the system brightness into this window as a fraction of 255, e.g. 128 becomes
            // about 0.502. If the setting is missing, the stack trace is printed and the window
            // keeps its value.
            int nowBrightnessValue = android.provider.Settings.System.getInt(context.getContentResolver(
                    ), android.provider.Settings.System.SCREEN_BRIGHTNESS);
            WindowManager.LayoutParams lp = this.activity.getWindow().getAttributes();
            lp.screenBrightness = nowBrightnessValue * 1.0f / 255.0f;
            this.activity.getWindow().setAttributes(lp);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // With no view, every control is looked up in the activity's layout; otherwise it is
        // looked up in the given view. Both branches wire the same listeners and have to be
        // changed together.
        if (view == null)
        {
            topBox = activity.findViewById(R.id.topBox);
            backButton = activity.findViewById(R.id.back);
            backButton.setOnClickListener(clickListener);
            loadingView = activity.findViewById(R.id.loading);
            loadingView.setVisibility(View.VISIBLE);
            //开始和暂停
            playButton = activity.findViewById(R.id.play);
            playButton.setDuration(300);
            playButton.setOnClickListener(clickListener);
            //屏幕锁定 功能
            lockButton = activity.findViewById(R.id.lock);
            lockButton.setOnClickListener(clickListener);
            //底部拖动栏
            bottomBox = activity.findViewById(R.id.bottomBox);
            //底部时间拖动进度条
            seekBar = activity.findViewById(R.id.seekBar);
            // The seek bar works in thousandths of the duration. The seek listener and
            // updateProgress both rely on this scale of 1000.
            seekBar.setMax(1000);
            seekBar.setOnSeekBarChangeListener(seekListener);
            //当前时间和总时间
            currentTimeText = activity.findViewById(R.id.currentTime);
            totalTimeText = activity.findViewById(R.id.totalTime);
            //全屏开关
            fullscreenButton = activity.findViewById(R.id.fullscreen);
            fullscreenButton.setOnClickListener(clickListener);
            //播放器底部时间 进度条控制
            fullProgressBar = activity.findViewById(R.id.fullprogressBar);
            //手势音量进度条布局
            volumeBox = activity.findViewById(R.id.volumeBox);
            volumeProgress = activity.findViewById(R.id.volumeprogress);
            volumeIcon = activity.findViewById(R.id.volumeicon);
            //左右滑动进度
            dragProgressBox = activity.findViewById(R.id.dragvideoprogressbox);
            dragDirectionIcon = activity.findViewById(R.id.dragdirectionicon);
            fastForwardTarget = activity.findViewById(R.id.fastForward_target);
            fastForwardAll = activity.findViewById(R.id.fastForward_all);
            dragProgress = activity.findViewById(R.id.dragvideoprogress);
            //亮度
            brightnessBox = activity.findViewById(R.id.brightnessBox);
            brightnessProgress = activity.findViewById(R.id.brightnessprogress);

            //使用ijkplayer 播放视频播放器
            videoView = activity.findViewById(R.id.video_view);
            //点击手势控制控件
            RelativeLayout videoControlView = activity.findViewById(R.id.videoBox);
            //手势点击事件
            videoControlView.setOnClickListener(clickListener);
            // Touches on the video box go to the gesture detector first. Only events it does not
            // consume reach the lift handling below.
            final GestureDetector gestureDetector = new GestureDetector(context, new GestureListener());
            //手势滑动事件，点击事件
            videoControlView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (gestureDetector.onTouchEvent(event))
                        return true;
                    // 手指抬起时
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        volumeBox.setVisibility(View.INVISIBLE);
                        dragProgressBox.setVisibility(View.INVISIBLE);
                        brightnessBox.setVisibility(View.INVISIBLE);
                        brightness = PlayerView.this.activity.getWindow().getAttributes().screenBrightness;//初始亮度
                        baseVolume = PlayerView.this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        //滑动手势结束后跳转到目标位置

                        if(pendingSeek >= 0){
                            PlayerView.this.seekTo((int) targetPosition);
                            pendingSeek = -1;
                        }
                    }
                    // Returning false lets the view's own touch handling run as well.
                    return false;
                }
            });
        } else
            {
            topBox = view.findViewById(R.id.topBox);
            backButton = view.findViewById(R.id.back);
            backButton.setOnClickListener(clickListener);
            loadingView = view.findViewById(R.id.loading);
            loadingView.setVisibility(View.VISIBLE);
            //开始和暂停
            playButton = view.findViewById(R.id.play);
            playButton.setDuration(300);
            playButton.setOnClickListener(clickListener);
            lockButton = view.findViewById(R.id.lock);
            lockButton.setOnClickListener(clickListener);
            bottomBox = view.findViewById(R.id.bottomBox);
            seekBar = view.findViewById(R.id.seekBar);
            seekBar.setMax(1000);
            seekBar.setOnSeekBarChangeListener(seekListener);

            currentTimeText = view.findViewById(R.id.currentTime);
            totalTimeText = view.findViewById(R.id.totalTime);
            fullscreenButton = view.findViewById(R.id.fullscreen);

            fullscreenButton.setOnClickListener(clickListener);
            fullProgressBar = view.findViewById(R.id.fullprogressBar);
            //手势音量进度条布局
            volumeBox = view.findViewById(R.id.volumeBox);
            volumeProgress = view.findViewById(R.id.volumeprogress);
            volumeIcon = view.findViewById(R.id.volumeicon);
            //左右滑动进度
            dragProgressBox = view.findViewById(R.id.dragvideoprogressbox);
            dragDirectionIcon = view.findViewById(R.id.dragdirectionicon);
            fastForwardTarget = view.findViewById(R.id.fastForward_target);
            fastForwardAll = view.findViewById(R.id.fastForward_all);
            dragProgress = view.findViewById(R.id.dragvideoprogress);
            //亮度
            brightnessBox = view.findViewById(R.id.brightnessBox);
            brightnessProgress = view.findViewById(R.id.brightnessprogress);
            videoView = view.findViewById(R.id.video_view);
            RelativeLayout videoControlView = view.findViewById(R.id.videoBox);
            videoControlView.setOnClickListener(clickListener);
            final GestureDetector gestureDetector = new GestureDetector(context, new GestureListener());
            videoControlView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (gestureDetector.onTouchEvent(event))
                        return true;
                    // 手指抬起时
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        volumeBox.setVisibility(View.INVISIBLE);
                        dragProgressBox.setVisibility(View.INVISIBLE);
                        brightnessBox.setVisibility(View.INVISIBLE);
                        brightness = PlayerView.this.activity.getWindow().getAttributes().screenBrightness;//初始亮度
                        baseVolume = PlayerView.this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // Same lift handling as in the activity branch: the seek staged by
                        // adjustProgress is applied once, then cleared.
                        if (pendingSeek >= 0) {
                            PlayerView.this.seekTo((int) targetPosition);
                            pendingSeek = -1;
                        }
                    }
                    return false;
                }
            });
        }
        //获取手机系统的亮度 初始化显示亮度条
        //  亮度范围  0 < brightness <1;
        if (brightness < 0)
        {
            brightness = BrightnessUtils.getBrightness(activity) / 255;
            if (brightness <= 0.00f)
                brightness = 0.50f;
            else if (brightness < 0.01f)
                brightness = 0.01f;

           brightnessProgress.setProgress((int) (brightness * 100.0f));//设置亮度显示

            WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
            lpa.screenBrightness = brightness;
            activity.getWindow().setAttributes(lpa);
        }

        // Seeds the volume base and bar from the live music volume, e.g. volume 5 of a maximum of
        // 15 shows 33.
        if (baseVolume == -1)
        {
            baseVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // 显示
            if (baseVolume < 0)
                baseVolume = 0;
            volumeProgress.setProgress((int) (baseVolume * 1.0 / maxVolume * 100));
        }
        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener()
        {
            /**
             *
             * @param mp 播放器
             * @param what　信息或错误的类型
             * @param extra 附加信息
             * @return 总是返回 true
             */
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra)
            {
                // Codes are grouped into states as the inline notes say, and 333 also sets ready,
                // which opens the controls and gestures. A code that matches no branch leaves
                // playState as it was, yet onStateChanged still runs with it.
                if (what == 336)//播放完成
                    playState = 336;
                else if (what == 332
                        || what == 701
                        || what == 10001)// 加载中
                    playState = 332;
                else if (what == 333)
                {
                    playState = 333;
                    ready = true;
                } else if (what == 702
                        || what == 3
                        || what == 334) // 播放中
                    playState = 334;
                else if (what == 335)// 暂停
                    playState = 335;
                else if (what == -10000)
                    playState = 331;
                else if (what == 1
                        || what == 901
                        || what == 902
                        || what == 1
                        || what == 100
                        || what == 200
                        || what == -1004
                        || what == -1007
                        || what == -1010
                         || what == -110)// 播放错误
                    playState = 331;

                onStateChanged(playState);
                return true;
            }
        });
        //Android 4.4 及以上为顶部控制栏留出间距
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)topBox.getLayoutParams();
            params.setMargins(0, DensityUtils.dp2px(this.context,20.0f),0,0);//需要为控制栏设置上间距{此处动态的设置topbox的间距}
            topBox.setLayoutParams(params);
        }
        //根据传感器角度切换横竖屏
        orientationListener = new OrientationEventListener(this.activity)
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
                // An unknown orientation, reported as -1, falls in neither range and changes
                // nothing.
                if (((orientation >= 0) && (orientation <= 30)) || (orientation >= 330)
                        || ((orientation >= 150) && (orientation <= 210)))
                {
                    //方向
                    if (portrait)
                    {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        orientationListener.disable();
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)topBox.getLayoutParams();
                            params.setMargins(0, DensityUtils.dp2px(context, 20.0f),0,0);//需要为控制栏设置上间距{此处动态的设置topbox的间距}
                            topBox.setLayoutParams(params);
                        }
                    }
                } else if (((orientation >= 90) && (orientation <= 120)) || ((orientation >= 240) && (orientation <= 300)))
                {
                    if (!portrait)
                    {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        orientationListener.disable();//停止传感器
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)topBox.getLayoutParams();
                            params.setMargins(0, 0,0,0);//需要为控制栏设置上间距{此处动态的设置topbox的间距}
                            topBox.setLayoutParams(params);
                        }
                    }
                }
            }
        };
    }

    public View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every click but back's is ignored until ready is set, which happens only for info
            // code 333, so the player can be left while it loads or after it fails.
            if (ready || view.getId() == R.id.back) {
                if (view.getId()== R.id.fullscreen) {
                    PlayerView.this.toggleFullscreen();
                } else if (view.getId()== R.id.play)
                {
                    if (PlayerView.this.videoView.isPlaying())
                    {
                        PlayerView.this.pause();
                    } else
                    {
                        PlayerView.this.start();
                    }
                } else if (view.getId()== R.id.back)
                {
                    // In landscape, back first requests portrait. Only in portrait does it call
                    // the state listener's onBack, or finish the activity when no listener is set.
                    if(!portrait){
                        PlayerView.this.activity.setRequestedOrientation
                                (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }else{
                        if(stateListener != null){
                            PlayerView.this.stateListener.onBack();
                        }else{
                            PlayerView.this.activity.finish();
                        }
                    }
                } else if (view.getId()== R.id.lock) {
                    //屏幕锁定
                    if (PlayerView.this.locked) {
                        PlayerView.this.lockButton.setImageResource(R.drawable.video_unlock);
                        PlayerView.this.locked = false;
                        PlayerView.this.showControls();
                    } else {
                        // Locking hides the overlay but brings the lock button back. hideControls
                        // has just cleared any pending hide, so scheduleHide posts a fresh
                        // five-second hide for the lock button itself.
                        PlayerView.this.lockButton.setImageResource(R.drawable.video_lock);
                        PlayerView.this.locked = true;
                        PlayerView.this.hideControls();
                        PlayerView.this.lockButton.setVisibility(View.VISIBLE);
                        PlayerView.this.scheduleHide();
                    }
                }
            }
        }
    };

    public final SeekBar.OnSeekBarChangeListener seekListener=new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser || !ready) {
                return;
            }
            // progress is in thousandths, so dividing duration × progress by 1000 gives ms for
            // formatTime. Example: 250 on a 200000 ms video gives 50000 ms, shown as 00:50.
            long newPosition = getDuration() * progress;
            String time = formatTime((int) (newPosition * 1.0 / 1000) );
            currentTimeText.setText(time);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (!ready) {
                return;
            }
            // Setting seeking and stopping the poll keep the timer from pulling the thumb back
            // while it is dragged.
            seeking = true;
            stopProgressUpdates();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!ready) {
                return;
            }
            long duration = getDuration();
            // The seek runs only on release, to duration × progress / 1000 ms, and polling then
            // restarts.
            PlayerView.this.videoView.seekTo((int) (duration * seekBar.getProgress() * 1.0 / 1000));
            seeking = false;
            startProgressUpdates();
        }
    };

    /**
     * Reads the duration in ms from the view and caches it in the duration field.
     */
    public long getDuration() {
        duration = videoView.getDuration();
        return duration;
    }

    /**
     * FLAG_FULLSCREEN is set or cleared through the window attributes, and FLAG_LAYOUT_NO_LIMITS
     * through addFlags or clearFlags, so both change together. With no activity, nothing happens.
     */
    public final void setFullscreenFlags(boolean fullscreen)
      {
        if (activity != null) {
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            if (fullscreen) {
                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                activity.getWindow().setAttributes(attrs);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            } else {
                attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.getWindow().setAttributes(attrs);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }
        }
    }

    public final void applyFullscreen(boolean fullscreen)
      {
        // The support action bar is hidden for full screen and shown otherwise. This happens only
        // when the activity is an AppCompatActivity that has one; the window flags are set either
        // way.
        if (activity instanceof AppCompatActivity) {
            ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (supportActionBar != null) {
                if (fullscreen) {
                    supportActionBar.hide();
                } else {
                    supportActionBar.show();
                }
            }
        }
        setFullscreenFlags(fullscreen);
    }
    /**
     * 根据方向切换全屏
     * 竖屏时退出全屏
     * 横屏时进入全屏
     */
    public final void applyOrientation(boolean portrait)
      {
        // Without a video view nothing is applied, and the orientation listener stays as it is.
        // Otherwise the listener is re-armed, so it can release the fixed orientation once the
        // device is physically turned.
        if (videoView != null) {
            applyFullscreen(!portrait);
            updateFullscreenIcon();
            orientationListener.enable();
        }
    }

    /**
     * 根据上下滑动比例调节音量
     */
    public final void adjustVolume(float percent)
    {
    // percent is the upward swipe as a fraction of the view height, counted from the start of the
    // gesture, so it is added to baseVolume rather than to the live volume. Example: maximum 15,
    // base 5 and percent 0.4 give a delta of 6 and volume 11, shown as 73.
    int delta = (int) (percent * maxVolume);
    int targetVolume = baseVolume + delta;
        if (targetVolume > maxVolume)
        targetVolume = maxVolume;
        else if (targetVolume < 0)
        targetVolume = 0;
        // With flags 0 the volume changes without the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
    // A bar value of 0 switches to the muted icon, e.g. volume 0 of 15.
    int percentLength = (int) (targetVolume * 1.0 / maxVolume * 100);
        //判断静音图标
        if (percentLength== 0)
        volumeIcon.setImageResource(R.drawable.video_volume_off);
        else
        volumeIcon.setImageResource(R.drawable.video_volume_icon);
        volumeBox.setVisibility(View.VISIBLE);
        volumeProgress.setProgress(percentLength );
}

    /**
     * 调节亮度 0.01 - 1
     */
    public final void adjustBrightness(float percent)
    {
        // brightness holds the value at the start of the swipe, so percent is added to it rather
        // than to the live value, then clamped to 0.01..1. Example: base 0.5 and a swipe up of 0.3
        // of the height give 0.8, shown as 80.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = brightness + percent;
        if (lp.screenBrightness > 1.0f)
        lp.screenBrightness = 1.0f;
        else if (lp.screenBrightness < 0.01f)
        lp.screenBrightness = 0.01f;
        brightnessBox.setVisibility(View.VISIBLE);
        brightnessProgress.setProgress((int) (lp.screenBrightness * 100.0f));
        activity.getWindow().setAttributes(lp);
    }
    /**
     * 根据左右滑动比例调节播放进度，单次最多 100 秒
     */
    public final void adjustProgress(float percent){
        int currentPosition = videoView.getCurrentPosition();
        long duration = videoView.getDuration();
        // The jump range is the smaller of 100 s and the time left in the swipe's direction.
        // Example: at 60 s of 300 s, a half-width swipe forward gives min(100000, 240000) × 0.5 =
        // 50000 ms, so the target is 110 s.
        long max = Math.min(100000L, percent < 0 ? currentPosition : duration - currentPosition);
        long delta = (long) (max * percent);
        targetPosition = delta + currentPosition;
        // A target past the end is clamped to the duration. At or below zero, the target becomes 0
        // and delta becomes the real jump back, -currentPosition.
        if (targetPosition > duration)
        targetPosition = duration;
        else if (targetPosition <= 0)
        {
            targetPosition = 0;
            delta = -currentPosition;
        }
        // delta is cast to int, then divided with truncation toward zero. So jumps under one
        // second in either direction change no overlay and do not set pendingSeek.
        if ((int) delta / 1000 != 0)
        {
        if (targetPosition >= currentPosition)
        dragDirectionIcon.setImageResource(R.drawable.video_forward_icon);
        else
        dragDirectionIcon.setImageResource(R.drawable.video_backward_icon);
        dragProgressBox.setVisibility(View.VISIBLE);
        fastForwardTarget.setText(formatTime(targetPosition));
        fastForwardAll.setText(formatTime(duration));
        // rate is the target as a fraction of the duration, shown on a 0–100 bar, e.g. 110 s of
        // 300 s gives 36.
        float rate = (float) targetPosition / duration;
        dragProgress.setProgress((int) (rate * 100.0f));
        // Staging the target here is what makes the finger lift seek; nothing seeks during the
        // swipe itself.
        pendingSeek = targetPosition;
    }
    }
    /**
     * 开始更新进度
     */
    public final void startProgressUpdates()
    {
        // Only one poll runs at a time, because a call made while progressUpdater exists does
        // nothing. The first tick comes after one second.
        if (progressUpdater == null){
            progressUpdater = new Runnable() {
                @Override
                public void run() {
                    // The runnable reposts itself at the start of each tick, so ticks go on until
                    // stopProgressUpdates removes it.
                    uiHandler.postDelayed(progressUpdater, 1000L);
                    currentTimeText.setText(formatTime(updateCurrentPosition()));
                    totalTimeText.setText(formatTime(videoView.getDuration()));
                    updateProgress();

                    // The listener gets the position in whole seconds, but the duration in ms.
                    if (progressListener != null) {
                        progressListener.onProgress(updateCurrentPosition()/ 1000, videoView.getDuration());
                    }

                    // fullProgressBar is the bar shown while the controls are hidden, on a 0–100
                    // scale, e.g. 45 s of 180 s gives 25.
                    float progress1 = ((float) videoView.getCurrentPosition()) / videoView.getDuration();
                    fullProgressBar.setProgress((int)(progress1 * 100));
                }
            };
            uiHandler.postDelayed(progressUpdater, 1000L);
    }

    }
    /**
     * 停止更新进度
     */
    public final void stopProgressUpdates()
    {
        // Clearing the field lets the next startProgressUpdates build and post a fresh runnable.
        uiHandler.removeCallbacks(progressUpdater);
        progressUpdater = null;
    }
    /**
     * 根据当前方向更新全屏按钮图标
     */
    public final void updateFullscreenIcon()
     {
        // Landscape in either direction shows the shrink icon; every other orientation shows the
        // enlarge icon.
        int orientation = getOrientationCode();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            fullscreenButton.setImageResource(R.drawable.video_shrink);
        } else {
            fullscreenButton.setImageResource(R.drawable.video_enlarge);
        }
    }

    /**
     * 播放时间 格式化
     */
    public final String formatTime(long timeMs)
{
    // Hours appear only when non-zero. Example: 3725000 ms is 3725 s, giving 01:02:05, while 65000
    // ms gives 01:05.
    int totalSeconds = (int) ((timeMs / 1000));
    int seconds = totalSeconds % 60;
    int minutes = (totalSeconds / 60) % 60;
    int hours = totalSeconds / 3600;
    return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d", minutes, seconds);
}

    /**
     * 更新进度条，返回当前播放位置
     */
    public final long updateProgress()
    {
        // While the thumb is dragged, it returns 0 and changes nothing.
        if (seeking) return 0;
        long currentPosition = videoView.getCurrentPosition();
        long duration = videoView.getDuration();
        if (seekBar != null)
        {
            if (duration > 0)
            {
                // Maps the position to the seek bar's 0–1000 scale, e.g. 30000 of 120000 ms gives
                // 250; a duration of 0 or less leaves the thumb as it is. The buffer percentage
                // times 10 uses the same scale, e.g. 40 becomes 400.
                long pos = 1000L * currentPosition / duration;
                seekBar.setProgress((int) pos);
            }
            int percent = videoView.getBufferPercentage();
            seekBar.setSecondaryProgress(percent * 10);
        }
        currentTimeText.setText(formatTime(currentPosition));
        return currentPosition;
    }

    /**
     * 隐藏控制视图
     */
    public final void hideControls()
    {
        topBox.setVisibility(View.INVISIBLE);

        // The play button stays visible after completion (336) or a pause (335); in other states
        // it hides with the bars.
        if (playState != 336 && playState != 335)
            playButton.setVisibility(View.INVISIBLE);
        bottomBox.setVisibility(View.INVISIBLE);
        controlsVisible = false;
        lockButton.setVisibility(View.INVISIBLE);
        // The separate progress bar takes over while the overlay is hidden.
        fullProgressBar.setVisibility(View.VISIBLE);
        // Cancelling also clears the hide runnable, so a later scheduleHide can post a new one.
        cancelHide();
    }

    /**
     * 显示控件
     */
    public final void showControls()
    {
        // When locked, only the lock button appears and the separate bar stays. The play button
        // stays hidden while loading (332) and before any state (330). Every call schedules an
        // auto-hide.
        if(!locked){
            topBox.setVisibility(View.VISIBLE);
            if (playState != 332 && playState != 330)
                playButton.setVisibility(View.VISIBLE);
            bottomBox.setVisibility(View.VISIBLE);
        }
        controlsVisible = true;
        lockButton.setVisibility(View.VISIBLE);
        if(!locked){
            fullProgressBar.setVisibility(View.INVISIBLE);
        }
        scheduleHide();
    }

    /**
     * 5秒隐藏控制
     */
    public final void scheduleHide()
    {
        // A hide is posted only when none is pending, so repeated calls do not push it back, and
        // the five seconds run from the first call. When the runnable fires, hideControls clears
        // it through cancelHide, so the next call can post again.
        if (hideControlsRunnable == null) {
        hideControlsRunnable = new Runnable() {
            // 隐藏
            @Override
            public void run() {
                hideControls();
            }
        };
        hideHandler.postDelayed(hideControlsRunnable, 5000L);
    }
    }

    /**
     * 取消隐藏
     */
    public final void cancelHide()
    {
        // Removing the pending hide and clearing the field is what lets scheduleHide post again.
        hideHandler.removeCallbacks(hideControlsRunnable);
        hideControlsRunnable = null;
    }

    /**
     * find stops at the first match, and the pattern is compiled again on every call.
     */
    public final boolean containsChinese(String strName) {
        String regEx = "[\\u4e00-\\u9fa5]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(strName);
        if (m.find()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Receives the gestures detected on the video box. Taps toggle the overlay, double taps toggle
     * full screen unless locked, and scrolls drive seeking, volume and brightness.
     */
    public class GestureListener extends SimpleOnGestureListener {

        /**
         * horizontalScroll and rightSide are fixed once per gesture. touchDown marks that the next
         * onScroll is the first of the gesture.
         */
        public boolean horizontalScroll, touchDown, rightSide;

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Works even when locked or not ready; while locked, showControls reveals only the
            // lock button.
            if (controlsVisible) {
                hideControls();
            } else {
                showControls();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!locked) {
                toggleFullscreen();
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            touchDown = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // When locked or not ready, the scroll does nothing beyond the default handling.
            if (locked||!ready)
                return super.onScroll(e1, e2, distanceX, distanceY);
            hideControls();
            cancelHide();
            // Both deltas are measured from the gesture's first event, not step by step, so the
            // fractions passed on are cumulative. An upward swipe gives a positive deltaY; a
            // rightward swipe gives a negative deltaX, which is negated below into a forward seek.
            float mOldX = e1.getX(), mOldY = e1.getY();
            float deltaY = mOldY - e2.getY();

            float deltaX = mOldX - e2.getX();
            if (touchDown) {
                // The axis is chosen from the first scroll step only, and ties count as
                // horizontal. A start right of half of screenWidth controls volume; a start left
                // of it controls brightness.
                horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                rightSide = mOldX > screenWidth * 0.5f;

                touchDown = false;
            }
            if (horizontalScroll) {
                // Example: a rightward drag of 540 px over a 1080 px wide view gives 0.5, half of
                // the seek range.
                adjustProgress(-deltaX / videoView.getWidth());
            } else {
                float percent = deltaY / videoView.getHeight();
                if (rightSide) {
                    adjustVolume(percent);
                } else {
                    adjustBrightness(percent);
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    //切换状态
    public final void onStateChanged(int state){

        // Each state sets the loading view and the play button. Only 334 starts progress polling,
        // while 335 and the final branch stop it.
        if (state == 336) {
            hideLoading();
            lastPosition = 0;
            playButton.setVisibility(View.VISIBLE);
            playButton.ʽ();
        } else if (state == 332) {
            showLoading();
            playButton.ʽ();
            playButton.setVisibility(View.INVISIBLE);
        } else if (state == 333) {
            hideLoading();
            playButton.ʽ();
            playButton.setVisibility(View.INVISIBLE);
        } else if (state == 334) {
            hideLoading();
            startProgressUpdates();
            playButton.ʾ();
            if(controlsVisible && !locked){
                playButton.setVisibility(View.VISIBLE);
            }
        } else if (state == 335) {
            if(!locked){
                playButton.setVisibility(View.VISIBLE);
            }

            playButton.ʽ();
            stopProgressUpdates();
        } else {
            // Any other code, including the error state 331 and the starting 330, shows the
            // loading view and hides the play button.
            showLoading();
            playButton.setVisibility(View.INVISIBLE);
            playButton.ʾ();
            stopProgressUpdates();
        }
        // The event listener hears every state, after the overlay has been updated.
        if(eventListener != null){
            eventListener.onEvent(state);
        }
    }

    public final void showLoading()
    {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.ˎ();
    }

    public final void hideLoading() {
        loadingView.setVisibility(View.INVISIBLE);
        loadingView.ˋ();
    }

    /**
     * Reads the view's position in ms, stores it in lastPosition and returns it. The poll and
     * onPause both call it.
     */
    public int updateCurrentPosition(){
        lastPosition = videoView.getCurrentPosition();
        return lastPosition;
    }

    /**
     * Requests portrait and returns true only when the display is in landscape in either
     * direction. Otherwise it returns false and changes nothing.
     */
    public boolean tryPortrait(){
        int orientation = getOrientationCode();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            activity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return true;
        }
        return false;
    }

    //================================================================================
    // 播放器
    //================================================================================

    public PlayerView play() {
        // Starts the view, hides the controls and reports loading (332) rather than playing, so
        // later info codes move the state on.
        videoView.start();
        scheduleHide();
        hideControls();
        onStateChanged(332);
        if(eventListener != null){
            eventListener.onEvent(332);
        }
        return this;
    }

    public PlayerView start(){
        // Unlike play, it reports 334 at once, which starts progress polling, and it schedules the
        // auto-hide.
        videoView.start();
        scheduleHide();
        onStateChanged(334);
        if(eventListener != null){
            eventListener.onEvent(334);
        }
        return this;
    }

    public PlayerView pause() {
        // Cancels the auto-hide, so the controls stay as they are while paused. The 335 state
        // stops polling and shows the play button unless locked.
        videoView.pause();
        cancelHide();
        onStateChanged(335);
        if(eventListener != null){
            eventListener.onEvent(335);
        }
        return this;
    }

    public PlayerView release() {
        // Disables the orientation sensor and stops the progress poll.
        orientationListener.disable();
        videoView.ˑˑ();
        stopProgressUpdates();
        progressUpdater = null;
        return this;
    }

    public PlayerView toggleFullscreen() {

        // Decides by the current display orientation, not by portrait. Landscape goes to portrait
        // with the 20 dp top margin; anything else goes to landscape with no margin. The request
        // stays fixed until the orientation listener, armed by onConfigurationChanged, hands
        // control back to the sensor.
        int orientation = getOrientationCode();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)topBox.getLayoutParams();
                params.setMargins(0, DensityUtils.dp2px(context, 20.0f),0,0);//需要为控制栏设置上间距{此处动态的设置topbox的间距}
                topBox.setLayoutParams(params);
            }
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)topBox.getLayoutParams();
                params.setMargins(0, 0,0,0);//需要为控制栏设置上间距{此处动态的设置topbox的间距}
                topBox.setLayoutParams(params);
            }
        }

        // applyOrientation updates the icon again once the configuration change arrives.
        updateFullscreenIcon();
        return this;
    }

    /**
     * position is in ms.
     */
    public PlayerView seekTo(int position){
        videoView.seekTo(position);
        return this;
    }

    /**
     * Changes only the flag; the lock icon and the overlay are not updated.
     */
    public PlayerView setLocked(boolean locked){
        this.locked = locked;
        return this;
    }

    public PlayerView setStateListener(PlayerStateListener stateListener) {
        this.stateListener = stateListener;
        return this;
    }

    public PlayerView setEventListener(PlayerEventListener eventListener) {
        this.eventListener = eventListener;
        return this;
    }

    public PlayerView setProgressListener(ProgressListener progressListener){
        this.progressListener = progressListener;
        return this;
    }

    public PlayerView setAspectRatio(int ratio){
        aspectRatio = ratio;
        videoView.setAspectRatio(ratio);
        return this;
    }

    public PlayerView onResume(){
        // Playback restarts only if onPause saw 334. Polling restarts in every case, and a poll
        // that is already running is kept.
        if(resumeState == 334){
            start();
        }
        startProgressUpdates();
        return this;
    }

    public PlayerView onPause() {
        // playState has to be saved before pause(), which changes it to 335. The position is
        // stored in lastPosition as well.
        resumeState = playState;
        updateCurrentPosition();
        pause();
        stopProgressUpdates();
        return this;
    }

    /**
     * 播放器的方向
     */
    public PlayerView onConfigurationChanged(Configuration configuration) {
        // Configuration changes forwarded here update portrait for the back button and the
        // orientation listener. Landscape then applies full screen, and portrait leaves it.
        portrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        applyOrientation(portrait);
        return this;
    }
}
