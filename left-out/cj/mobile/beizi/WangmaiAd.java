/*
 * Wraps one ad network SDK behind the app's own listener and callback types: it starts the SDK
 * with privacy switches taken from PrivacyConfig, then loads, shows and destroys splash,
 * interstitial, reward video, native express and banner ads. Each load resets shared fields
 * (callback, posId, minEcpm, adTypeCode, handled), posts a 2000 ms timeout on the main looper and
 * builds the SDK ad object with a listener. The first of timeout, no-ad or loaded/rendered event
 * sets handled and reports exactly once to AdCallback, applying the bidding floor check and the
 * discount on success. Exposure and click events go to AdReporter and, like close events, to the
 * caller's CJ listener. One instance holds a single set of these fields, so a new load of any type
 * replaces the previous load's callback and timeout, and sendWinNotification acts on whichever
 * type was loaded last.
 */
package cj.mobile.beizi;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import cj.mobile.listener.CJBannerListener;
import cj.mobile.listener.CJInterstitialListener;
import cj.mobile.listener.CJNativeExpressListener;
import cj.mobile.listener.CJRewardListener;
import cj.mobile.listener.CJSplashListener;

import cj.mobile.common.AdCallback;
import cj.mobile.common.AdLogger;
import cj.mobile.common.AdReporter;
import cj.mobile.common.AdType;
import cj.mobile.common.PrivacyConfig;

import com.wangmai.appsdkdex.WMAdSdk;
import com.wangmai.appsdkdex.WMCustomPrivateController;
import com.wangmai.appsdkdex.ads.WMAdBanner;
import com.wangmai.appsdkdex.ads.WMAdInterstitial;
import com.wangmai.appsdkdex.ads.WMAdNativeExpress;
import com.wangmai.appsdkdex.ads.WMAdRewardVideo;
import com.wangmai.appsdkdex.ads.WMAdSplashad;
import com.wangmai.common.Ilistener.XAdBannerListener;
import com.wangmai.common.Ilistener.XAdInterstitialListener;
import com.wangmai.common.Ilistener.XAdNativeExpressListener;
import com.wangmai.common.Ilistener.XAdRewardVideoListener;
import com.wangmai.common.Ilistener.XAdSplashListener;
import com.wangmai.common.bean.WMAdSlot;

public class WangmaiAd {
    // sdkName=wm
    public String sdkName = "wm";

    /**
     * Only the interstitial slot reads this, passing its inverse as the muted flag; other ad types
     * ignore it.
     */
    public boolean sound = true;

    /**
     * When true, each load compares the network's eCPM with minEcpm and rejects lower prices; it
     * also appends "-bidding" to the load log and enables sendWinNotification.
     */
    public boolean bidding;
    public boolean ecpmCheck;

    /**
     * Filled from setReportParams' appId and sent with every exposure and click report.
     */
    public String reportTag;
    public String reportExtra;

    /**
     * In bidding mode this is the floor price before a load and the network's price after it.
     * Otherwise it is the fixed configured price. Each successful load overwrites it with the
     * discounted price, which exposure and click reports then send; each load starts again from
     * configEcpm.
     */
    public int minEcpm;
    /**
     * The configured price that each load copies back into minEcpm, since a successful load
     * overwrites minEcpm with the discounted price.
     */
    public int configEcpm;
    /**
     * Expressed in parts per ten thousand: the kept share of the price is (10000 - discountRate) /
     * 10000, so 0 leaves the price unchanged and 500 keeps 95%.
     */
    public int discountRate;
    public String adType;
    public String posId;

    /**
     * Boxed flag reset to false at the start of each load; whichever of the timeout, no-ad or
     * success path runs first sets it, and the others then return early.
     */
    public Boolean handled;
    /**
     * The callback of the most recent load; the timeout handler reads it, so a later load
     * redirects a pending timeout's result.
     */
    public AdCallback callback;
    /**
     * Records the type of the last load so sendWinNotification knows which ad object to notify.
     */
    public int adTypeCode;
    public boolean finished;

    /**
     * Each ad field is replaced by its load method and kept afterwards for the matching show,
     * destroy and win-notification calls.
     */
    public WMAdSplashad splashAd;

    public WMAdInterstitial interstitialAd;
    public WMAdRewardVideo rewardVideoAd;
    public WMAdNativeExpress nativeExpressAd;
    /**
     * Set only when a native express render passes all checks; it is not cleared when a new load
     * starts.
     */
    public View expressView;
    public WMAdBanner bannerAd;
    /**
     * Set only on a successful banner render and added to a container by addBannerView.
     */
    public View bannerView;

    public WangmaiAd setSound(boolean sound) {
        this.sound = sound;
        return this;
    }

    public WangmaiAd setBidding(boolean bidding) {
        this.bidding = bidding;
        return this;
    }

    public WangmaiAd setNeedEcpmCheck(boolean ecpmCheck) {
        this.ecpmCheck = ecpmCheck;
        return this;
    }

    /**
     * Sets both fields because loads reset minEcpm from configEcpm; setting only minEcpm would be
     * lost on the next load.
     */
    public WangmaiAd setMinEcpmValue(int ecpm) {
        this.minEcpm = ecpm;
        this.configEcpm = ecpm;
        return this;
    }

    public WangmaiAd setDiscountRate(int discountRate) {
        this.discountRate = discountRate;
        return this;
    }

    /**
     * The appId goes to reportTag, which exposure and click reports use; the adId is kept in
     * reportExtra.
     */
    public WangmaiAd setReportParams(String appId, String adId) {
        this.reportTag = appId;
        this.reportExtra = adId;
        return this;
    }

    public String getSdkVersion() {
        return WMAdSdk.getSdkVersion();
    }

    /**
     * Logs the version string reported by the SDK under the "code-wm" tag.
     */
    public void logSdkVersion() {
        AdLogger.log("code-wm", "version-" + getSdkVersion());
    }

    // 加载超时处理：msg.obj 为代码位id
    public Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper 2000 ms after a load; the next load removes a message still
        // pending. If the ad already resolved, handled is true and this does nothing, so the
        // callback cannot fire twice.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The load methods store the adId in msg.obj, so the timeout report and callback name
            // the same id that was loaded.
            String adId = (String) msg.obj;
            if (handled)
                return;

            // Besides handled, the timeout also sets finished; the success and no-ad paths leave
            // it unchanged.
            finished = true;
            handled = true;
            AdLogger.logEvent(adType, sdkName + "-" + adId + "----timeOut");

            AdReporter.reportFail(sdkName, adId, posId, "timeOut");
            if (callback != null)
                callback.onError(sdkName, adId);
        }
    };

    /**
     * 初始化SDK
     *
     * @param context 应用的上下文对象
     * @param key     sdk的key
     * @param token   sdk的token
     */
    public void initSdk(Context context, String key, String token) {
        // Captured before the builder runs so both init callbacks can log the elapsed
        // milliseconds, for example 1500 ms at start and 1820 ms at callback logs ":320".
        long startTime = System.currentTimeMillis();

        // Personalization, location and Wi-Fi access are the inverse of the PrivacyConfig limit
        // flags, while app list access is passed straight through; these are read when the SDK
        // asks, not copied at build time.
        WMAdSdk wmAdSdk = new WMAdSdk.Builder()
                .setToken(token)
                .setkey(key)
                .enablePersonalized(!PrivacyConfig.limitPersonalizedAds)
                .enableSensor(true)
                .enableCrashIntercept(true)
                .setPrivateController(new WMCustomPrivateController() {
                    @Override
                    public boolean isCanUseLocation() {
                        return !PrivacyConfig.limitDeviceInfo;
                    }

                    @Override
                    public boolean isCanUseWifiState() {
                        return !PrivacyConfig.limitDeviceInfo;
                    }

                    @Override
                    public boolean isCanUseAppList() {
                        return PrivacyConfig.allowAppList;
                    }
                })
                .build(context);

        // The init result is only logged with version and elapsed time; no caller is notified, so
        // loads do not wait for it.
        wmAdSdk.init(new WMAdSdk.IInitCallback() {
            @Override
            public void onSuccess() {
                long endTime = System.currentTimeMillis();
                AdLogger.logEvent("init-wm", "success-version-" + getSdkVersion() + ":" + (endTime - startTime));
            }

            @Override
            public void onFail(String errCode) {
                long endTime = System.currentTimeMillis();
                AdLogger.logEvent("init-wm", "error-version-" + getSdkVersion() + ":" + (endTime - startTime));
            }
        });
    }

    /**
     * 加载开屏广告
     *
     * @param activity 上下文对象，写成activity即可的
     * @param appId    媒体id
     * @param adId     代码位id
     * @param posId    广告位id
     * @param width    广告宽度
     * @param height   广告高度
     * @param listener cj广告的listener回调
     * @param callback sdk广告的listener
     */
    public void loadSplash(final Context activity, final String appId, final String adId, final String posId,
                           int width, int height,
                           final CJSplashListener listener,
                           final AdCallback callback) {
        // Splash loading follows the shared sequence: report the load, replace callback and posId,
        // restore minEcpm from configEcpm, record the ad type, log, arm the timeout, then build
        // the ad with its listener.
        AdReporter.reportLoad(sdkName, adId, posId);
        this.callback = callback;
        this.posId = posId;
        // Undoes the discount applied by the previous successful load, so the floor is the
        // configured price again.
        minEcpm = configEcpm;
        adTypeCode = AdType.SPLASH;
        this.adType = "splash";
        String log = adType + "-load";
        if (bidding) {
            log = log + "-bidding";
        }
        AdLogger.logEvent(log, sdkName + "-" + adId);

        // handled must be false before the timeout is posted; otherwise a stale true from an
        // earlier load would make the new timeout do nothing.
        handled = false;
        Message message = new Message();
        message.obj = adId;
        // Clearing all pending messages first keeps at most one timeout alive, so an earlier
        // load's timer cannot fire against this load's callback.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.sendMessageDelayed(message, 2000);

        WMAdSlot wmAdSlot = new WMAdSlot.Builder()
                .setSlotId(adId)
                .setAdSize(width, height)
                .builder();
        splashAd = new WMAdSplashad(wmAdSlot, new XAdSplashListener() {
            @Override
            public void onAdRequest() {
                // A late onAdRequest after the timeout or after onNoAd is ignored so the callback
                // gets a single result.
                if (handled)
                    return;

                handled = true;
                if (splashAd == null) {
                    AdReporter.reportFail(sdkName, adId, posId, "ad=null");
                    AdLogger.logEvent(adType, sdkName + "-" + adId + "-ad=null");
                    if (callback != null) {
                        callback.onError(sdkName, adId);
                    }
                    return;
                }

                // Example: bidding on, configEcpm 1000, network price 1200 and discountRate 500;
                // 1200 is not below 1000, so minEcpm becomes 1200 and then (int)(1200 * 0.95) =
                // 1140, which is reported and passed to onSuccess. A price of 999 would fail; a
                // price equal to the floor passes.
                if (bidding) {
                    if (splashAd.getECPM() < minEcpm) {
                        AdReporter.reportFail(sdkName, adId, posId, "bidding-eCpm<后台设定");
                        AdLogger.logEvent(adType, sdkName + "-" + adId + "-" + splashAd.getECPM() + "-bidding-eCpm<后台设定");
                        if (callback != null) {
                            callback.onError(sdkName, adId);
                        }
                        return;
                    }

                    minEcpm = splashAd.getECPM();
                }

                // 后台返回价格需减去配置的折扣率
                minEcpm = (int) (minEcpm * ((10000 - discountRate) / 10000.0));
                // The reported and returned price is the discounted one; the int cast truncates,
                // so 999 at rate 500 gives 949, not 949.05.
                AdReporter.reportEcpm(sdkName, minEcpm, discountRate, adId, posId);

                if (callback != null) {
                    callback.onSuccess(sdkName, adId, minEcpm);
                }
            }

            @Override
            public void onExposure() {
                // minEcpm here is the discounted price from the successful load, so exposure and
                // click reports carry the same value given to onSuccess.
                AdReporter.reportExposure(activity, appId, sdkName, adId, minEcpm, discountRate, reportTag, posId);
                if (listener != null) {
                    listener.onShow();
                }
            }

            @Override
            public void onClick() {
                AdReporter.reportClick(activity, appId, sdkName, adId, minEcpm, discountRate, reportTag, posId);

                if (listener != null) {
                    listener.onClick();
                }
            }

            @Override
            public void onNoAd(String reason) {
                // Ignored if the timeout or a successful request already resolved this load.
                if (handled) {
                    return;
                }
                handled = true;

                AdReporter.reportFail(sdkName, adId, posId, reason);
                AdLogger.logEvent(adType, sdkName + "-" + adId + "-" + reason);
                if (callback != null) {
                    callback.onError(sdkName, adId);
                }
            }

            @Override
            public void onAdDismissed() {
                // Splash close is forwarded to the caller's listener without going through
                // AdReporter.
                listener.onClose();
            }

            // Zoom-out events are accepted but produce no report and no listener call.
            @Override
            public void onAdZoomOut() {

            }

            @Override
            public void onAdZoomOutClick() {

            }

            @Override
            public void onAdZoomOutDismissed() {

            }
        });
    }

    /**
     * 显示开屏广告
     *
     * @param rootView 主布局的根节点容器
     */
    public void showSplash(ViewGroup rootView) {
        // Does nothing when no splash has been created; it is meant to follow a successful load.
        if (splashAd != null) {
            splashAd.show(rootView);
        }
    }


    /**
     * 销毁开屏广告
     */
    public void destroySplash() {
        // Releases the current splash object; the field keeps its reference afterwards.
        if (splashAd != null) {
            splashAd.destroy();
        }
    }


    /**
     * 加载插屏广告
     *
     * @param activity 上下文对象，写成activity即可的
     * @param appId    媒体id
     * @param adId     代码位id
     * @param posId    广告位id
     * @param listener cj广告的listener回调
     * @param callback sdk广告的listener
     */
    public void loadInterstitial(final Context activity, final String appId, final String adId, final String posId,
                                 final CJInterstitialListener listener,
                                 final AdCallback callback) {
        // Same sequence as the splash load, except that the load is reported after the shared
        // fields are set.
        this.callback = callback;
        this.posId = posId;
        minEcpm = configEcpm;
        adTypeCode = AdType.INTERSTITIAL;
        this.adType = "interstitial";
        AdReporter.reportLoad(sdkName, adId, posId);
        String log = adType + "-load";
        if (bidding) {
            log = log + "-bidding";
        }
        AdLogger.logEvent(log, sdkName + "-" + adId);

        handled = false;
        Message message = new Message();
        message.obj = adId;
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.sendMessageDelayed(message, 2000);

        // Muting is the inverse of the sound setting, so setSound(false) gives a muted
        // interstitial.
        WMAdSlot wmAdSlot = new WMAdSlot.Builder()
                .setSlotId(adId)
                .setMuted(!sound)
                .builder();
        interstitialAd = new WMAdInterstitial(wmAdSlot, new XAdInterstitialListener() {
            @Override
            public void onAdRequest() {
                // The early return keeps the interstitial result single when the timeout or onNoAd
                // came first.
                if (handled) {
                    return;
                }
                handled = true;

                if (interstitialAd == null) {
                    AdReporter.reportFail(sdkName, adId, posId, "ad=null");
                    AdLogger.logEvent(adType, sdkName + "-" + adId + "-ad=null");
                    if (callback != null) {
                        callback.onError(sdkName, adId);
                    }
                    return;
                }

                // Same floor rule as the splash: a network price below minEcpm is a failure, an
                // equal or higher one replaces minEcpm before the discount.
                if (bidding) {
                    if (interstitialAd.getECPM() < minEcpm) {
                        AdReporter.reportFail(sdkName, adId, posId, "bidding-eCpm<后台设定");
                        AdLogger.logEvent(adType, sdkName + "-" + adId + "-" + interstitialAd.getECPM() + "-bidding-eCpm<后台设定");
                        callback.onError(sdkName, adId);
                        return;
                    }

                    minEcpm = interstitialAd.getECPM();
                }
                // 后台返回价格需减去配置的折扣率
                minEcpm = (int) (minEcpm * ((10000 - discountRate) / 10000.0));
                // Reports the discounted price, which later exposure and click reports reuse.
                AdReporter.reportEcpm(sdkName, minEcpm, discountRate, adId, posId);

                if (callback != null) {
                    callback.onSuccess(sdkName, adId, minEcpm);
                }
            }

            @Override
            public void onExposure() {
                AdReporter.reportExposure(activity, appId, sdkName, adId, minEcpm, discountRate, reportTag, posId);
                if (listener != null) {
                    listener.onShow();
                }
            }

            @Override
            public void onClick() {
                AdReporter.reportClick(activity, appId, sdkName, adId, minEcpm, discountRate, reportTag, posId);
                if (listener != null) {
                    listener.onClick();
                }
            }

            @Override
            public void onNoAd(String reason) {
                if (handled) {
                    return;
                }
                handled = true;

                AdReporter.reportFail(sdkName, adId, posId, reason);
                if (callback != null) {
                    callback.onError(sdkName, adId);
                }
                // The failure log uses the literal "interstitial", the same value this load stored
                // in adType.
                AdLogger.logEvent("interstitial", sdkName + "-" + adId + "-" + reason);
            }

            @Override
            public void onAdClose() {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        // The request starts only after the listener is attached, so every result reaches this
        // load's listener.
        interstitialAd.load();
    }

    /**
     * 显示插屏广告
     *
     * @param activity 展示广告的activity
     */
    public void showInterstitial(Activity activity) {
        // Needs the interstitial to have loaded; a null field makes this a no-op.
        if (interstitialAd != null) {
            interstitialAd.show(activity);
        }
    }

    /**
     * 销毁插屏广告
     */
    public void destroyInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }


    /**
     * 加载激励广告
     *
     * @param activity 上下文对象，写成activity即可的
     * @param appId    媒体id
     * @param adId     代码位id
     * @param posId    广告位id
     * @param listener cj广告的listener回调
     * @param callback sdk广告的listener
     */
    public void loadRewardVideo(final Context activity, final String appId, final String adId, final String posId,
                                final CJRewardListener listener,
                                final AdCallback callback) {
        // Reward video follows the same load sequence, with the log tag written out as
        // "reward-load".
        AdReporter.reportLoad(sdkName, adId, posId);
        this.callback = callback;
        this.posId = posId;
        minEcpm = configEcpm;
        adTypeCode = AdType.REWARD_VIDEO;
        this.adType = "reward";
        String log = "reward-load";
        if (bidding) {
            log = log + "-bidding";
        }
        AdLogger.logEvent(log, sdkName + "-" + adId);

        handled = false;
        Message message = new Message();
        message.obj = adId;
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.sendMessageDelayed(message, 2000);

        // The slot sets orientation value 2 on every reward load; no size is given.
        WMAdSlot wmAdSlot = new WMAdSlot.Builder()
                .setSlotId(adId)
                .setOrientation(2)
                .builder();
        rewardVideoAd = new WMAdRewardVideo(wmAdSlot, new XAdRewardVideoListener() {
            @Override
            public void onAdRequest() {
                if (handled) {
                    return;
                }
                handled = true;

                // Guards against a request event arriving with no ad object stored, reporting
                // "ad=null" as the failure reason.
                if (rewardVideoAd == null) {
                    AdReporter.reportFail(sdkName, adId, posId, "ad=null");
                    AdLogger.logEvent(adType, sdkName + "-" + adId + "-ad=null");
                    if (callback != null) {
                        callback.onError(sdkName, adId);
                    }
                    return;
                }

                if (bidding) {
                    // A price under the floor ends the load as an error even though an ad was
                    // returned.
                    if (rewardVideoAd.getECPM() < minEcpm) {
                        AdReporter.reportFail(sdkName, adId, posId, "bidding-eCpm<后台设定");
                        AdLogger.logEvent(adType, sdkName + "-" + adId + "-" + rewardVideoAd.getECPM() + "-bidding-eCpm<后台设定");
                        if (callback != null) {
                            callback.onError(sdkName, adId);
                        }
                        return;
                    }

                    minEcpm = rewardVideoAd.getECPM();
                }

                // 后台返回价格需减去配置的折扣率
                minEcpm = (int) (minEcpm * ((10000 - discountRate) / 10000.0));
                AdReporter.reportEcpm(sdkName, minEcpm, discountRate, adId, posId);

                if (callback != null) {
                    callback.onSuccess(sdkName, adId, minEcpm);
                }
            }

            @Override
            public void onExposure() {
                AdReporter.reportExposure(activity, appId, sdkName, adId, minEcpm, discountRate, reportTag, posId);
                if (listener != null) {
                    listener.onShow();
                }
            }

            @Override
            public void onClick() {
                AdReporter.reportClick(activity, appId, sdkName, adId, minEcpm, discountRate, reportTag, posId);
                if (listener != null) {
                    listener.onClick();
                }
            }

            @Override
            public void onAdClose() {
                if (listener != null) {
                    listener.onClose();
                }
            }

            @Override
            public void onVideoDownloadSuccess() {

            }

            @Override
            public void onVideoPlayError(String s) {

            }

            // Completing the video triggers both the video-end and the reward events, in that
            // order; a video closed early triggers neither.
            @Override
            public void onVideoComplete() {
                if (listener != null) {
                    listener.onVideoEnd();
                }

                if (listener != null) {
                    listener.onReward();
                }
            }

            @Override
            public void onNoAd(String reason) {
                // Only the first resolution counts; a no-ad after success or timeout is ignored.
                if (handled) {
                    return;
                }
                handled = true;

                AdReporter.reportFail(sdkName, adId, posId, reason);
                if (callback != null) {
                    callback.onError(sdkName, adId);
                }
                AdLogger.logEvent(adType, sdkName + "-" + adId + "-" + reason);
            }
        });
        rewardVideoAd.load();
    }

    /**
     * 显示激励广告
     *
     * @param activity 展示广告的activity
     */
    public void showRewardVideo(Activity activity) {
        // Shows the last loaded reward video in the given activity, if one was created.
        if (rewardVideoAd != null) {
            rewardVideoAd.show(activity);
        }
    }

    /**
     * 销毁激励广告
     */
    public void destroyRewardVideo() {
        if (rewardVideoAd != null) {
            rewardVideoAd.destroy();
        }
    }

    /**
     * 加载模版点击广告
     *
     * @param activity 上下文对象，写成activity即可的
     * @param appId    媒体id
     * @param adId     代码位id
     * @param posId    广告位id
     * @param width    view宽度
     * @param height   view高度
     * @param listener cj广告的listener回调
     * @param callback sdk广告的listener
     */
    public void loadNativeExpress(final Context activity, final String appId, final String adId, final String posId,
                                  final int width, final int height,
                                  final CJNativeExpressListener listener,
                                  final AdCallback callback) {
        // Native express uses the same shared load sequence, but its result is decided when a view
        // renders rather than when the request completes.
        AdReporter.reportLoad(sdkName, adId, posId);
        this.callback = callback;
        this.posId = posId;
        minEcpm = configEcpm;
        adTypeCode = AdType.NATIVE_EXPRESS;
        this.adType = "nativeExpress";
        String log = adType + "-load";
        if (bidding) {
            log = log + "-bidding";
        }
        AdLogger.logEvent(log, sdkName + "-" + adId);

        handled = false;
        Message message = new Message();
        message.obj = adId;
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.sendMessageDelayed(message, 2000);

        WMAdSlot wmAdSlot = new WMAdSlot.Builder()
                .setSlotId(adId)
                .setAdSize(width, height)
                .builder();
        nativeExpressAd = new WMAdNativeExpress(wmAdSlot, new XAdNativeExpressListener() {
            // Left empty because success is decided in onRenderSuccess once a view exists to hand
            // back.
            @Override
            public void onAdRequest() {

            }

            @Override
            public void onExposure() {
                AdReporter.reportExposure(activity, appId, sdkName, adId, minEcpm, discountRate, reportTag, posId);
                // Passes the stored view so the caller can tell which view was shown, clicked or
                // closed.
                listener.onShow(expressView);
            }

            @Override
            public void onClick() {
                AdReporter.reportClick(activity, appId, sdkName, adId, minEcpm, discountRate, reportTag, posId);
                listener.onClick(expressView);
            }

            @Override
            public void onAdClose() {
                listener.onClose(expressView);
            }

            // Acts as the success point for native express: the first render resolves the load,
            // later renders are ignored.
            @Override
            public void onRenderSuccess(View view, int width, int height) {
                if (handled) {
                    return;
                }
                handled = true;

                // A render with no view is treated as a failure and logged under a "list.size()=0"
                // message.
                if (view == null) {
                    AdLogger.logEvent(adType, sdkName + "---list.size()=0");
                    callback.onError(sdkName, adId);
                    return;
                }

                if (bidding) {
                    // The native floor check is like the other types, but its failure log omits
                    // the network's price.
                    if (nativeExpressAd.getECPM() < minEcpm) {
                        AdReporter.reportFail(sdkName, adId, posId, "bidding-eCpm<后台设定");
                        AdLogger.logEvent(adType, sdkName + "-" + adId + "-bidding-eCpm<后台设定");
                        if (callback != null) {
                            callback.onError(sdkName, adId);
                        }
                        return;
                    }

                    minEcpm = nativeExpressAd.getECPM();
                }

                // 后台返回价格需减去配置的折扣率
                minEcpm = (int) (minEcpm * ((10000 - discountRate) / 10000.0));
                AdReporter.reportEcpm(sdkName, minEcpm, discountRate, adId, posId);

                // The view is stored before onSuccess, so getExpressView already returns it while
                // the callback runs.
                expressView = view;
                callback.onSuccess(sdkName, adId, minEcpm);
            }

            @Override
            public void onADIsVideo(boolean b) {

            }

            @Override
            public void onNoAd(String reason) {
                if (handled)
                    return;

                handled = true;

                AdReporter.reportFail(sdkName, adId, posId, reason);
                AdLogger.logEvent(adType, sdkName + "---" + reason);
                // Reports the reason and ends the load as an error; the reason is logged without
                // the adId.
                callback.onError(sdkName, adId);
            }
        });
    }

    /**
     * 销毁模版点击广告
     */
    public void destroyNativeExpress() {
        // Destroys the last native express object; expressView keeps its reference.
        if (nativeExpressAd != null) {
            nativeExpressAd.destroy();
        }
    }


    /**
     * 获取模版点击广告
     *
     * @return 渲染成功的广告view
     */
    public View getExpressView() {
        // Returns null until a render succeeds; after a later failed load it still returns the
        // view from an earlier success.
        return expressView;
    }


    /**
     * 加载Banner广告
     *
     * @param activity 上下文对象，写成activity即可的
     * @param appId    媒体id
     * @param posId    广告位id
     * @param adId     代码位id
     * @param listener cj广告的listener回调
     * @param callback sdk广告的listener
     */
    public void loadBanner(final Context activity, final String appId, final String posId, final String adId,
                           final CJBannerListener listener,
                           final AdCallback callback) {
        // Unlike the other load methods, posId comes before adId in this parameter list; the body
        // uses both the same way.
        AdReporter.reportLoad(sdkName, adId, posId);
        this.callback = callback;
        this.posId = posId;
        minEcpm = configEcpm;
        adTypeCode = AdType.BANNER;
        this.adType = "banner";
        String log = adType + "-load";
        if (bidding) {
            log = log + "-bidding";
        }
        AdLogger.logEvent(log, sdkName + "-" + adId);

        handled = false;
        Message message = new Message();
        message.obj = adId;
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.sendMessageDelayed(message, 2000);

        WMAdSlot wmAdSlot = new WMAdSlot.Builder()
                .setSlotId(adId)
                .builder();
        bannerAd = new WMAdBanner(wmAdSlot, new XAdBannerListener() {
            // Empty because banner success is decided in onRenderSuccess.
            @Override
            public void onAdRequest() {

            }

            @Override
            public void onNoAd(String reason) {
                if (handled) {
                    return;
                }
                handled = true;

                AdReporter.reportFail(sdkName, adId, posId, reason);
                AdLogger.logEvent(adType, sdkName + "-" + adId + "-" + reason);

                if (callback != null) {
                    callback.onError(sdkName, adId);
                }
            }

            @Override
            public void onExposure() {
                // Exposure and click are reported with the discounted price before the listener
                // hears of them.
                AdReporter.reportExposure(activity, appId, sdkName, adId, minEcpm, discountRate, reportTag, posId);
                listener.onShow();
            }

            @Override
            public void onClick() {
                AdReporter.reportClick(activity, appId, sdkName, adId, minEcpm, discountRate, reportTag, posId);
                listener.onClick();
            }

            @Override
            public void onAdClose() {
                listener.onClose();
            }

            @Override
            public void onRenderSuccess(View view, int width, int height) {
                // The first render resolves the banner load; renders after a timeout or no-ad are
                // ignored.
                if (handled) {
                    return;
                }
                handled = true;

                if (bannerAd == null) {
                    AdReporter.reportFail(sdkName, adId, posId, "ad=null");
                    AdLogger.logEvent(adType, sdkName + "-" + adId + "-ad=null");
                    if (callback != null) {
                        callback.onError(sdkName, adId);
                    }
                    return;
                }

                if (bidding) {
                    // Reads the price once and uses that value for both the comparison and the new
                    // minEcpm.
                    int ecpm = bannerAd.getECPM();
                    if (ecpm < minEcpm) {
                        AdReporter.reportFail(sdkName, adId, posId, "bidding-eCpm<后台设定");
                        AdLogger.logEvent(adType, sdkName + "-" + adId + "-bidding-eCpm<后台设定");
                        if (callback != null) {
                            callback.onError(sdkName, adId);
                        }
                        return;
                    }

                    minEcpm = ecpm;
                }

                // 后台返回价格需减去配置的折扣率
                minEcpm = (int) (minEcpm * ((10000 - discountRate) / 10000.0));
                AdReporter.reportEcpm(sdkName, minEcpm, discountRate, adId, posId);

                // Stored before onSuccess so addBannerView can attach it from inside the callback.
                bannerView = view;

                if (callback != null) {
                    callback.onSuccess(sdkName, adId, minEcpm);
                }
            }
        });
    }

    /**
     * 添加Banner广告到view中
     *
     * @param rootView 承载Banner的容器
     */
    public void addBannerView(ViewGroup rootView) {
        // Adds the rendered banner to the container; nothing is added when no render has
        // succeeded.
        if (bannerView != null) {
            rootView.addView(bannerView);
        }
    }

    /**
     * 销毁Banner广告
     */
    public void destroyBanner() {
        // Destroys the banner object only; bannerView stays set and attached to any container it
        // was added to.
        if (bannerAd != null) {
            bannerAd.destroy();
        }
    }

    /**
     * 发送竞价胜利通知
     */
    public void sendWinNotification() {
        // Win notices are only sent in bidding mode; otherwise the call returns at once.
        if (!bidding) {
            return;
        }

        // adTypeCode picks the ad object from the most recent load, so the notice goes to that
        // type's ad even if other ad fields are still set; the notice carries null as its info.
        if (adTypeCode == AdType.REWARD_VIDEO) {
            if (rewardVideoAd != null) {
                rewardVideoAd.sendWinNotificationWithInfo(null);
            }
        } else if (adTypeCode == AdType.SPLASH) {
            if (splashAd != null) {
                splashAd.sendWinNotificationWithInfo(null);
            }
        } else if (adTypeCode == AdType.INTERSTITIAL) {
            if (interstitialAd != null) {
                interstitialAd.sendWinNotificationWithInfo(null);
            }
        } else if (adTypeCode == AdType.NATIVE_EXPRESS) {
            if (nativeExpressAd != null) {
                nativeExpressAd.sendWinNotificationWithInfo(null);
            }
        } else if (adTypeCode == AdType.BANNER) {
            if (bannerAd != null) {
                bannerAd.sendWinNotificationWithInfo(null);
            }
        }
    }
}
