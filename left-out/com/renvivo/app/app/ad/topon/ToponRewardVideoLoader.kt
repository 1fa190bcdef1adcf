/*
 * Loads and plays an AnyThink (TopOn) rewarded video for an ad position, turning the SDK's
 * listener events into the base loader's callback and reporting calls. request builds a new
 * ATRewardVideoAd on the held activity, attaches the listener and enters the position's ad
 * scenario. If that instance is already ready it shows at once; otherwise it loads, and the loaded
 * callback calls show. When playback starts, preloadAds swaps in another instance and starts
 * loading it. release detaches listeners and drops the instance.
 */
package com.renvivo.app.app.ad.topon

import android.app.Activity
import android.content.Context
import com.renvivo.app.app.ad.AdUtils
import com.renvivo.app.app.ad.base.AdType
import com.renvivo.app.app.ad.base.BaseRewardVideoLoader
import com.renvivo.app.app.ad.interfaces.RewardVideoListener
import com.renvivo.app.app.ext.dismissSmallLoadingDialog
import com.renvivo.app.app.ext.showSmallLoadingDialog
import com.renvivo.app.app.ext.showToast
import com.renvivo.app.app.utils.log.ALog
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATNetworkConfirmInfo
import com.anythink.core.api.AdError
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.anythink.rewardvideo.api.ATRewardVideoExListener

/**
 * 激励式广告
 */
class ToponRewardVideoLoader : BaseRewardVideoLoader() {
    private val tag = "ToponRewardVideoLoader-AdUtils"
    /**
     * The single ad instance shared by all methods: request and preloadAds each overwrite it,
     * isReady and show read it, and release sets it to null.
     */
    private var mAtRewardVideoAd: ATRewardVideoAd? = null

    /**
     * The instance that was playing when preloadAds replaced mAtRewardVideoAd; release detaches it.
     */
    private var mPlayingAd: ATRewardVideoAd? = null

    override fun request() {
        ALog.dToFile(tag, "-------------加载激励视频广告")
        // The loading dialog stays up until show runs or the load-failure callback closes it.
        mRefActivity?.get().showSmallLoadingDialog()
        ALog.dToFile(tag, "request. mPlacementId: $mPlacementId, mPosition: $mPosition, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}")
        try {
            // Without a live activity the request ends here, before any ad object or listener is
            // created.
            val activity: Activity = mRefActivity?.get() ?: return
            mAtRewardVideoAd = ATRewardVideoAd(activity, mPlacementId)

            mAtRewardVideoAd?.setAdListener(object : ATRewardVideoExListener {
                override fun onRewardedVideoAdLoaded() {
                    ALog.dToFile(tag, "onRewardedVideoAdLoaded")
                    // A successful load goes straight to show, so each request plays as soon as
                    // loading finishes.
                    show()
                }

                override fun onRewardedVideoAdFailed(adError: AdError?) {
                    ALog.eToFile(tag, "onRewardedVideoAdFailed error: $adError")

                    // A load failure closes the dialog and reports to the caller; there is no
                    // retry.
                    dismissSmallLoadingDialog()
                    mAdCallback?.onAdLoadFailed()
                }

                /** 首次观看渲染播放：播放开始的回调*/
                override fun onRewardedVideoAdPlayStart(atAdInfo: ATAdInfo?) {
                    ALog.dToFile(tag, "onRewardedVideoAdPlayStart: $atAdInfo")

                    // Playback start stores the ad info, starts preloading for the same position,
                    // and sends the show and tracking reports before notifying the caller.
                    adInfo = atAdInfo
                    //预加载下一条广告
                    preloadAds(mPosition)
                    reportShowed(AdType.AD_TYPE_REWARD_VIDEO)
                    reportAdViewTrackStart()
                    mAdCallback?.onRewardVideoStart()
                }

                /** 首次观看渲染播放：广告播放结束*/
                override fun onRewardedVideoAdPlayEnd(atAdInfo: ATAdInfo?) {
                    ALog.dToFile(tag, "onRewardedVideoAdPlayEnd")

                    // Fires for the first viewing only; the replay end arrives through
                    // onRewardedVideoAdAgainPlayEnd.
                    mAdCallback?.onRewardVideoEnd()
                }

                /** 首次观看渲染：播放失败得回调*/
                override fun onRewardedVideoAdPlayFailed(adError: AdError?, atAdInfo: ATAdInfo?) {
                    ALog.eToFile(tag, "onRewardedVideoAdPlayFailed error: $adError")
                    mAdCallback?.onAdLoadFailed()
                }

                /** 首次观看渲染播放：关闭广告回调*/
                override fun onRewardedVideoAdClosed(atAdInfo: ATAdInfo?) {
                    ALog.dToFile(tag, "onRewardedVideoAdClosed")
                    // Closing sends the generic close report plus the TopOn-specific tracking-end
                    // and close reports, all keyed by mPosition and the SDK's ad info.
                    reportClosed(AdType.AD_TYPE_REWARD_VIDEO)
                    reportToponAdViewTrackEnd(mPosition, atAdInfo)
                    reportToponAdClosed(mPosition, atAdInfo)
                    mAdCallback?.onAdClose()
                }

                /** 首次观看渲染播放：受众点击了广告*/
                override fun onRewardedVideoAdPlayClicked(atAdInfo: ATAdInfo?) {
                    ALog.dToFile(tag, "onRewardedVideoAdPlayClicked: $atAdInfo")

                    reportToponAdClicked(mPosition, atAdInfo)
                    reportClicked(AdType.AD_TYPE_REWARD_VIDEO)
                }

                /** 首次观看渲染播放：发奖励*/
                override fun onReward(atAdInfo: ATAdInfo?) {
                    ALog.dToFile(tag, "onReward")

                    // false marks a reward from the first viewing; onAgainReward passes true for a
                    // replay.
                    mAdCallback?.onRewardVerify(false)
                }

                /** 首次观看渲染播放：发奖励失败*/
                override fun onRewardFailed(atAdInfo: ATAdInfo?) {
                    ALog.eToFile(tag, "onRewardFailed")
                }

                /** 深度链接回调，isSuccess 表示是否成功*/
                override fun onDeeplinkCallback(atAdInfo: ATAdInfo?, isSuccess: Boolean) {
                    ALog.dToFile(tag, "onDeeplinkCallback isSuccess: $isSuccess")
                }

                /** 下载类广告的下载确认回调*/
                override fun onDownloadConfirm(context: Context?, atAdInfo: ATAdInfo?, netInfo: ATNetworkConfirmInfo?) {
                    ALog.dToFile(tag, "onDownloadConfirm")
                }

                /** 再次观看渲染播放：播放开始的回调*/
                override fun onRewardedVideoAdAgainPlayStart(atAdInfo: ATAdInfo?) {
                    ALog.dToFile(tag, "onRewardedVideoAdAgainPlayStart: $atAdInfo")

                    // isAfreshPlay = true lets the caller tell a replay start from the first
                    // playback.
                    mAdCallback?.onRewardVideoStart(isAfreshPlay = true)
                }

                /** 再次观看渲染播放：广告播放结束*/
                override fun onRewardedVideoAdAgainPlayEnd(atAdInfo: ATAdInfo?) {
                    ALog.dToFile(tag, "onRewardedVideoAdAgainPlayEnd")
                    mAdCallback?.onRewardVideoEnd(isAfreshPlay = true)
                }

                /** 再次观看渲染：播放失败得回调*/
                override fun onRewardedVideoAdAgainPlayFailed(adError: AdError?, atAdInfo: ATAdInfo?) {
                    ALog.eToFile(tag, "onRewardedVideoAdAgainPlayFailed error: $adError")
                }

                /** 再次观看渲染播放：受众点击了广告*/
                override fun onRewardedVideoAdAgainPlayClicked(atAdInfo: ATAdInfo?) {
                    ALog.dToFile(tag, "onRewardedVideoAdAgainPlayClicked: $atAdInfo")

                    // A replay click sends the TopOn click report and a click report.
                    reportToponAdClicked(mPosition, atAdInfo)
                    reportClicked(AdType.AD_TYPE_REWARD_VIDEO)
                }

                /** 再次观看渲染：发奖励*/
                override fun onAgainReward(atAdInfo: ATAdInfo?) {
                    ALog.dToFile(tag, "onAgainReward")

                    mAdCallback?.onRewardVerify(true)
                }

                /** 再次观看渲染播放：发奖励失败*/
                override fun onAgainRewardFailed(atAdInfo: ATAdInfo?) {
                    ALog.eToFile(tag, "onAgainRewardFailed")
                }
            })

            // The scenario is entered with the position's scene id, and show later passes the same
            // id.
            val sceneId = AdUtils.getSceneIdForPosition(mPosition)    //场景ID
            ATRewardVideoAd.entryAdScenario(mPlacementId, sceneId)

            // A freshly created instance that already reports ready is shown directly, with no
            // load call.
            if (isReady()) {
                show()
                return
            }

            // The result of this load arrives through onRewardedVideoAdLoaded or
            // onRewardedVideoAdFailed.
            mAtRewardVideoAd?.load()
            ALog.dToFile(tag, "load ad. mPlacementId: $mPlacementId, mPosition: $mPosition, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}")
        } catch (e: Exception) {
            // Exceptions are only logged; the caller's callback is not invoked here.
            ALog.eToFile(tag, "load ad failed. e: $e")
        }
    }

    override fun show() {
        // The dialog is closed even when no ad is ready, so in that case show ends with no further
        // action.
        dismissSmallLoadingDialog()
        if (isReady()) {
            val sceneId = AdUtils.getSceneIdForPosition(mPosition)   //场景ID
            // The ad plays on the activity currently held by the weak reference.
            mAtRewardVideoAd?.show(mRefActivity?.get(), sceneId)

            ALog.dToFile(tag, "show. mPlacementId: $mPlacementId, mPosition: $mPosition, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}")

            // The toast, onAdLoaded and the request report run only after the ad has been ready
            // and show was called.
            showToast("看完视频才能获取奖励哦~")
            mAdCallback?.onAdLoaded()
            reportRequested(AdType.AD_TYPE_REWARD_VIDEO)
        }
    }

    override fun preloadAds(position: Int) {
        try {
            // Preloading uses the position's space id rather than mPlacementId.
            val spaceId = AdUtils.getSpaceIdForPosition(position)
            ALog.dToFile(tag, "preloadAds. spaceId: $spaceId, position: $position, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}")

            // This replaces the field. The new instance gets no listener here, and the previous
            // instance, with its listener, is kept in mPlayingAd until release.
            mPlayingAd = mAtRewardVideoAd
            mAtRewardVideoAd = ATRewardVideoAd(mRefActivity?.get(), spaceId)
            mAtRewardVideoAd?.load()

            ALog.dToFile(tag, "load ad. spaceId: $spaceId, mPosition: $mPosition, mRefActivity: ${mRefActivity?.get()?.javaClass?.simpleName}")
        } catch (e: Exception) {
            ALog.eToFile(tag, "preload ad failed. e: $e")
        }
    }

    override fun isReady(): Boolean {
        // A null instance counts as not ready. apply logs the value and returns the same Boolean.
        return (mAtRewardVideoAd?.isAdReady ?: false).apply {
            ALog.dToFile(tag, "isReady: $this")
        }
    }

    override fun release() {
        ALog.dToFile(tag, "release")
        // The listener, download listener and source-status listener are cleared on the instance
        // before the reference is dropped.
        mAtRewardVideoAd?.setAdListener(null)
        mAtRewardVideoAd?.setAdDownloadListener(null)
        mAtRewardVideoAd?.setAdSourceStatusListener(null)
        mAtRewardVideoAd = null
        mPlayingAd?.setAdListener(null)
        mPlayingAd = null
    }
}
