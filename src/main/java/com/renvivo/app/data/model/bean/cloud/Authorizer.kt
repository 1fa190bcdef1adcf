package com.renvivo.app.data.model.bean.cloud

/** Someone a folder is shared with: type "staff", "dept" or a school of an alliance. */
data class Authorizer(
    val id: String = "",
    val type: String = "",
    val name: String = "",
    val roleType: Int = 0,
)
