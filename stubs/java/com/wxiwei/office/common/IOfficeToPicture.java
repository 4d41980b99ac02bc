/*
 * Stand-in for the document engine's page-to-picture hook (a document engine, not served by any
 * registry).
 */
package com.wxiwei.office.common;

import android.graphics.Bitmap;

public interface IOfficeToPicture {
    void callBack(Bitmap bitmap);

    byte getModeType();

    Bitmap getBitmap(int width, int height);

    boolean isZoom();

    void setModeType(byte modeType);

    void dispose();
}
