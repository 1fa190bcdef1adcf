/*
 * The capacity reply: the institution's and the user's quotas, either of which may be null, plus
 * the isEnd and hasCloudDiskMgrPerm flags, which are false when absent.
 */
package com.renvivo.app.data.model.bean.cloud

data class CapacityInfoResponse(
    val instCapacityInfo: CapacityInfo? = null,
    val userCapacityInfo: CapacityInfo? = null,
    val isEnd: Boolean = false,
    val hasCloudDiskMgrPerm: Boolean = false,
)

/** Sizes in bytes; [isUnlimited] 1 means no limit. */
data class CapacityInfo(
    val totalSize: Long = 0,
    val useSize: Long = 0,
    val isUnlimited: Int = 0,
    val expiredDay: Int = 0,
    val endTime: String = "",
)
