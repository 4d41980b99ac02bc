/*
 * Builds a dialog in code that cannot be cancelled: a message above one button, whose click
 * dismisses the dialog and then, if a listener is set, reports true to it.
 */
package app.course.base.common.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The study reminder. Its one button confirms it: the dialog closes and tells its listener true.
 */
public class ReminderDialog extends Dialog {
    /**
     * Null until set; the click handler checks for null, so confirming with no listener only
     * closes the dialog.
     */
    public VisibilityListener listener;

    public interface VisibilityListener {
        void onVisibilityChanged(boolean confirmed);
    }

    public ReminderDialog(Context context) {
        super(context);
        setTitle("温馨提示");
        // Back presses and outside taps do not close it, so the button's click is the dialog's own
        // way to dismiss itself.
        setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 32, 48, 32);
        TextView message = new TextView(context);
        message.setText("您已学习一段时间，请确认后继续学习。");
        Button button = new Button(context);
        button.setText("继续学习");
        button.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onVisibilityChanged(true);
            }
        });
        layout.addView(message);
        layout.addView(button);
        setContentView(layout);
    }

    public void setOnVisibilityListener(VisibilityListener listener) {
        this.listener = listener;
    }
}
