/*
 * Shows a dialog with a message, a positive button, an optional negative button and a feed ad in
 * its bottom slot. Text parameters that are left null keep whatever the layout defines. Each
 * button runs its optional callback and then cancels the window. When isSingle is true, the
 * negative button and its divider are hidden, which leaves a one-button dialog.
 */
package com.renvivo.app.app.weight.popu.ad

import android.app.Activity
import android.view.View
import com.renvivo.app.app.ad.AdUtils
import com.renvivo.app.app.ad.FeedLoader
import com.renvivo.app.app.ad.interfaces.InformationFlowListener
import com.renvivo.app.app.base.BaseWindow
import com.renvivo.app.databinding.PopupRetryVideoRewardBinding
import com.renvivo.base.ext.lifecycle.KtxActivityManger
import com.renvivo.base.ext.view.setGone
import com.renvivo.base.ext.view.setVisibleOrGone
import com.renvivo.base.ext.view.setVisibles

class AdDialogPopup(
    private val activity: Activity?,
    private val isSingle: Boolean = true,
    private val content: String? = null,
    private val isShowAd: Boolean = true,
    private val positiveText: String? = null,
    private val negativeText: String? = null,
    private val onPositive: (() -> Unit)? = null,
    private val onNegative: (() -> Unit)? = null
) :
    BaseWindow<PopupRetryVideoRewardBinding>(activity) {

    init {
        // Back press cannot close the dialog, so a button tap is the way out.
        setBackPressEnable(false)
    }

    override fun onViewCreated() {
        binding.apply {
            loadBottomAd(this)
            content?.let {
                tvContent.text = it
            }
            positiveText?.let {
                tvPositive.text = it
            }
            negativeText?.let {
                tvNegative.text = it
            }

            // The callback runs first and the window is cancelled afterwards, whether or not a
            // callback was given.
            tvPositive.setOnClickListener {
                onPositive?.invoke()
                easyWindow.cancel()
            }
            tvNegative.setOnClickListener {
                onNegative?.invoke()
                easyWindow.cancel()
            }
            // When isSingle is false, tvNegative and line are shown; when it is true, both are
            // hidden.
            setVisibleOrGone(!isSingle, tvNegative, line)
        }
    }

    /**
     * Returns early when isShowAd is false. Otherwise it uses the given activity, falls back to
     * the current activity, and quietly does nothing if neither exists.
     */
    fun loadBottomAd(binding: PopupRetryVideoRewardBinding) {
        if (!isShowAd) {
            return
        }
        val hostActivity = activity?:KtxActivityManger.currentActivity?:return
        // The loader is not kept, so this dialog never releases it. With no rule for position 30,
        // nothing loads.
        AdUtils.getAdRuleForPosition(30)?.let {
            FeedLoader.create()
                .setActivity(hostActivity)
                .setPlacementId(it.spaceId)
                .setSceneId(it.sceneId)
                .setPosition(it.position)
                .setAdCallback(object : InformationFlowListener {
                    override fun onAdLoaded(adViews: MutableList<out View>?) {
                        // Only the first returned view is added, and only into an empty adLayout,
                        // so repeated loads never stack ads.
                        if (!adViews.isNullOrEmpty()) {
                            val v = adViews[0]
                            if (binding.adLayout.childCount == 0) {
                                binding.adLayout.visibility = View.VISIBLE
                                binding.adLayout.addView(v)
                                setVisibles(binding.adLayout)
                            }
                        }
                    }

                    // Closing the ad clears and hides adLayout.
                    override fun onAdClosed(closeView: View) {
                        binding.adLayout.removeAllViews()
                        setGone(binding.adLayout)
                    }
                }).request()
        }
    }

}
