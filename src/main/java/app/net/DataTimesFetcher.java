package app.net;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The one shared GET client of the screens. Each callback runs on a fresh thread that has no
 * Looper, so a caller hands views and HUDs to the main thread.
 */
public class DataTimesFetcher {
    public static int attemptCount = 3;
    public static DataTimesFetcher instance;

    public OkHttpClient client = new OkHttpClient();

    public interface DataTimesCallback {
        void onSuccess(String response, int statusCode);

        void onError();
    }

    public static synchronized DataTimesFetcher createInstance() {
        if (instance == null) {
            instance = new DataTimesFetcher();
        }
        return instance;
    }

    /**
     * Any answer of the server goes to onSuccess with its status; onError comes once all the
     * attempts have failed. A cancelled request calls neither.
     */
    public void fetchDataTimes(Context context, final String url, final int attempts, final DataTimesCallback callback) {
        client.newCall(new Request.Builder().get().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) {
                    return;
                }
                if (attempts > 1) {
                    fetchDataTimes(context, url, attempts - 1, callback);
                } else {
                    new Thread(callback::onError).start();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();
                final int code = response.code();
                new Thread(() -> callback.onSuccess(body, code)).start();
            }
        });
    }

    public void cancel() {
        client.dispatcher().cancelAll();
    }
}
