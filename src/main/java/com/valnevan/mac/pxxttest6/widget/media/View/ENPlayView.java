/*
 * Draws one of two white shapes scaled to the view's size, chosen by the playing flag; ʾ and ʽ set
 * that flag and ask for a redraw.
 */
package com.valnevan.mac.pxxttest6.widget.media.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The player's play/pause button: a triangle while paused, two bars while playing.
 */
public class ENPlayView extends View {
    public boolean playing;
    public int duration;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ENPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    // The playing state.
    public void ʾ() {
        playing = true;
        invalidate();
    }

    // The paused state.
    public void ʽ() {
        playing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (playing) {
            // The bars span 20 to 80% of the height; a 100 px view gets bars from x 25 to 42 and
            // from x 58 to 75.
            canvas.drawRect(w * 0.25f, h * 0.2f, w * 0.42f, h * 0.8f, paint);
            canvas.drawRect(w * 0.58f, h * 0.2f, w * 0.75f, h * 0.8f, paint);
        } else {
            Path path = new Path();
            path.moveTo(w * 0.3f, h * 0.2f);
            path.lineTo(w * 0.8f, h * 0.5f);
            // The points (30%, 20%), (80%, 50%) and (30%, 80%) make a triangle that points right;
            // the paint's default fill style fills it.
            path.lineTo(w * 0.3f, h * 0.8f);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
