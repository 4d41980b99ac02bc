/*
 * Stand-in for the KProgressHUD library (not served by any registry): a real dialog that shows a
 * spinner or a custom view above an optional label, over a dimmed window.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {
    public enum Style {
        SPIN_INDETERMINATE
    }

    public final Dialog dialog;
    public final LinearLayout box;
    public final TextView label;
    public View customView;
    public float dimAmount;
    public int animationSpeed = 1;

    public KProgressHUD(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(40, 40, 40, 40);
        box.setBackgroundColor(0xCC000000);
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setVisibility(View.GONE);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        // The style is ignored and show() uses a plain ProgressBar, whereas the library swaps in
        // the chosen indicator here.
        return this;
    }

    public KProgressHUD setCustomView(View view) {
        customView = view;
        return this;
    }

    // The window's dim amount, 0-1.
    public KProgressHUD י(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    // The label under the spinner.
    public KProgressHUD ـ(String text) {
        label.setText(text);
        label.setVisibility(View.VISIBLE);
        return this;
    }

    // The spinner's speed.
    public KProgressHUD ˏ(int speed) {
        // The speed is only stored, and no spinner here animates with it, unlike the library.
        animationSpeed = speed;
        return this;
    }

    public KProgressHUD show() {
        if (box.getChildCount() == 0) {
            box.addView(customView != null ? customView : new ProgressBar(dialog.getContext()));
            box.addView(label);
            dialog.setContentView(box);
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(dimAmount);
        }
        dialog.show();
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
