/*
 * MediaController that keeps an optional support ActionBar shown or hidden together with itself,
 * and hides a list of extra views whenever it hides. setSupportActionBar syncs the bar to the
 * current state at once; later show and hide calls keep it in step.
 */
package com.valnevan.mac.pxxttest6.widget.media;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MediaController;

import app.player.core.common.media.control.MediaControlView;

import java.util.ArrayList;

public class AndroidMediaController extends MediaController implements MediaControlView {
    public ActionBar actionBar;
    public ArrayList<View> extraViews = new ArrayList<>();

    public AndroidMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AndroidMediaController(Context context) {
        super(context);
        init(context);
    }

    /**
     * Called from both constructors; it is empty, so the constructors add nothing to
     * MediaController's own setup.
     */
    public final void init(Context context) {
    }

    public void setSupportActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
        if (isShowing()) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    @Override
    public void show() {
        super.show();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    @Override
    public void hide() {
        super.hide();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Each extra view is set to GONE and the list is then emptied, so callers must add views
        // again after every hide.
        for (View view : this.extraViews) {
            view.setVisibility(View.GONE);
        }
        extraViews.clear();
    }
}
