/*
 * Request and reply of a folder creation; needInitPermission may be left null.
 */
package com.renvivo.app.data.model.bean.cloud

data class AddFolderRequest(
    val name: String,
    val parentId: String,
    val type: String,
    val needInitPermission: List<Authorizer>? = null,
)

data class AddFolderResponse(val sourceID: String = "")
