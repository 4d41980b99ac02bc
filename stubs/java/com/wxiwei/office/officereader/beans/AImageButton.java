/*
 * Stand-in for the document engine's tool button (a document engine, not served by any registry).
 */
package com.wxiwei.office.officereader.beans;

import android.content.Context;
import android.widget.ImageButton;

public class AImageButton extends ImageButton {
    public AImageButton(Context context) {
        super(context);
    }

    public void dispose() {
        setOnClickListener(null);
    }
}
