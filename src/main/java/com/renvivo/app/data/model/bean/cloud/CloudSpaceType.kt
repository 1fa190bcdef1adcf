package com.renvivo.app.data.model.bean.cloud

/** The cloud space a folder or file lives in; [type] is the value the server sends. */
enum class CloudSpaceType(val type: Int) {
    MY_SPACE(1),
    SCHOOL_DATABASE(2),
    DATABASE(3),
    ALLIANCES(4);

    companion object {
        fun fromInt(type: Int): CloudSpaceType? = values().firstOrNull { it.type == type }
    }
}
