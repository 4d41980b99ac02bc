/*
 * Login screen: a saved user name skips straight to the main screen, otherwise the user enters a
 * name and password, login sends them through DataTimesFetcher, and the JSON reply decides the
 * outcome. Only an errcode of "0" saves the name under "name" in the "userinfo" preferences and
 * opens the main screen, which makes the skip path fire on the next launch. Any other reply shakes
 * both inputs and shows the server message. The back key needs two presses within 2 seconds to
 * close the screen.
 */
package com.valnevan.mac.pxxttest6.Pages.Login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.net.ApiUrls;
import app.net.DataTimesFetcher;

import com.valnevan.huoerxinhe.R;
import com.valnevan.mac.pxxttest6.Pages.Main.ActivityMain;
import com.valnevan.mac.pxxttest6.widget.EditTextWithDel;
import com.valnevan.mac.pxxttest6.widget.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

// 登录界面活动
public class ActivityLogin extends BaseActivity {

    public EditTextWithDel nameInput; // 用户名输入框
    public EditTextWithDel passwordInput; // 密码输入框
    public Button loginButton; // 登录按钮

    public SharedPreferences prefs; // SharedPreferences对象用于存储用户信息
    public SharedPreferences.Editor editor; // SharedPreferences的编辑器对象

    public String userName;  // 用户名
    public String password; // 密码

    public String url; // URL地址

    public ScrollView scrollView; // 滚动视图对象
    public long lastBackPressTime = 0; // 上次返回键按下的时间
    /**
     * Set from the reply's errcode and errmsg in onSuccess and read later by the main-thread
     * Runnable, so each new response overwrites the previous values.
     */
    public String errorCode;
    public String errorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Successful logins write to this same private "userinfo" file, which is why the saved
        // name read here can be non-empty.
        prefs = getSharedPreferences("userinfo", MODE_PRIVATE);
        editor = prefs.edit();
        userName = prefs.getString("name", "");
        nameInput = findViewById(R.id.name);
        passwordInput = findViewById(R.id.psw);
        loginButton = findViewById(R.id.button);
        scrollView = findViewById(R.id.scroll);
        url = getString(R.string.Url);

        // A non-empty saved name means an earlier login succeeded, so the main screen gets that
        // name and the base URL from resources, and finishing this activity keeps back from
        // returning here.
        if (!userName.isEmpty()){
            Intent intent = new Intent();
            intent.setClass(ActivityLogin.this, ActivityMain.class);
            intent.putExtra("username",userName );
            intent.putExtra("urlStr",url );
            startActivity(intent);
            ActivityLogin.this.finish();
        }

        // Touching the scroll area hides the keyboard, and the boolean from
        // hideSoftInputFromWindow is returned as the touch result.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //服务一个传达Input Methods与当前的Activity之间的bridge
                //当需要输入的时候需要请求系统的imm
                return ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow
                        (ActivityLogin.this.getCurrentFocus().getWindowToken(),0);
            }
        });

        // Any editor action on the password field starts a login, whatever its actionId; returning
        // false leaves the event unconsumed for default handling.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
                login();
                return false;
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Example: with lastBackPressTime 0, a press at 10000 ms gives 10000 > 2000, so the toast
        // shows and 10000 is stored; a press at 11500 gives 1500 and finishes, while one at 12500
        // gives 2500 and restarts the cycle.
        long currentTime = System.currentTimeMillis();
        // 如果没有点击过一次返回键，或者第一次点击后已经超过2秒了
        if (currentTime - lastBackPressTime > 2000) {
            Toast.makeText(ActivityLogin.this,"再按一次退出程序",Toast.LENGTH_SHORT).show();
            lastBackPressTime = currentTime;
        } else {
            // 如果在2秒内第二次点击下滑动返回键，直接关闭当前页面
            finish();
        }
    }

    /**
     * Only the user name is checked for emptiness, so an empty password is still sent. The request
     * uses the fetcher's shared attemptCount, and the progress HUD shown here is dismissed once a
     * response arrives.
     */
    public final void login() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);//关闭软键盘
        userName = nameInput.getText().toString();
        password = passwordInput.getText().toString();

        if (userName.isEmpty()) {
            nameInput.setShakeAnimation();
            showIconMessageHud(warningType,"用户名不能为空");
            return;
        }

        showMessageHud("正在登录...");
        String requestUrl = ApiUrls.buildLoginUrl(userName, password);

        DataTimesFetcher.createInstance().fetchDataTimes(this, requestUrl, DataTimesFetcher.attemptCount, new DataTimesFetcher.DataTimesCallback() {
            @Override
            public void onSuccess(String response, int statusCode) {
                dismissProgressHud();
                // A body containing an HTML doctype is an error page rather than JSON, so it is
                // reported as a server error without parsing.
                if (response.contains("<!DOCTYPE")){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showIconMessageHud(errorType,"服务器错误，请稍后再试");
                        }
                    });
                }else {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getString throws if either key is missing, which drops to the catch
                        // below and shows the generic server error instead of a login result.
                        errorCode = jsonObject.getString("errcode");
                        errorMessage = jsonObject.getString("errmsg");
                        // Views and HUDs belong to the main thread, which this callback's thread is not.
                        Runnable showResult = new Runnable(){
                            public void run(){
                                // Only the string "0" counts as success. commit writes the name
                                // synchronously before the activity finishes, so it is stored
                                // before the next onCreate check.
                                if (errorCode.equals("0")){
                                    showIconHud(successType);
                                    editor.putString("name", userName);
                                    editor.commit();
                                    Intent intent = new Intent();
                                    intent.setClass(ActivityLogin.this, ActivityMain.class);
                                    intent.putExtra("username",userName );
                                    intent.putExtra("urlStr",url );
                                    startActivity(intent);
                                    ActivityLogin.this.finish();
                                }else {
                                    nameInput.setShakeAnimation();
                                    passwordInput.setShakeAnimation();
                                    // The server's errmsg text is shown to the user unchanged.
                                    showIconMessageHud(errorType, errorMessage);
                                }
                            }
                        };

                        runOnUiThread(showResult);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showIconMessageHud(errorType,"服务器错误，请稍后再试");
                            }
                        });
                    }

                }

            }

            @Override
            public void onError() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showIconMessageHud(errorType,"登录失败，请稍后再试");
                    }
                });
            }
        });


    }

}
