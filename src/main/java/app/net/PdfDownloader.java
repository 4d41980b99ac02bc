/*
 * Turns a home-page link into a local file name and a server path, streams the response into a
 * ".part" file, and renames that file to the final name. It then posts a notification and calls
 * onComplete; any failure while saving deletes the part file and calls onError. The link's query
 * values are read by their position, not by their key.
 */
package app.net;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.valnevan.huoerxinhe.R;
import com.valnevan.mac.pxxttest6.Pages.Other.DownLoadCompleteClickReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a courseware document of a home-page link into DensityUtils.getDownloadDir and posts
 * a notification whose tap opens it (DownLoadCompleteClickReceiver).
 */
public class PdfDownloader {
    public static PdfDownloader instance;

    public OkHttpClient client = new OkHttpClient();

    public interface DownloadCallback {
        void onProgress(int progress);

        void onComplete();

        void onError();
    }

    public static synchronized PdfDownloader getInstance() {
        if (instance == null) {
            instance = new PdfDownloader();
        }
        return instance;
    }

    /**
     * The local name of a link's file: the last segment of query value 3 (the file path,
     * URL-decoded) with value 7 (the suffix) before its extension, e.g. "~/f/a.pdf" and "_3" give
     * "a_3.pdf"; "noFileToDownload" when the link names no file.
     */
    public String resolveFileName(String url) {
        String[] parts = url.split("[?]");
        // Without a "?" there are no query values, so value 3 is empty and the name falls to
        // "noFileToDownload".
        String[] params = parts.length > 1 ? parts[1].split("[&]") : new String[0];
        String path = value(params, 3);
        String[] segments = URLDecoder.decode(path).split("[/]");
        // names[0] and names[1] are the parts before and after the first dot; a last segment with
        // no dot yields one part.
        String[] names = segments.length == 0 ? new String[0] : segments[segments.length - 1].split("[.]");
        if (names.length < 2) {
            return "noFileToDownload";
        }
        // With fewer than eight query values the suffix is empty, so "~/f/a.pdf" alone gives
        // "a.pdf".
        return names[0] + value(params, 7) + "." + names[1];
    }

    /**
     * Returns the text after the first "=" of the index-th part, up to any second "="; a missing
     * part, "k" or "k=" all give "".
     */
    public static String value(String[] params, int index) {
        if (index >= params.length) {
            return "";
        }
        String[] pair = params[index].split("[=]");
        return pair.length > 1 ? pair[1] : "";
    }

    /**
     * onProgress runs on the download's thread; onComplete and onError each on a fresh thread
     * with no Looper.
     */
    public void download(Activity activity, final String url, final DownloadCallback callback) {
        final Context context = activity.getApplicationContext();
        // The raw, undecoded value 3 is used here; dropping "~/" before joining it to R.string.Url
        // makes "~/f/a.pdf" request "<Url>f/a.pdf".
        String path = value(url.split("[?]")[1].split("[&]"), 3);
        final File file = new File(DensityUtils.getDownloadDir(context) + resolveFileName(url));
        Request request = new Request.Builder().get().url(context.getString(R.string.Url) + path.replace("~/", "")).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                new Thread(callback::onError).start();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Writing to ".part" keeps a half-written download from sitting under the final
                // name.
                File part = new File(file.getPath() + ".part");
                try (ResponseBody body = response.body()) {
                    // A non-2xx status takes the same path as an I/O failure: the part file is
                    // deleted and onError runs.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    long total = body.contentLength();
                    long done = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            // contentLength is -1 when the size is unknown, so progress is
                            // reported only for a known size; 4096 of 8192 bytes gives 50.
                            if (total > 0) {
                                callback.onProgress((int) (done * 100 / total));
                            }
                        }
                    }
                    // renameTo returns false instead of throwing, so its result becomes an
                    // IOException that shares the cleanup below.
                    if (!part.renameTo(file)) {
                        throw new IOException("cannot save " + file);
                    }
                } catch (IOException e) {
                    part.delete();
                    new Thread(callback::onError).start();
                    return;
                }
                // The notification is posted before the onComplete thread starts.
                notifyComplete(context, url, file.getName());
                new Thread(callback::onComplete).start();
            }
        });
    }

    // A tap on the notification sends DownLoadCompleteClickReceiver the link, which opens it.
    public void notifyComplete(Context context, String url, String fileName) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("download", "下载", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, DownLoadCompleteClickReceiver.class);
        intent.setAction("notification_clicked");
        intent.putExtra("download", url);
        // FLAG_IMMUTABLE is only added from API 23, where it exists; FLAG_UPDATE_CURRENT puts this
        // link into an earlier pending intent that has request code 0.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, flags);
        // Each completion uses id 1, so a newer download's notification replaces the previous one.
        manager.notify(1, new NotificationCompat.Builder(context, "download")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(fileName)
                .setContentText("下载完成")
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build());
    }
}
