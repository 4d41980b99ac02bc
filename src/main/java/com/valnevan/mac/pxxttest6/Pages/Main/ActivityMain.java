/*
 * Hosts the student portal in a Tencent X5 WebView and turns certain link clicks into native
 * screens: a video player, PDF and Office viewers, exam and review records, and logout. The home
 * page is built from the username passed in the launching intent. The WebViewClient callbacks, the
 * touch handler and the back key share state through the public fields. pageFinished gates
 * edge-swipe navigation. errorLayout is shown on load errors, when there is no network or when the
 * 30-second watchdog fires, and touching it retries. Child screens are started for result with
 * request codes 1000 and 3000, which onActivityResult maps to reload, home or back. JavaScript
 * alert and confirm calls are shown as AlertView dialogs through small static helpers that hold
 * the JsResult until the user taps.
 */
package com.valnevan.mac.pxxttest6.Pages.Main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.net.ApiUrls;
import app.net.DensityUtils;
import app.net.NetworkUtils;
import app.net.PdfDownloader;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.valnevan.huoerxinhe.R;
import com.valnevan.mac.pxxttest6.Pages.Exam.ActivityKaoshiLianxiJilu;
import com.valnevan.mac.pxxttest6.Pages.Login.ActivityLogin;
import com.valnevan.mac.pxxttest6.Pages.courseware.OfficeRead;
import com.valnevan.mac.pxxttest6.Pages.courseware.PDF_view;
import com.valnevan.mac.pxxttest6.Pages.courseware.Video_view;
import com.valnevan.mac.pxxttest6.widget.base.BaseActivity;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

public class ActivityMain extends BaseActivity {

    public WebView webView;
    /**
     * Cleared only in onPageFinished and set again only by an error-layout retry; the watchdog
     * thread started in onPageStarted reads it 30 seconds later to decide whether to show the
     * error page.
     */
    public boolean reloading = true;
    public ImageView backgroundImage;//错误页面图片
    public ImageView statusBarImage;//状态栏背景
    public RelativeLayout errorLayout;
    public ProgressBar progressBar;
    /**
     * X position of the last ACTION_DOWN on the web view, kept until the matching ACTION_UP so the
     * swipe direction and distance can be measured.
     */
    public int touchDownX;
    /**
     * Set once in onCreate from the display metrics; the right-hand swipe zone is the last 50
     * pixels before this width.
     */
    public int screenWidth;
    /**
     * Passed unchanged to every child screen under the "urlStr" extra.
     */
    public String urlStr;//接收过来的url
    public String username;//用户名
    public SharedPreferences userPrefs;
    /**
     * Single editor over the "userinfo" preferences; the logout confirmation removes "name"
     * through it.
     */
    public SharedPreferences.Editor editor;
    /**
     * Target for the first load, for GenericErrorPage links, for request 3000 with result 3001,
     * and for an error-layout retry when the web view has no URL yet.
     */
    public String homeUrl;//主页的url地址
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    public Handler handler = new Handler();
    public Runnable timeoutRunnable;
    /**
     * Set false in onPageStarted and true in onPageFinished; swipe listeners are only installed
     * while it is true.
     */
    public boolean pageFinished = false;//记录页面加载是否完全
    /**
     * Starting at 0 means the first back press on the home page always shows the toast, because
     * the current time minus 0 exceeds 2000.
     */
    public long lastBackPressTime = 0;//记录第一次按下系统返回键的时间
    /**
     * Last document link the student tapped; launchDocumentViewer reads it after permission and
     * download callbacks, so it must be set before openOrDownload runs.
     */
    public String fileUrl;

    /**
     * Runs for every touch before any view sees it. Each call installs fresh listeners on the web
     * view (once a page has finished) and on the error layout (while it is shown), so they take
     * effect from the next event. Both listeners return false, which leaves normal scrolling and
     * clicking in the web view intact.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //页面加载完成后才能滑动
        if (pageFinished) {
            // A new listener replaces the previous one on every dispatched event, so the width and
            // thresholds are recomputed on each touch.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //获取屏幕宽度
                    WindowManager wm = getWindowManager();
                    Display display = wm.getDefaultDisplay();
                    // Halving the display width gives the minimum swipe distance. For example, a
                    // 1080-pixel display gives 540, so a swipe from x=30 to x=600 moves 570 and
                    // goes back, while one from x=30 to x=500 moves 470 and does nothing.
                    int width = display.getWidth();
                    width = width / 2;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN://当手指按下的时候
                            //获取当前x坐标值
                            touchDownX = (int) event.getX();
                            break;
                        // Swipes are judged only on release, against the x recorded at
                        // ACTION_DOWN. Pages whose URL contains "stumain" (the home page) get no
                        // swipe navigation.
                        case MotionEvent.ACTION_UP://当手指离开的时候
                            //获取当前网址
                            String url = webView.getUrl();
                            //获取当前x坐标值
                            int moveX = (int) event.getX();
                            //不在主页且在网页最左侧边缘或者最右侧边缘才能使用手势
                            if (url != "" && !url.contains("stumain")) {
                                // Only swipes that start within 50 pixels of either edge count;
                                // with screenWidth 1080 that means touchDownX of 50 or less, or
                                // 1030 or more.
                                if (touchDownX <= 50 | touchDownX >= (screenWidth - 50)) {
                                    //按下的x坐标比松开的x坐标小，后退
                                    if (moveX > touchDownX) {
                                        if (webView.canGoBack()) {
                                            // A rightward swipe goes back only when the web
                                            // history allows it and the distance is more than half
                                            // the display width.
                                            if ((moveX - touchDownX) > width) {
                                                webView.goBack();
                                            }
                                        }
                                        //按下的x坐标比松开的x坐标大，前进,设置不需要前进的页面名称
                                    } else if (moveX < touchDownX) {
                                        if (webView.canGoForward()) {
                                            if ((touchDownX - moveX) > width) {
                                                // A leftward swipe is ignored on class and course
                                                // info pages in any of these capitalisations; the
                                                // empty branch leaves the page where it is.
                                                if (webView.getUrl().contains("classinfo.aspx") |
                                                        webView.getUrl().contains("curinfo.aspx") |
                                                        webView.getUrl().contains("classInfo.aspx") |
                                                        webView.getUrl().contains("curInfo.aspx") |
                                                        webView.getUrl().contains("Classinfo.aspx") |
                                                        webView.getUrl().contains("Curinfo.aspx") |
                                                        webView.getUrl().contains("ClassInfo.aspx") |
                                                        webView.getUrl().contains("CurInfo.aspx")) {
                                                } else {
                                                    webView.goForward();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                    }
                    return false;
                }
            });
        }
        //加载失败的重新加载
        if (errorLayout.getVisibility() == View.VISIBLE) {
            // While the error page is visible, any touch on it starts a retry: the progress bar
            // reappears and the page reloads if the network is up.
            errorLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //标记为重新加载中
                    reloading = true;
                    //重新加载页面时，页面进度条也要从新加载
                    progressBar.setVisibility(View.VISIBLE);
                    // A value of 2 shows a thin sliver at once, before the first onProgressChanged
                    // arrives.
                    progressBar.setProgress(2);
                    // When online, the error layout is hidden and loading resumes. When offline,
                    // the no-network image stays up and any load is stopped.
                    if (NetworkUtils.isNetworkAvailable(ActivityMain.this)) {
                        timeoutRunnable = new Runnable() {
                            public void run() {
                                //如果超时则停止加载
                                backgroundImage.setImageResource(R.drawable.loadfailed);
                                errorLayout.setVisibility(View.VISIBLE);
                                webView.stopLoading();
                                //移除任务队列
                                handler.removeCallbacks(timeoutRunnable);
                            }
                        };
                        //延迟30秒后执行Runnable中的任务
                        handler.postDelayed(timeoutRunnable, 30000L);
                        handler.removeCallbacks(timeoutRunnable);
                        //重新点击界面
                        errorLayout.setVisibility(View.GONE);
                        //已有URL则刷新当前页面
                        if (webView.getUrl() != null) {
                            // getUrl is null when nothing has been loaded yet, in which case the
                            // home page is loaded instead of reloading.
                            webView.reload();
                        } else {
                            //否则返回主页
                            webView.loadUrl(homeUrl);
                        }
                    } else {
                        backgroundImage.setImageResource(R.drawable.nonet);
                        errorLayout.setVisibility(View.VISIBLE);
                        webView.stopLoading();
                    }
                    return false;
                }
            });
        }
        return super.dispatchTouchEvent(ev);
    }


    //接收从上个页面返回过来的请求
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1000 comes from the video and document viewers; 3000 comes from the exam and review
        // record screen.
        switch (requestCode) {
            case 1000:
                // Result 0 is RESULT_CANCELED, as when the child screen is left with the back key,
                // so returning from a viewer reloads the page either way.
                if (resultCode == 1001 | resultCode == 0) {
                    webView.reload();
                }
                break;
            // Result 3001 sends the web view home. Any other result reloads the current URL
            // through loadUrl, which keeps the web history position.
            case 3000:
                if (resultCode == 3001) {
                    //刷新主页面
                    webView.loadUrl(homeUrl);
                } else {
                    //刷新当前页面而不返回上级页面
                    webView.loadUrl(webView.getUrl());
                }
                break;
            // Any other request code steps back once in the web history.
            default:
                //返回上一次的界面
                webView.goBack();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Double-press-to-exit applies on the home page, or when no URL is loaded yet; anywhere
        // else, back steps through the web history.
        String url = webView.getUrl();
        if (url == null || url.contains("stumain")) {
            //如果是主界面则判断是否是第一次按下返回键，如果不是第一次则判断时间间隔是否大于2秒
            long currentTime = System.currentTimeMillis();
            // Example: a first press at t=10000 shows the toast and stores 10000. A press at 11500
            // differs by 1500, so the activity finishes. A press at 13000 instead differs by 3000,
            // so it shows the toast again.
            if (currentTime - lastBackPressTime > 2000) {
                // 如果时间间隔大于2秒，则显示提示
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                // 记录按下的时间
                lastBackPressTime = currentTime;
            } else {
                // 如果时间间隔小于2秒，则退出
                finish();
            }
        } else {
            webView.goBack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // View lookups happen before the WebViewClient is set, because every callback touches
        // errorLayout, backgroundImage, statusBarImage and progressBar.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixel width used for the 50-pixel edge swipe zones.
        screenWidth = dm.widthPixels;
        // Android 4.4以上系统设置状态栏为透明
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // A translucent status bar lets the page draw under it; statusBarImage fills that
            // strip and is hidden on error pages and info pages.
            Window window = getWindow();
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        //错误界面
        errorLayout = findViewById(R.id.rel);
        // Shows either the load-failed or the no-network picture inside errorLayout.
        backgroundImage = findViewById(R.id.relimg);
        statusBarImage = findViewById(R.id.statusBar);
        userPrefs = getSharedPreferences("userinfo", MODE_PRIVATE);
        editor = userPrefs.edit();
        Intent intent = getIntent();
        // The launching intent must carry extras "urlStr" and "username"; getExtras returns null
        // when there are none, and this call would then throw.
        urlStr = intent.getExtras().getString("urlStr");
        username = intent.getExtras().getString("username");
        //构造主页面URL，将用户名拼接进去
        homeUrl = ApiUrls.buildStudentUrl(username);
        //加载进度条
        progressBar = findViewById(R.id.jindu);
        webView = findViewById(R.id.webview);
        // Every navigation decision and every error display for the portal passes through this
        // client.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                //页面加载完成
                pageFinished = true;
                // Setting pageFinished enables swipe gestures; clearing reloading makes any
                // pending watchdog thread skip its error display.
                reloading = false;
                // The status bar background is hidden on class, course and lecturer info pages, so
                // those pages draw up to the top edge. The lecturer page is checked only here, not
                // in the swipe rule.
                if (url.contains("classinfo.aspx") |
                        url.contains("curinfo.aspx") |
                        url.contains("classInfo.aspx") |
                        url.contains("curInfo.aspx") |
                        url.contains("Classinfo.aspx") |
                        url.contains("Curinfo.aspx") |
                        url.contains("ClassInfo.aspx") |
                        url.contains("CurInfo.aspx") |
                        url.contains("LecturerInfo.aspx")) {
                    //隐藏状态栏背景图片
                    statusBarImage.setVisibility(View.GONE);
                } else {
                    statusBarImage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each page start disables swipes and spawns its own watchdog thread, so several
                // quick navigations leave several threads sleeping at once.
                pageFinished = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //睡眠30s，判断页面是否仍在重新加载
                        try {
                            Thread.sleep(30000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The check runs 30 seconds after this page started. It fires only if
                        // reloading is still true, which means no page has finished since the last
                        // retry or since launch.
                        if (reloading) {
                            // The error views are touched only from the main thread, hence the hop
                            // from the sleeping worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //如果超时则根据网络情况显示不同的加载失败页面
                                    if (NetworkUtils.isNetworkAvailable(ActivityMain.this)) {
                                        backgroundImage.setImageResource(R.drawable.loadfailed);
                                    } else {
                                        backgroundImage.setImageResource(R.drawable.nonet);
                                    }
                                    webView.stopLoading();
                                    errorLayout.setVisibility(View.VISIBLE);
                                    statusBarImage.setVisibility(View.GONE);//加载失败则不显示状态栏背景图片
                                    progressBar.setVisibility(View.GONE);//加载失败进度条隐藏
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The picture depends on connectivity when the error arrives: load-failed when the
                // network is up, no-network otherwise.
                if (NetworkUtils.isNetworkAvailable(ActivityMain.this)) {
                    backgroundImage.setImageResource(R.drawable.loadfailed);
                } else {
                    backgroundImage.setImageResource(R.drawable.nonet);
                }
                webView.stopLoading();
                errorLayout.setVisibility(View.VISIBLE);
                statusBarImage.setVisibility(View.GONE);//错误页面状态栏背景不显示
                progressBar.setVisibility(View.GONE);//加载失败进度条隐藏
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matching runs on the decoded text so that percent-encoded Chinese keywords such
                // as 视频文件 can be found; a '%' that starts no escape, as in "100%", does not
                // throw. The raw url is still what gets split and forwarded.
                String uri = Uri.decode(url);
                // The keyword checks below run only when the network is up; otherwise control
                // falls through to the no-network display at the end.
                if (NetworkUtils.isNetworkAvailable(ActivityMain.this)) {
                    if (uri.contains("logout.aspx") || uri.contains("Logout.aspx")) {
                        // The one-argument URLEncoder.encode uses the platform default charset.
                        String url1 = url + "?stu_no=" + username + "&nowurl=" + URLEncoder.encode(url);
                        //重新构造新的承载url地址
                        webView.loadUrl(url1);
                        // true: the link itself must not load over url1.
                        return true;
                    } else if (uri.contains("logout1.aspx") || uri.contains("Logout1.aspx")) {
                        // The second logout link shows a confirmation dialog instead of loading;
                        // the dialog decides whether to leave for the login screen.
                        AlertView.Builder builder = new AlertView.Builder();
                        builder.setContext(view.getContext());
                        builder.setStyle(AlertView.Style.Alert);
                        builder.setTitle("温馨提示");
                        builder.setMessage("请确认是否退出登陆");
                        builder.setCancelText("取消");
                        builder.setOthers(new String[]{"确定"});
                        builder.setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(Object o, int position) {
                                // Position 0 is "确定", the only entry in the others list. Removing
                                // "name" stops the next launch from logging in automatically, and
                                // finishing this activity removes it from the back stack.
                                if (position == 0) {
                                    //清除登陆成功后自动登陆的状态
                                    editor.remove("name");
                                    editor.apply();
                                    Intent intent = new Intent();
                                    intent.setClass(ActivityMain.this, ActivityLogin.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }
                        });
                        builder.build().show();
                        return true;
                    } else if (uri.contains("GenericErrorPage")) {
                        // A server error page is never shown; the student is sent back to the home
                        // page instead.
                        webView.loadUrl(homeUrl);
                        return true;
                    }
                    // Video and Flash links are matched on the decoded text. On Wi-Fi the player
                    // opens directly; on mobile data a warning dialog asks first.
                    if (uri.contains("视频文件") | uri.contains("FLASH动画")) {
                        if (NetworkUtils.isWifiAvailable(ActivityMain.this)) {
                            //启动播放视频页面
                            String[] array = url.split("[?]");
                            // Parameters are taken by position, not by name. The query must hold
                            // at least seven &-separated pairs with '=' in pairs 0, 1, 2 and 6.
                            // For "v?a=1&b=2&c=3&d=4&e=5&f=6&g=7", caiNo is "1", clsNo "2",
                            // stuNo "3" and curId "7".
                            String[] split = array[1].split("[&]");
                            String caiNo = split[0].split("[=]")[1];
                            String clsNo = split[1].split("[=]")[1];
                            String stuNo = split[2].split("[=]")[1];
                            String curId = split[6].split("[=]")[1];
                            // Type "2" is passed with the parsed ids. The GET is fire-and-forget:
                            // its body is closed unread, failures are ignored, and the player
                            // starts without waiting for it.
                            String dataUrls = ApiUrls.buildDataTimesUrl(stuNo, clsNo, caiNo, "2", curId);
                            OkHttpClient client = new OkHttpClient();
                            Request.Builder requestBuilder = new Request.Builder();
                            requestBuilder.get();
                            requestBuilder.url(dataUrls);
                            Request request = requestBuilder.build();
                            Call call = client.newCall(request);
                            call.enqueue(new Callback() {
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    response.body().close();
                                }

                                @Override
                                public void onFailure(Call call, IOException e) {
                                }
                            });
                            Intent intent = new Intent();
                            intent.setClass(ActivityMain.this, Video_view.class);
                            intent.putExtra("urlStr", urlStr);
                            intent.putExtra("url", url);
                            // Request code 1000 makes onActivityResult reload the portal page when
                            // the player closes.
                            startActivityForResult(intent, 1000);
                        } else {
                            // Position 0 in this dialog is "继续观看", which runs the same parse,
                            // report and launch steps as the Wi-Fi branch.
                            AlertView.Builder builder = new AlertView.Builder();
                            builder.setContext(view.getContext());
                            builder.setStyle(AlertView.Style.Alert);
                            builder.setTitle("温馨提示");
                            builder.setMessage("请注意当前为非WIFI环境，浏览视频将消耗大量流量");
                            builder.setCancelText("取消");
                            builder.setOthers(new String[]{"继续观看"});
                            builder.setOnItemClickListener(new OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {
                                    if (position == 0) {
                                        //启动播放视频页面
                                        String[] array = url.split("[?]");
                                        // Parsed by position exactly as in the Wi-Fi branch, with
                                        // the same requirement of at least seven pairs.
                                        String[] split = array[1].split("[&]");
                                        String caiNo = split[0].split("[=]")[1];
                                        String clsNo = split[1].split("[=]")[1];
                                        String stuNo = split[2].split("[=]")[1];
                                        String curId = split[6].split("[=]")[1];
                                        String dataUrls = ApiUrls.buildDataTimesUrl(stuNo, clsNo, caiNo, "2", curId);
                                        OkHttpClient client = new OkHttpClient();
                                        Request.Builder requestBuilder = new Request.Builder();
                                        requestBuilder.get();
                                        requestBuilder.url(dataUrls);
                                        Request request = requestBuilder.build();
                                        Call call = client.newCall(request);
                                        call.enqueue(new Callback() {
                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                response.body().close();
                                            }

                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                            }
                                        });
                                        Intent intent = new Intent();
                                        intent.setClass(ActivityMain.this, Video_view.class);
                                        intent.putExtra("urlStr", urlStr);
                                        intent.putExtra("url", url);
                                        startActivityForResult(intent, 1000);
                                    }
                                }
                            });
                            builder.build().show();
                        }
                        // Returns true in both branches, so the web view never loads the video
                        // link itself.
                        return true;
                    }
                    //处理在线浏览课件的处理
                    if (url.contains("PPT") || url.contains("WORD") || url.contains("EXCEL") || url.contains("PDF")) {
                        // Document links are detected on the raw URL with case-sensitive "PPT",
                        // "WORD", "EXCEL" and "PDF". As with video, mobile data gets a warning
                        // dialog first.
                        if (NetworkUtils.isWifiAvailable(ActivityMain.this)) {
                            // Stored before asking for permission, because the permission callback
                            // and later the download callback read the field, not the parameter.
                            fileUrl = url;
                            //启动打开文档页面
                            requestStoragePermission(new PermissionResultListener() {
                                @Override
                                public void onResult(boolean granted) {
                                    // When permission is refused, the student gets a "下载失败"
                                    // message and nothing is fetched.
                                    if (granted) {
                                        openOrDownload(fileUrl);
                                    } else {
                                        showIconMessageHud(errorType, "下载失败");
                                    }
                                }
                            });
                        } else {
                            AlertView.Builder builder = new AlertView.Builder();
                            builder.setContext(view.getContext());
                            builder.setStyle(AlertView.Style.Alert);
                            builder.setTitle("温馨提示");
                            builder.setMessage("请注意当前为非WIFI环境，下载文件将消耗大量流量");
                            builder.setCancelText("取消");
                            builder.setOthers(new String[]{"下载文件"});
                            builder.setOnItemClickListener(new OnItemClickListener() {
                                @Override
                                public void onItemClick(Object o, int position) {
                                    if (position == 0) {
                                        // Set only after "下载文件" is chosen, so cancelling leaves
                                        // the previous document link untouched.
                                        fileUrl = url;
                                        //启动打开文档页面
                                        requestStoragePermission(new PermissionResultListener() {
                                            @Override
                                            public void onResult(boolean granted) {
                                                if (granted) {
                                                    openOrDownload(fileUrl);
                                                } else {
                                                    showIconMessageHud(errorType, "下载失败");
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                            builder.build().show();
                        }
                        return true;
                    } else if (url.contains("mytestinfo")) {//处理在线考试或练习
                        //启动新页面显示记录
                        Intent intent = new Intent();
                        // Exam and practice records open natively with type "0"; request 3000 lets
                        // the result choose between going home and reloading.
                        intent.setClass(ActivityMain.this, ActivityKaoshiLianxiJilu.class);
                        intent.putExtra("urlStr", url);
                        intent.putExtra("type", "0");
                        startActivityForResult(intent, 3000);
                        return true;
                    } else if (url.contains("myJudge.aspx")) {//自己批阅记录
                        //启动新页面显示记录
                        Intent intent = new Intent();
                        // Review records use the same screen with type "1".
                        intent.setClass(ActivityMain.this, ActivityKaoshiLianxiJilu.class);
                        intent.putExtra("urlStr", url);
                        intent.putExtra("type", "1");
                        // The portal page reloads right away, while the record screen opens on top
                        // of it.
                        startActivityForResult(intent, 3000);
                        //刷新本地页面
                        webView.reload();
                        return true;
                    } else {
                        // Every other link loads in the web view as usual.
                        return false;
                    }
                }
                //无网络时显示错误页面
                backgroundImage.setImageResource(R.drawable.nonet);
                // Without a network, the no-network error page is shown, the progress bar is
                // hidden, and touching the error page retries.
                webView.stopLoading();
                errorLayout.setVisibility(View.VISIBLE);
                statusBarImage.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                return false;
            }
        });
        // Settings are applied after the client is set and before the first loadUrl.
        WebSettings settings = webView.getSettings();
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setNeedInitialFocus(true); // 当webview调用requestFocus时为webview设置节点
        settings.setDefaultTextEncodingName("utf-8"); // 设置字符编码
        // Together with LOAD_NO_CACHE, every page is fetched from the network on each visit.
        settings.setAppCacheEnabled(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不加载缓存
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Overridden below: the later setUseWideViewPort(true) is the value that takes effect.
        settings.setUseWideViewPort(false);// 默认页面宽度
        settings.setLoadWithOverviewMode(true);

        // 是否保存表单数据
        settings.setSaveFormData(false);
        // 关闭地理定位
        settings.setGeolocationEnabled(false);
        // 开启DOM storage API 功能
        settings.setDomStorageEnabled(true);
        // 允许JS自动打开窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setDisplayZoomControls(false);
        // JavaScript must be on, because the portal's alert and confirm calls are routed to
        // JsDialogChromeClient.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        // Drives the progress bar and turns JavaScript dialogs into AlertView dialogs.
        webView.setWebChromeClient(new JsDialogChromeClient(this));
        //启动页面的时候加载进度条
        progressBar.setVisibility(View.VISIBLE);
        // Shows a sliver of progress before the first page reports any.
        progressBar.setProgress(2);
        // When online, the home page is loaded. When offline, the no-network page shows at once
        // and touching it retries.
        if (NetworkUtils.isNetworkAvailable(this)) {
            timeoutRunnable = new Runnable() {
                public void run() {
                    //超时，显示错误界面
                    backgroundImage.setImageResource(R.drawable.loadfailed);
                    //跳转到主页面
                    webView.loadUrl(homeUrl);
                    errorLayout.setVisibility(View.VISIBLE);
                    webView.stopLoading();
                    //移除任务队列
                    handler.removeCallbacks(timeoutRunnable);
                }
            };
            //延迟30秒后执行Runnable中的任务
            handler.postDelayed(timeoutRunnable, 30000L);
            //加载链接地址
            webView.loadUrl(homeUrl);
            handler.removeCallbacks(timeoutRunnable);
            Thread.interrupted();
        } else {
            // onPageStarted never runs on this path, so no watchdog thread is started.
            backgroundImage.setImageResource(R.drawable.nonet);
            errorLayout.setVisibility(View.VISIBLE);
            webView.stopLoading();
        }
    }

    /**
     * 启动PDF/Office 查看器
     */
    public final void launchDocumentViewer() {
        // Both viewers receive urlStr and the document link, and use request code 1000 so the
        // portal page reloads on return.
        Intent intent = new Intent();
        // The viewer is chosen by "PDF" anywhere in the link; every other document type goes to
        // OfficeRead.
        if (fileUrl.contains("PDF")) {
            intent.setClass(ActivityMain.this, PDF_view.class);
        } else {
            intent.setClass(ActivityMain.this, OfficeRead.class);
        }
        intent.putExtra("urlStr", urlStr);
        intent.putExtra("url", fileUrl);
        startActivityForResult(intent, 1000);
    }

    /**
     * Opens a document from local storage when present, otherwise downloads it once and then opens
     * it.
     */
    public final void openOrDownload(String url) {
        // The "noFileToDownload" result means there is nothing to fetch for this link, so a
        // "文件不存在" message is shown instead.
        if (PdfDownloader.getInstance().resolveFileName(url).equals("noFileToDownload")) {
            showIconMessageHud(errorType, "文件不存在");
        } else {
            // The local path is the download directory joined by plain concatenation with the name
            // resolved from the URL, so the same link always maps to the same file.
            File file = new File(DensityUtils.getDownloadDir(this) + PdfDownloader.getInstance().resolveFileName(url));
            // A file already on disk opens at once, without any network access.
            if (file.exists()) {
                launchDocumentViewer();
            } else if (!isActive) {
                // isActive marks a download in progress. A second tap while the file is still
                // missing and isActive is true does nothing, so only one download runs at a time.
                isActive = true;
                PdfDownloader.getInstance().download(ActivityMain.this, url, new PdfDownloader.DownloadCallback() {
                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onComplete() {
                        // Cleared before the viewer starts, so later taps on another missing
                        // document can start a new download.
                        isActive = false;
                        // The viewer reads fileUrl, so a different document tapped during the
                        // download is the one that opens.
                        launchDocumentViewer();
                    }

                    @Override
                    public void onError() {
                        // Cleared too, so the student can try again later.
                        isActive = false;
                        // 异常处理
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The message is shown through runOnUiThread, because this
                                // callback may arrive off the main thread.
                                showIconMessageHud(errorType, "下载失败，请稍后再试");
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Static nested class that holds the activity explicitly, to update its progress bar and error
     * views.
     */
    static class JsDialogChromeClient extends WebChromeClient {
        /**
         * The progress and error views updated from onProgressChanged belong to this activity.
         */
        private final ActivityMain activity;

        public JsDialogChromeClient(ActivityMain activity) {
            this.activity = activity;
        }

        @Override
        public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
            // Returning true tells the web view the dialog is handled, so the page waits until
            // jsResult is confirmed. The dialog is posted 500 ms later on a Handler bound to the
            // calling thread's Looper.
            new Handler().postDelayed(new JsAlertRunnable(this, webView, message, jsResult), 500);
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView webView, String url, String message, JsResult jsResult) {
            // Same deferral as onJsAlert. JsConfirmClickListener later confirms or cancels the
            // JsResult according to the button tapped.
            new Handler().postDelayed(new JsConfirmRunnable(this, webView, message, jsResult), 500);
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // 有网络时更新进度条
            if (NetworkUtils.isNetworkAvailable(activity)) {
                // At 100 the bar hides; any lower value shows it at that percentage, for example
                // 35 shows a bar about a third full.
                if (newProgress == 100) {
                    //当加载值到100%的时候 进度条自动消失
                    activity.progressBar.setVisibility(View.GONE);
                } else {
                    activity.progressBar.setVisibility(View.VISIBLE);
                    activity.progressBar.setProgress(newProgress);
                }
            } else {
                // Connectivity is rechecked on every progress step, so losing the network mid-load
                // switches to the no-network page.
                activity.backgroundImage.setImageResource(R.drawable.nonet);
                activity.webView.stopLoading();
                activity.errorLayout.setVisibility(View.VISIBLE);
                activity.statusBarImage.setVisibility(View.GONE);//错误页面状态栏背景不显示
                activity.progressBar.setVisibility(View.GONE);//加载失败进度条隐藏
            }
        }
    }

    /**
     * Builds the alert dialog for one JavaScript alert call and keeps the JsResult for the click
     * listener.
     */
    static class JsAlertRunnable implements Runnable {
        private final WebView view;
        private final String message;
        private final JsResult jsResult;

        JsAlertRunnable(JsDialogChromeClient client, WebView view, String message, JsResult jsResult) {
            this.view = view;
            this.message = message;
            this.jsResult = jsResult;
        }

        @Override
        public void run() {
            // A single "确定" button stands as the cancel text, so the dialog has one button.
            AlertView.Builder builder = new AlertView.Builder();
            builder.setContext(view.getContext());
            builder.setStyle(AlertView.Style.Alert);
            builder.setTitle("温馨提示");
            builder.setMessage(message);
            builder.setCancelText("确定");
            // The listener reaches back into this runnable for jsResult.
            builder.setOnItemClickListener(new JsAlertClickListener(this));
            builder.build().show();
        }
    }

    /**
     * Completes a JavaScript alert when its dialog button is tapped.
     */
    static class JsAlertClickListener implements OnItemClickListener {
        private final JsAlertRunnable runnable;

        public JsAlertClickListener(JsAlertRunnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void onItemClick(Object o, int position) {
            // Any position confirms, since an alert has only one answer.
            runnable.jsResult.confirm();
        }
    }

    /**
     * Builds a two-button dialog for one JavaScript confirm call, with "取消" as the cancel text and
     * "确定" as the only other button.
     */
    static class JsConfirmRunnable implements Runnable {
        private final WebView view;
        private final String message;
        private final JsResult jsResult;

        JsConfirmRunnable(JsDialogChromeClient client, WebView view, String message, JsResult jsResult) {
            this.view = view;
            this.message = message;
            this.jsResult = jsResult;
        }

        @Override
        public void run() {
            // The dialog uses the web view's context, so it appears over the activity showing the
            // page.
            AlertView.Builder builder = new AlertView.Builder();
            builder.setContext(view.getContext());
            builder.setStyle(AlertView.Style.Alert);
            builder.setTitle("温馨提示");
            builder.setMessage(message);
            builder.setCancelText("取消");
            builder.setOthers(new String[]{"确定"});
            // The listener decides confirm or cancel from the tapped position.
            builder.setOnItemClickListener(new JsConfirmClickListener(this));
            builder.build().show();
        }
    }

    /**
     * Maps the tapped button of a confirm dialog onto the page's JsResult.
     */
    static class JsConfirmClickListener implements OnItemClickListener {
        private final JsConfirmRunnable runnable;

        public JsConfirmClickListener(JsConfirmRunnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void onItemClick(Object o, int position) {
            // Position 0 is "确定", the first and only entry in the others list, and confirms; any
            // other position cancels, so the page's confirm call returns false.
            if (position == 0) {
                runnable.jsResult.confirm();
            } else {
                runnable.jsResult.cancel();
            }
        }
    }
}
