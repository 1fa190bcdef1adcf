/*
 * Requests one reward video ad, stores it as a Bean and launches the player activity on demand. A
 * reply with code 1 fills the Bean from its data object; any other code, a parse error or a
 * network failure falls back to a default creative built from defaultUrl. Either way cacheVideo
 * hands the URL to CacheManager and posts to mainHandler, which calls onLoad on the UI thread, so
 * the listener is told the ad loaded even when the request failed. showVideo only works after
 * that, because it does nothing while bean is null.
 */
package cj.mobile.reward;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cj.mobile.ad.supply.Bean;
import cj.mobile.ad.supply.reward.SupplyVideoActivity;
import cj.mobile.core.AdParser;
import cj.mobile.common.AdLogger;
import cj.mobile.common.AdReporter;
import cj.mobile.common.AdType;
import cj.mobile.common.HttpCallback;
import cj.mobile.common.PrivacyConfig;
import cj.mobile.cache.CacheManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardVideoLoader {
    public RewardListener listener;
    public String adKey;
    public String requestId;
    public String defaultUrl = "";
    public Bean bean;
    public boolean videoSound = false;

    public void setVideoSound(boolean videoSound) {
        this.videoSound = videoSound;
    }

    public void loadAd(Context context, final String adKey, final String requestId, RewardListener listener) {
        // The listener is put in a shared map keyed by requestId before the request is sent, so
        // other code can reach it by that id.
        AdParser.listeners.put(requestId, listener);
        this.requestId = requestId;
        this.adKey = adKey;
        this.listener = listener;
        String url = "";
        Map<String, Object> params = new HashMap<>();
        params.put("", requestId);
        params.put("adType", AdType.REWARD);
        params.put("appKey", PrivacyConfig.APP_KEY);
        params.put("adKey", adKey);
        params.put("timestamp", System.currentTimeMillis() / 1000);
        AdReporter.post(context, url, params, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                AdLogger.log("", response);
                try {
                    parseResponse(context, response, listener);
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadFallback(context, listener);
                }
            }

            @Override
            public void onFailure(IOException exception) {
                loadFallback(context, listener);
            }
        });
    }
    public final void parseResponse(Context context, String res, RewardListener listener) throws JSONException {
        JSONObject json = new JSONObject(res);
        int code = json.optInt("code");
        // Only code 1 carries a real ad; optInt gives 0 for a missing code, which also ends in the
        // fallback.
        if (code == 1) {
            bean = new Bean();
            JSONObject data = json.optJSONObject("data");
            bean.setAp(data.optString(""));
            bean.setD_url(data.optString("d_url"));
            bean.setDesc(data.optString("desc"));
            bean.setTitle(data.optString("title"));
            bean.setTp(data.optInt(""));
            bean.setUid(data.optString("uid"));
            bean.setUrl(data.optString("url"));
            bean.setTs(data.optInt(""));
            bean.setT_url(data.optString("t_url"));
            // The ad's own video URL is cached here; the fallback path caches defaultUrl instead.
            cacheVideo(context, bean.getUrl(), listener);
        } else {
            loadFallback(context, listener);
        }
    }

    // Builds a default creative when the request fails or returns no ad
    public void loadFallback(Context context, RewardListener listener) {
        bean = new Bean();
        bean.setAp("");
        bean.setDesc("");
        bean.setTitle("");
        bean.setTp(0);
        bean.setUid("00000");
        bean.setUrl(defaultUrl);
        bean.setTs(5);
        bean.setT_url("");
        cacheVideo(context, defaultUrl, listener);
    }
    public void cacheVideo(Context context, String url, RewardListener listener) {
        CacheManager.getInstance(context.getApplicationContext()).download(url);
        // onLoad is posted as soon as download() returns, on both the real and the fallback path.
        mainHandler.sendEmptyMessage(1);
    }
    // Reports the load result on the main thread
    public Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message reaches onLoad, because the message code is not checked.
            listener.onLoad();
        }
    };

    public void showVideo(Activity activity) {
        // Before any load has set bean, this call does nothing.
        if (bean != null) {
            Intent intent = new Intent();
            intent.setClass(activity, SupplyVideoActivity.class);
            intent.putExtra("bean", bean);
            intent.putExtra("", adKey);
            intent.putExtra("requestId", requestId);
            // Sound preference from setVideoSound; false unless it was set.
            intent.putExtra("isVideoSound", videoSound);
            activity.startActivity(intent);
        }

    }

    public void onResult(int code) {

    }
}
