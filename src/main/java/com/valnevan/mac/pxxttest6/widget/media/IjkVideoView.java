/*
 * Each setVideoPath first releases any earlier player through ˑˑ, then builds a new IjkMediaPlayer
 * whose listeners all go through report to infoListener. The prepared and startRequested flags
 * carry state between calls: playback queries and seeks answer only once the player is prepared,
 * and a start asked for earlier is replayed by the prepared callback. The surface callbacks attach
 * and detach the display as the holder's surface comes and goes.
 */
package com.valnevan.mac.pxxttest6.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The video surface PlayerView drives. It plays through IjkMediaPlayer and reports its states to
 * the info listener as PlayerView reads them: 332 preparing, 333 prepared, 334 playing, 335
 * paused, 336 completed, and -10000 on an error (PlayerView's 331). A start asked for before the
 * player is prepared plays once it is.
 */
public class IjkVideoView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Null before setVideoPath and after ˑˑ; other members reach it only when prepared is true,
     * and prepared is false in both of those cases.
     */
    public IjkMediaPlayer mediaPlayer;
    public IMediaPlayer.OnInfoListener infoListener;
    public boolean prepared;
    public boolean startRequested;
    public int bufferPercentage;
    public int aspectRatio;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    public void setVideoPath(String path) {
        // ˑˑ also clears startRequested, so a start() made before setVideoPath does not carry over
        // to the new video.
        ˑˑ();
        mediaPlayer = new IjkMediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            report(333, 0);
            if (startRequested) {
                start();
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> report(336, 0));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            report(-10000, what);
            return true;
        });
        // Other info codes pass straight through, so the listener also sees the player's own
        // codes.
        mediaPlayer.setOnInfoListener((mp, what, extra) -> report(what, extra));
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> bufferPercentage = percent);
        // A holder may have no surface yet (Robolectric's has none): the display comes with surfaceCreated.
        if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
            mediaPlayer.setDisplay(getHolder());
        }
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
            // Reached only when prepareAsync did not throw; a bad path reports -10000 with extra 0
            // instead.
            report(332, 0);
        } catch (Exception e) {
            report(-10000, 0);
        }
    }

    public boolean report(int what, int extra) {
        return infoListener != null && infoListener.onInfo(mediaPlayer, what, extra);
    }

    public void start() {
        if (prepared) {
            startRequested = false;
            mediaPlayer.start();
            report(334, 0);
        } else {
            // For example, start() during preparation sets this flag; when the prepared callback
            // runs, 333 is reported, then start() runs again and reports 334.
            startRequested = true;
        }
    }

    public void pause() {
        // Clearing the request lets a pause during preparation cancel a pending start.
        startRequested = false;
        if (isPlaying()) {
            mediaPlayer.pause();
            report(335, 0);
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    public int getDuration() {
        // The player's long milliseconds are cast to int; the result is 0 while the player is
        // unprepared.
        return prepared ? (int) mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    public int getBufferPercentage() {
        return bufferPercentage;
    }

    // Stops and releases the player.
    public void ˑˑ() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        startRequested = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            // Detaching on destroy keeps the player off a surface that is gone; surfaceCreated
            // attaches the next one.
            mediaPlayer.setDisplay(null);
        }
    }
}
