package com.renvivo.app.data.model.bean.cloud

/** One page of a cloud list endpoint. */
data class CloudPageResponse<T>(
    val data: ArrayList<T>? = null,
    val total: Int = 0,
)
