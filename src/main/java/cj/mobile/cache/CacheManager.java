/*
 * Keeps ad videos on disk in the app cache's cj_video folder, one file per URL, named by the hex
 * of the URL's hashCode. download fetches in a background thread into a ".part" file and renames
 * it once fully read. path checks only for the final name, so it sees only finished files.
 * getInstance returns one process-wide instance built on the application context.
 */
package cj.mobile.cache;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps downloaded ad videos in the app's cache folder.
 */
public class CacheManager {
    public static CacheManager instance;
    public final File dir;
    public final OkHttpClient client = new OkHttpClient();

    public CacheManager(Context context) {
        dir = new File(context.getCacheDir(), "cj_video");
    }

    public static synchronized CacheManager getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to an activity.
            instance = new CacheManager(context.getApplicationContext());
        }
        return instance;
    }

    public File file(String url) {
        // For example, a hashCode of 255 gives the name "ff". Different URLs with equal hashes map
        // to the same file.
        return new File(dir, Integer.toHexString(url.hashCode()));
    }

    /**
     * Where to play the video from: the cached file once it is complete, else the URL itself.
     */
    public String path(String url) {
        File file = file(url);
        return file.exists() ? file.getPath() : url;
    }

    /**
     * Starts downloading the video in the background unless it is cached; a blank URL is skipped.
     */
    public void download(final String url) {
        if (url == null || url.isEmpty() || file(url).exists()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Bytes go to a sibling ".part" file; only the rename after a full read makes the
                // cached name appear.
                File part = new File(dir, file(url).getName() + ".part");
                try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                    if (!response.isSuccessful()) {
                        return;
                    }
                    // The folder is made only after a successful response.
                    dir.mkdirs();
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    part.renameTo(file(url));
                } catch (IOException | IllegalArgumentException e) {
                    part.delete();
                }
            }
        }).start();
    }
}
