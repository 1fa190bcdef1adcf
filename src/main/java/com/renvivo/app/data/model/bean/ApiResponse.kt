package com.renvivo.app.data.model.bean

/** The server's envelope: code 200 means success, with the payload in [data]. */
class ApiResponse<T>(val code: Int = 0, val msg: String = "", val data: T? = null)
