/*
 * Stand-in for the document engine's two-state tool button (a document engine, not served by any
 * registry): state 1 normal, 2 checked.
 */
package com.wxiwei.office.officereader.beans;

import android.content.Context;

public class AImageCheckButton extends AImageButton {
    public short state = 1;

    public AImageCheckButton(Context context) {
        super(context);
    }

    public void setState(short state) {
        this.state = state;
        setSelected(state == 2);
    }
}
