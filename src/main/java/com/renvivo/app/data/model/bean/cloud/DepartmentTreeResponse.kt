package com.renvivo.app.data.model.bean.cloud

/** A department node; a node with [staff] stands for one staff member. */
data class DepartmentTreeResponse(
    val id: String = "",
    val name: String = "",
    var staff: Staff? = null,
    val children: List<DepartmentTreeResponse>? = null,
)

data class Staff(val id: String = "", val name: String? = null)
