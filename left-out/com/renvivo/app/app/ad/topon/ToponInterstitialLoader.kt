/*
 * Loads and shows an ATInterstitial ad for the activity held in mRefActivity, forwarding its
 * events to mAdCallback and reporting them. request builds the ad with a listener, then shows at
 * once if the ad already reports ready; otherwise it loads, and the loaded callback calls show.
 * show proceeds only when the ad is ready and the app is in the foreground. When another activity
 * is on top, show waits for the target activity's next resume. isLoadFailed and isShowing record
 * the outcome of load and display, and release detaches every listener.
 */
package com.renvivo.app.app.ad.topon

import android.app.Activity

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.renvivo.app.app.ad.AdPlatform
import com.renvivo.app.app.ad.AdUtils
import com.renvivo.app.app.ad.base.AdType
import com.renvivo.app.app.ad.base.BaseInterstitialLoader
import com.renvivo.app.app.utils.log.ALog
import com.renvivo.base.ext.lifecycle.KtxActivityManger
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.interstitial.api.ATInterstitial
import com.anythink.interstitial.api.ATInterstitialListener
import com.blankj.utilcode.util.AppUtils

class ToponInterstitialLoader : BaseInterstitialLoader() {

    private val tag = "ToponInterstitialLoader-AdUtils"

    /**
     * Replaced by every request and every preloadAds call; null before the first of these and
     * after release, which makes isReady false.
     */
    private var mInterstitialAd: ATInterstitial? = null

    /**
     * The instance that was showing when preloadAds replaced mInterstitialAd; release detaches it.
     */
    private var mShowingAd: ATInterstitial? = null

    override fun request() {
        ALog.dToFile(tag, "-------------加载插屏广告")
        ALog.dToFile(
            tag,
            "request. mPlacementId: $mPlacementId, mPosition: $mPosition, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}"
        )
        // Exceptions from building or loading the ad are only logged, so such a request ends
        // without any callback to mAdCallback.
        try {
            // Nothing happens when the activity reference is null or has already been cleared.
            mRefActivity?.get()?.let { context ->
                mInterstitialAd = ATInterstitial(context, mPlacementId).apply {
                    setAdListener(object : ATInterstitialListener {
                        // A successful load clears the failure flag and goes straight into show,
                        // whose own checks decide whether the ad appears now, on the next resume,
                        // or not at all.
                        override fun onInterstitialAdLoaded() {
                            ALog.dToFile(tag, "onInterstitialAdLoaded")
                            isLoadFailed = false
                            mAdCallback?.onAdLoaded()
                            this@ToponInterstitialLoader.show()
                            reportRequested(AdType.AD_TYPE_INTERSTITIAL)
                        }

                        override fun onInterstitialAdLoadFail(adError: AdError?) {
                            ALog.eToFile(tag, "onInterstitialAdLoadFail: ${adError?.fullErrorInfo}")
                            isLoadFailed = true
                            mAdCallback?.onAdLoadFail()
                        }

                        // Besides forwarding and reporting the click, this asks adCloseHelper to
                        // close the ad, passing AdPlatform.TOPON and the value getAdPlatform
                        // derives from atAdInfo; the close is reported from that helper's
                        // callback.
                        override fun onInterstitialAdClicked(atAdInfo: ATAdInfo?) {
                            ALog.dToFile(tag, "onInterstitialAdClicked:$atAdInfo")
                            mAdCallback?.onAdClicked()
                            reportToponAdClicked(mPosition, atAdInfo)
                            reportClicked(AdType.AD_TYPE_INTERSTITIAL)
                            adCloseHelper.closeAds(
                                AdPlatform.TOPON.getPlatform(),
                                getAdPlatform(atAdInfo)
                            ) {
                                reportClosed(AdType.AD_TYPE_INTERSTITIAL)
                            }
                        }

                        // On show, the activity push listener added in showAd is removed and view
                        // tracking starts. preloadAds then begins loading another ad for the same
                        // position while this one is visible.
                        override fun onInterstitialAdShow(atAdInfo: ATAdInfo?) {
                            ALog.dToFile(tag, "onInterstitialAdShow:$atAdInfo")
                            isShowing = true
                            adInfo = atAdInfo
                            mAdCallback?.onAdShow()
                            adCloseHelper.removeActivityPushListener()
                            reportAdViewTrackStart()
                            reportShowed(AdType.AD_TYPE_INTERSTITIAL)
                            preloadAds(mPosition)//预加载
                            showRemoveAdsDialog()

                        }

                        // Close clears isShowing and dismisses the dialog opened on show. It then
                        // has AdUtils store the close count for this position, and only after that
                        // tells mAdCallback.
                        override fun onInterstitialAdClose(atAdInfo: ATAdInfo?) {
                            ALog.dToFile(tag, "onInterstitialAdClose")
                            isShowing = false
                            dismissRemoveAdsDialog()
                            AdUtils.saveCloseAdCount(mPosition)
                            mAdCallback?.onAdClose()
                            reportToponAdViewTrackEnd(mPosition, atAdInfo)
                            reportToponAdClosed(mPosition, atAdInfo)
                            reportClosed(AdType.AD_TYPE_INTERSTITIAL)
                        }

                        override fun onInterstitialAdVideoStart(atAdInfo: ATAdInfo?) {
                            ALog.dToFile(tag, "onInterstitialAdVideoStart")
                        }

                        override fun onInterstitialAdVideoEnd(atAdInfo: ATAdInfo?) {
                            ALog.dToFile(tag, "onInterstitialAdVideoEnd")
                        }

                        override fun onInterstitialAdVideoError(adError: AdError?) {
                            ALog.eToFile(tag, "onInterstitialAdVideoError: ${adError?.fullErrorInfo}")
                        }
                    })
                }
                // If the freshly built object already reports ready, show runs at once; otherwise
                // load is called, and show follows from onInterstitialAdLoaded.
                if (isReady()) {
                    show()
                } else {
                    mInterstitialAd?.load()
                    ALog.dToFile(
                        tag,
                        "load ad. mPlacementId: $mPlacementId, mPosition: $mPosition, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}"
                    )
                }
            }
        } catch (e: Exception) {
            ALog.eToFile(tag, "load ad failed. e: $e")
        }
    }

    override fun show() {
        val activity = mRefActivity?.get()
        ALog.dToFile(
            tag,
            "show. mPlacementId: $mPlacementId, mPosition: $mPosition, isAppForeground: ${AppUtils.isAppForeground()}, mRefActivity: ${activity?.javaClass?.simpleName}, currentActivity: ${KtxActivityManger.getCurrentActivity()?.javaClass?.simpleName}"
        )
        // When the ad is not ready or the app is in the background, nothing is shown and nothing
        // is queued for later.
        if (isReady()) {
            if (AppUtils.isAppForeground()) {
                //目标页面不在前台时，等其恢复后再展示
                if (activity != KtxActivityManger.getCurrentActivity() && activity is AppCompatActivity) {
                    activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
                        override fun onResume(owner: LifecycleOwner) {
                            // The observer removes itself first so it fires only once, and showAd
                            // checks readiness again because it may have changed by the time of
                            // the resume.
                            owner.lifecycle.removeObserver(this)
                            showAd(this@ToponInterstitialLoader, activity)
                        }
                    })
                } else {
                    showAd(this@ToponInterstitialLoader, activity)
                }
            }
        }
    }

    /**
     * Shared by the immediate path and the deferred resume path. It checks readiness again, enters
     * the ad scenario with the scene id AdUtils gives for mPosition, and adds the push listener
     * that onInterstitialAdShow later removes.
     */
    private fun showAd(loader: ToponInterstitialLoader, activity: Activity?) {
        loader.run {
            if (isReady()) {
                ATInterstitial.entryAdScenario(
                    mPlacementId,
                    AdUtils.getSceneIdForPosition(
                        mPosition
                    )
                )
                adCloseHelper.addActivityPushListener()
                // A null activity reference falls back to whichever activity KtxActivityManger
                // reports as current.
                mInterstitialAd?.show(activity ?: KtxActivityManger.getCurrentActivity())
            }
        }
    }

    /**
     * Uses the space id that AdUtils maps to position as the placement, replacing mInterstitialAd
     * with a new ATInterstitial for it and starting the load. Any exception is only logged.
     */
    override fun preloadAds(position: Int) {
        try {
            val spaceId = AdUtils.getSpaceIdForPosition(position)
            ALog.dToFile(
                tag,
                "preloadAds. spaceId: $spaceId, position: $position, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}"
            )
            mShowingAd = mInterstitialAd
            mInterstitialAd = ATInterstitial(mRefActivity?.get(), spaceId)
            mInterstitialAd?.load()
            ALog.dToFile(
                tag,
                "load ad. spaceId: $spaceId, mPosition: $mPosition, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}"
            )
        } catch (e: Exception) {
            ALog.eToFile(tag, "preload ad failed. e: $e")
        }
    }

    override fun isReady(): Boolean {
        // False when no ad object exists yet or release has cleared it.
        val isReady = mInterstitialAd?.isAdReady ?: false
        ALog.dToFile(tag, "isReady: $isReady")
        return isReady
    }

    /**
     * All three listener slots are cleared before the reference is dropped, so no later event
     * reaches this loader. Calling it when mInterstitialAd is already null does nothing.
     */
    override fun release() {
        ALog.dToFile(tag, "release")
        mInterstitialAd?.setAdListener(null)
        mInterstitialAd?.setAdDownloadListener(null)
        mInterstitialAd?.setAdSourceStatusListener(null)
        mInterstitialAd = null
        mShowingAd?.setAdListener(null)
        mShowingAd = null
    }
}
