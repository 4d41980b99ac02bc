/*
 * Stand-in for the document engine's sheet tabs (a document engine, not served by any registry).
 */
package com.wxiwei.office.ss.sheetbar;

import android.content.Context;
import android.widget.LinearLayout;

public class SheetBar extends LinearLayout {
    public int focusSheet;

    public SheetBar(Context context) {
        super(context);
    }

    public void setFocusSheetButton(int index) {
        focusSheet = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    public int getSheetbarHeight() {
        return getHeight();
    }
}
