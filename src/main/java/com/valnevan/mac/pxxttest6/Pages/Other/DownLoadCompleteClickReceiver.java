/*
 * Handles notification taps: every broadcast received first clears all of the app's notifications.
 * A "notification_clicked" action with a non-empty "download" extra then opens a viewer for that
 * file URL.
 */
package com.valnevan.mac.pxxttest6.Pages.Other;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnevan.huoerxinhe.R;
import com.valnevan.mac.pxxttest6.Pages.courseware.OfficeRead;
import com.valnevan.mac.pxxttest6.Pages.courseware.PDF_view;

public class DownLoadCompleteClickReceiver extends BroadcastReceiver {
    //主要是用来处理通知点击事件

    public String clickEvent = "点击事件";
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();    //将通知栏事件清除
        String action = intent.getAction();

        //当点击消息时
        if (action.equals("notification_clicked") && intent.getStringExtra("download") != null && !intent.getStringExtra("download").equals("")) {
            String urlStr = intent.getStringExtra("download"); //获取文件url
            Intent intent2 = new Intent();
            // The match is case-sensitive, so a URL containing "PDF" opens PDF_view, and anything
            // else, including a lowercase ".pdf", opens OfficeRead.
            if (urlStr.contains("PDF")){
                intent2.setClass(context, PDF_view.class);
            }else{
                intent2.setClass(context, OfficeRead.class);
            }
            // Both viewers get the base URL under "urlStr" and the file URL under "url".
            intent2.putExtra("urlStr",context.getString(R.string.Url));
            intent2.putExtra("url", urlStr);
            // A receiver's context has no task of its own to start the viewer in.
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent2);
        }


    }
}
