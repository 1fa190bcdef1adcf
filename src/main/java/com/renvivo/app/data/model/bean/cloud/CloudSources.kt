package com.renvivo.app.data.model.bean.cloud

/** A folder or file of a folder listing. */
data class CloudSources(
    override val sourceID: String = "",
    val parentID: String = "",
    val name: String = "",
    val fileName: String = "",
    val ext: String = "",
    val isFolder: Int = 0,
    val type: Int? = null,
    val file: SourceFile? = null,
    val updateTime: String = "",
    val visitTime: String = "",
    override var starred: Boolean = false,
    val institution: Institution? = null,
    val ownerID: String = "",
    val userID: String = "",
    val owner: Owner = Owner(),
) : StarredItem
