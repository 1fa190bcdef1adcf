package com.renvivo.app.data.model.bean.cloud

/** The stored file behind a source (folders have none). */
data class SourceFile(
    val ext: String? = null,
    val size: Long = 0,
    val thumb: String? = null,
)

data class Owner(val name: String = "")

data class Institution(val name: String? = null)
