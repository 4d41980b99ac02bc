/*
 * Shows a cached PDF courseware file full screen and reports study time to the server at a fixed
 * interval while it is open. onCreate parses the launching URL's query string into student, class,
 * courseware and interval fields, builds the cached file name, then calls loadPdf. loadPdf either
 * starts study-time polling at once (interval 0) or shows a notice whose confirmation starts both
 * polling and recurring reminder dialogs. Polling and reminders run as self-posting runnables on
 * two Handlers, which onDestroy clears; a reminder is re-queued each time the student confirms the
 * ReminderDialog.
 */
package com.valnevan.mac.pxxttest6.Pages.courseware;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import app.course.base.common.widget.dialog.ReminderDialog;

import app.net.ApiUrls;
import app.net.DensityUtils;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.github.barteksc.pdfviewer.PDFView;
import com.valnevan.huoerxinhe.R;
import com.valnevan.mac.pxxttest6.widget.base.BaseActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import pdf.listener.ErrorListener;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

public class PDF_view extends BaseActivity {
    public PDFView pdfView;

    public Handler handler=new Handler();
    public Handler alertHandler=new Handler();

    public int intervalMinutes;
    /**
     * Stays 0 until scheduleAlert computes it, and the dialog listener reuses it to re-queue
     * reminders.
     */
    public int intervalMillis;
    public String baseUrl;
    public String caiNo;
    public String clsNo;
    public String stuNo;
    public String flag;
    public String filePath;
    public String curId;
    public String fileName;
    public String fileSuffix;
    public  String cacheDir;
    public Runnable runnable;
    public Runnable alertRunnable;
    public ReminderDialog dialog;
    @Override
    public void onBackPressed() {
        // Back always returns result code 1001 with an empty intent, so the calling activity can
        // tell this screen was closed.
        Intent intent=new Intent();
        setResult(1001,intent);
        finish();
    }


    public int fullScreenFlag=WindowManager.LayoutParams.FLAG_FULLSCREEN;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(fullScreenFlag,fullScreenFlag);
        setContentView(R.layout.activity_pdf);
        dialog=new ReminderDialog(this);
        dialog.setOnVisibilityListener(new ReminderDialog.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean confirmed) {
                // Each time the student confirms the dialog, the next reminder is queued one
                // interval later, so reminders keep recurring while the activity lives.
                if(confirmed)
                {
                    alertHandler.postDelayed(alertRunnable,intervalMillis);
                }
            }
        });

        Intent intent =getIntent();
        baseUrl=intent.getExtras().getString("urlStr");
        String urlStrOld= intent.getExtras().getString("url");
        // Everything after the first '?' is the query; a URL without '?' makes urlStrs[1] throw.
        String[] urlStrs= urlStrOld.split("[?]");
        // 查询参数按固定位置解析
        String[] params= urlStrs[1].split("[&]");
        // Values are read by position, not by key, so at least ten parameters must arrive in this
        // fixed order, and only the text between the first and second '=' is kept; an empty value
        // such as "cls_no=" splits to a one-element array and throws
        // ArrayIndexOutOfBoundsException.
        flag=params[9].split("[=]")[1];
        if(flag.equals("1")) {
            caiNo=params[0].split("[=]")[1];
            clsNo=params[1].split("[=]")[1];
            stuNo=params[2].split("[=]")[1];
            filePath=params[3].split("[=]")[1];
            String zipFlag=params[4].split("[=]")[1];
            // Must be integer text or parseInt throws and onCreate fails; 0 means no interval
            // notice and no reminders.
            intervalMinutes=Integer.parseInt(params[5].split("[=]")[1]);
            curId=params[6].split("[=]")[1];
            fileSuffix=params[7].split("[=]")[1];
            String name=params[8].split("[=]")[1];

        }else{
            caiNo=params[0].split("[=]")[1];
            clsNo=params[1].split("[=]")[1];
            stuNo=params[2].split("[=]")[1];
            filePath=params[3].split("[=]")[1];
            String zipFlag=params[4].split("[=]")[1];
            intervalMinutes=Integer.parseInt(params[5].split("[=]")[1]);
            curId=params[6].split("[=]")[1];
            fileSuffix=params[7].split("[=]")[1];
            String name=params[8].split("[=]")[1];

        }

        // Reads stuNo, clsNo, caiNo and curId, so it has to run after the parsing above.
        requestDataTimes();


        // The same check request built by hand from baseUrl; its response body is read and
        // dropped, and failures are ignored.
        String urlStr_dataTimes=baseUrl+"SWEBMB/ajax/ChkCaiDataTimes_PG.aspx?stu_no="+
                stuNo+"&cls_no="+clsNo+
                "&cai_no="+caiNo+"&type=2&cur_id="+curId;
        final OkHttpClient client=new OkHttpClient();
        Request.Builder builder=new Request.Builder();
        builder.get();
        builder.url(urlStr_dataTimes);
        Call call=client.newCall( builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.body().string();
            }
            @Override
            public void onFailure(Call call, IOException e) {

            }
        });

        // 本地缓存文件名 = 原文件名 + 后缀 + 扩展名
        String filePathDecoder= URLDecoder.decode(filePath);
        // The last path segment is the original file name; for "/files/Lesson.pdf" with suffix
        // "_v2" the cached name becomes "Lesson_v2.pdf".
        String filePathSub1[]=filePathDecoder.split("[/]");
        String fileNameOld=filePathSub1[filePathSub1.length-1];
        String fileNames[]=fileNameOld.split("[.]");
        // Only the first two dot-separated parts are used: "a.b.pdf" with suffix "_v2" gives
        // "a_v2.b", and a name with no dot throws ArrayIndexOutOfBoundsException.
        fileName=fileNames[0]+fileSuffix+"."+fileNames[1];

        cacheDir= DensityUtils.getDownloadDir(this);
        pdfView=findViewById(R.id.pdfView);
        // Runs last because it needs cacheDir, fileName and pdfView to be set.
        loadPdf();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing both runnables stops the self-rescheduling loops, which would otherwise keep
        // posting after the activity is destroyed.
        handler.removeCallbacks(runnable);
        alertHandler.removeCallbacks(alertRunnable);
    }

    public final void requestDataTimes() {
        String urlStr_dataTimes= ApiUrls.buildDataTimesUrl(
                stuNo,
                clsNo,
                caiNo,
                "2",
                curId
        );
        final OkHttpClient client=new OkHttpClient();
        Request.Builder builder=new Request.Builder();
        builder.get();
        builder.url(urlStr_dataTimes);
        Call call=client.newCall( builder.build());
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.body().string();
            }
            @Override
            public void onFailure(Call call, IOException e) {

            }
        });
    }


    public final void loadPdf() {
        // The PDF must already be in the download directory; this activity only opens it.
        File file = new File(cacheDir+"/"+fileName);
        if(intervalMinutes==0)
        {
            // With interval 0 no notice is shown, polling starts immediately and scheduleAlert is
            // never called, so no reminders appear.
            startPolling();
        }
        else {
            AlertView.Builder builder=new AlertView.Builder();
            builder.setContext(this);
            builder.setStyle(AlertView.Style.Alert);
            builder.setTitle("温馨提示");
            builder.setMessage("欢迎进入学习课堂,当前课件时间间隔设置为" +
                    intervalMinutes + "，系统将" +
                    intervalMinutes + "分钟自动记录一次学习时间！");
            builder.setCancelText("确定");
            builder.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    // Polling and reminders begin only after the notice is dismissed; until then
                    // no study time is reported.
                    startPolling();
                    scheduleAlert();
                }

            });
            builder.build().show();
        }
        // 配置并加载本地 PDF，打开失败时删除缓存文件并退出
        PDFView.Configurator pdfFileBuilder= pdfView.ᵎ(file);
        pdfFileBuilder.ʻ( 0);
        pdfFileBuilder.ʾ(true);
        pdfFileBuilder.ˊ(false);
        pdfFileBuilder.ʽ(true);
        pdfFileBuilder.ˆ(new ErrorListener() {
                    @Override
                    public void onError(Throwable e) {
                        // The cached file is deleted before the activity closes, so the same file
                        // is not reopened from the cache on the next visit.
                        file.delete();
                        finish();
                        Toast.makeText(PDF_view.this,"文件打开失败，请重试",Toast.LENGTH_SHORT).show();
                    }
                });
        pdfFileBuilder.ʼ(false);
        pdfFileBuilder.ˈ(null);
        pdfFileBuilder.ˉ(null);
        pdfFileBuilder.ʿ();

    }

    public final void scheduleAlert() {
        // Guards the case where no interval is set, so no reminder loop is created.
        if(intervalMinutes==0)
        {
            return;
        }
        // For 5 minutes: 5*60*1000 = 300000 ms.
        intervalMillis=intervalMinutes*60*1000;
        alertRunnable=new Runnable() {
            @Override
            public void run() {
                // Skips showing when a reminder is still open, so unanswered reminders do not
                // stack.
                if(!dialog.isShowing())
                {
                    dialog.show();
                }

            }
        };
        alertHandler.postDelayed(alertRunnable,intervalMillis);
    }


    public final void startPolling() {
        int delayMillis;
        int timeCount;
        if(intervalMinutes==0)
        {
            // With no interval, one minute is reported every 60000 ms; otherwise each report
            // counts the full interval, e.g. 5 minutes every 300000 ms.
            delayMillis=60*1000;
            timeCount=1;
        }
        else {
            delayMillis=intervalMinutes*60*1000;
            timeCount=intervalMinutes;

        }
        // Copied into effectively final locals so the anonymous Runnable can capture them.
        int delay=delayMillis;
        int count=timeCount;
        runnable = new Runnable() {
            @Override
            public void run() {
                // 按记录间隔循环上报学习时长
                handler.postDelayed(runnable, delay);
                // The runnable re-posts itself before building the request, so the next report
                // stays scheduled whatever happens to this request.
                String urlString= ApiUrls.buildDataTimesCountUrl(
                    stuNo,
                    clsNo,
                    caiNo,
                    count,
                    "0",
                    curId
            );

                final OkHttpClient client=new OkHttpClient();
                Request.Builder builder=new Request.Builder();
                builder.get();
                builder.url(urlString);
                Call call=client.newCall( builder.build());
                call.enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The response body is consumed and discarded; failed reports are not
                        // retried.
                        response.body().string();

                    }

                    @Override
                    public void onFailure(Call call, IOException e) {

                    }
                });
            }
        };

        // The first report fires after one full period, not when polling starts.
        handler.postDelayed(runnable,delayMillis);
    }



}
