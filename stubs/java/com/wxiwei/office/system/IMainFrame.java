/*
 * Stand-in for the document engine's host frame (a document engine, not served by any registry):
 * the methods its host activity overrides.
 */
package com.wxiwei.office.system;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.List;

/**
 * Declares what a host activity supplies to the document engine: its activity, bar heights, dialog
 * and zoom switches, text encoding, temporary directory, and callbacks for opened files, errors
 * and page changes.
 */
public interface IMainFrame {
    Activity getActivity();

    boolean doActionEvent(int actionID, Object obj);

    void openFileFinish();

    void updateToolsbarStatus();

    void setFindBackForwardState(boolean state);

    void updateViewImages(List<Integer> pages);

    void completeLayout();

    String getAppName();

    int getTopBarHeight();

    int getBottomBarHeight();

    boolean onEventMethod(View v, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, byte eventMethodType);

    boolean isTouchZoom();

    boolean isDrawPageNumber();

    byte getPageListViewMovingPosition();

    byte getWordDefaultView();

    boolean isChangePage();

    boolean isShowZoomingMsg();

    boolean isShowPasswordDlg();

    boolean isShowTXTEncodeDlg();

    boolean isShowProgressBar();

    String getTXTDefaultEncode();

    boolean isShowFindDlg();

    boolean isIgnoreOriginalSize();

    void setIgnoreOriginalSize(boolean ignoreOriginalSize);

    boolean isZoomAfterLayoutForWord();

    boolean isPopUpErrorDlg();

    void changeZoom();

    void changePage();

    void error(int errorCode);

    File getTemporaryDirectory();

    Object getViewBackground();

    boolean isThumbnail();

    void setThumbnail(boolean thumbnail);

    boolean isWriteLog();

    void setWriteLog(boolean writeLog);

    String getLocalString(String key);

    void fullScreen(boolean fullscreen);

    void showProgressBar(boolean visible);

    void dispose();
}
