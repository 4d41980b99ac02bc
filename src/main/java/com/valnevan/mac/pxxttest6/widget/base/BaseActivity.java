/*
 * Base activity that makes the window translucent and immersive, hides the soft keyboard when a
 * touch lands outside the focused EditText, and shows short-lived progress HUDs with icons or
 * text. All HUD methods share the single progressHud field. Each show call first dismisses and
 * replaces the current HUD, and the timed icon HUDs dismiss themselves only if they are still the
 * one in that field. onDestroy dismisses the HUD, clears the field and cancels the fetcher, so
 * subclasses that override it must call super.
 */
package com.valnevan.mac.pxxttest6.widget.base;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import app.net.DataTimesFetcher;
import app.net.DensityUtils;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.valnevan.huoerxinhe.R;

import permission.ui.builder.PermissionBuilder;

import java.util.ArrayList;
import java.util.List;

import me.weyye.hipermission.PermissionCallback;
import me.weyye.hipermission.PermissionItem;

public class BaseActivity extends AppCompatActivity {

    public KProgressHUD progressHud;
    public boolean isActive = false;
    /**
     * Type codes for the icon HUDs; any value other than successType or warningType, such as 2 or
     * 0, shows the error image.
     */
    public int successType = 1;
    public int errorType = 2;
    public int warningType = 3;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, so one tap hides the keyboard once; the event is always
        // passed on to super, so the tapped view still receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, ev)) {
                IBinder token = v.getWindowToken();
                hideSoftInput(token);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns false when nothing is focused or the focus is not an EditText. Otherwise the view's
     * window bounds are compared with strict inequalities: for a view at (100, 200) sized 300 by
     * 50, a touch at x 250, y 220 is inside, while x exactly 100 counts as outside.
     */
    public final boolean isTouchOutsideEditText(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            int left = location[0],
                    top = location[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window flags are set before super.onCreate, so they are already in place for any
        // subclass code that runs after super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (DensityUtils.hasNavigationBar(this)) {
            applyImmersiveMode();
        }

        super.onCreate(savedInstanceState);
    }

    public void applyImmersiveMode() {
        // API 12 to 18 only hide the navigation bar; 19 and up add sticky immersive mode, so the
        // bar hides again after the user swipes it in; 11 and below are left unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgressHud();
        // Clearing the field makes any pending delayed dismiss Runnable find another HUD and do
        // nothing.
        progressHud = null;

        // Cancellation goes through DataTimesFetcher.createInstance(), so it acts on whatever
        // instance that call returns, not on one held by this activity.
        DataTimesFetcher.createInstance().cancel();
    }

    /**
     * A null token, as for a detached view, does nothing; HIDE_NOT_ALWAYS leaves a keyboard the
     * user opened explicitly.
     */
    public final void hideSoftInput(IBinder token) {
        if (token != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Does nothing when no HUD exists or it is already hidden, so it can be called freely before
     * each new HUD.
     */
    public void dismissProgressHud() {
        if (progressHud != null) {
            if (progressHud.isShowing()) {
                progressHud.dismiss();
            }
        }
    }

    /**
     * The field is replaced, so a pending dismiss from an earlier HUD no longer matches and leaves
     * this one showing. The new HUD is shown at once and dismissed after 1200 ms. new Handler()
     * binds to the calling thread's looper, so this must run on a thread that has one, such as the
     * UI thread.
     */
    public void showIconHud(int type) {
        dismissProgressHud();
        progressHud = null;
        ImageView imageView = new ImageView(this);

        //1:成功
        //2:失败
        //3:警告
        if (type == successType) {
            imageView.setBackgroundResource(R.drawable.progresshudsuccess);
        } else {
            if (type == warningType) {
                imageView.setBackgroundResource(R.drawable.progresshudwaring);
            } else {
                imageView.setBackgroundResource(R.drawable.progresshuderror);
            }
        }

        KProgressHUD hud = KProgressHUD.create(BaseActivity.this);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.setCustomView(imageView);
        hud.י(0.5f);
        progressHud = hud;
        progressHud.show();

        // Only this HUD is dismissed: a newer one shown within 1200 ms stays.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (progressHud == hud) {
                    if (progressHud.isShowing() == true) {
                        progressHud.dismiss();
                    }
                }
            }
        }, 1200);
    }

    /**
     * Works like showIconHud, but passes str to the HUD only when it is non-null and non-empty, so
     * null or "" gives an icon alone; the self-dismiss runs after 1000 ms instead of 1200.
     */
    public void showIconMessageHud(int type, String str) {
        dismissProgressHud();
        progressHud = null;
        ImageView imageView = new ImageView(this);

        //1:成功
        //2:失败
        //3:警告
        if (type == successType) {
            imageView.setBackgroundResource(R.drawable.progresshudsuccess);
        } else {
            if (type == warningType) {
                imageView.setBackgroundResource(R.drawable.progresshudwaring);
            } else {
                imageView.setBackgroundResource(R.drawable.progresshuderror);
            }
        }

        KProgressHUD hud = KProgressHUD.create(BaseActivity.this);
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.setCustomView(imageView);
        hud.י(0.5f);
        progressHud = hud;

        if (str != null && !str.equals("")) {
            progressHud.ـ(str);
        }

        progressHud.show();

        // The check against hud stops this timer from closing a HUD shown later.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (progressHud == hud) {
                    if (progressHud.isShowing() == true) {
                        progressHud.dismiss();
                    }
                }
            }
        }, 1000);
    }

    /**
     * Callback for requestStoragePermission: true from onFinish and onGuarantee, false from
     * onClose and onDeny.
     */
    public interface PermissionResultListener {

        void onResult(boolean isGrant);
    }

    /**
     * Builds a one-item request for WRITE_EXTERNAL_STORAGE with a title, message and animation
     * style, and maps the builder's four callbacks to listener, which is called without a null
     * check.
     */
    public void requestStoragePermission(PermissionResultListener listener) {
        List<PermissionItem> permissions = new ArrayList<>();
        permissions.add(new PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE, "存储空间", R.drawable.permission_ic_storage));

        PermissionBuilder builder = PermissionBuilder.create(this);
        builder.setTitle("需要权限");
        builder.setPermissionItems(permissions);
        builder.setMessage("需要读写存储空间的权限");
        builder.setAnimationStyle(R.style.PermissionAnimScale);
        builder.setCallback(new PermissionCallback() {

            @Override
            public void onClose() {
                listener.onResult(false);
            }

            @Override
            public void onFinish() {
                listener.onResult(true);
            }

            @Override
            public void onDeny(String permission, int position) {
                listener.onResult(false);
            }

            @Override
            public void onGuarantee(String permission, int position) {
                listener.onResult(true);
            }
        });
    }

    /**
     * Unlike the icon HUDs, no timer is posted, so this HUD stays until another show call,
     * dismissProgressHud or onDestroy.
     */
    public void showMessageHud(String str) {
        dismissProgressHud();
        progressHud = null;
        KProgressHUD hud = KProgressHUD.create(BaseActivity.this);
        progressHud = hud;
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.ـ(str);
        hud.ˏ(2);
        hud.י(0.5f);
        progressHud.show();
    }
}
