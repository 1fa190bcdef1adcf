/*
 * Ad formats, each with a numeric code and a string label; BaseAdLoader passes the constant itself
 * when it reports ad behaviour.
 */
package com.renvivo.app.app.ad.base

enum class AdType(val value: Int, val type: String) {
    /**
     * 插屏广告
     */
    AD_TYPE_INTERSTITIAL(1, "interstitial"),

    /**
     * 激励视频广告
     */
    AD_TYPE_REWARD_VIDEO(2, "rewarded_video"),

    /**
     * 原生广告
     */
    AD_TYPE_NATIVE(3, "native"),

    /**
     * 横幅广告
     */
    AD_TYPE_BANNER(4, "banners"),

    /**
     * 开屏广告
     */
    AD_TYPE_SPLASH(5, "splash");
}
