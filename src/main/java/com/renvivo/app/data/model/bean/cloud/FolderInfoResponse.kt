package com.renvivo.app.data.model.bean.cloud

/** Details of one folder or file; [signUrl] is the signed address of the file's bytes. */
data class FolderInfoResponse(
    val sourceID: String = "",
    val fileID: String = "",
    val fileName: String = "",
    val type: Int? = null,
    val isFolder: Int = 0,
    val file: SourceFile? = null,
    val signUrl: String? = null,
    val key: String = "",
    val bucketCode: String = "",
    val authAllianceInsts: List<Authorizer>? = null,
    val authorizers: List<Authorizer>? = null,
)
