/*
 * Sends report data as a JSON POST and returns the outcome through HttpCallback without blocking
 * the caller.
 */
package cj.mobile.common;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class AdReporter {
    /**
     * One client for all posts, so its connection pool and threads are reused.
     */
    public static final OkHttpClient client = new OkHttpClient();

    /**
     * Posts the params as JSON and answers on okhttp's thread: onSuccess with the body of a 2xx
     * response, onFailure otherwise. A URL that cannot be parsed fails at once.
     */
    public static void post(Context context, String url, Map<String, Object> params, final HttpCallback callback) {
        // The map is turned into one JSON object by org.json and sent as UTF-8 JSON.
        RequestBody body = RequestBody.create(new JSONObject(params).toString(), MediaType.parse("application/json; charset=utf-8"));
        Request request;
        try {
            // A malformed URL makes the builder throw. It is wrapped in an IOException so callers
            // see one failure type, and it is reported on the calling thread, not okhttp's.
            request = new Request.Builder().url(url).post(body).build();
        } catch (IllegalArgumentException e) {
            callback.onFailure(new IOException(e.getMessage(), e));
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        callback.onSuccess(response.body().string());
                    } else {
                        callback.onFailure(new IOException("HTTP " + response.code()));
                    }
                } finally {
                    // Closing in finally frees the connection whether onSuccess runs, the status
                    // is not 2xx, or the callback throws.
                    response.close();
                }
            }
        });
    }
}
