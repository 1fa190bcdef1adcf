/*
 * Adds a banner height and a BannerListener to the fluent base setup; subclasses supply the
 * request, readiness check and release.
 */
package com.renvivo.app.app.ad.base

import com.renvivo.app.app.ad.interfaces.BannerListener
import com.renvivo.app.app.ad.interfaces.ReportInterface

abstract class BaseBannerLoader : BaseAdLoader<BaseBannerLoader>(), ReportInterface {
    /**
     * Stays 0 until setAdHeight is called.
     */
    protected var mAdHeight = 0

    protected var mAdCallback: BannerListener? = null

    fun setAdHeight(adHeight: Int): BaseBannerLoader {
        this.mAdHeight = adHeight
        return this
    }

    fun setAdCallback(listener: BannerListener): BaseBannerLoader {
        this.mAdCallback = listener
        return this
    }

    abstract fun isReady(): Boolean

    /**
     * 广告请求
     */
    abstract fun request()

    /**
     * 释放资源
     */
    abstract fun release()
}
