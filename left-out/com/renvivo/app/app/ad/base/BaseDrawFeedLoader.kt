/*
 * Adds a width, an InformationFlowListener and a render type to the fluent base setup. Subclasses
 * implement preloading by position, requesting, showing, the readiness check and release.
 */
package com.renvivo.app.app.ad.base

import com.renvivo.app.app.ad.interfaces.InformationFlowListener
import com.renvivo.app.app.ad.interfaces.ReportInterface

abstract class BaseDrawFeedLoader : BaseAdLoader<BaseDrawFeedLoader>(), ReportInterface {
    protected var mAdCallback: InformationFlowListener? = null
    protected var mAdWidth = 0
    /**
     * Starts at 1 and has no setter here, so only subclasses change it.
     */
    protected var mRenderType = 1

    fun setAdWidth(adWidth: Int): BaseDrawFeedLoader {
        this.mAdWidth = adWidth
        return this
    }

    fun setAdCallback(listener: InformationFlowListener): BaseDrawFeedLoader {
        this.mAdCallback = listener
        return this
    }

    abstract fun isReady(): Boolean

    abstract fun preloadAds(position: Int)

    /**
     * 广告请求
     */
    abstract fun request()

    abstract fun show()

    /**
     * 释放资源
     */
    abstract fun release()
}
