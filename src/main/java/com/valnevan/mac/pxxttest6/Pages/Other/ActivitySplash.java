/*
 * Splash screen that probes the server once through DataTimesFetcher before showing login. The
 * reply body and status code are ignored. Any success waits 1200 ms and then opens the login
 * screen, while a failure shows a network error HUD and closes the splash after the same delay
 * without opening login.
 */
package com.valnevan.mac.pxxttest6.Pages.Other;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.net.DataTimesFetcher;

import com.valnevan.huoerxinhe.R;
import com.valnevan.mac.pxxttest6.Pages.Login.ActivityLogin;
import com.valnevan.mac.pxxttest6.widget.base.BaseActivity;

public class ActivitySplash extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The probe appends a fixed query to the resource base URL; only whether the request
        // succeeds matters here.
        String checkUrl = getString(R.string.Url) + "swebmb/ajax/ChkStuLogin_PG.aspx?stu_no=000&psd=000";
        DataTimesFetcher.createInstance().fetchDataTimes(this, checkUrl,DataTimesFetcher.attemptCount, new DataTimesFetcher.DataTimesCallback() {
            @Override
            public void onSuccess(String response, int statusCode) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(ActivitySplash.this, ActivityLogin.class);
                        startActivity(intent);

                        finish();
                    }
                }, 1200);
            }

            @Override
            public void onError() {

                runOnUiThread(new Runnable() {
                    public void run() {
                        showIconMessageHud(errorType,"网络连接失败，请稍后再试");
                    }
                });
                // The delay keeps the error HUD visible before the activity closes.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 1200);
            }
        });

    }
}
