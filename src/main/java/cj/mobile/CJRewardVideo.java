/*
 * Front end for reward ads, one shared instance for the whole process. loadAd starts a
 * RewardVideoLoader with a fresh random request id. The loader's callbacks then set the loading
 * and valid flags and pass each event on to the listener field. showAd plays the ad only while
 * valid is set. The flags and the current loader are fields of the single instance, so load and
 * show calls from any caller act on the same ad.
 */
package cj.mobile;

import android.app.Activity;

import cj.mobile.listener.CJRewardListener;
import cj.mobile.reward.RewardListener;
import cj.mobile.reward.RewardVideoLoader;

import java.util.UUID;

/**
 * The shared reward video: one ad at a time, loaded through RewardVideoLoader and shown once.
 * Its events go to whichever listener is set when they happen.
 */
public class CJRewardVideo {
    public static final CJRewardVideo instance = new CJRewardVideo();

    public CJRewardListener listener;
    public Activity mainActivity;
    public RewardVideoLoader loader;
    public boolean loading;
    public boolean valid;

    public static CJRewardVideo getInstance() {
        return instance;
    }

    public void setListener(CJRewardListener listener) {
        this.listener = listener;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setMainActivity(Activity activity) {
        mainActivity = activity;
    }

    public void loadAd(String adId) {
        // Each load resets both flags, so an earlier ad that was never shown can't be shown once a
        // new load starts; valid turns true again only in onLoad.
        loading = true;
        valid = false;
        // A new loader per load; showAd always uses the one made by the latest load.
        loader = new RewardVideoLoader();
        // The random UUID is the request id given to the loader, and onReward later passes a
        // request id back to the listener.
        loader.loadAd(mainActivity, adId, UUID.randomUUID().toString(), new RewardListener() {
            @Override
            public void onLoad() {
                loading = false;
                valid = true;
                if (listener != null) {
                    listener.onLoad();
                }
            }

            @Override
            public void onShow() {
                listener.onShow();
            }

            @Override
            public void onVideoStart() {
                listener.onVideoStart();
            }

            @Override
            public void onVideoEnd() {
                listener.onVideoEnd();
            }

            @Override
            public void onReward(String requestId) {
                listener.onReward(requestId);
            }

            @Override
            public void onClose() {
                listener.onClose();
            }
        });
    }

    /**
     * Shows the loaded ad, once; does nothing when none is ready.
     */
    public void showAd(Activity activity) {
        // valid is cleared before showVideo, so a repeated call, or a call before onLoad, does
        // nothing.
        if (valid) {
            valid = false;
            loader.showVideo(activity);
        }
    }
}
