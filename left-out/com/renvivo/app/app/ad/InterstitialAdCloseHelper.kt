/*
 * Finds the activity opened for an interstitial ad and closes it later. addActivityPushListener
 * clears the stored reference and registers a listener. That listener keeps the next pushed
 * activity in a weak reference, then unregisters itself. countdownToCloseAds, or a direct closeAds
 * call, finishes that activity and reports the view-end event.
 */
package com.renvivo.app.app.ad

import android.app.Activity
import com.renvivo.app.app.event.EventReport
import com.renvivo.app.app.ext.countDownCoroutines
import com.renvivo.app.app.utils.log.ALog
import com.renvivo.base.ext.lifecycle.KtxActivityManger
import com.blankj.utilcode.util.ThreadUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class InterstitialAdCloseHelper(private val mPosition: Int, private val tag: String) {
    private var mAdFromActivity: WeakReference<Activity>? = null

    private var listener = object : KtxActivityManger.OnActivityListener {
        override fun onActivity(activity: Activity) {
            ALog.dToFile(this@InterstitialAdCloseHelper.tag, "addActivityPushListener: ${activity.javaClass.name}")
            // Only the first activity pushed after registration is kept; later pushes that arrive
            // before the posted removal runs do not replace it.
            if (mAdFromActivity == null) {
                mAdFromActivity = WeakReference(activity)
            }
            removeActivityPushListener()
        }
    }

    fun addActivityPushListener() {
        mAdFromActivity = null
        KtxActivityManger.addOnActivityPushListener(listener)
    }

    fun removeActivityPushListener(delayMillis: Long = 0) {
        // The removal is posted to the UI thread even with the default delay of 0.
        ThreadUtils.runOnUiThreadDelayed({
            KtxActivityManger.removeOnActivityPushListener(listener)
        }, delayMillis)
    }

    fun countdownToCloseAds(adType: Int, adPlatform: String) {
        ALog.dToFile(tag, "countdownToCloseAds start")
        // Unconfined runs the countdown on the calling thread until its first suspension; once the
        // count of 5 finishes, closeAds runs.
        countDownCoroutines(
            5, CoroutineScope(Dispatchers.Unconfined),
        ) {
            ALog.dToFile(tag, "countdownToCloseAds finish")
            closeAds(adType, adPlatform)
        }
    }

    fun closeAds(adType: Int, adPlatform: String, onClosed: (() -> Unit)? = null) {
        // With no captured activity, this only unregisters the listener. If the activity is
        // already finishing, nothing runs and the reference is kept.
        if (mAdFromActivity?.get() == null) {
            removeActivityPushListener()
            return
        }
        mAdFromActivity?.get()?.takeIf { !it.isFinishing }?.let {
            ALog.dToFile(tag, "closeAds")
            it.finish()
            mAdFromActivity = null
            EventReport.AD_TYPE_VIEW.trackEnd("AD_type" to mPosition, "Mediation_Platform" to adType, "AD_platform" to adPlatform)
            onClosed?.invoke()
        }
    }


}
