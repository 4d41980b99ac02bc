package com.valnevan.mac.pxxttest6.Pages.Exam;

import android.os.Bundle;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.valnevan.mac.pxxttest6.widget.base.BaseActivity;

/**
 * The exam and practice records (type "0") or the judged records (type "1") of the home page. A
 * link back to the home page closes it with 3001, on which ActivityMain loads the home page.
 */
public class ActivityKaoshiLianxiJilu extends BaseActivity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("1".equals(getIntent().getStringExtra("type")) ? "批阅记录" : "考试练习记录");
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("stumain")) {
                    setResult(3001);
                    finish();
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("urlStr"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }
}
