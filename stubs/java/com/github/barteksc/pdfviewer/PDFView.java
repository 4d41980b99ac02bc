/*
 * Stand-in for the PDF viewer library (a renderer: the original artifact is not served, and the
 * native PDF library under the served fork does not load on the JVM). It renders nothing: it
 * checks that the file is a PDF, counts its pages and shows the file's name and page count. A
 * file that is missing or not a PDF goes to the ErrorListener.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pdf.listener.ErrorListener;

public class PDFView extends View {
    public File file;
    public int pageCount;
    public int defaultPage;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setTextSize(40);
    }

    // Starts the configuration of a document from a file.
    public Configurator ᵎ(File file) {
        return new Configurator(file);
    }

    public final void load(File source, int page) throws IOException {
        String text = new String(Files.readAllBytes(source.toPath()), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("not a PDF: " + source);
        }
        Matcher pages = Pattern.compile("/Type\\s*/Page[^s]").matcher(text);
        int count = 0;
        while (pages.find()) {
            count++;
        }
        file = source;
        pageCount = count;
        defaultPage = page;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (file != null) {
            canvas.drawText(file.getName() + " (" + pageCount + ")", 40, 80, paint);
        }
    }

    // The configurator: default page, swipe and zoom options, the error listener, and ʿ() loads.
    public class Configurator {
        public final File source;
        public int page;
        public boolean swipe, doubleTap, annotations, antialiasing;
        public ErrorListener errorListener;
        public String password;
        public Object scrollHandle;

        public Configurator(File source) {
            this.source = source;
        }

        public Configurator ʻ(int page) {
            this.page = page;
            return this;
        }

        public Configurator ʾ(boolean swipe) {
            this.swipe = swipe;
            return this;
        }

        public Configurator ˊ(boolean doubleTap) {
            this.doubleTap = doubleTap;
            return this;
        }

        public Configurator ʽ(boolean annotations) {
            this.annotations = annotations;
            return this;
        }

        public Configurator ˆ(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public Configurator ʼ(boolean antialiasing) {
            this.antialiasing = antialiasing;
            return this;
        }

        public Configurator ˈ(String password) {
            this.password = password;
            return this;
        }

        public Configurator ˉ(Object scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        public void ʿ() {
            try {
                load(source, page);
            } catch (IOException e) {
                if (errorListener != null) {
                    errorListener.onError(e);
                }
            }
        }
    }
}
