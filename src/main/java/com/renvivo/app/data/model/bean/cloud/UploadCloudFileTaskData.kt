package com.renvivo.app.data.model.bean.cloud

/** The upload queue split into tasks still to finish and finished ones. */
data class UploadCloudFileTaskData(
    val unfinished: List<CloudFile>,
    val finished: List<CloudFile>,
)
