/*
 * Loads, shows and preloads a splash ad through the mediation layer of the bytedance ad SDK, on
 * top of a base loader that supplies the slot id, position, hot-start flag, activity reference,
 * container and callback. request() builds a mediation slot carrying a fallback request, wraps it
 * in the main ad slot and starts an asynchronous load. The SDK listener drives everything after
 * that: render success stores the ad, attaches interaction listeners and calls show(). Showing
 * triggers reporting and a preload for the next request. The stored ad is shared by show(),
 * isReady() and release(), so release() must come last.
 */
package com.renvivo.app.app.ad.gromore

import com.renvivo.app.app.Constant
import com.renvivo.app.app.ad.AdUtils
import com.renvivo.app.app.ad.base.BaseSplashLoader
import com.renvivo.app.app.utils.log.ALog
import com.renvivo.base.ext.util.getScreenHeight
import com.renvivo.base.ext.util.getScreenWidth
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.mediation.IMediationPreloadRequestInfo
import com.bytedance.sdk.openadsdk.mediation.MediationPreloadRequestInfo
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.bytedance.sdk.openadsdk.mediation.ad.MediationSplashRequestInfo
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo

class GroMoreSplashLoader: BaseSplashLoader() {
    /**
     * Created anew on each request from the current activity and dropped in release(); it is kept
     * only so the load is not tied to a local.
     */
    private var mNativeLoader: TTAdNative? = null
    /**
     * Set only in onSplashRenderSuccess, so isReady() stays false and show() does nothing until a
     * render has finished.
     */
    private var mSplashAd: CSJSplashAd? = null
    val tag = "GromoreSplash-AdUtils"

    /**
     * Passed as the last argument of loadSplashAd, bounding how long the SDK waits for the load.
     */
    private val adTimeOut = 3500//加载超时

    override fun request() {
        if (mIsHotStart) {
            ALog.dToFile(tag, "-------------加载热启动开屏广告")
        } else {
            ALog.dToFile(tag, "-------------加载开屏广告")
        }
        ALog.dToFile(tag, "request. mSpaceId: ${mSpaceId}, mPosition: ${mPosition}, mIsHotStart: ${mIsHotStart}, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}")
        val splashAppId: String
        val splashCodeId: String
        // Only the fallback slot id differs between hot and cold starts; both branches use the
        // same app id.
        if (mIsHotStart) {
            splashAppId = Constant.GROMORE_SPLASH_REQUEST_APP_ID
            splashCodeId = Constant.GROMORE_SPLASH_REQUEST_ADN_SLOT_ID_HOT_START
        } else {
            splashAppId = Constant.GROMORE_SPLASH_REQUEST_APP_ID
            splashCodeId =  Constant.GROMORE_SPLASH_REQUEST_ADN_SLOT_ID
        }
        val adnName = "pangle"
        ALog.dToFile(tag, "兜底 adnName: ${adnName}, splashAppId: ${splashAppId}, splashCodeId: ${splashCodeId}")
        try {
            mNativeLoader = TTAdSdk.getAdManager().createAdNative(mRefActivity?.get())
            // The fallback info is an anonymous subclass of MediationSplashRequestInfo built from
            // the adn name, fallback slot and app id chosen above.
            val mediationAdSlot = MediationAdSlot.Builder()
                .setSplashPreLoad(true)
                .setMuted(true)  //设置素材是否有声音
                .setBidNotify(true)
                //兜底广告设置，传入data
                .setMediationSplashRequestInfo(
                    object : MediationSplashRequestInfo(
                        adnName, splashCodeId, splashAppId
                    ) {}
                )
                .build()

            // The main slot is identified by mSpaceId, while the fallback codes travel inside the
            // mediation slot; the accepted image size is the full screen.
            val adSlot = AdSlot.Builder()
                .setCodeId(mSpaceId)
                .setImageAcceptedSize(getScreenWidth(), getScreenHeight())
                .setMediationAdSlot(mediationAdSlot)
                .build()

            mNativeLoader?.loadSplashAd(adSlot, object : TTAdNative.CSJSplashAdListener {
                override fun onSplashLoadSuccess(csjSplashAd: CSJSplashAd) {
                    //广告加载成功回调，广告片源加载到缓存成功后触发
                    ALog.dToFile(tag, "onSplashLoadSuccess")
                }

                override fun onSplashLoadFail(csjAdError: CSJAdError) {
                    //广告加载失败回调，广告片源加载失败后触发
                    ALog.eToFile(tag, "onSplashLoadFail： mSpaceId:${mSpaceId}, code: ${csjAdError.code}, error：${csjAdError.msg}")
                    // The callback is notified once and then cleared, so later events from this
                    // loader no longer reach it.
                    mAdCallback?.onNoAdError()
                    mAdCallback = null
                }

                override fun onSplashRenderSuccess(csjSplashAd: CSJSplashAd) {
                    //广告渲染成功，此时广告树加载渲染完成，已经可以展示
                    ALog.dToFile(tag, "onSplashRenderSuccess")
                    // The ad is stored before onAdLoaded so that a caller checking isReady() or
                    // calling show() from that callback already sees it.
                    mSplashAd = csjSplashAd
                    mAdCallback?.onAdLoaded()
                    //设置广告交互监听回调
                    csjSplashAd.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
                        //广告开始展示
                        override fun onSplashAdShow(csjSplashAd: CSJSplashAd?) {
                            ALog.dToFile(tag, "onSplashAdShow")
                            mAdCallback?.onAdShow()

                            // The eCPM info is printed when available; view-start reporting and
                            // the next preload run either way.
                            csjSplashAd?.mediationManager?.showEcpm?.let { printEcpmInfo(it) }

                            reportAdViewTrackStart()
                            // Each display starts a preload for position 2, resolved to a space id
                            // by AdUtils.getSpaceIdForPosition.
                            preloadAds(2)
                        }

                        //广告被点击
                        override fun onSplashAdClick(csjSplashAd: CSJSplashAd) {
                            ALog.dToFile(tag, "onSplashAdClick")
                            mAdCallback?.onAdClick()
                            // showEcpm may be null here, and it is passed on to the report as it
                            // is.
                            reportGromoreAdClicked(mPosition, csjSplashAd.mediationManager?.showEcpm)
                        }

                        //广告关闭
                        override fun onSplashAdClose(csjSplashAd: CSJSplashAd, closeType: Int) {
                            ALog.dToFile(tag, "onSplashAdClose closeType：${closeType}")
                            mAdCallback?.onAdDismiss()
                            // The view-end report is sent before the close report, pairing with
                            // the start report sent when the ad was shown.
                            reportGromoreAdViewTrackEnd(mPosition, csjSplashAd.mediationManager?.showEcpm)
                            reportGromoreAdClosed(mPosition, csjSplashAd.mediationManager?.showEcpm)
                        }
                    })
                    // If no container has been set yet, this call does nothing and the caller has
                    // to call show() again once one exists.
                    show()
                }

                override fun onSplashRenderFail(csjSplashAd: CSJSplashAd, csjAdError: CSJAdError) {
                    //广告渲染失败回调，广告素材渲染失败后触发，此时广告树渲染失败，无法进行展示
                    ALog.eToFile(tag, "onSplashRenderFail： mSpaceId:${mSpaceId}, code: ${csjAdError.code}, error：${csjAdError.msg}")
                    mAdCallback?.onNoAdError()
                }
            }, adTimeOut)
            // This log only means the load was started; its outcome arrives later through the
            // listener.
            ALog.dToFile(tag, "load ad. mSpaceId: ${mSpaceId}, mPosition: ${mPosition}, mIsHotStart: ${mIsHotStart}, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}")
        } catch (e: Exception) {
            // An exception while building the slots or starting the load is logged only;
            // mAdCallback is not notified in this case.
            ALog.eToFile(tag, "load ad failed. e: $e")
        }
    }

    override fun show() {
        // Both a container and a ready ad are required; otherwise the call returns without side
        // effects.
        if (mAdContainer != null && isReady()) {
            // Clearing first leaves the splash view as the container's only child, even if show()
            // runs more than once.
            mAdContainer?.removeAllViews()
            mAdContainer?.addView(mSplashAd?.splashView)
            ALog.dToFile(tag, "show. mSpaceId: ${mSpaceId}, mPosition: ${mPosition}, mIsHotStart: ${mIsHotStart}, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}")
        }
    }

    override fun preloadAds(position: Int) {
        try {
            val spaceId = AdUtils.getSpaceIdForPosition(position)
            ALog.dToFile(tag, "preloadAds. spaceId: ${spaceId}, position: ${position}, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}")
            // The request holds one splash entry with an empty AdSlot and a single space id.
            val infoList = mutableListOf<IMediationPreloadRequestInfo>()
            infoList.add(
                MediationPreloadRequestInfo(
                    AdSlot.TYPE_SPLASH, AdSlot.Builder().build(), arrayListOf(spaceId)
                )
            )
            // If the activity reference has been cleared, the Elvis return leaves the method
            // before the preload and before the second log.
            TTAdSdk.getMediationManager()?.preload(
                mRefActivity?.get() ?: return, infoList, 2, 2
            )
            ALog.dToFile(tag, "load ad. spaceId: ${spaceId}, position: ${position}, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}")
        } catch (e: Exception) {
            ALog.eToFile(tag, "preload ad failed. e: $e")
        }
    }

    override fun isReady(): Boolean {
        // Reports false when no ad has rendered or the ad has no mediation manager.
        val isReady = mSplashAd?.mediationManager?.isReady ?: false
        ALog.dToFile(tag, "isReady: $isReady")
        return isReady
    }

    override fun release() {
        ALog.dToFile(tag, "release")
        // The mediation manager is destroyed before the references are dropped; after this call,
        // isReady() returns false until a new render succeeds.
        mSplashAd?.mediationManager?.destroy()
        mSplashAd = null
        mNativeLoader = null
    }

    /**
     * Joins the eCPM fields into one log line in a fixed order, each followed by ", " except the
     * last; a null field is printed as "null" by string concatenation, e.g. "EcpmInfo: SdkName:
     * null, CustomSdkName: ..., customData: null".
     */
    fun printEcpmInfo(ecpmInfo: MediationAdEcpmInfo) {
        val sdkName = "SdkName: " + ecpmInfo.sdkName + ", "
        val customSdkName = "CustomSdkName: " + ecpmInfo.customSdkName + ", "
        val slotId = "SlotId: " + ecpmInfo.slotId + ", "
        val ecpm = "Ecpm: " + ecpmInfo.ecpm + ", "
        val reqBiddingType = "ReqBiddingType: " + ecpmInfo.reqBiddingType + ", "
        val errorMsg = "ErrorMsg: " + ecpmInfo.errorMsg + ", "
        val requestId = "RequestId: " + ecpmInfo.requestId + ", "
        val ritType = "RitType: " + ecpmInfo.ritType + ", "
        val abTestId = "AbTestId: " + ecpmInfo.abTestId + ", "
        val scenarioId = "ScenarioId: " + ecpmInfo.scenarioId + ", "
        val segmentId = "SegmentId: " + ecpmInfo.segmentId + ", "
        val channel = "Channel: " + ecpmInfo.channel + ", "
        val subChannel = "SubChannel: " + ecpmInfo.subChannel + ", "
        val customData = "customData: " + ecpmInfo.customData
        val ecpmInfoResult = "EcpmInfo: " + sdkName + customSdkName + slotId + ecpm + reqBiddingType + errorMsg + requestId + ritType + abTestId + scenarioId + segmentId + channel + subChannel + customData
        ALog.dToFile(tag, ecpmInfoResult)
    }
}
