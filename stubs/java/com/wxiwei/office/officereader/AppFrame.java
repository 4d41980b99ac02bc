/*
 * Stand-in for the document engine's frame layout (a document engine, not served by any
 * registry).
 */
package com.wxiwei.office.officereader;

import android.content.Context;
import android.widget.LinearLayout;

public class AppFrame extends LinearLayout {
    public AppFrame(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
