/*
 * Shows the prize won from a floating-ball draw in a popup that back presses and outside touches
 * cannot close, and wires up its follow-up actions. onViewCreated maps prizeResult.type and
 * prizeValue to the visible views. It also grants today's ad-free status for ad_free prizes,
 * registers the close and action clicks, and starts the bottom ad request. For member prizes, the
 * action button pays the prize's order through apiService and reports the outcome in an
 * AdDialogPopup. The constructor's onDismiss callback runs whenever the popup closes.
 */
package com.renvivo.app.app.weight.popu

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.renvivo.app.R
import com.renvivo.app.app.ad.AdUtils
import com.renvivo.app.app.ad.FeedLoader
import com.renvivo.app.app.ad.interfaces.InformationFlowListener
import com.renvivo.app.app.appViewModel
import com.renvivo.app.app.ext.http
import com.renvivo.app.app.ext.showToast
import com.renvivo.app.app.weight.popu.ad.AdDialogPopup
import com.renvivo.app.data.model.bean.ad.AdRule
import com.renvivo.app.data.model.bean.ad.PrizeResult
import com.renvivo.app.data.network.apiService
import com.renvivo.app.databinding.PopupFbRewardBinding
import com.renvivo.base.ext.lifecycle.KtxActivityManger
import com.renvivo.base.ext.util.setOnClick
import com.renvivo.base.ext.view.setGone
import com.renvivo.base.ext.view.setVisibles
import com.renvivo.base.ext.view.visible
import com.blankj.utilcode.util.ActivityUtils
import razerdp.basepopup.BasePopupWindow
import java.lang.ref.WeakReference

/**
 * 浮球奖励弹窗。
 *
 * 根据奖励类型（会员/监控/花朵/免广告/回放）显示对应插图。
 *
 * Floating ball reward popup.
 * Displays different images based on reward type:
 * member / monitor_count / flower / ad_free / playback_count.
 *
 * @param context     上下文。
 * @param prizeResult 奖励结果。
 * @param onDismiss   弹窗关闭回调。
 */
class FloatingBallRewardPopup(
    context: Context,
    private val prizeResult: PrizeResult,
    private val onDismiss: () -> Unit
) : BasePopupWindow(context) {

    /**
     * Assigned at the end of onViewCreated. The ad callbacks in loadBottomAd read it, so they must
     * not run before that assignment.
     */
    private lateinit var mBinding: PopupFbRewardBinding
    /**
     * Captured once at construction and held weakly. loadInfoFlowAd passes get(), which can be
     * null by the time it runs.
     */
    private val mRefActivity = WeakReference(ActivityUtils.getTopActivity())

    /**
     * With back press and outside touches disabled, only ivCancel or btn can close the popup.
     */
    init {
        setContentView(R.layout.popup_fb_reward)
        setBackPressEnable(false)
        setOutSideDismiss(false)
        setOutSideTouchable(false)
    }

    override fun onViewCreated(contentView: View) {
        val binding = PopupFbRewardBinding.bind(contentView)
        binding.tvFlowerCount.text = prizeResult.prizeValue.toString()
        // Resets to a common baseline where only ivReward is shown. Each branch below adjusts it,
        // and an unknown type keeps this baseline with the layout's default image.
        setGone(binding.ivFlower, binding.layoutCount, binding.tvSpecialNote)
        binding.ivReward.isVisible = true

        when (prizeResult.type) {
            "member" -> {
                binding.ivReward.setImageResource(
                    when {
                        // Exact value match: month_card_8 and month_card_5 get their own art, and
                        // any other value falls back to ic_member_3.
                        prizeResult.prizeValue == "month_card_8" -> R.drawable.ic_member_8
                        prizeResult.prizeValue == "month_card_5" -> R.drawable.ic_member_5
                        else -> R.drawable.ic_member_3
                    }
                )
                binding.btn.text = "立即开通"
            }

            "monitor_count" -> {
                binding.ivReward.setImageResource(
                    when (prizeResult.prizeValue) {
                        "5" -> R.drawable.ic_reward_monitor_5
                        "3" -> R.drawable.ic_reward_monitor_3
                        else -> R.drawable.ic_reward_monitor_1
                    }
                )
            }

            "flower" -> {
                // Flowers are the only type that shows the prizeValue text set into tvFlowerCount
                // above.
                binding.ivReward.isVisible = false
                setVisibles(binding.ivFlower, binding.layoutCount)
            }

            "ad_free" -> {
                // The grant happens when the view is built, not on a button press, so just showing
                // the popup applies the reward.
                AdUtils.grantTodayAdFree()
                setGone(binding.layoutCount)
                binding.ivReward.visible()
                binding.ivReward.setImageResource(R.drawable.ic_reward_ad_free)
            }

            "playback_count" -> {
                binding.ivReward.setImageResource(
                    when (prizeResult.prizeValue) {
                        "5" -> R.drawable.ic_reward_playback_5
                        "3" -> R.drawable.ic_reward_playback_3
                        else -> R.drawable.ic_reward_playback_1
                    }
                )
            }
        }

        setOnClick(arrayOf<View>(binding.ivCancel, binding.btn)) { view ->
            dismiss()
            // Dismiss runs first for both views. Only btn on a member prize goes further: it pays
            // when orderId is non-null and non-empty, and otherwise shows a dialog with a plain OK
            // button.
            if (view.id == R.id.btn && prizeResult.type == "member") {
                prizeResult.orderId?.takeIf { s -> s.isNotEmpty() }
                    ?.let { orderId -> pay(orderId) } ?: run {
                    showAdDialog("订单号不正确", false)
                }
            }
        }
        loadBottomAd()
        mBinding = binding
    }

    private fun pay(orderId: String, payMethod: Int = 1) {
        // The message from the success callback is shown in a dialog whose confirm button carries
        // the view-order label.
        appViewModel.http({ apiService.payOrder(orderId, payMethod) }) { message ->
            showAdDialog(message)
        }
    }

    @Suppress("SameParameterValue")
    private fun showAdDialog(content: String, isPay: Boolean = true) {
        // Uses the current activity rather than this popup, which is already dismissed when this
        // runs. If there is no activity, the content is shown as a toast instead.
        KtxActivityManger.getCurrentActivity()?.apply {
            AdDialogPopup(
                context = this,
                isConfirm = true,
                content = content,
                confirmTx = if (isPay) {
                    "查看订单"
                } else {
                    getString(R.string.dialog_ok)
                },
                onConfirm = { if (isPay) dismiss() }
            ).show()
        } ?: showToast(content)
    }

    /**
     * 在指定容器中加载信息流广告。
     *
     * @param adRule 广告配置规则。
     * @param flAd   广告容器 [FrameLayout]。
     * @param adWidth 广告宽度（px）。
     */
    private fun loadInfoFlowAd(
        adRule: AdRule.SpaceRule, flAd: FrameLayout, adWidth: Int
    ) {
        FeedLoader.create().setActivity(mRefActivity.get())
            .setPlacementId(adRule.spaceId).setSceneId(adRule.sceneId)
            .setPosition(adRule.position).setAdWidth(adWidth)
            .setAdCallback(object : InformationFlowListener {
                override fun onAdLoaded(adViews: MutableList<out View>?) {
                    if (!adViews.isNullOrEmpty()) {
                        val view = adViews[0]
                        // Only the first returned view is used, and only when the container is
                        // empty, so repeated load callbacks never stack ads.
                        if (flAd.childCount == 0) {
                            flAd.visibility = View.VISIBLE
                            flAd.addView(view)
                            setVisibles(flAd)
                        }
                    }
                }

                // Closing the ad empties and hides the container, which lets a later load fill it
                // again.
                override fun onAdClosed(closeView: View?) {
                    flAd.removeAllViews()
                    setGone(flAd)
                }
            }).request()
    }

    /**
     * 在弹窗底部加载广告（广告位30）。
     */
    fun loadBottomAd() {
        // Without a rule for position 30, nothing is requested and adLayout keeps the visibility
        // set in the layout. Unlike loadInfoFlowAd, this uses the popup's context and sets no ad
        // width.
        AdUtils.getAdRuleForPosition(30)?.let { adRule ->
            FeedLoader.create().setActivity(context).setPlacementId(adRule.spaceId)
                .setSceneId(adRule.sceneId)
                .setPosition(adRule.position)
                .setAdCallback(object : InformationFlowListener {
                    override fun onAdLoaded(adViews: MutableList<out View>?) {
                        if (!adViews.isNullOrEmpty()) {
                            val view = adViews[0]
                            if (mBinding.adLayout.childCount == 0) {
                                mBinding.adLayout.visibility = View.VISIBLE
                                mBinding.adLayout.addView(view)
                                setVisibles(mBinding.adLayout)
                            }
                        }
                    }

                    override fun onAdClosed(closeView: View?) {
                        mBinding.adLayout.removeAllViews()
                        setGone(mBinding.adLayout)
                    }
                }).request()
        }
    }

    override fun onDismiss() {
        super.onDismiss()
        // Resolves to the constructor's lambda property, not this override, so the caller is
        // notified after the base class has finished dismissing.
        onDismiss.invoke()
    }
}
