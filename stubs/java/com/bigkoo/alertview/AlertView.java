/*
 * Stand-in for the AlertView library (not served by any registry): a real dialog with a title, a
 * message, the "others" buttons and the cancel button. A tap closes it and tells the listener
 * the button's position: 0.. for the others, -1 for cancel.
 */
package com.bigkoo.alertview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertView {
    public enum Style {
        ActionSheet, Alert
    }

    public final Dialog dialog;

    public AlertView(Builder builder) {
        Context context = builder.context;
        // The content sits in a platform Dialog, so Robolectric's dialog tracking finds it,
        // whereas the library adds its own view to the activity's content view.
        dialog = new Dialog(context);
        dialog.setTitle(builder.title);
        dialog.setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 32, 48, 32);
        TextView message = new TextView(context);
        message.setText(builder.message);
        layout.addView(message);
        String[] others = builder.others == null ? new String[0] : builder.others;
        for (int i = 0; i < others.length; i++) {
            layout.addView(button(context, others[i], i, builder.listener));
        }
        if (builder.cancelText != null) {
            layout.addView(button(context, builder.cancelText, -1, builder.listener));
        }
        dialog.setContentView(layout);
        if (builder.style == Style.ActionSheet) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    public final Button button(Context context, String text, int position, OnItemClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onItemClick(this, position);
            }
        });
        return button;
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        public Context context;
        public Style style = Style.Alert;
        public String title;
        public String message;
        public String cancelText;
        public String[] others;
        public OnItemClickListener listener;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public Builder setOthers(String[] others) {
            this.others = others;
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        public AlertView build() {
            return new AlertView(this);
        }
    }
}
