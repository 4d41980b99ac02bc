/*
 * Stand-in for the document engine's controller (a document engine, not served by any registry).
 * It opens a document plainly: as text in the frame's text encoding, shown in a scrolling view
 * that it hands the frame through openFileFinish(), and its find searches that text. A missing
 * or empty file makes it broadcast "loadfailed".
 */
package com.wxiwei.office.system;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wxiwei.office.common.IOfficeToPicture;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class MainControl {
    public IMainFrame frame;
    public IOfficeToPicture officeToPicture;
    public ScrollView view;
    public TextView textView;
    public String text = "";
    public final SysKit sysKit = new SysKit();
    public final Find find = new Find();
    public final Reader reader = new Reader();

    public MainControl(IMainFrame frame) {
        this.frame = frame;
    }

    public void openFile(String path) {
        Activity activity = frame.getActivity();
        File file = new File(path);
        try {
            text = file.isFile() ? new String(Files.readAllBytes(file.toPath()), frame.getTXTDefaultEncode()) : "";
        } catch (IOException e) {
            sysKit.errorKit.writerLog(e);
            text = "";
        }
        if (text.isEmpty()) {
            activity.sendBroadcast(new Intent("loadfailed").setPackage(activity.getPackageName()));
            return;
        }
        textView = new TextView(activity);
        textView.setText(text);
        textView.setPadding(24, 24, 24, 24);
        view = new ScrollView(activity);
        view.addView(textView);
        frame.openFileFinish();
    }

    public View getView() {
        return view;
    }

    public SysKit getSysKit() {
        return sysKit;
    }

    public Find getFind() {
        return find;
    }

    public Reader getReader() {
        return reader;
    }

    // Engine-internal actions; the plain engine has none to run.
    public void actionEvent(int actionID, Object obj) {
    }

    // No engine state to report, such as full screen (1358954496).
    public Object getActionValue(int actionID, Object obj) {
        return null;
    }

    public Dialog getDialog(Activity activity, int id) {
        return null;
    }

    public void setOffictToPicture(IOfficeToPicture officeToPicture) {
        this.officeToPicture = officeToPicture;
    }

    public void dispose() {
        frame = null;
        officeToPicture = null;
        view = null;
        textView = null;
    }

    public class SysKit {
        public final ErrorKit errorKit = new ErrorKit();
        public final CalloutManager calloutManager = new CalloutManager();

        public ErrorKit getErrorKit() {
            return errorKit;
        }

        public CalloutManager getCalloutManager() {
            return calloutManager;
        }
    }

    public class ErrorKit {
        public void writerLog(Throwable e) {
            if (frame == null || frame.isWriteLog()) {
                e.printStackTrace();
            }
        }
    }

    // 0 off, 1 drawing, 2 highlighting.
    public static class CalloutManager {
        public int drawingMode;

        public void setDrawingMode(int mode) {
            drawingMode = mode;
        }
    }

    // Reading is done when openFile returns, so there is nothing in flight to abort.
    public static class Reader {
        public boolean aborted;

        public void abortReader() {
            aborted = true;
        }
    }

    // Finds a key in the text and marks the match.
    public class Find {
        public String key;
        public int index = -1;

        public boolean find(String key) {
            this.key = key;
            index = -1;
            return mark(text.indexOf(key));
        }

        public boolean findForward() {
            return key != null && mark(text.indexOf(key, index + 1));
        }

        public boolean findBackward() {
            return key != null && index > 0 && mark(text.lastIndexOf(key, index - 1));
        }

        public final boolean mark(int found) {
            if (found < 0) {
                return false;
            }
            index = found;
            SpannableString marked = new SpannableString(text);
            marked.setSpan(new BackgroundColorSpan(Color.YELLOW), found, found + key.length(), 0);
            textView.setText(marked);
            return true;
        }
    }
}
