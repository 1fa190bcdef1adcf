package com.renvivo.base.network

/** A failed request: the server's code and message, or -1 and the cause's message. */
class AppException(val errorCode: Int, val errorMsg: String) : Exception(errorMsg)
