package com.renvivo.app.data.model.bean.cloud

/** A recently visited folder or file. */
data class RecentVisitsData(
    val sourceID: String = "",
    val name: String = "",
    val fileName: String = "",
    val ext: String = "",
    val isFolder: Int = 0,
    val type: Int? = null,
    val file: SourceFile? = null,
    val visitTime: String = "",
    val updateTime: String = "",
)
