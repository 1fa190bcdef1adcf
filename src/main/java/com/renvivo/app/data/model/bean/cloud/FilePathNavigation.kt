package com.renvivo.app.data.model.bean.cloud

import java.io.Serializable

/** One step of the folder path shown above a listing. */
data class FilePathNavigation(
    val id: String,
    val name: String,
    val clickable: Boolean,
) : Serializable
