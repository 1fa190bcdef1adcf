/*
 * Callbacks for a rewarded video ad, where only onRewardVerify must be implemented and the start,
 * end and verify callbacks carry an isAgain flag that is false by default.
 */
package com.renvivo.app.app.ad.interfaces

interface RewardVideoListener {

    /**
     * 激励视频开始播放
     */
    fun onRewardVideoStart(isAgain: Boolean = false) {}

    /**
     * 激励视频结束
     */
    fun onRewardVideoEnd(isAgain: Boolean = false) {}

    /**
     * 服务请求验证
     */
    fun onRewardVerify(isAgain: Boolean = false)

    /**
     * 激励视频加载成功
     */
    fun onAdLoaded() {}

    fun onAdClicked() {}

    /**
     * 重要：请在这里执行关闭广告的相应操作，如刷新界面等以确保正常展示和播放下一条广告。
     * 重要：请在这里执行关闭广告的相应操作，如刷新界面等以确保正常展示和播放下一条广告。
     * 重要：请在这里执行关闭广告的相应操作，如刷新界面等以确保正常展示和播放下一条广告。
     * 重要：请在这里执行关闭广告的相应操作，如刷新界面等以确保正常展示和播放下一条广告。至关重要！
     */
    fun onAdClose() {}

    fun onAdLoadFailed() {}
}
