/*
 * Callbacks a banner loader raises through the ad's lifecycle; only onAdLoaded, which receives the
 * banner view, and onAdClosed must be implemented.
 */
package com.renvivo.app.app.ad.interfaces

import android.view.View

interface BannerListener {
    /**
     * Banner广告加载完成
     */
    fun onAdLoaded(adView: View)

    /**
     * Banner广告加载失败
     */
    fun onAdFailedLoad() {}

    /**
     * Banner广告点击
     */
    fun onAdClicked() {}

    /**
     * Banner广告显示
     */
    fun onAdShowed() {}

    /**
     * Banner广告关闭
     */
    fun onAdClosed()

    /**
     * Banner广告自动刷新
     */
    fun onAdAutoRefreshed() {}
}
