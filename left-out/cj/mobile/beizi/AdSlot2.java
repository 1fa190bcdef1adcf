/*
 * Wraps the BeiZi fusion SDK for three ad formats (splash, interstitial and native express) behind
 * one object whose setters configure a floor eCPM, bidding mode and a reduction rate. Each load
 * method resets shared per-load state, queues a 2000 ms timeout message on the main looper, builds
 * the SDK ad object with a listener and then calls loadAd. The timeout handler and the SDK's
 * failure and load callbacks race through the shared finished flag, so only the first of them
 * reports an error or success to the AdCallback. Show, click and close events go to the format's
 * CJ listener, and show and click are also sent to AdReporter with the final ecpm.
 */
package cj.mobile.beizi;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import cj.mobile.listener.CJInterstitialListener;
import cj.mobile.listener.CJNativeExpressListener;
import cj.mobile.listener.CJSplashListener;
import cj.mobile.util.AdCallback;
import cj.mobile.util.AdLogger;
import cj.mobile.util.AdReporter;
import cj.mobile.util.DensityUtil;
import cj.mobile.util.PrivacyConfig;

import com.beizi.fusion.AdListener;
import com.beizi.fusion.BeiZis;
import com.beizi.fusion.InterstitialAd;
import com.beizi.fusion.InterstitialAdListener;
import com.beizi.fusion.NativeAd;
import com.beizi.fusion.NativeAdListener;
import com.beizi.fusion.SplashAd;
import com.beizi.fusion.d.b_2;

public class AdSlot2 {
    /**
     * Set only by a successful native express load and null until then; the native listener's
     * show, click and view-less close callbacks pass it on.
     */
    public View adView;
    /**
     * Per-load price: it starts at configEcpm, may be replaced by the SDK's own eCPM when bidding,
     * and is then reduced by reduceRate. Show and click reports use this final value.
     */
    public int ecpm;
    /**
     * The value setEcpm gave; each load starts ecpm from it again.
     */
    public int configEcpm;
    /**
     * When true, a loaded ad's own eCPM must reach ecpm, which acts as a floor, and then replaces
     * it; when false the configured value is kept.
     */
    public boolean bidding;
    /**
     * Reduction in parts per 10000 applied to ecpm on success: 0 leaves it unchanged and 10000
     * brings it to 0.
     */
    public int reduceRate;
    /**
     * Each load sets this false; the first of timeout, failure or load callback sets it true, and
     * the others then return early. It is boxed, so it is null until the first load.
     */
    public Boolean finished;
    /**
     * adType, callback and posId hold the most recent load's values. A second load on the same
     * object overwrites them, and the timeout handler reads them when it fires.
     */
    public String adType;
    public AdCallback callback;
    public String posId;

    // Reports a timeout when no load result has arrived within the delay
    public Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj carries the adId the load method attached, so the timeout report names the
            // ad that timed out.
            String adId = (String) msg.obj;
            if (finished) {
                return;
            }
            finished = true;
            AdLogger.log(adType, "as-" + adId + "----timeOut");
            AdReporter.reportError("as", adId, posId, "timeOut");
            if (callback != null) {
                callback.onError("as", adId);
            }
        }
    };

    /**
     * Only the object from the latest load of each format is kept, and the show methods act on
     * these.
     */
    public SplashAd splashAd;
    public InterstitialAd interstitialAd;
    public NativeAd nativeAd;

    public View getAdView() {
        return adView;
    }

    public AdSlot2() {
    }

    /**
     * Sets both the working price and the floor it is reset from, so call it before loading.
     */
    public AdSlot2 setEcpm(int ecpm) {
        this.ecpm = ecpm;
        this.configEcpm = ecpm;
        return this;
    }

    public AdSlot2 setBidding(boolean bidding) {
        this.bidding = bidding;
        return this;
    }

    public AdSlot2 setReduceRate(int reduceRate) {
        this.reduceRate = reduceRate;
        return this;
    }

    /**
     * Runs SDK init on a new thread, so this returns at once and a load may start before init
     * completes. The app id stored in PrivacyConfig.asAppId is read again by every load method.
     */
    public void initSdk(final Context context, final String appId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                PrivacyConfig.asAppId = appId;
                BeiZis.init(context, appId);
                // Personalized ads are enabled exactly when the privacy config does not limit
                // them.
                BeiZis.setSupportPersonalized(!PrivacyConfig.limitPersonalized);
                long endTime = System.currentTimeMillis();
                // Logs the SDK version and the init time in milliseconds.
                AdLogger.log("init-as", "version-" + BeiZis.getSdkVersion() + ":" + (endTime - startTime));
            }
        }).start();
    }

    public void loadSplashAd(final Context context, final String appId, final String posId, final String adId, int width, int height, final CJSplashListener listener, final AdCallback callback) {
        b_2.a();
        b_2.a = PrivacyConfig.asAppId;
        this.callback = callback;
        this.posId = posId;
        // Resetting from configEcpm keeps reductions from compounding across loads. With
        // configEcpm 500 and reduceRate 1000, each load reports 450, not 450 and then 405.
        ecpm = configEcpm;
        adType = "splash";
        String tag = adType + "-load";
        if (bidding) tag += "-bidding";
        AdLogger.log(tag, "as-" + adId);
        AdReporter.reportRequest("as", adId, posId);
        // Cleared before the timeout is queued and the ad is requested. If it stayed true from an
        // earlier load, every callback of this load would return early.
        finished = false;
        Message message = new Message();
        message.obj = adId;
        // Drops any timeout still pending from an earlier load, so that message cannot mark this
        // load finished or report under this load's posId.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.sendMessageDelayed(message, 2000);
        splashAd = new SplashAd(context, null, adId, new AdListener() {
            @Override
            public void onAdTick(long l) {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Ignored if the timeout or a load result has already settled this load.
                if (finished) {
                    return;
                }
                finished = true;
                AdLogger.log(adType, "as-" + adId + "-" + errorCode);
                AdReporter.reportError("as", adId, posId, errorCode);
                if (callback != null) {
                    callback.onError("as", adId);
                }
            }

            @Override
            public void onAdClosed() {
                if (listener != null) {
                    listener.onClose();
                }
            }

            @Override
            public void onAdLoaded() {
                if (finished) {
                    return;
                }
                finished = true;
                // splashAd is assigned only after the constructor returns, so this catches a
                // callback that arrives before the field is set on a first load.
                if (splashAd == null) {
                    AdReporter.reportError("as", adId, posId, "AD=null");
                    AdLogger.log(adType, "as-" + adId + "-AD=null");
                    if (callback != null) {
                        callback.onError("as", adId);
                    }
                    return;
                }
                if (bidding) {
                    // Bidding floor: an SDK eCPM of 300 against ecpm 500 is reported through the
                    // same onError path as a load failure.
                    if (splashAd.getECPM() < ecpm) {
                        AdReporter.reportError("as", adId, posId, "bidding-eCpm<后台设定");
                        AdLogger.log(adType, "as-" + adId + "-" + splashAd.getECPM() + "-bidding-eCpm<后台设定");
                        if (callback != null) {
                            callback.onError("as", adId);
                        }
                        return;
                    }
                    // Otherwise the SDK's eCPM becomes the price before the reduction.
                    ecpm = splashAd.getECPM();
                }
                // The compound assignment multiplies as double and truncates back to int: ecpm 333
                // with reduceRate 1000 gives 299.7, which is stored as 299.
                ecpm *= ((10000 - reduceRate) / 10000.0);
                AdReporter.reportLoadSuccess("as", ecpm, reduceRate, adId, posId);
                if (callback != null) {
                    callback.onSuccess("as", adId, ecpm);
                }
            }

            @Override
            public void onAdShown() {
                // Show and click reports use the ecpm set by onAdLoaded and are not gated by
                // finished.
                AdReporter.reportShow(context, appId, "as", adId, ecpm, reduceRate, "", posId);
                if (listener != null) {
                    listener.onShow();
                }
            }

            @Override
            public void onAdClicked() {
                AdReporter.reportClick(context, appId, "as", adId, ecpm, reduceRate, "", posId);
                if (listener != null) {
                    listener.onClick();
                }
            }
        }, 2000);
        // Width and height go through DensityUtil.scaleSize before reaching the SDK.
        splashAd.loadAd(DensityUtil.scaleSize(context, width), DensityUtil.scaleSize(context, height));
    }


    /**
     * Does nothing unless a splash load has created splashAd; it does not check that the load
     * succeeded.
     */
    public void showSplashAd(ViewGroup viewGroup) {
        if (null != splashAd) {
            splashAd.show(viewGroup);
        }
    }

    /**
     * Same flow as loadSplashAd, but adId and posId arrive in the opposite parameter order.
     */
    public void loadInterstitialAd(final Context context, final String appId, final String adId, final String posId, final CJInterstitialListener listener, final AdCallback callback) {
        b_2.a();
        b_2.a = PrivacyConfig.asAppId;
        this.callback = callback;
        this.posId = posId;
        ecpm = configEcpm;
        adType = "interstitial";
        String tag = adType + "-load";
        if (bidding) tag += "-bidding";
        AdLogger.log(tag, "as-" + adId);
        AdReporter.reportRequest("as", adId, posId);
        finished = false;
        Message message = new Message();
        message.obj = adId;
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.sendMessageDelayed(message, 2000);
        interstitialAd = new InterstitialAd(context, adId, new InterstitialAdListener() {
            @Override
            public void onAdFailed(int errorCode) {
                if (finished) {
                    return;
                }
                finished = true;
                AdLogger.log(adType, "as-" + adId + "-" + errorCode);
                AdReporter.reportError("as", adId, posId, errorCode);
                if (callback != null) {
                    callback.onError("as", adId);
                }
            }

            @Override
            public void onAdLoaded() {
                if (finished) {
                    return;
                }
                finished = true;
                if (interstitialAd == null) {
                    AdReporter.reportError("as", adId, posId, "AD=null");
                    AdLogger.log(adType, "as-" + adId + "-AD=null");
                    if (callback != null) {
                        callback.onError("as", adId);
                    }
                    return;
                }
                if (bidding) {
                    if (interstitialAd.getECPM() < ecpm) {
                        AdReporter.reportError("as", adId, posId, "bidding-eCpm<后台设定");
                        AdLogger.log(adType, "as-" + adId + "-" + interstitialAd.getECPM() + "-bidding-eCpm<后台设定");
                        if (callback != null) {
                            callback.onError("as", adId);
                        }
                        return;
                    }
                    ecpm = interstitialAd.getECPM();
                }
                ecpm *= ((10000 - reduceRate) / 10000.0);
                AdReporter.reportLoadSuccess("as", ecpm, reduceRate, adId, posId);
                if (callback != null) {
                    callback.onSuccess("as", adId, ecpm);
                }
            }

            @Override
            public void onAdShown() {
                AdReporter.reportShow(context, appId, "as", adId, ecpm, reduceRate, "", posId);
                if (listener != null) {
                    listener.onShow();
                }
            }

            @Override
            public void onAdClick() {
                AdReporter.reportClick(context, appId, "as", adId, ecpm, reduceRate, "", posId);
                if (listener != null) {
                    listener.onClick();
                }
            }

            @Override
            public void onAdClosed() {
                if (listener != null) {
                    listener.onClose();
                }
            }
        }, 2000);
        // loadAd is called only after the listener is attached, so the listener receives this
        // request's results.
        interstitialAd.loadAd();
    }

    /**
     * Does nothing unless an interstitial load has created interstitialAd; it does not check that
     * the load succeeded.
     */
    public void showInterstitialAd(Activity activity) {
        if (null != interstitialAd) {
            interstitialAd.showAd(activity);
        }
    }

    /**
     * Same flow as loadSplashAd; this variant also keeps the view the SDK delivers on load.
     */
    public void loadNativeExpressAd(final Context context, final String appId, final String posId, final String adId, int width, int height, final CJNativeExpressListener listener, final AdCallback callback) {
        b_2.a();
        b_2.a = PrivacyConfig.asAppId;
        this.callback = callback;
        this.posId = posId;
        ecpm = configEcpm;
        adType = "nativeExpress";
        String tag = adType + "-load";
        if (bidding) tag += "-bidding";
        AdLogger.log(tag, "as-" + adId);
        AdReporter.reportRequest("as", adId, posId);
        finished = false;
        Message message = new Message();
        message.obj = adId;
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.sendMessageDelayed(message, 2000);
        nativeAd = new NativeAd(context, adId, new NativeAdListener() {
            @Override
            public void onAdClosed(View view) {
                if (listener != null) {
                    listener.onClose(view);
                }
            }

            // The close overload without a view falls back to the stored adView.
            @Override
            public void onAdClosed() {
                if (listener != null) {
                    listener.onClose(adView);
                }
            }

            @Override
            public void onAdFailed(int errorCode) {
                if (finished) {
                    return;
                }
                finished = true;
                AdLogger.log(adType, "as-" + adId + "-" + errorCode);
                AdReporter.reportError("as", adId, posId, errorCode);
                if (callback != null) {
                    callback.onError("as", adId);
                }
            }

            @Override
            public void onAdLoaded(View view) {
                if (finished) {
                    return;
                }
                finished = true;
                if (nativeAd == null) {
                    AdReporter.reportError("as", adId, posId, "AD=null");
                    AdLogger.log(adType, "as-" + adId + "-AD=null");
                    if (callback != null) {
                        callback.onError("as", adId);
                    }
                    return;
                }
                if (bidding) {
                    if (nativeAd.getECPM() < ecpm) {
                        AdReporter.reportError("as", adId, posId, "bidding-eCpm<后台设定");
                        AdLogger.log(adType, "as-" + adId + "-" + nativeAd.getECPM() + "-bidding-eCpm<后台设定");
                        if (callback != null) {
                            callback.onError("as", adId);
                        }
                        return;
                    }
                    ecpm = nativeAd.getECPM();
                }
                // Stored only after the floor check passes, so a rejected bid leaves adView as it
                // was from any earlier successful load.
                adView = view;
                ecpm *= ((10000 - reduceRate) / 10000.0);
                AdReporter.reportLoadSuccess("as", ecpm, reduceRate, adId, posId);
                if (callback != null) {
                    callback.onSuccess("as", adId, ecpm);
                }
            }

            @Override
            public void onAdShown() {
                AdReporter.reportShow(context, appId, "as", adId, ecpm, reduceRate, "", posId);
                if (listener != null) {
                    listener.onShow(adView);
                }
            }

            @Override
            public void onAdClick() {
                AdReporter.reportClick(context, appId, "as", adId, ecpm, reduceRate, "", posId);
                if (listener != null) {
                    listener.onClick(adView);
                }
            }
        }, 2000, 1);
        // Only the width is scaled and passed on; the height sent to the SDK is 0.0F.
        nativeAd.loadAd(DensityUtil.scaleSize(context, width), 0.0F);
    }

    public void release() {

    }

}
