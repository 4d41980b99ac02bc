/*
 * Plays one video named by a link passed in the starting Intent, and reports study activity while
 * it plays. onCreate splits the link's query into student, class, course and file values, builds
 * the stream address and wires the player's listeners. Player event 333 starts three Handler
 * timers, either directly or after a continue-or-restart choice. The heartbeat reports the current
 * position every 10 seconds, the progress timer reports a count every 60 seconds, and the idle
 * timer pauses playback and shows a reminder once. The playing flag records whether the timers
 * run: onPause stops them, onResume restarts them if they were running, and onDestroy releases the
 * player.
 */
package com.valnevan.mac.pxxttest6.Pages.courseware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import app.net.ApiUrls;
import app.net.DataTimesFetcher;
import app.course.base.common.widget.dialog.ReminderDialog;
import app.player.view.PlayerView;
import app.player.view.listener.PlayerEventListener;
import app.player.view.listener.PlayerStateListener;
import app.player.view.listener.ProgressListener;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.valnevan.huoerxinhe.R;
import com.valnevan.mac.pxxttest6.widget.base.BaseActivity;

public class Video_view extends BaseActivity {
    /**
     * onCreate reads these values from the link's query pairs, and stuNo, caiNo, clsNo and curId
     * go into both report URLs.
     */
    public String clsNo;
    /**
     * Read from the sixth query pair as a whole number of minutes.
     */
    public int idleMinutes;
    public String filePath;
    public Runnable heartbeatTask;
    public String stuNo;
    /**
     * Resume point in seconds, read from the ninth query pair. The continue choice multiplies it
     * by 1000 for seekTo, and event 336 resets it to 0.
     */
    public int position;
    public String lastParamValue;

    public ReminderDialog reminderDialog;
    public String curId;
    public String title = "视屏播放";
    public String urlStr;
    public String caiNo;

    /**
     * Each Handler has its own task field. A null task means that timer is not scheduled, and the
     * start methods check this before posting so a timer is never queued twice.
     */
    public Handler heartbeatHandler = new Handler();
    public Handler progressHandler = new Handler();
    public Handler idleHandler = new Handler();
    public Runnable idleTask;

    public PlayerView player;
    public View playerView;

    /**
     * playing is true between startTimers and stopTimers. dialogShown keeps event 333 from
     * starting timers or offering the resume choice again until event 336 clears it.
     */
    public boolean playing = false;
    public boolean dialogShown = false;
    // Whether the timers ran when the screen paused, so onResume starts them again.
    public boolean timersPaused = false;

    /**
     * Stays 0 until startIdleTimer computes it. The reminder's confirm path posts the idle task
     * again with this same delay.
     */
    public int idleDelayMs;



    public Runnable progressTask;
    public String playUrl = null;

    public String headsetAction = Intent.ACTION_HEADSET_PLUG;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only acts while this screen
     * exists.
     */
    public BroadcastReceiver headsetReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")){

                // Only state 1 changes volume. It sets STREAM_MUSIC, the video's stream, to 30% of
                // its maximum, truncated by the int cast, so a max of 15 gives 4. State 0 or a
                // missing extra does nothing.
                if (intent.getIntExtra("state",0)==0){
                    // headset unplugged: nothing to do
                }
                else if (intent.getIntExtra("state",0)==1){
                    // 是否有有线耳机
                    AudioManager audioManager  = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                    //最大音量
                    int max= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    //当前音量
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    //设置30%的声音
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,(int)(0.3*max),0);
                }
            }
        }
    };

    /**
     * Because each start method posts only when its task is null, a second call adds no extra
     * timers.
     */
    public final void startTimers() {
        startHeartbeat();
        startProgressTimer();
        // The idle timer starts when the link gives minutes before the idle pause.
        if (idleMinutes != 0) {
            startIdleTimer();
        }
        playing = true;
    }

    /**
     * removeCallbacks needs the old Runnable reference, so each task is nulled only after its
     * removal. Nulling lets the start methods build a fresh task next time.
     */
    public final void stopTimers() {
        heartbeatHandler.removeCallbacks(heartbeatTask);
        heartbeatTask = null;
        progressHandler.removeCallbacks(progressTask);
        progressTask = null;
        idleHandler.removeCallbacks(idleTask);
        idleTask = null;
        playing = false;
    }

    public final void startHeartbeat() {
        if (heartbeatTask == null) {
            heartbeatTask = new Runnable() {
                public void run() {
                    // Rescheduling itself first makes the task repeat every 10 seconds until
                    // stopTimers removes it.
                    heartbeatHandler.postDelayed(heartbeatTask, 10000L);
                    // The player position is divided by 1000 with integer division, so 65432
                    // becomes 65.
                    String apiUrl = ApiUrls.buildStudyLocationUrl(stuNo, caiNo, clsNo, player.updateCurrentPosition() / 1000, "1", curId);
                    DataTimesFetcher fetcher = DataTimesFetcher.createInstance();
                  // Both callbacks are empty, so neither the reply nor a failure changes playback
                  // or the timers.
                  fetcher.fetchDataTimes(Video_view.this, apiUrl, DataTimesFetcher.attemptCount,new DataTimesFetcher.DataTimesCallback() {
                      @Override
                      public void onSuccess(String data, int statusCode) {
                      }

                      @Override
                      public void onError() {
                      }
                  });
                }
            };
            // The first report goes out after 10 seconds, not at once.
            heartbeatHandler.postDelayed(heartbeatTask, 10000L);
        }
    }

    public final void startIdleTimer() {
        if (idleTask == null) {
            if (idleMinutes != 0) {
                // idleDelayMs is overwritten only when idleMinutes is non-zero. For example, 5
                // minutes gives 300000 ms.
                idleDelayMs = idleMinutes * 60 * 1000;
            }
            idleTask = new Runnable() {
                public void run() {
                    // The idle task is not rescheduled, so it pauses at most once per posting. It
                    // does nothing while the reminder is already showing.
                    if (!reminderDialog.isShowing()) {
                        player.pause();
                        reminderDialog.show();
                    }
                }
            };
            // Posted once. The reminder's confirm listener is the only place that posts it again.
            idleHandler.postDelayed(idleTask, idleDelayMs);
        }
    }

    public final void startProgressTimer() {
        if (progressTask == null) {
            progressTask = new Runnable() {
                @Override
                public void run() {
                    // Reschedules itself first, so it repeats every 60 seconds until stopTimers
                    // removes it.
                    progressHandler.postDelayed(progressTask, 60000L);
                    // Each run sends a fixed count of 1 and the flag "0" with the same student,
                    // class and course values.
                    String apiUrl = ApiUrls.buildDataTimesCountUrl(stuNo,  clsNo,caiNo,1,"0", curId);
                    DataTimesFetcher fetcher = DataTimesFetcher.createInstance();
                    fetcher.fetchDataTimes(Video_view.this, apiUrl, DataTimesFetcher.attemptCount,new DataTimesFetcher.DataTimesCallback() {
                        @Override
                        public void onSuccess(String data, int statusCode) {
                        }

                        @Override
                        public void onError() {
                        }
                    });
                }
            };
            progressHandler.postDelayed(progressTask, 60000L);
        }
    }



    @Override
    public void onBackPressed() {
        // tryPortrait is asked first. Back leaves the activity only when there is no player or
        // tryPortrait returns false.
        if (player == null || !player.tryPortrait()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        if (player != null) {
            player.onConfigurationChanged(conf);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Inflated without a parent and kept in a field, because PlayerView is built on this same
        // view below.
        playerView = LayoutInflater.from(this).inflate(R.layout.videoplayer_view, null);

        // 屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(this.playerView);

        // 注册有线耳机拨入拨出事件
        IntentFilter audioFilter = new IntentFilter();
        audioFilter.addAction(headsetAction);
        this.registerReceiver(headsetReceiver,audioFilter);

        Intent intent = getIntent();
        urlStr = intent.getExtras().getString("urlStr");
        String urlParam = intent.getExtras().getString("url");
        // The link must contain a "?" followed by at least nine "&" pairs, each holding an "=", or
        // the indexing below throws. Pairs are chosen by position, not by key: 0 caiNo, 1 clsNo, 2
        // stuNo, 3 filePath, 5 idleMinutes, 6 curId and 8 position. Pairs 4 and 7 are not read.
        String[] urlParamList = urlParam.split("[?]");
        String[] params = urlParamList[1].split("[&]");
        // Example: "p?a=1&b=2" splits into ["a=1", "b=2"], so flag is "2". Only the text between
        // the first and second "=" of a pair is kept.
        String  flag = params[params.length - 1].split("[=]")[1];
        lastParamValue = flag;

        if (flag.equals("1")) {
            caiNo = params[0].split("[=]")[1];
            clsNo = params[1].split("[=]")[1];
            stuNo = params[2].split("[=]")[1];
            filePath = params[3].split("[=]")[1];
            idleMinutes = Integer.parseInt(params[5].split("[=]")[1]);
            curId = params[6].split("[=]")[1];
            position =  Integer.parseInt(params[8].split("[=]")[1]);

        } else {
            caiNo = params[0].split("[=]")[1];
            clsNo = params[1].split("[=]")[1];
            stuNo = params[2].split("[=]")[1];
            filePath = params[3].split("[=]")[1];
            idleMinutes = Integer.parseInt(params[5].split("[=]")[1]);
            curId = params[6].split("[=]")[1];
            position = Integer.parseInt(params[8].split("[=]")[1]);
        }

        // Every "~/" is removed from filePath. For example, urlStr "base/" with filePath
        // "~/v/a.mp4" gives "ijkhttphook:base/v/a.mp4".
        playUrl = "ijkhttphook:"+urlStr + filePath.replace("~/", "");
        //输入视屏文件地址
        PlayerView localPlayer = new PlayerView(this, playerView);
        localPlayer.setAspectRatio(0);
        localPlayer.setVideoPath(playUrl);
        // Stays locked until event 333 unlocks it.
        localPlayer.setLocked(true);
        localPlayer.setProgressListener(new ProgressListener() {
            // Reaching the end of the progress closes the screen.
            public void onComplete() {
                finish();
            }
        });

        localPlayer.setStateListener(new PlayerStateListener() {
            public void onStateChanged(int state, int extra) {
            }

            public void onBack() {
                finish();
            }
        });

        localPlayer.setEventListener(new PlayerEventListener() {
            public void onEvent(int event) {
                // Codes 332, 334 and 335 are ignored. 333 and 336 drive the timers and dialogs,
                // and any other code shows a short toast and closes the screen.
                if (event == 332) {
                    // no action for this event
                }
                else if (event == 333) {
                    player.setLocked(false);
                    // Runs once per cycle, and is skipped while the timers run or after the choice
                    // has already been offered.
                    if (!(playing || (dialogShown)))
                    {
                        // With no saved position, the timers start without asking.
                        if (position == 0) {
                            startTimers();
                            dialogShown = true;
                        }else{
                            //暂停
                            player.pause();
                            dialogShown = true;
                            AlertView.Builder alertViewBuilder = new AlertView.Builder();
                            alertViewBuilder.setContext(Video_view.this);
                            alertViewBuilder.setStyle(AlertView.Style.ActionSheet);
                            alertViewBuilder.setTitle("温馨提示");
                            alertViewBuilder.setMessage("你要从上次退出的时间继续学习吗？\n提示：\n点击【继续学习】从上次退出的时间开始学习；\n点击【重新学习】将重新开始播放视频。");
                            alertViewBuilder.setCancelText("返回");
                            alertViewBuilder.setOthers(new String[]{"继续学习", "重新学习"});
                            alertViewBuilder.setOnItemClickListener(new OnItemClickListener() {
                                public void onItemClick(Object alertView, int i) {
                                    // Choice 0 starts the timers if needed and seeks to the saved
                                    // position, so 90 seconds becomes seekTo(90000). Choice 1
                                    // plays without seeking. Any other index finishes the screen.
                                    if (i == 0) {
                                        if (!playing) {
                                            startTimers();
                                        }
                                        player.start();
                                        player.seekTo(position * 1000);
                                    } else if (i == 1) {
                                        if (!playing) {
                                            startTimers();
                                        }
                                        player.start();
                                    } else {
                                        finish();
                                    }
                                }
                            });
                            alertViewBuilder.build().show();
                        }
                    }
                } else if (event == 334 || event == 335) {
                    // no action for these events
                } else if (event == 336) {
                    // Clearing position and dialogShown means a later event 333 starts the timers
                    // directly instead of offering to resume.
                    stopTimers();
                    position = 0;
                    dialogShown = false;
                    AlertView.Builder builder = new AlertView.Builder();
                    builder.setContext(Video_view.this);
                    builder.setStyle(AlertView.Style.Alert);
                    builder.setTitle("温馨提示");
                    builder.setMessage("课件播放完毕，是否重新播放？");
                    builder.setCancelText("返回");
                    builder.setOthers(new String[]{"确定"});
                    builder.setOnItemClickListener(new OnItemClickListener() {
                        public void onItemClick(Object alertView, int i) {
                            // Choice 0 restarts the timers and playback. Any other index closes
                            // the screen.
                            if (i == 0) {
                                if (!playing) {
                                    startTimers();
                                }
                                player.start();
                            } else {
                                finish();
                            }
                        }
                    });
                    builder.build().show();
                }else {
                    Toast.makeText(Video_view.this, "当前无法播放，请稍后再试", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });

        localPlayer.play();

        player = localPlayer;
        reminderDialog = new ReminderDialog(this);
        reminderDialog.setOnVisibilityListener(new ReminderDialog.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean confirmed) {
                // Only a confirmed close resumes playback and re-arms the idle pause for another
                // full idleDelayMs.
                if(confirmed){
                    player.start();
                    idleHandler.postDelayed(idleTask, idleDelayMs);
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }

        // The calling screen receives result code 1001 when this one closes.
        this.setResult(1001);

        stopTimers();
        unregisterReceiver(headsetReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.onPause();
        }
        // No study time or location is reported while the screen is away.
        timersPaused = playing;
        // playing must be copied before stopTimers sets it to false, or onResume would never
        // restart the timers.
        stopTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            player.onResume();
        }
        // Restarts the timers only if they were running at onPause. A pause before event 333
        // therefore leaves them off.
        if (timersPaused) {
            startTimers();
        }
    }
}
