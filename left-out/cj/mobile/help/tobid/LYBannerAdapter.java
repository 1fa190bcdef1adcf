/*
 * Wraps CJNativeExpress as a custom banner adapter for the WindMill SDK. loadAd converts the
 * host's pixel size to dp and starts the CJ load. On success the returned view is stored in
 * bannerView, which isReady and getBannerView then expose, and show, click and close events are
 * forwarded to the matching banner callbacks. destroyAd hands cleanup to CJNativeExpress but
 * leaves bannerView set.
 */
package cj.mobile.help.tobid;

import android.app.Activity;
import android.view.View;

import cj.mobile.CJNativeExpress;
import cj.mobile.listener.CJNativeExpressListener;
import cj.mobile.util.DensityUtil;

import com.hina.analytics.autotrack.aop.ViewClickHookAop;
import com.windmill.sdk.base.WMAdapterError;
import com.windmill.sdk.custom.WMCustomBannerAdapter;
import com.windmill.sdk.models.BidPrice;

import java.util.Map;

public class LYBannerAdapter extends WMCustomBannerAdapter {

    public CJNativeExpress nativeExpress = new CJNativeExpress();
    public View bannerView;

    @Override
    public boolean isReady() {
        // This is true only after a successful load has stored a view.
        return bannerView != null;
    }

    @Override
    public View getBannerView() {
        return bannerView;
    }

    @Override
    public void loadAd(Activity activity, Map<String, Object> localExtra, Map<String, Object> serverExtra) {
        // serverExtra must hold placementId, or toString throws. localExtra must hold Integer pixel
        // sizes under ad_key_width and ad_key_height, or the cast fails.
        String placementId = serverExtra.get("placementId").toString();
        int width = (int) localExtra.get("ad_key_width");
        int height = (int) localExtra.get("ad_key_height");
        // The load is sized in dp, converted by DensityUtil.px2dp from the pixel values in
        // localExtra.
        int expressWidth = DensityUtil.px2dp(activity, width);
        int expressHeight = DensityUtil.px2dp(activity, height);
        nativeExpress.loadAd(activity, expressWidth, expressHeight, placementId, new CJNativeExpressListener() {
            @Override
            public void loadSuccess(View view) {
                bannerView = view;
                // Only bidding type 1 reports a price: the eCPM turned into a string by
                // concatenation, in CNY, sent before the plain load success.
                if (getBiddingType() == 1) {
                    callLoadBiddingSuccess(new BidPrice(nativeExpress.getEcpm() + "", BidPrice.CNY));
                }
                callLoadSuccess();
            }

            @Override
            public void onShow(View view) {
                callBannerAdShow();
            }

            @Override
            public void onError(String code, String msg) {
                // Every load error maps to code 10004 with message msg, and code is dropped.
                callLoadFail(new WMAdapterError(10004, msg));
            }

            @Override
            public void onClick(View view) {
                callBannerAdClick();
                ViewClickHookAop.trackViewOnClick(view);
            }

            @Override
            public void onClose(View view) {
                callBannerAdClosed();
            }
        });
    }

    @Override
    public void destroyAd() {
        nativeExpress.destroy();
    }
}
