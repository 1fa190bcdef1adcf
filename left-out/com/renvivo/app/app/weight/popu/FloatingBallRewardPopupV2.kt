/*
 * Shows a reward popup for a lottery draw result that the user cannot close with back press or
 * outside taps: it displays the reward amount, shows the flower image and count, and requests a
 * feed ad into the bottom ad slot. onViewCreated binds the layout, starts the bottom ad load and
 * then stores the binding, which the ad callbacks later read. The ad loader is kept in
 * bottomAdLoader so that dismiss can release it. The platform's onDismiss hook forwards to the
 * caller's onDismiss lambda.
 */
package com.renvivo.app.app.weight.popu

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.renvivo.app.R
import com.renvivo.app.app.ad.AdUtils
import com.renvivo.app.app.ad.FeedLoader
import com.renvivo.app.app.ad.base.AdSceneType
import com.renvivo.app.app.ad.base.BaseFeedLoader
import com.renvivo.app.app.ad.interfaces.InformationFlowListener
import com.renvivo.app.app.appViewModel
import com.renvivo.app.app.ext.http
import com.renvivo.app.app.ext.showToast
import com.renvivo.app.app.weight.popu.ad.AdDialogPopup
import com.renvivo.app.data.model.bean.ad.AdRule
import com.renvivo.app.data.model.bean.ad.LotteryDrawResult
import com.renvivo.app.databinding.PopupFbRewardBinding
import com.renvivo.base.ext.lifecycle.KtxActivityManger
import com.renvivo.base.ext.util.setOnClick
import com.renvivo.base.ext.view.setGone
import com.renvivo.base.ext.view.setVisibles
import com.blankj.utilcode.util.ActivityUtils
import java.lang.ref.WeakReference
import razerdp.basepopup.BasePopupWindow

class FloatingBallRewardPopupV2(
    context: Context,
    private val lotteryDrawResult: LotteryDrawResult,
    private val onDismiss: () -> Unit
) : BasePopupWindow(context) {


    /**
     * Holds the bottom ad loader created by loadBottomAd. It stays null when there is no ad rule
     * for the position, and then dismiss has nothing to release.
     */
    private var bottomAdLoader: BaseFeedLoader? = null
    /**
     * Captured once at construction from the top activity and held weakly, so the popup does not
     * keep that activity alive. loadInfoFlowAd reads it through get(), which returns null once the
     * activity is collected.
     */
    private val mRefActivity = WeakReference(ActivityUtils.getTopActivity())
    private lateinit var mBinding: PopupFbRewardBinding

    init {
        setContentView(R.layout.popup_fb_reward)
        // With back press and outside touches disabled, the popup closes only through the click
        // handler set on ivCancel and btn.
        setBackPressEnable(false)
        setOutSideDismiss(false)
        setOutSideTouchable(false)
    }


    override fun onViewCreated(contentView: View) {
        val binding = PopupFbRewardBinding.bind(contentView).apply {
            tvFlowerCount.text = lotteryDrawResult.rewardAmount
            // Every optional view is hidden first, and then only the flower image and count are
            // shown again, so tvSpecialNote and btn stay gone.
            setGone(ivFlower, layoutCount, tvSpecialNote, btn)
            ivReward.visibility = View.VISIBLE
            ivReward.visibility = View.GONE
            setVisibles(ivFlower, layoutCount)
            setOnClick(ivCancel, btn) {
                dismiss()
            }
        }
        // The ad callbacks read mBinding, so the binding has to be assigned before any of them
        // runs.
        loadBottomAd()
        mBinding = binding
    }

    private fun pay(orderId: String, payMethod: Int = 1) {
        appViewModel.http(
            payRequest = payRequest(orderId, payMethod),
            success = payResult(payMethod, this, orderId),
        )
    }

    private fun showAdDialog(content: String, isPay: Boolean = true) {
        KtxActivityManger.currentActivity?.let {
            AdDialogPopup(
                activity = it,
                isSingle = true,
                content = content,
                isShowAd = true,
                positiveText = if (isPay) "查看订单" else it.getString(R.string.dialog_ok),
                negativeText = null,
                onPositive = showAdDialogAction(isPay, this),
            ).show()
        } ?: showToast(content)

    }


    /**
     * Requests a feed ad described by adRule, at the given width, into flAd. Unlike loadBottomAd,
     * this loader is not stored, so dismiss never releases it.
     */
    private fun loadInfoFlowAd(adRule: AdRule.SpaceRule, flAd: FrameLayout, adWidth: Int) {
        FeedLoader.create()
            .setActivity(mRefActivity.get())
            .setPlacementId(adRule.spaceId)
            .setSceneId(adRule.sceneId)
            .setPosition(adRule.position)
            .setAdWidth(adWidth)
            .setAdCallback(object : InformationFlowListener {
                override fun onAdLoaded(adViews: MutableList<out View>?) {
                    // A null or empty result is ignored. Only the first view is used, and the
                    // childCount check stops a repeated callback from stacking a second ad in the
                    // container.
                    if (!adViews.isNullOrEmpty()) {
                        val v = adViews[0]
                        if (flAd.childCount == 0) {
                            flAd.visibility = View.VISIBLE
                            flAd.addView(v)
                            setVisibles(flAd)
                        }
                    }
                }

                // Closing the ad empties and hides the container, so no blank slot is left behind.
                override fun onAdClosed(closeView: View) {
                    flAd.removeAllViews()
                    setGone(flAd)
                }

            }).request()
    }


    fun loadBottomAd() {
        // Nothing is requested when there is no ad rule for position 30.
        AdUtils.getAdRuleForPosition(30)?.let {
            // Uses the popup's own context instead of mRefActivity and tags the request with the
            // floating-ball scene type.
            bottomAdLoader = FeedLoader.create()
                .setActivity(context)
                .setPlacementId(it.spaceId)
                .setSceneId(it.sceneId)
                .setPosition(it.position)
                .setSceneType(AdSceneType.AD_SCENE_TYPE_FLOAT_BALL.value)
                .setAdCallback(object : InformationFlowListener {
                    override fun onAdLoaded(adViews: MutableList<out View>?) {
                        if (!adViews.isNullOrEmpty()) {
                            val v = adViews[0]
                            if (mBinding.adLayout.childCount == 0) {
                                mBinding.adLayout.visibility = View.VISIBLE
                                mBinding.adLayout.addView(v)
                                setVisibles(mBinding.adLayout)
                            }
                        }
                    }

                    override fun onAdClosed(closeView: View) {
                        mBinding.adLayout.removeAllViews()
                        setGone(mBinding.adLayout)
                    }
                })
            bottomAdLoader?.request()
        }
    }

    /**
     * Inside this method the name onDismiss refers to the constructor lambda property, so invoke
     * calls the caller's callback and does not recurse into this override.
     */
    override fun onDismiss() {
        super.onDismiss()
        onDismiss.invoke()
    }

    override fun dismiss() {
        // The loader is released only after the window has been dismissed. The caller's callback
        // runs through onDismiss, not here.
        super.dismiss()
        bottomAdLoader?.release()
    }
}
