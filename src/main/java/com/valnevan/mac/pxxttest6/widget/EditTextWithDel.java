/*
 * The constructor, a TextWatcher and onFocusChanged all call updateDeleteIcon, so the right
 * drawable follows focus and text. onTouchEvent reads that same drawable to decide whether a
 * release landed on the button.
 */
package com.valnevan.mac.pxxttest6.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.valnevan.huoerxinhe.R;

/**
 * An EditText with a clear button at its right end, shown while it has focus and text; a tap on
 * the button clears the text.
 */
public class EditTextWithDel extends EditText {
    public Drawable deleteIcon;

    public EditTextWithDel(Context context, AttributeSet attrs) {
        super(context, attrs);
        deleteIcon = context.getResources().getDrawable(R.drawable.edit_delete);
        // setCompoundDrawables uses the drawable's bounds, so they are set once here to its
        // intrinsic size.
        deleteIcon.setBounds(0, 0, deleteIcon.getIntrinsicWidth(), deleteIcon.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateDeleteIcon();
            }
        });
        // A field built without focus or text starts with no icon.
        updateDeleteIcon();
    }

    public final void updateDeleteIcon() {
        Drawable[] drawables = getCompoundDrawables();
        boolean show = hasFocus() && length() > 0;
        // The left, top and bottom drawables are kept; only the right slot changes.
        setCompoundDrawables(drawables[0], drawables[1], show ? deleteIcon : null, drawables[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateDeleteIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clears only on a release, only while the icon is shown, and only right of the width
        // minus the total right padding, which includes the icon; width 300 with padding 60 clears
        // for x above 240.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getTotalPaddingRight()) {
            setText("");
        }
        // The event still reaches EditText, so cursor and focus handling go on after the text is
        // cleared.
        return super.onTouchEvent(event);
    }

    // Shakes the field sideways to point at a wrong input.
    public void setShakeAnimation() {
        // CycleInterpolator(5) swings the fraction through five sine cycles over 1000 ms, so the
        // field moves between -10 and 10 px.
        TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setInterpolator(new CycleInterpolator(5));
        shake.setDuration(1000);
        startAnimation(shake);
    }
}
