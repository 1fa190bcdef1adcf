package com.renvivo.app.data.model.bean.cloud

/** The download queue split into tasks still to finish and finished ones. */
data class DownloadCloudFileTaskData(
    val unfinished: List<CloudFile>,
    val finished: List<CloudFile>,
)
