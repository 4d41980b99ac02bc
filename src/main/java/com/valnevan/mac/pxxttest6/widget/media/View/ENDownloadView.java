/*
 * Draws a white 270-degree arc inset by 6 px; while running, it redraws itself about every 16 ms
 * and moves the start angle 12 degrees each frame.
 */
package com.valnevan.mac.pxxttest6.widget.media.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The player's loading mark: an arc that turns while loading.
 */
public class ENDownloadView extends View {
    public boolean running;
    public float angle;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ENDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
    }

    // Starts turning.
    public void ˎ() {
        running = true;
        invalidate();
    }

    // Stops and resets.
    public void ˋ() {
        running = false;
        angle = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The 6 px inset matches the stroke width, so the stroke stays inside the view.
        canvas.drawArc(6, 6, getWidth() - 6, getHeight() - 6, angle, 270, false, paint);
        if (running) {
            // Modulo 360 keeps the angle between 0 and 348, so 348 + 12 wraps to 0; a full turn
            // takes 30 frames.
            angle = (angle + 12) % 360;
            postInvalidateDelayed(16);
        }
    }
}
