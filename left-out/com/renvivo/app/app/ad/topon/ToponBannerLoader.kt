/*
 * Loads a banner into an ATBannerView that spans the screen width, forwarding its events to
 * mAdCallback and reporting load, click, show, close and refresh. request must run first, because
 * it builds the view, attaches the listener and starts the load. isReady and release act only on
 * the view that request created, and do nothing before it. adInfo is updated on every show or
 * auto-refresh, so it holds the latest displayed creative.
 */
package com.renvivo.app.app.ad.topon

import android.view.ViewGroup
import android.widget.FrameLayout

import com.renvivo.app.app.ad.base.AdType
import com.renvivo.app.app.ad.base.BaseBannerLoader
import com.renvivo.app.app.utils.log.ALog
import com.renvivo.base.ext.util.getScreenWidth
import com.anythink.banner.api.ATBannerListener
import com.anythink.banner.api.ATBannerView
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError

class ToponBannerLoader : BaseBannerLoader() {

    private val tag = "ToponBannerLoader-AdUtils"

    /**
     * Rebuilt on every request; null before the first request and after release, and isReady then
     * returns false.
     */
    private var bannerView: ATBannerView? = null
    override fun request() {
        ALog.dToFile(tag, "-------------加载Banner广告")
        ALog.dToFile(
            tag,
            "request. mPlacementId: $mPlacementId, mPosition: $mPosition, mAdHeight: $mAdHeight, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}"
        )

        // Every call builds a fresh view from the held activity, releasing whatever an earlier
        // request stored.
        release()
        bannerView = ATBannerView(mRefActivity?.get())
        bannerView?.apply {
            setPlacementId(mPlacementId)
            setScenario(mSceneId)

            // Width always fills the screen. Height uses mAdHeight when it is positive, so 150
            // gives a 150-pixel slot, while 0 or a negative value falls back to WRAP_CONTENT and
            // lets the banner size itself.
            val width = getScreenWidth()
            val height =
                if (mAdHeight > 0) {
                    mAdHeight
                } else {
                    ViewGroup.LayoutParams.WRAP_CONTENT
                }
            // The size is set before loading, so it is already in place when the caller attaches
            // the view handed to onAdLoaded.
            layoutParams = FrameLayout.LayoutParams(width, height)

            //设置广告的监听
            setBannerAdListener(object : ATBannerListener {
                // The banner view itself goes to the callback so the caller can place it in a
                // layout, and the request is reported only after a successful load.
                override fun onBannerLoaded() {
                    ALog.dToFile(this@ToponBannerLoader.tag, "onBannerLoaded")
                    mAdCallback?.onAdLoaded(this@apply)
                    reportRequested(AdType.AD_TYPE_BANNER)
                }

                // A failure is only logged and forwarded, and nothing here retries the load.
                override fun onBannerFailed(adError: AdError) {
                    ALog.eToFile(this@ToponBannerLoader.tag, "onBannerFailed:${adError.fullErrorInfo}")
                    mAdCallback?.onAdFailedLoad()
                }

                override fun onBannerClicked(atAdInfo: ATAdInfo) {
                    ALog.dToFile(this@ToponBannerLoader.tag, "onBannerClicked:$atAdInfo")
                    mAdCallback?.onAdClicked()
                    reportClicked(AdType.AD_TYPE_BANNER)
                }

                override fun onBannerShow(atAdInfo: ATAdInfo) {
                    ALog.dToFile(this@ToponBannerLoader.tag, "onBannerShow:$atAdInfo")
                    adInfo = atAdInfo
                    mAdCallback?.onAdShowed()
                    reportShowed(AdType.AD_TYPE_BANNER)
                }

                override fun onBannerClose(atAdInfo: ATAdInfo) {
                    ALog.dToFile(this@ToponBannerLoader.tag, "onBannerClose:$atAdInfo")
                    mAdCallback?.onAdClosed()
                    reportClosed(AdType.AD_TYPE_BANNER)
                }

                // An auto-refresh swaps in a new creative, so besides being forwarded it is
                // reported as another show.
                override fun onBannerAutoRefreshed(atAdInfo: ATAdInfo) {
                    ALog.dToFile(this@ToponBannerLoader.tag, "onBannerAutoRefreshed:$atAdInfo")
                    adInfo = atAdInfo
                    mAdCallback?.onAdAutoRefreshed()
                    reportShowed(AdType.AD_TYPE_BANNER)
                }

                // A failed auto-refresh is only logged, and mAdCallback is not told about it.
                override fun onBannerAutoRefreshFail(adError: AdError) {
                    ALog.eToFile(this@ToponBannerLoader.tag, "onBannerAutoRefreshFail:${adError.fullErrorInfo}")
                }
            })
            // The load starts only after the listener is attached, so the loaded or failed event
            // cannot arrive before anyone is listening.
            loadAd()
            ALog.dToFile(
                this@ToponBannerLoader.tag,
                "load ad. mPlacementId: $mPlacementId, mPosition: $mPosition, height: $height, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}"
            )
        }

    }

    /**
     * Returns false when no view exists yet or checkAdStatus gives null; otherwise returns the
     * view's own ready flag.
     */
    override fun isReady(): Boolean {
        var isReady = false
        bannerView?.apply {
            isReady = checkAdStatus()?.isReady == true
        }
        ALog.dToFile(tag, "isReady: $isReady")
        return isReady
    }

    /**
     * The listener is detached and the view destroyed before the reference is dropped, so no later
     * event reaches mAdCallback. A repeated call, or a call before request, does nothing.
     */
    override fun release() {
        ALog.dToFile(tag, "release")
        bannerView?.apply {
            setBannerAdListener(null)
            destroy()
        }
        bannerView = null
    }
}
