/*
 * Ad scene codes; fromValue maps an integer back to its scene, or returns null when no entry
 * matches.
 */
package com.renvivo.app.app.ad.base

enum class AdSceneType(val value: Int) {
    /**
     * 悬浮小球
     */
    AD_SCENE_TYPE_FLOAT_BALL(1);

    companion object {
        fun fromValue(value: Int): AdSceneType? {
            return entries.find { it.value == value }
        }
    }
}
