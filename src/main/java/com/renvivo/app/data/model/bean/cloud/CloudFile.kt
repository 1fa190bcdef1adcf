package com.renvivo.app.data.model.bean.cloud

/**
 * One transfer task of the upload or download queue. For an upload [filePath] is the local file
 * sent; for a download it is the local file written, which also keys the task.
 */
data class CloudFile(
    val id: Long,
    val filePath: String,
    val fileName: String,
    val fileSize: Long,
    val spaceType: Int = 0,
    val parentId: String = "0",
    val fileId: String = "",
    val key: String = "",
    val bucketCode: String = "",
    val coverUrl: String = "",
) {
    enum class State { WAITING, RUNNING, PAUSED, FAILED, DONE }

    @Volatile
    var state: State = State.WAITING

    /** Bytes transferred so far. */
    @Volatile
    var progress: Long = 0
}
