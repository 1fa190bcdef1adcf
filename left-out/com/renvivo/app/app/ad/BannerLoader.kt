/*
 * Picks the banner loader for the configured ad platform and schedules a delayed banner reload
 * that is dropped if the hosting activity has died.
 */
package com.renvivo.app.app.ad

import androidx.appcompat.app.AppCompatActivity
import com.renvivo.app.app.ad.base.BaseBannerLoader
import com.renvivo.app.app.ad.topon.ToponBannerLoader
import com.renvivo.app.app.utils.log.ALog
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ThreadUtils

object BannerLoader {
    private val tag = "AdUtils-" + BannerLoader::class.java.simpleName

    /**
     * Returns a new loader on every call, and both branches build a ToponBannerLoader, so
     * AdConfig.adPlatform does not change the result.
     */
    fun create(): BaseBannerLoader {
        return when (AdConfig.adPlatform) {
            AdPlatform.GROMORE -> ToponBannerLoader()
            else -> ToponBannerLoader()
        }
    }

    /**
     * 重新请求广告
     */
    fun retryLoad(activity: AppCompatActivity, reloadAdFunction: () -> Unit) {
        // Checked before scheduling so that a dead activity never queues a reload.
        if (!ActivityUtils.isActivityAlive(activity)) {
            ALog.eToFile(
                tag,
                "retryLoad activity已销毁. activity: ${activity.javaClass.simpleName}, isFinishing: ${activity.isFinishing}, isDestroyed: ${activity.isDestroyed}"
            )
            return
        }
        ThreadUtils.runOnUiThreadDelayed({
            // Checked again after the 30000 ms wait, because the activity may be destroyed
            // meanwhile; in that case the reload is logged and skipped.
            if (!ActivityUtils.isActivityAlive(activity)) {
                ALog.eToFile(
                    tag,
                    "retryLoad activity已销毁. activity: ${activity.javaClass.simpleName}, isFinishing: ${activity.isFinishing}, isDestroyed: ${activity.isDestroyed}"
                )
                return@runOnUiThreadDelayed
            }
            reloadAdFunction()
        }, 30000)
    }
}
