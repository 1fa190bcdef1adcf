/*
 * Bridges CJNativeExpress into the GroMore mediation layer as a custom native loader. load
 * requests an express ad sized from the slot's accepted image size and the network slot id. Each
 * CJ callback is relayed either to the single LYNativeAd field or to the loader's success and
 * failure callbacks. The same nativeAd object is reused across loads, so a second load overwrites
 * the view and price set by the first.
 */
package cj.mobile.help.gromore;

import android.content.Context;
import android.view.View;

import cj.mobile.CJNativeExpress;
import cj.mobile.listener.CJNativeExpressListener;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.mediation.bridge.custom.native_ad.MediationCustomNativeLoader;
import com.bytedance.sdk.openadsdk.mediation.custom.MediationCustomServiceConfig;
import com.hina.analytics.autotrack.aop.ViewClickHookAop;

import java.util.ArrayList;
import java.util.List;

public class LYNativeExpressLoader extends MediationCustomNativeLoader {
    public CJNativeExpress nativeExpress = new CJNativeExpress();
    public LYNativeAd nativeAd = new LYNativeAd();

    @Override
    public void load(Context context, AdSlot adSlot, MediationCustomServiceConfig mediationCustomServiceConfig) {
        int expressWidth = adSlot.getImgAcceptedWidth();
        int expressHeight = adSlot.getImgAcceptedHeight();
        String placementId = mediationCustomServiceConfig.getADNNetworkSlotId();
        nativeExpress.loadAd(context, expressWidth, expressHeight, placementId, new CJNativeExpressListener() {
            @Override
            public void loadSuccess(View view) {
                List ads = new ArrayList<>();
                nativeAd.setExpressView(view);
                nativeAd.setExpressAd(true);
                // A price is attached only when the bidding type is non-zero; with type 0 the ad
                // is reported without one.
                if (getBiddingType() != 0) {
                    nativeAd.setBiddingPrice(nativeExpress.getEcpm());
                }
                ads.add(nativeAd);
                // The list always holds exactly one ad, the shared nativeAd.
                callLoadSuccess(ads);
            }

            @Override
            public void onShow(View view) {
                nativeAd.callAdShow();
            }

            @Override
            public void onError(String code, String msg) {
                // The reported code is always 0 and only msg is passed on.
                callLoadFail(0, msg);
            }

            @Override
            public void onClick(View view) {
                nativeAd.callAdClick();
                ViewClickHookAop.trackViewOnClick(view);
            }

            @Override
            public void onClose(View view) {
                // A close from CJ is reported as a dislike with index 0.
                nativeAd.callDislikeSelected(0, "not like");
            }
        });
    }
}
