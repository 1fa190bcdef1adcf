/*
 * Loads and shows splash ads through the AnyThink splash SDK for the position, space id, activity
 * and container kept by the base loader. request builds a new ATSplashAd wired to the listener
 * below, then either shows at once or starts a load. The listener's onAdLoaded checks readiness
 * and calls show, and every outcome is forwarded to mAdCallback. show and isReady both read
 * mATSplashAd, which each request overwrites and release clears. show, click and dismiss events
 * are also reported.
 */
package com.renvivo.app.app.ad.topon

import com.renvivo.app.app.app
import com.renvivo.app.app.ad.AdUtils
import com.renvivo.app.app.ad.base.BaseSplashLoader
import com.renvivo.app.app.utils.log.ALog.dToFile
import com.renvivo.app.app.utils.log.ALog.eToFile
import com.renvivo.base.ext.util.appScreenHeight
import com.renvivo.base.ext.util.appScreenWidth
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATShowConfig
import com.anythink.core.api.AdError
import com.anythink.splashad.api.ATSplashAd
import com.anythink.splashad.api.ATSplashAdExtraInfo
import com.anythink.splashad.api.ATSplashAdListener
import java.util.HashMap

class ToponSplashLoader : BaseSplashLoader() {
    private val tag = "ToponSplashLoader-AdUtils"
    /**
     * Load timeout in milliseconds, passed to both the request and preload constructors.
     */
    private val adTimeOut = 5000
    /**
     * Only the ad from the latest request is kept. A load started by preloadAds never lands here.
     */
    private var mATSplashAd: ATSplashAd? = null

    override fun request() {
        if (mIsHotStart) {
            dToFile(tag, "-------------加载热启动开屏广告")
        } else {
            dToFile(tag, "-------------加载开屏广告")
        }
        dToFile(
            tag,
            "request. mSpaceId: $mSpaceId, mPosition: $mPosition, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}"
        )
        try {
            // A cleared or missing activity ends the request silently, with no callback, and the
            // held ad stays unchanged.
            val activity = mRefActivity?.get() ?: return
            val ad = ATSplashAd(
                activity,
                mSpaceId,
                getSplashAdListener(),
                adTimeOut
            )

            // The SDK scenario is entered with the same scene id that show later puts into
            // ATShowConfig, so both use one mapping from mPosition.
            ATSplashAd.entryAdScenario(mSpaceId, AdUtils.getSceneIdForPosition(mPosition))
            val map = HashMap<String, Any>().apply {
                put("key_width", appScreenWidth)
                put(
                    "key_height",
                    appScreenHeight - 274
                 )
                put("ad_click_confirm_status", false)

            }
            ad.setLocalExtra(map)
            // Readiness is checked on the previously held ad; the new one replaces it afterwards
            if (isReady()) {
                show()
            } else {
                ad.loadAd()
                dToFile(
                    tag,
                    "load ad. mSpaceId: $mSpaceId, mPosition: $mPosition, mIsHotStart: $mIsHotStart, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}"
                )
            }
            // If anything above throws, the catch is reached before this line and the previous ad
            // reference is kept.
            mATSplashAd = ad
        } catch (e: Exception) {
            eToFile(tag, "load ad failed. e: $e")
        }
    }

    override fun show() {
        // Copied to a local so the null check and the show call use the same container.
        val container = mAdContainer
        // With no container or no ready ad, nothing is shown and no callback fires.
        if (container != null && isReady()) {
            val showConfig = ATShowConfig.Builder()
                .scenarioId(AdUtils.getSceneIdForPosition(mPosition)).build()
            mATSplashAd?.show(mRefActivity?.get(), container, null, showConfig)
            dToFile(
                tag,
                "show. mSpaceId: $mSpaceId, mPosition: $mPosition, mIsHotStart: $mIsHotStart, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}"
            )
        }
    }

    override fun isReady(): Boolean {
        // A null ad, which is the state before any request or after release, counts as not ready.
        val ready = mATSplashAd?.isAdReady() ?: false
        dToFile(tag, "isReady: $ready")
        return ready
    }

    override fun preloadAds(position: Int) {
        try {
            val spaceId = AdUtils.getSpaceIdForPosition(position)
            dToFile(
                tag,
                "preloadAds. spaceId: $spaceId, position: $position, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}"
            )
            // Loads against the application context with no listener, and the instance is not
            // stored, so this load never calls mAdCallback.
            ATSplashAd(app, spaceId, null, adTimeOut).loadAd()
            dToFile(
                tag,
                "load ad. spaceId: $spaceId, mPosition: $mPosition, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}"
            )
        } catch (e: Exception) {
            eToFile(tag, "preload ad failed. e: $e")
        }
    }

    override fun release() {
        dToFile(tag, "release")
        // Listeners are detached before the reference is dropped, so a late SDK event cannot reach
        // this loader's callbacks.
        mATSplashAd?.setAdListener(null)
        mATSplashAd?.setAdDownloadListener(null)
        mATSplashAd?.setAdSourceStatusListener(null)
        mATSplashAd = null
    }

    private fun getSplashAdListener(): ATSplashAdListener {
        return object : ATSplashAdListener {
            override fun onAdLoaded(isTimeout: Boolean) {
                dToFile(tag, "onAdLoaded---------isTimeout:$isTimeout")
                // A load that finished with isTimeout set is ignored here; timeouts reach the
                // caller through onAdLoadTimeout instead.
                if (isTimeout) return
                if (isReady()) {
                    mAdCallback?.onAdLoaded()
                    show()
                } else {
                    eToFile(tag, "onAdLoaded---------ad is not ready")
                    // A load that reports success but leaves no ready ad is passed on as a
                    // no-fill.
                    mAdCallback?.onNoAdError()
                }
            }

            override fun onAdLoadTimeout() {
                eToFile(tag, "onAdLoadTimeout")
                mAdCallback?.onAdLoadTimeout()
            }

            override fun onNoAdError(adError: AdError) {
                eToFile(
                    tag,
                    "onNoAdError position: $mPosition, mSpaceId: $mSpaceId, error: $adError"
                )
                mAdCallback?.onNoAdError()
            }

            override fun onAdShow(atAdInfo: ATAdInfo) {
                dToFile(tag, "onAdShow:$atAdInfo")
                mAdCallback?.onAdShow()
                reportAdViewTrackStart()
                // Once an ad is on screen, the next ad for position 2 is loaded in the background.
                preloadAds(2)
            }

            override fun onAdClick(atAdInfo: ATAdInfo) {
                dToFile(tag, "onAdClick:$atAdInfo")
                reportToponAdClicked(
                    mPosition, atAdInfo
                )
            }

            override fun onAdDismiss(
                atAdInfo: ATAdInfo,
                splashAdExtraInfo: ATSplashAdExtraInfo?,
            ) {
                dToFile(tag, "onAdDismiss type: ${splashAdExtraInfo?.getDismissType()}")
                mAdCallback?.onAdDismiss()
                // The view-end report comes after the dismiss callback, and the close report comes
                // last.
                reportToponAdViewTrackEnd(mPosition, atAdInfo)
                reportToponAdClosed(
                    mPosition, atAdInfo
                )
            }
        }
    }

}
