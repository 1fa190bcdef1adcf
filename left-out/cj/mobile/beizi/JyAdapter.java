/*
 * Connects one third-party ad SDK to the program's common ad callbacks for five formats: splash,
 * interstitial, reward video, banner and native express. A caller sets options through the chained
 * setters, can start SDK initialization on a background thread, and then calls one load method.
 * Each load records its format in shared fields, starts a 2000 ms timeout on the main thread and
 * passes the request to an inner listener for that format. Whichever comes first (the timeout, an
 * SDK error or an SDK result) sets the shared finished flag, and the later arrivals return early,
 * so only the first one reaches the AdCallback. A loaded ad is stored in its field, where the show
 * methods and the bid report methods find it, and the same inner listener then receives its show,
 * click and close events.
 */
package cj.mobile.beizi;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import cj.mobile.listener.CJBannerListener;
import cj.mobile.listener.CJInterstitialListener;
import cj.mobile.listener.CJNativeExpressListener;
import cj.mobile.listener.CJRewardListener;
import cj.mobile.listener.CJSplashListener;

import cj.mobile.util.AdCallback;
import cj.mobile.util.AdLogger;
import cj.mobile.util.AdReporter;
import cj.mobile.util.AdType;

import cn.jy.ad.sdk.jyapi.AdListener;
import cn.jy.ad.sdk.jyapi.AdNative;
import cn.jy.ad.sdk.jyapi.AdSdk;
import cn.jy.ad.sdk.jyapi.JyAd;
import cn.jy.ad.sdk.jyapi.JyAdNative;
import cn.jy.ad.sdk.jyapi.JyBanner;
import cn.jy.ad.sdk.jyapi.JyInterstitial;
import cn.jy.ad.sdk.jyapi.JyNativeExpress;
import cn.jy.ad.sdk.jyapi.JyRewardVideo;
import cn.jy.ad.sdk.jyapi.JySplash;
import cn.jy.ad.sdk.model.AdCode;
import cn.jy.ad.sdk.model.AdSdkConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the state of one load at a time. Every load method overwrites listener, posId, context,
 * adType, typeName and finished, so a second load on the same instance replaces the first load's
 * state and cancels its pending timeout.
 */
public class JyAdapter {
    /**
     * Context of the latest load. The interstitial, reward and banner loads build their AdNative
     * from this field right after assigning it from the parameter.
     */
    public Context context;
    /**
     * 开屏
     */
    public JySplash splash;

    /**
     * 横幅
     */
    public JyBanner banner;
    /**
     * 插屏
     */
    public JyInterstitial interstitial;
    /**
     * 激励广告
     */
    public JyRewardVideo rewardVideo;
    /**
     * 信息流广告
     */
    public JyNativeExpress nativeExpress;
    /**
     * SDK loader that each load method creates anew from the shared ad manager. The field keeps
     * only the most recent one, and the request and its result listener are attached to it.
     */
    public JyAdNative adNative;
    /**
     * App key that InitTask reads when it builds the SDK config. It is set through setAppInfo.
     */
    public String appKey;
    public String appId;
    /**
     * Passed into the interstitial and reward requests. Splash and banner requests do not set
     * mute, and native express always asks for muted playback.
     */
    public boolean mute = false;
    /**
     * Outcome code of the latest load, which reportBidFail forwards as lossReason. It stays 1
     * until a load changes it, then becomes 2 on timeout, 3 on an empty result, 4 on an SDK error,
     * 5 when a bid is under the floor, and 6 when a bidding load gets past parsing.
     */
    public int lossReason = 1;
    /**
     * Only chooses which success event is logged (pre-suc- or suc-). The request and the callbacks
     * are the same either way.
     */
    public boolean preload;

    /**
     * When true, onAdLoaded parses the ad's price and checks it against floorPrice, and the two
     * bid report methods talk to the SDK. When false, all of these steps are skipped.
     */
    public boolean bidding;
    /**
     * Lowest integer price a bidding ad must reach. The check is strict less-than, so a price
     * equal to the floor passes.
     */
    public int floorPrice;
    /**
     * Parsed price of the latest bidding ad. setPrice writes it before the floor check, so it also
     * holds the price of an ad that was then rejected.
     */
    public int price;

    /**
     * Format of the latest load, one of the AdType constants. The bid report methods use it to
     * choose which stored ad to notify.
     */
    public int adType;
    /**
     * Format label that each load method sets. It is used as the event name or prefix in every log
     * call for that load.
     */
    public String typeName;
    /**
     * Placement id of the current load, passed to the timeout report and used alongside codeId in
     * log events.
     */
    public String posId;

    /**
     * 超时标记
     */
    public Boolean finished;
    /**
     * 监听
     */
    public AdCallback listener;

    /**
     * 声音设置
     */
    public JyAdapter setMute(boolean mute) {
        this.mute = mute;
        return this;
    }

    /**
     * 打印SDK版本
     */
    public void logVersion() {
        AdLogger.log("code-qy", "version-" + getSdkVersion());
    }

    /**
     * The floor check runs inside onAdLoaded, so the value in effect when the SDK answers is the
     * one compared, not the value at load time.
     */
    public JyAdapter setFloorPrice(int floorPrice) {
        this.floorPrice = floorPrice;
        return this;
    }

    /**
     * Called by each onAdLoaded in bidding mode. Like the other setters it returns this so calls
     * can be chained.
     */
    public JyAdapter setPrice(int price) {
        this.price = price;
        return this;
    }

    public JyAdapter setPreload(boolean preload) {
        this.preload = preload;
        return this;
    }

    /**
     * 超时
     */
    public Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper once the 2000 ms delay armed by a load method has passed. The
        // message obj carries that load's codeId.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String codeId = (String) msg.obj;
            // If a result already arrived, finished is true and the timeout does nothing.
            // Otherwise the timeout claims the load, so a late SDK callback is dropped by its own
            // finished check. finished is a Boolean that a load method sets to false before arming
            // this message.
            if (finished) {
                return;
            }
            finished = true;
            lossReason = 2;
            AdLogger.logEvent(typeName, "jy-" + codeId + "----timeOut");
            AdReporter.report("jy", codeId, posId, "timeOut");
            // The timeout reaches the caller through the same onError path as a real SDK error.
            // lossReason 2 is what tells the two apart afterwards.
            listener.onError("jy", codeId);
        }
    };

    public String getSdkVersion() {
        // The concatenation turns whatever the manager's getSdkVersion returns into a String.
        return AdSdk.getAdManager().getSdkVersion() + "";
    }

    /**
     * Set this before calling a load method. The load reads it to choose the event name, and
     * onAdLoaded reads it again to decide whether to parse and check the price.
     */
    public JyAdapter setBidding(boolean bidding) {
        this.bidding = bidding;
        return this;
    }

    /**
     * InitTask takes the key from the appKey field when its thread runs, so this should be called
     * before initAsync.
     */
    public JyAdapter setAppInfo(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
        return this;
    }

    /**
     * Returns at once. SDK initialization runs on a new plain thread, and no load method waits for
     * it or checks that it succeeded.
     */
    public void initAsync(Context context, final String codeId) {
        new Thread(new InitTask(context, codeId)).start();
    }

    /**
     * Captures the context and codeId only to log and to pass to AdSdk.init. The app key comes
     * from the enclosing adapter's field.
     */
    class InitTask implements Runnable {
        Context context;
        private String codeId;

        public InitTask(Context context, String codeId) {
            this.context = context;
            this.codeId = codeId;
        }

        @Override
        public void run() {
            // Builds a config with the stored app key and SDK debug mode turned off.
            AdSdkConfig adSdkConfig = new AdSdkConfig.Builder().setAppKey(appKey).debug(false)
                    .build();
            // On success this only logs an init-suc event tagged with the codeId. initFailed does
            // nothing, so a failed init is silent here, and a later load that gets no answer still
            // ends through its own timeout.
            AdSdk.init(context, adSdkConfig, new AdSdk.IInitListener() {
                @Override
                public void initSuccess() {
                    //初始化成功

                    AdLogger.logEvent("init-suc", "jy-" + codeId);
                }

                @Override
                public void initFailed() {
                    //初始化失败
                }
            });
        }
    }

    /**
     * width and height become the accepted image size of the splash request. The appKey and
     * context are handed on to the listener.
     */
    public void loadSplash(final Context context, String appKey, String posId, final String codeId, int width, int height, CJSplashListener splashListener, AdCallback listener) {
        this.listener = listener;
        this.posId = posId;
        this.context = context;
        adType = AdType.SPLASH;
        typeName = "splash";
        // Bidding loads log the event as typeName-load-bidding and other loads as typeName-load.
        // For example, a splash bid logs "splash-load-bidding".
        AdLogger.logEvent(bidding ? typeName + "-load-bidding" : typeName + "-load", "jy-" + codeId);
        // finished must be reset before the timeout is armed and before the request goes out.
        // Otherwise a result from this load would be dropped as if the load had already ended.
        finished = false;
        Message message = new Message();
        message.obj = codeId;
        // Clears any timeout still pending from an earlier load on this adapter, so only this
        // load's 2000 ms timer can fire.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.sendMessageDelayed(message, 2000);
        // Reports the load attempt before the request is sent. Every outcome report below uses the
        // same codeId and posId.
        AdReporter.report("jy", codeId, posId);
        adNative = AdSdk.getAdManager().createAdNative(context);
        AdCode adCode = new AdCode.Builder()
                .setCodeId(codeId)
                .setImgAcceptedSize(width, height)
                .build();

        // One SplashAdListener serves as both the load callback and, once onAdLoaded attaches it,
        // the ad's event listener.
        adNative.loadSplashAd(adCode, new SplashAdListener(codeId, posId, listener, splashListener, context, appKey));
    }

    /**
     * Keeps its own codeId, posId and listener, so events from an ad it loaded carry that load's
     * ids. typeName, finished and lossReason, however, are read from the shared adapter fields.
     */
    class SplashAdListener implements AdNative.LoadAdCallback, AdListener {
        private String codeId;
        private AdCallback listener;
        private CJSplashListener splashListener;
        Context context;
        private String appKey;
        private String posId;

        public SplashAdListener(String codeId, String posId, AdCallback listener, CJSplashListener splashListener, Context context, String appKey) {
            this.codeId = codeId;
            this.posId = posId;
            this.listener = listener;
            this.splashListener = splashListener;
            this.context = context;
            this.appKey = appKey;
        }

        /**
         * The report joins the code and message as code=message. For example, code 12 with message
         * "err" is reported as "12=err".
         */
        @Override
        public void onError(String message, int code) {
            //广告拉取异常
            if (finished) {
                return;
            }
            finished = true;
            lossReason = 4;
            AdReporter.report("jy", codeId, posId, code + "=" + message);
            AdLogger.logEvent(typeName, "jy-" + codeId + "----error");
            listener.onError("jy", codeId);
        }

        @Override
        public void onAdLoaded(List<JyAd> list, AdCode adCode) {
            //广告拉取成功
            if (finished) {
                return;
            }
            // finished is set before the empty and price checks, so a rejected result still stops
            // the timeout from sending a second onError.
            finished = true;
            // A null or empty list counts as no fill. It sets lossReason 3 and calls onError
            // without storing an ad.
            if (list == null || list.size() == 0) {
                lossReason = 3;
                AdReporter.report("jy", codeId, posId, "noAd");
                AdLogger.logEvent(typeName, "jy-" + codeId + "----none");
                listener.onError("jy", codeId);
                return;
            }
            // Only the first ad in the list is used. The cast expects the SDK to return a JySplash
            // for a splash request.
            splash = (JySplash) list.get(0);
            // The price is read from the ad's media extra map as a string and truncated toward
            // zero. For example, "15.8" gives 15, and a missing map, a missing key or an empty
            // string leaves 0.
            if (bidding) {
                int ecpm = 0;
                Map<String, Object> stringObjectMap = splash.getMediaExtraInfo();
                if (stringObjectMap != null) {
                    String price = (String) stringObjectMap.get("price");
                    if (!TextUtils.isEmpty(price)) {
                        ecpm = (int) Double.parseDouble(price);
                    }
                }
                // 6 is recorded for any bidding ad that reaches this point. The floor check below
                // overwrites it with 5 when the ad is rejected.
                lossReason = 6;
                setPrice(ecpm);
                // Example: the price "9.9" parses to 9, and with floorPrice 10 the load ends in
                // onError with lossReason 5. With floorPrice 9 the ad passes.
                if (ecpm < floorPrice) {
                    lossReason = 5;
                    AdReporter.report("jy", codeId, posId, "priceLow");
                    AdLogger.logEvent(typeName, "jy-" + codeId + "----priceLow");
                    listener.onError("jy", codeId);
                    return;
                }
                AdLogger.logEvent(typeName, "jy-" + codeId + "----" + ecpm);
            }
            AdReporter.reportSuc("jy", codeId, posId);
            if (preload) {
                AdLogger.logEvent("pre-suc-" + typeName, "jy-" + codeId);
            } else {
                AdLogger.logEvent("suc-" + typeName, "jy-" + codeId);
            }
            // The listener is attached before onLoad, so a caller who shows the ad from inside
            // onLoad already has its show and click events routed here.
            splash.setAdListener(SplashAdListener.this);
            listener.onLoad("jy", codeId);
        }

        /**
         * Reports the impression under AdType.SPLASH and then notifies the callback. Display
         * events do not check finished, which only guards the load result.
         */
        @Override
        public void onAdShow(AdCode adCode) {
            //广告展示
            AdReporter.reportpSuc(AdType.SPLASH, "jy", codeId, posId);
            AdLogger.logEvent("show-" + typeName, "jy-" + codeId);
            listener.onShow("jy", codeId);
        }

        /**
         * Click events are reported, logged and forwarded in the same order as show events, tagged
         * with this listener's codeId and posId.
         */
        @Override
        public void onAdClicked(View view, AdCode adCode) {
            //广告点击
            AdReporter.reportClick(AdType.SPLASH, "jy", codeId, posId);
            AdLogger.logEvent("click-" + typeName, "jy-" + codeId);
            listener.onClick("jy", codeId);
        }

        @Override
        public void onAdClose(AdCode adCode) {
            //广告关闭
        }

        @Override
        public void onVideoPlayComplete(AdCode adCode) {
            //视频广告播放完
        }

        @Override
        public void onVideoPlayError(int code, String message, AdCode adCode) {
            //视频广告播放错误
        }
    }

    /**
     * Does nothing until onAdLoaded has stored a splash ad. The ad is drawn into the container the
     * caller passes in.
     */
    public void showSplash(ViewGroup viewGroup) {
        if (splash != null) {
            splash.showAd(viewGroup);
        }
    }

    /**
     * Follows the same sequence as loadSplash, except that the request carries the mute flag
     * instead of an image size.
     */
    public void loadInterstitial(Context context, String appKey, final String codeId, String posId, CJInterstitialListener interstitialListener, AdCallback listener) {
        this.listener = listener;
        this.posId = posId;
        this.context = context;
        adType = AdType.INTERSTITIAL;
        typeName = "interstitial";
        AdLogger.logEvent(bidding ? typeName + "-load-bidding" : typeName + "-load", "jy-" + codeId);
        finished = false;
        Message message = new Message();
        message.obj = codeId;
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.sendMessageDelayed(message, 2000);
        AdReporter.report("jy", codeId, posId);
        // Uses the context field just assigned above, which is the same object as the parameter.
        adNative = AdSdk.getAdManager().createAdNative(this.context);
        AdCode adCode = new AdCode.Builder()
                .setCodeId(codeId)
                .setMute(mute)
                .build();

        adNative.loadInterstitialAd(adCode, new InterstitialAdListener(codeId, posId, listener, interstitialListener, appKey));
    }

    /**
     * Works like the splash listener, but also logs close events and forwards them to the
     * AdCallback.
     */
    class InterstitialAdListener implements AdNative.LoadAdCallback, AdListener {
        private String codeId;
        private AdCallback listener;
        private CJInterstitialListener interstitialListener;
        private String posId;
        private String appKey;

        public InterstitialAdListener(String codeId, String posId, AdCallback listener, CJInterstitialListener interstitialListener, String appKey) {
            this.codeId = codeId;
            this.posId = posId;
            this.listener = listener;
            this.interstitialListener = interstitialListener;
            this.appKey = appKey;
        }

        /**
         * Same early return as the splash onError: only the first of timeout, error or result
         * changes lossReason and calls onError.
         */
        @Override
        public void onError(String message, int code) {
            //广告拉取异常
            if (finished) {
                return;
            }
            finished = true;
            lossReason = 4;
            AdReporter.report("jy", codeId, posId, code + "=" + message);
            AdLogger.logEvent(typeName, "jy-" + codeId + "----error");
            listener.onError("jy", codeId);
        }

        @Override
        public void onAdLoaded(List<JyAd> list, AdCode adCode) {
            //广告拉取成功
            if (finished) {
                return;
            }
            finished = true;
            if (list == null || list.size() == 0) {
                lossReason = 3;
                AdReporter.report("jy", codeId, posId, "noAd");
                AdLogger.logEvent(typeName, "jy-" + codeId + "----none");
                listener.onError("jy", codeId);
                return;
            }
            // Keeps only the first ad of the list, cast to the interstitial type, before the
            // optional price check.
            interstitial = (JyInterstitial) list.get(0);
            if (bidding) {
                int ecpm = 0;
                Map<String, Object> stringObjectMap = interstitial.getMediaExtraInfo();
                if (stringObjectMap != null) {
                    String price = (String) stringObjectMap.get("price");
                    if (!TextUtils.isEmpty(price)) {
                        // Same parsing as the splash path. A price string that Double.parseDouble
                        // cannot read would throw out of this callback.
                        ecpm = (int) Double.parseDouble(price);
                    }
                }
                lossReason = 6;
                setPrice(ecpm);
                if (ecpm < floorPrice) {
                    lossReason = 5;
                    AdReporter.report("jy", codeId, posId, "priceLow");
                    AdLogger.logEvent(typeName, "jy-" + codeId + "----priceLow");
                    listener.onError("jy", codeId);
                    return;
                }
                AdLogger.logEvent(typeName, "jy-" + codeId + "----" + ecpm);
            }
            AdReporter.reportSuc("jy", codeId, posId);

            if (preload) {
                AdLogger.logEvent("pre-suc-" + typeName, "jy-" + codeId);
            } else {
                AdLogger.logEvent("suc-" + typeName, "jy-" + codeId);
            }
            // Attached only on success, so the interstitial's later show, click and close events
            // reach this listener with the same codeId.
            interstitial.setAdListener(InterstitialAdListener.this);
            listener.onLoad("jy", codeId);
        }

        @Override
        public void onAdShow(AdCode adCode) {
            //广告展示
            AdReporter.reportpSuc(AdType.INTERSTITIAL, "jy", codeId, posId);
            AdLogger.logEvent("show-" + typeName, "jy-" + codeId);
            listener.onShow("jy", codeId);
        }

        @Override
        public void onAdClicked(View view, AdCode adCode) {
            //广告点击
            AdReporter.reportClick(AdType.INTERSTITIAL, "jy", codeId, posId);
            AdLogger.logEvent("click-" + typeName, "jy-" + codeId);
            listener.onClick("jy", codeId);
        }

        /**
         * Close is logged and forwarded, but the stored interstitial is kept. destroyInterstitial
         * is what releases it.
         */
        @Override
        public void onAdClose(AdCode adCode) {
            //广告关闭
            AdLogger.logEvent("close-" + typeName, "jy-" + codeId);
            listener.onClose("jy", codeId);
        }

        @Override
        public void onVideoPlayComplete(AdCode adCode) {
            //视频广告播放完
        }

        @Override
        public void onVideoPlayError(int code, String message, AdCode adCode) {
            //视频广告播放错误
        }
    }

    /**
     * Needs an Activity rather than a container. Nothing happens if no interstitial has been
     * stored.
     */
    public void showInterstitial(Activity activity) {
        if (interstitial != null) {
            interstitial.showAd(activity);
        }
    }

    /**
     * Calls the SDK's destroy on the stored ad but leaves the field set. The next successful
     * interstitial load replaces it.
     */
    public void destroyInterstitial() {
        if (interstitial != null) {
            interstitial.destroy();
        }
    }

    /**
     * Logs under the literal reward-load names, which match typeName + "-load" because typeName is
     * "reward".
     */
    public void loadRewardVideo(final Context context, String appKey, final String codeId, String posId, CJRewardListener rewardListener, AdCallback listener) {
        this.listener = listener;
        this.posId = posId;
        this.context = context;
        adType = AdType.REWARD_VIDEO;
        typeName = "reward";
        AdLogger.logEvent(bidding ? "reward-load-bidding" : "reward-load", "jy-" + codeId);
        finished = false;
        Message message = new Message();
        message.obj = codeId;
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.sendMessageDelayed(message, 2000);
        AdReporter.report("jy", codeId, posId);
        adNative = AdSdk.getAdManager().createAdNative(this.context);
        AdCode adCode = new AdCode.Builder()
                .setCodeId(codeId)
                .setMute(mute)
                .build();
        adNative.loadRewardVideoAd(adCode, new RewardAdListener(codeId, posId, listener, context, appKey, rewardListener));
    }

    /**
     * Besides load, show, click and close, this listener also turns video playback results into
     * reward calls.
     */
    class RewardAdListener implements AdNative.LoadAdCallback, AdListener {
        private String codeId;
        private AdCallback listener;
        private CJRewardListener rewardListener;
        Context context;
        private String appKey;
        private String posId;

        public RewardAdListener(String codeId, String posId, AdCallback listener, Context context, String appKey, CJRewardListener rewardListener) {
            this.codeId = codeId;
            this.posId = posId;
            this.listener = listener;
            this.rewardListener = rewardListener;
            this.context = context;
            this.appKey = appKey;
        }

        @Override
        public void onError(String message, int code) {
            //广告拉取异常
            if (finished) {
                return;
            }
            finished = true;
            lossReason = 4;
            AdReporter.report("jy", codeId, posId, code + "=" + message);
            AdLogger.logEvent(typeName, "jy-" + codeId + "----error");
            listener.onError("jy", codeId);
        }

        @Override
        public void onAdLoaded(List<JyAd> list, AdCode adCode) {
            //广告拉取成功
            if (finished) {
                return;
            }
            finished = true;
            if (list == null || list.size() == 0) {
                lossReason = 3;
                AdReporter.report("jy", codeId, posId, "noAd");
                AdLogger.logEvent(typeName, "jy-" + codeId + "----none");
                listener.onError("jy", codeId);
                return;
            }
            // The first ad of the list becomes rewardVideo, which showRewardVideo and the bid
            // report methods use.
            rewardVideo = (JyRewardVideo) list.get(0);
            if (bidding) {
                int ecpm = 0;
                Map<String, Object> stringObjectMap = rewardVideo.getMediaExtraInfo();
                if (stringObjectMap != null) {
                    String price = (String) stringObjectMap.get("price");
                    if (!TextUtils.isEmpty(price)) {
                        ecpm = (int) Double.parseDouble(price);
                    }
                }
                lossReason = 6;
                setPrice(ecpm);
                if (ecpm < floorPrice) {
                    lossReason = 5;
                    AdReporter.report("jy", codeId, posId, "priceLow");
                    AdLogger.logEvent(typeName, "jy-" + codeId + "----priceLow");
                    listener.onError("jy", codeId);
                    return;
                }
                AdLogger.logEvent(typeName, "jy-" + codeId + "----" + ecpm);
            }
            AdReporter.reportSuc("jy", codeId, posId);

            if (preload) {
                AdLogger.logEvent("pre-suc-" + typeName, "jy-" + codeId);
            } else {
                AdLogger.logEvent("suc-" + typeName, "jy-" + codeId);
            }
            // Attaching this listener is what connects later playback completion and errors to the
            // reward listener below.
            rewardVideo.setAdListener(RewardAdListener.this);
            listener.onLoad("jy", codeId);
        }

        @Override
        public void onAdShow(AdCode adCode) {
            //广告展示
            AdReporter.reportpSuc(AdType.REWARD_VIDEO, "jy", codeId, posId);
            AdLogger.logEvent("show-" + typeName, "jy-" + codeId);
            listener.onShow("jy", codeId);
        }

        @Override
        public void onAdClicked(View view, AdCode adCode) {
            //广告点击
            AdReporter.reportClick(AdType.REWARD_VIDEO, "jy", codeId, posId);
            AdLogger.logEvent("click-" + typeName, "jy-" + codeId);
            listener.onClick("jy", codeId);
        }

        @Override
        public void onAdClose(AdCode adCode) {
            //广告关闭
            AdLogger.logEvent("close-" + typeName, "jy-" + codeId);
            listener.onClose("jy", codeId);
        }

        /**
         * The reward is granted only on completed playback: the AdCallback first hears onVideoEnd,
         * and then the reward listener gets onReward.
         */
        @Override
        public void onVideoPlayComplete(AdCode adCode) {
            //视频广告播放完
            // 发放奖励
            AdLogger.logEvent("video-" + typeName, "jy-" + codeId);
            listener.onVideoEnd("jy", codeId);
            rewardListener.onReward("jy", codeId);
        }

        /**
         * A playback error goes only to the reward listener. The AdCallback is not told, and
         * finished and lossReason stay as they are.
         */
        @Override
        public void onVideoPlayError(int code, String message, AdCode adCode) {
            //视频广告播放错误
            rewardListener.onVideoFail("jy", codeId);
        }
    }

    /**
     * Shows the stored reward video in the given Activity, or does nothing if none has loaded.
     */
    public void showRewardVideo(Activity activity) {
        if (rewardVideo != null) {
            rewardVideo.showAd(activity);
        }
    }

    /**
     * The banner request carries only the code id. The load attempt is reported after the AdNative
     * has been created, but before the request is sent.
     */
    public void loadBanner(final Context context, String appKey, String posId, final String codeId, int width, int height, CJBannerListener bannerListener, AdCallback listener) {
        this.listener = listener;
        this.posId = posId;
        this.context = context;
        adType = AdType.BANNER;
        typeName = "banner";
        AdLogger.logEvent(bidding ? typeName + "-load-bidding" : typeName + "-load", "jy-" + codeId);
        finished = false;
        Message message = new Message();
        message.obj = codeId;
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.sendMessageDelayed(message, 2000);
        adNative = AdSdk.getAdManager().createAdNative(this.context);
        AdCode adCode = new AdCode.Builder()
                .setCodeId(codeId)
                .build();

        AdReporter.report("jy", codeId, posId);
        adNative.loadBannerAd(adCode, new BannerAdListener(codeId, posId, listener, bannerListener, context, appKey));
    }

    /**
     * Close events go to the AdCallback first and then to the banner listener.
     */
    class BannerAdListener implements AdNative.LoadAdCallback, AdListener {
        private String codeId;
        private AdCallback listener;
        private CJBannerListener bannerListener;
        Context context;
        private String appKey;
        private String posId;

        public BannerAdListener(String codeId, String posId, AdCallback listener, CJBannerListener bannerListener, Context context, String appKey) {
            this.codeId = codeId;
            this.posId = posId;
            this.listener = listener;
            this.bannerListener = bannerListener;
            this.context = context;
            this.appKey = appKey;
        }

        @Override
        public void onError(String message, int code) {
            //广告拉取异常
            if (finished) {
                return;
            }
            finished = true;
            lossReason = 4;
            AdReporter.report("jy", codeId, posId, code + "=" + message);
            AdLogger.logEvent(typeName, "jy-" + codeId + "----error");
            listener.onError("jy", codeId);
        }

        @Override
        public void onAdLoaded(List<JyAd> list, AdCode adCode) {
            //广告拉取成功
            if (finished) {
                return;
            }
            finished = true;
            // Logs before reporting, the reverse order of the other formats. The outcome and
            // lossReason 3 are the same.
            if (list == null || list.size() == 0) {
                lossReason = 3;
                AdLogger.logEvent(typeName, "jy-" + codeId + "----none");
                AdReporter.report("jy", codeId, posId, "noAd");
                listener.onError("jy", codeId);
                return;
            }
            // The first ad becomes the stored banner, whose view showBanner later places in a
            // container.
            banner = (JyBanner) list.get(0);
            if (bidding) {
                int ecpm = 0;
                Map<String, Object> stringObjectMap = banner.getMediaExtraInfo();
                if (stringObjectMap != null) {
                    String price = (String) stringObjectMap.get("price");
                    if (!TextUtils.isEmpty(price)) {
                        ecpm = (int) Double.parseDouble(price);
                    }
                }
                lossReason = 6;
                setPrice(ecpm);
                if (ecpm < floorPrice) {
                    lossReason = 5;
                    AdLogger.logEvent(typeName, "jy-" + codeId + "----priceLow");
                    AdReporter.report("jy", codeId, posId, "priceLow");
                    listener.onError("jy", codeId);
                    return;
                }
                AdLogger.logEvent(typeName, "jy-" + codeId + "----" + ecpm);
            }
            AdReporter.reportSuc("jy", codeId, posId);
            if (preload) {
                AdLogger.logEvent("pre-suc-" + typeName, "jy-" + codeId);
            } else {
                AdLogger.logEvent("suc-" + typeName, "jy-" + codeId);
            }
            // The banner's show, click and close events arrive here only after this registration.
            banner.setAdListener(BannerAdListener.this);
            listener.onLoad("jy", codeId);
        }

        @Override
        public void onAdShow(AdCode adCode) {
            //广告展示
            AdReporter.reportpSuc(AdType.BANNER, "jy", codeId, posId);
            AdLogger.logEvent("show-" + typeName, "jy-" + codeId);
            listener.onShow("jy", codeId);
        }

        @Override
        public void onAdClicked(View view, AdCode adCode) {
            //广告点击
            AdReporter.reportClick(AdType.BANNER, "jy", codeId, posId);
            AdLogger.logEvent("click-" + typeName, "jy-" + codeId);
            listener.onClick("jy", codeId);
        }

        @Override
        public void onAdClose(AdCode adCode) {
            //广告关闭
            AdLogger.logEvent("close-" + typeName, "jy-" + codeId);
            listener.onClose("jy", codeId);
            bannerListener.onClose();
        }

        @Override
        public void onVideoPlayComplete(AdCode adCode) {
            //视频广告播放完
        }

        @Override
        public void onVideoPlayError(int code, String message, AdCode adCode) {
            //视频广告播放错误
        }
    }

    /**
     * removeAllViews empties the container first, so repeated calls leave only the current banner
     * view in it.
     */
    public void showBanner(ViewGroup mBannerContainer) {
        if (banner != null) {
            mBannerContainer.removeAllViews();
            mBannerContainer.addView(banner.getAdView());
        }
    }

    /**
     * Always asks for muted playback and ignores the mute field. width and height are not put into
     * the request.
     */
    public void loadNativeExpress(final Context context, String appKey, String posId, final String codeId, int width, int height, CJNativeExpressListener nativeExpressListener, AdCallback listener) {
        this.listener = listener;
        this.posId = posId;
        this.context = context;
        adType = AdType.NATIVE_EXPRESS;
        typeName = "nativeExpress";
        AdLogger.logEvent(bidding ? typeName + "-load-bidding" : typeName + "-load", "jy-" + codeId);
        finished = false;
        Message message = new Message();
        message.obj = codeId;
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.sendMessageDelayed(message, 2000);
        // Built from the context parameter; the field holds the same object after the assignment
        // above.
        adNative = AdSdk.getAdManager().createAdNative(context);
        AdCode adCode = new AdCode.Builder()
                .setCodeId(codeId)
                .setMute(true)
                .build();

        AdReporter.report("jy", codeId, posId);
        adNative.loadNativeExpressAd(adCode, new NativeExpressAdListener(codeId, posId, listener, context, appKey, nativeExpressListener));
    }

    /**
     * Reads nativeExpress directly, so it needs a successful native express load first. Until then
     * the field is null.
     */
    public View getAdView() {
        return nativeExpress.getAdView();
    }

    /**
     * Same guards and price check as the other listeners. Close events also reach the native
     * express listener.
     */
    class NativeExpressAdListener implements AdNative.LoadAdCallback, AdListener {
        private String codeId;
        private AdCallback listener;
        Context context;
        private CJNativeExpressListener nativeExpressListener;
        private String appKey;
        private String posId;

        public NativeExpressAdListener(String codeId, String posId, AdCallback listener, Context context, String appKey, CJNativeExpressListener nativeExpressListener) {
            this.codeId = codeId;
            this.posId = posId;
            this.listener = listener;
            this.context = context;
            this.appKey = appKey;
            this.nativeExpressListener = nativeExpressListener;
        }

        @Override
        public void onError(String message, int code) {
            //广告拉取异常
            if (finished) {
                return;
            }
            finished = true;
            lossReason = 4;
            AdReporter.report("jy", codeId, posId, code + "=" + message);
            AdLogger.logEvent(typeName, "jy-" + codeId + "----error");
            listener.onError("jy", codeId);
        }

        @Override
        public void onAdLoaded(List<JyAd> list, AdCode adCode) {
            //广告拉取成功
            if (finished) {
                return;
            }
            finished = true;
            if (list == null || list.size() == 0) {
                lossReason = 3;
                AdReporter.report("jy", codeId, posId, "noAd");
                AdLogger.logEvent(typeName, "jy-" + codeId + "----none");
                listener.onError("jy", codeId);
                return;
            }
            // The first ad becomes nativeExpress, which getAdView reads its view from.
            nativeExpress = (JyNativeExpress) list.get(0);
            if (bidding) {
                int ecpm = 0;
                Map<String, Object> stringObjectMap = nativeExpress.getMediaExtraInfo();
                if (stringObjectMap != null) {
                    String price = (String) stringObjectMap.get("price");
                    if (!TextUtils.isEmpty(price)) {
                        ecpm = (int) Double.parseDouble(price);
                    }
                }
                lossReason = 6;
                setPrice(ecpm);
                if (ecpm < floorPrice) {
                    lossReason = 5;
                    AdLogger.logEvent(typeName, "jy-" + codeId + "----priceLow");
                    AdReporter.report("jy", codeId, posId, "priceLow");
                    listener.onError("jy", codeId);
                    return;
                }
                AdLogger.logEvent(typeName, "jy-" + codeId + "----" + ecpm);
            }
            AdReporter.reportSuc("jy", codeId, posId);
            if (preload) {
                AdLogger.logEvent("pre-suc-" + typeName, "jy-" + codeId);
            } else {
                AdLogger.logEvent("suc-" + typeName, "jy-" + codeId);
            }
            nativeExpress.setAdListener(NativeExpressAdListener.this);
            listener.onLoad("jy", codeId);
        }

        @Override
        public void onAdShow(AdCode adCode) {
            //广告展示
            AdReporter.reportpSuc(AdType.NATIVE_EXPRESS, "jy", codeId, posId);
            AdLogger.logEvent("show-" + typeName, "jy-" + codeId);
            listener.onShow("jy", codeId);
        }

        @Override
        public void onAdClicked(View view, AdCode adCode) {
            //广告点击
            AdReporter.reportClick(AdType.NATIVE_EXPRESS, "jy", codeId, posId);
            AdLogger.logEvent("click-" + typeName, "jy-" + codeId);
            listener.onClick("jy", codeId);
        }

        @Override
        public void onAdClose(AdCode adCode) {
            //广告关闭
            AdLogger.logEvent("close-" + typeName, "jy-" + codeId);
            listener.onClose("jy", codeId);
            // Called after the AdCallback's onClose, so the shared callback hears about the close
            // first.
            nativeExpressListener.onClose();
        }

        @Override
        public void onVideoPlayComplete(AdCode adCode) {
            //视频广告播放完
        }

        @Override
        public void onVideoPlayError(int code, String message, AdCode adCode) {
            //视频广告播放错误
        }
    }

    /**
     * Acts only in bidding mode. It puts ecpm into a map under lossPrice and passes the map to
     * reportBiddingSuccess on the ad stored for the current adType, skipping the call if that ad
     * is null.
     */
    public void reportBidLoss(int ecpm) {
        if (bidding) {
            Map<String, Object> map = new HashMap<>();
            map.put("lossPrice", ecpm);
            // adType comes from the latest load, so only that format's stored ad is notified, even
            // if ads of other formats are still held.
            if (adType == AdType.SPLASH) {
                if (splash != null) {
                    splash.reportBiddingSuccess(map);
                }
            } else if (adType == AdType.INTERSTITIAL) {
                if (interstitial != null) {
                    interstitial.reportBiddingSuccess(map);
                }
            } else if (adType == AdType.REWARD_VIDEO) {
                if (rewardVideo != null) {
                    rewardVideo.reportBiddingSuccess(map);
                }
            } else if (adType == AdType.NATIVE_EXPRESS) {
                if (nativeExpress != null) {
                    nativeExpress.reportBiddingSuccess(map);
                }
            } else if (adType == AdType.BANNER) {
                if (banner != null) {
                    banner.reportBiddingSuccess(map);
                }
            }
        }
    }

    /**
     * Acts only in bidding mode. It sends reportBiddingFail a map holding the winning price, the
     * lossReason left by the latest load and a numeric id for the winning network.
     */
    public void reportBidFail(int ecpm, String adnId) {
        if (bidding) {
            int id = 0;
            Map<String, Object> map = new HashMap<>();
            map.put("winPrice", ecpm);
            map.put("lossReason", lossReason);
            // Each known adnId string maps to a fixed number: csj 3, gdt 2, ks 4, bd 5 and sig 11.
            // Any other string keeps 0, and a null adnId would throw at equals.
            if (adnId.equals("csj")) {
                id = 3;
            } else if (adnId.equals("gdt")) {
                id = 2;
            } else if (adnId.equals("ks")) {
                id = 4;
            } else if (adnId.equals("bd")) {
                id = 5;
            } else if (adnId.equals("sig")) {
                id = 11;
            }
            map.put("adnId", id);
            // The same adType dispatch as reportBidLoss, skipping the call when the stored ad for
            // that format is null.
            if (adType == AdType.SPLASH) {
                if (splash != null) {
                    splash.reportBiddingFail(map);
                }
            } else if (adType == AdType.INTERSTITIAL) {
                if (interstitial != null) {
                    interstitial.reportBiddingFail(map);
                }
            } else if (adType == AdType.REWARD_VIDEO) {
                if (rewardVideo != null) {
                    rewardVideo.reportBiddingFail(map);
                }
            } else if (adType == AdType.NATIVE_EXPRESS) {
                if (nativeExpress != null) {
                    nativeExpress.reportBiddingFail(map);
                }
            } else if (adType == AdType.BANNER) {
                if (banner != null) {
                    banner.reportBiddingFail(map);
                }
            }
        }
    }
}
