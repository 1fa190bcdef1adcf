/*
 * Holds the result of a login: staff, institution, parent and student records, their lists, and
 * integer flags, each defaulting to zero, null or an empty list.
 */
package com.renvivo.app.data.model.bean.login

/**
 * Because every parameter has a default, the JVM class also gets a no-argument constructor, and
 * since all are var, any field can change after creation.
 */
data class LoginUserResponse(
    var forcePwdChange: Int = 0,
    var nowTime: Long = 0,
    var staffInfo: StaffInfo? = null,
    var instInfo: InstInfo? = null,
    var instList: MutableList<InstInfo> = mutableListOf(),
    var parentInfo: ParentInfo? = null,
    var studentInfo: StudentInfo? = null,
    var studentList: MutableList<StudentInfo> = mutableListOf(),
    var codeList: List<String>? = null,
    var isAuditAccount: Int?=null,
    var homepageType: Int?=null,
    var isShowInvite: Int?=null,
    var isDataReport: Int?=null,
    var isVerifySms: Int?=null,
    var isLimitBindCard: Int?=null
)
