/*
 * Behaviour codes 1 to 4 that BaseAdLoader sends when it reports ad events.
 */
package com.renvivo.app.app.ad.base

enum class AdBehaviorType(val value: Int) {
    /**
     * 请求广告
     */
    AD_BEHAVIOR_REQUEST(1),

    /**
     * 展示广告
     */
    AD_BEHAVIOR_SHOW(2),

    /**
     * 点击广告
     */
    AD_BEHAVIOR_CLICK(3),

    /**
     * 关闭广告
     */
    AD_BEHAVIOR_CLOSED(4),
}
