package com.renvivo.app.app.utils

import com.tencent.mmkv.MMKV

/** The stored string under [key], or "" when none is stored. */
fun getMmkvString(key: String): String = MMKV.defaultMMKV().decodeString(key, "") ?: ""
