/*
 * Wraps a CloudTaskQueue whose key is the absolute target path. Queueing a second file under the
 * same name therefore replaces the earlier task and cancels its job. The public methods delegate
 * straight to the queue. addDownloadFileTask builds the task record with a fresh id and a path
 * under downloadDir. The transfer fetches the object by key and bucket and copies it in 8 KB
 * chunks, adding each chunk's length to the task's progress.
 */
package com.renvivo.app.ui.cloud.worker

import com.renvivo.app.app.app
import com.renvivo.app.app.network.apiService
import com.renvivo.app.data.model.bean.cloud.CloudFile
import com.renvivo.app.data.model.bean.cloud.DownloadCloudFileTaskData
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * The download queue: each task writes one cloud file's bytes to a local file under the app's
 * files directory, one task at a time. Tasks are keyed by that local path.
 */
object CloudDownloadFileWorker {

    /**
     * Ids start from the current time in milliseconds and grow by one per task, so they stay
     * distinct within one process run.
     */
    private val nextId = AtomicLong(System.currentTimeMillis())

    private val queue = CloudTaskQueue(keyOf = { it.filePath }, transfer = ::download)

    /** Where downloaded files are written. */
    val downloadDir: File get() = File(app.filesDir, "download")

    fun findAllTaskCount(): Int = queue.count()

    fun deleteDownloadCompleteFileWork() = queue.clearFinished()

    fun isTaskDownloading(): Boolean = queue.running() != null

    fun findAllDownloadTask(): DownloadCloudFileTaskData =
        DownloadCloudFileTaskData(queue.unfinished(), queue.finished())

    fun findDownloadingTask(): CloudFile? = queue.running()

    fun getDownloadCloudFile(filePath: String): CloudFile? = queue.get(filePath)

    /** Queues the file [key] of bucket [bucketCode] to be saved as [name]. */
    fun addDownloadFileTask(
        startNow: Boolean,
        fileId: String,
        key: String,
        name: String,
        coverUrl: String,
        size: Long,
        bucketCode: String,
    ) {
        // fileSize is the size the server reported. progress counts the bytes actually written and
        // is reset by the queue each time the task starts.
        val file = CloudFile(
            id = nextId.incrementAndGet(),
            filePath = File(downloadDir, name).absolutePath,
            fileName = name,
            fileSize = size,
            fileId = fileId,
            key = key,
            bucketCode = bucketCode,
            coverUrl = coverUrl,
        )
        // With startNow false the task sits paused. It runs only after reDownloadFileWork or
        // execDownloadFileWork.
        queue.add(file, startNow)
    }

    fun execNextDownloadFileWork() = queue.execNext()

    fun execDownloadFileWork(file: CloudFile) = queue.exec(file)

    fun pauseDownloadWork(filePath: String) = queue.pause(filePath)

    fun startDownloadWork() = queue.start()

    fun stopDownloadWork() = queue.stop()

    fun reDownloadFileWork(file: CloudFile) = queue.resume(file)

    fun deleteDownloadFileWork(filePath: String) = queue.delete(filePath)

    private suspend fun download(file: CloudFile) {
        val body = apiService.downloadCloudFile(file.key, file.bucketCode)
        val target = File(file.filePath)
        target.parentFile?.mkdirs()
        body.byteStream().use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(8192)
                while (true) {
                    // The check runs before each read, so a pause, delete or stop cancels the copy
                    // between chunks instead of after the whole file.
                    currentCoroutineContext().ensureActive()
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    file.progress += n
                }
            }
        }
    }
}
