/*
 * Lets JavaScript in a WebView game open a reward video and receive its events back. The page
 * calls loadRewardAdInGame or backInGame, and both hop to the UI thread. showRewardAd installs a
 * listener on CJRewardVideo, then either shows a ready ad or sets showAfterLoad and waits for, or
 * starts, a load. Every ad event is packed into a JSON object and passed to evaluateAdResult,
 * which calls loadAdResultCallbackInGame in the page.
 */
package cj.mobile.webreward;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cj.mobile.CJRewardVideo;
import cj.mobile.dialog.LoadingDialog;
import cj.mobile.listener.CJRewardListener;

import com.hina.analytics.h5.aop.WebViewHookAop;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardVideoJsBridge {

    public Activity activity;

    public LoadingDialog loadingDialog;

    /**
     * This comes from CJRewardVideo.getInstance, and each showRewardAd call replaces the listener
     * on it, so only the latest call's index reaches onReward.
     */
    public CJRewardVideo rewardVideo = CJRewardVideo.getInstance();

    /**
     * Set when a show is requested before an ad is ready; onLoad clears it and shows the ad, so
     * one request leads to at most one automatic show.
     */
    public boolean showAfterLoad;

    public WebView webView;

    public String adId;

    public RewardVideoJsBridge(Activity mainActivity, WebView webView, String adId) {
        activity = mainActivity;
        loadingDialog = new LoadingDialog(activity);
        this.webView = webView;
        this.adId = adId;
    }

    @JavascriptInterface
    public void backInGame() {
        // JavascriptInterface methods are called on a WebView background thread, so UI work is
        // posted to the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public void loadRewardAdInGame(final int index) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRewardAd(index);
            }
        });
    }

    /**
     * The loading dialog shown here is dismissed only by onShow or onError, so it stays up through
     * the whole load.
     */
    public final void showRewardAd(final Object index) {
        //显示
        loadingDialog.show();
        //监听
        rewardVideo.setListener(new CJRewardListener() {
            @Override
            public void onClick() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("eventType", "onClick");
                    jsonObject.put("adType", "rewardVideo");
                    evaluateAdResult(activity, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReward(String transId) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("eventType", "onReward");
                    jsonObject.put("adType", "rewardVideo");
                    jsonObject.put("requestId", transId);
                    // index, boxed from the int the page passed, is sent only with the reward
                    // event, together with transId as requestId.
                    jsonObject.put("index", index);
                    evaluateAdResult(activity, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // After the page is told, the reward also goes to the listener in
                // RewardListenerHolder, if one is set.
                CJRewardListener rewardListener = RewardListenerHolder.rewardListener;
                if (rewardListener != null) {
                    rewardListener.onReward(transId);
                }
            }

            @Override
            public void onClose() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("eventType", "onClose");
                    jsonObject.put("adType", "rewardVideo");
                    evaluateAdResult(activity, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoad() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("eventType", "onLoad");
                    jsonObject.put("adType", "rewardVideo");
                    evaluateAdResult(activity, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A load that follows a pending show request is shown at once; a load with no
                // request pending only reports onLoad.
                if (showAfterLoad) {
                    showAfterLoad = false;
                    rewardVideo.showAd(activity);
                }
            }

            @Override
            public void onVideoStart() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("eventType", "onVideoStart");
                    jsonObject.put("adType", "rewardVideo");
                    evaluateAdResult(activity, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onVideoEnd() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("eventType", "onVideoEnd");
                    jsonObject.put("adType", "rewardVideo");
                    evaluateAdResult(activity, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onShow() {
                loadingDialog.dismiss();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("eventType", "onShow");
                    jsonObject.put("adType", "rewardVideo");
                    evaluateAdResult(activity, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String code, String msg) {
                loadingDialog.dismiss();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("eventType", "onError");
                    jsonObject.put("adType", "rewardVideo");
                    jsonObject.put("code", code);
                    jsonObject.put("msg", msg);
                    evaluateAdResult(activity, jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        //显示
        if (rewardVideo.isValid()) {
            rewardVideo.showAd(activity);
        } else if (rewardVideo.isLoading()) {
            showAfterLoad = true;
        } else {
            showAfterLoad = true;
            rewardVideo.setMainActivity(activity);
            rewardVideo.loadAd(adId);
        }
    }

    public void evaluateAdResult(final Activity activity, final JSONObject result) {
        // WebView methods must run on the UI thread, so the load is posted there whatever thread
        // the event came from.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The JSON text becomes the JavaScript argument, for example
                // javascript:loadAdResultCallbackInGame({"eventType":"onClose","adType":"rewardVideo"}),
                // so the page must define that global function.
                String url = "javascript:loadAdResultCallbackInGame(" + result + ")";
                // The same URL is passed to WebViewHookAop before the WebView itself loads it.
                WebViewHookAop.loadUrl(webView, url);
                webView.loadUrl(url);
            }
        });
    }
}
