/*
 * Wraps CJSplash as a custom splash adapter for the WindMill SDK. loadAd works out a size from the
 * container or the screen and starts the CJ load. Load, show, click and close events are forwarded
 * to the splash callbacks, while showAd and destroyAd pass straight through to CJSplash. isReady
 * relies on CJSplash's own validity check.
 */
package cj.mobile.help.tobid;

import android.app.Activity;
import android.view.ViewGroup;

import cj.mobile.CJSplash;
import cj.mobile.listener.CJSplashListener;
import cj.mobile.util.DensityUtil;
import cj.mobile.util.PrivacyConfig;

import com.windmill.sdk.base.WMAdapterError;
import com.windmill.sdk.custom.WMCustomSplashAdapter;
import com.windmill.sdk.models.BidPrice;

import java.util.Map;

public class LYSplashAdapter extends WMCustomSplashAdapter {

    public CJSplash splash = new CJSplash();

    @Override
    public boolean isReady() {
        return splash.isValid();
    }

    @Override
    public void loadAd(Activity activity, final ViewGroup viewGroup, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        String placementId = serverExtra.get("placementId").toString();
        // Both sizes start at 0 and stay 0 when the container exists but has not been laid out, so
        // CJSplash then receives 0 by 0.
        int expressWidth = 0;
        int expressHeight = 0;
        // An exception while measuring leaves the sizes at whatever they held when it was thrown.
        try {
            if (viewGroup != null) {
                expressWidth = viewGroup.getWidth();
                expressHeight = viewGroup.getHeight();
                // Sizes are only converted when the container has been laid out
                if (expressWidth != 0 && expressHeight != 0) {
                    expressWidth = DensityUtil.px2dp(activity, expressWidth);
                    expressHeight = DensityUtil.px2dp(activity, expressHeight);
                }
            } else {
                // With no container, the PrivacyConfig screen size is used as is, without the
                // px2dp conversion applied to a container's size.
                expressWidth = PrivacyConfig.screenWidth;
                expressHeight = PrivacyConfig.screenHeight;
            }
        } catch (Exception e) {
        }
        splash.loadAd(activity, placementId, expressWidth, expressHeight, new CJSplashListener() {
            @Override
            public void onLoad() {
                // Only bidding type 1 sends a CNY price built from the splash eCPM, and it is sent
                // before the load success.
                if (getBiddingType() == 1) {
                    callLoadBiddingSuccess(new BidPrice(splash.getEcpm() + "", BidPrice.CNY));
                }
                callLoadSuccess();
            }

            @Override
            public void onShow() {
                callSplashAdShow();
            }

            @Override
            public void onError(String code, String msg) {
                // Every load error maps to code 10004 with message msg, and code is dropped.
                callLoadFail(new WMAdapterError(10004, msg));
            }

            @Override
            public void onClick() {
                callSplashAdClick();
            }

            @Override
            public void onClose() {
                callSplashAdClosed();
            }
        });
    }

    @Override
    public void showAd(Activity activity, ViewGroup viewGroup, Map<String, Object> map) {
        splash.showAd(activity, viewGroup);
    }

    @Override
    public void destroyAd() {
        splash.destroy();
    }
}
