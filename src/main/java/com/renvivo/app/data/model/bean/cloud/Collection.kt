package com.renvivo.app.data.model.bean.cloud

/** A starred folder or file. */
data class Collection(
    override val sourceID: String = "",
    val name: String = "",
    val fileName: String = "",
    val ext: String = "",
    val isFolder: Int = 0,
    val type: Int? = null,
    val file: SourceFile? = null,
    val starredTime: String = "",
    override var starred: Boolean = false,
    val institution: Institution? = null,
    val ownerID: String = "",
    val userID: String = "",
    val owner: Owner = Owner(),
) : StarredItem
