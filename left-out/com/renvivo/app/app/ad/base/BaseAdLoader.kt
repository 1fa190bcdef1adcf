/*
 * Base for fluent ad loaders, where T is the concrete loader type, so each setter casts this to T
 * and returns it for chaining. The stored settings feed the four report methods. Each one forwards
 * a request, show, click or close behaviour to appViewModel.reportAdBehavior.
 */
package com.renvivo.app.app.ad.base

import android.app.Activity
import com.renvivo.app.app.appViewModel
import com.anythink.core.api.ATAdInfo
import java.lang.ref.WeakReference

/**
 * @Description: 广告路由Loader基类
 */
abstract class BaseAdLoader<T> {
    /**
     * Weak, so the loader does not keep the activity alive; setActivity(null) stores a reference
     * to null rather than null.
     */
    protected var mRefActivity: WeakReference<Activity>? = null

    var mPosition = 0
        protected set

    var mPlacementId = ""
        protected set

    protected var mSceneId = ""

    /**
     * Sent with every report, and none of these methods set it.
     */
    var adInfo: ATAdInfo? = null

    /**
     * 来源广告的场景
     */
    protected var mSceneType: Int? = null

    /**
     * 触发媒体的场景
     */
    protected var mTriggerScene: Int? = null

    fun setActivity(activity: Activity?): T {
        this.mRefActivity = WeakReference(activity)
        // The unchecked cast holds only when the subclass passes itself as T, as BaseBannerLoader
        // and BaseDrawFeedLoader do.
        return this as T
    }

    fun setPosition(position: Int): T {
        this.mPosition = position
        return this as T
    }

    open fun setPlacementId(placementId: String): T {
        this.mPlacementId = placementId
        return this as T
    }

    fun setSceneId(sceneId: String): T {
        this.mSceneId = sceneId
        return this as T
    }

    fun setSceneType(sceneType: Int): T {
        this.mSceneType = sceneType
        return this as T
    }

    fun setTriggerScene(triggerScene: Int): T {
        this.mTriggerScene = triggerScene
        return this as T
    }

    fun reportRequested(adType: AdType) {
        val viewModel = appViewModel
        // Nothing is reported until setSceneType has been called, and a missing trigger scene is
        // sent as 0.
        mSceneType?.let {
            viewModel.reportAdBehavior(adType, it, mPlacementId, AdBehaviorType.AD_BEHAVIOR_REQUEST.value, mTriggerScene ?: 0, adInfo)
        }
    }

    fun reportShowed(adType: AdType) {
        val viewModel = appViewModel
        mSceneType?.let {
            viewModel.reportAdBehavior(adType, it, mPlacementId, AdBehaviorType.AD_BEHAVIOR_SHOW.value, mTriggerScene ?: 0, adInfo)
        }
    }

    fun reportClicked(adType: AdType) {
        val viewModel = appViewModel
        mSceneType?.let {
            viewModel.reportAdBehavior(adType, it, mPlacementId, AdBehaviorType.AD_BEHAVIOR_CLICK.value, mTriggerScene ?: 0, adInfo)
        }
    }

    fun reportClosed(adType: AdType) {
        val viewModel = appViewModel
        mSceneType?.let {
            viewModel.reportAdBehavior(adType, it, mPlacementId, AdBehaviorType.AD_BEHAVIOR_CLOSED.value, mTriggerScene ?: 0, adInfo)
        }
    }
}
