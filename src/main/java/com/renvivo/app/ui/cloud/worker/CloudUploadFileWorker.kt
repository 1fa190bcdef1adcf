/*
 * Wraps a CloudTaskQueue keyed by a per-task id, so the same local file can be queued more than
 * once. Tasks added with startNow false are paused and their ids are kept in heldForWifi. While
 * that set is non-empty a network listener is registered, and a switch to WiFi resumes each held
 * task. Starting, pausing, resuming or deleting through this object first releases the id, and the
 * listener is unregistered when the set empties. The transfer streams the file as an octet-stream
 * body and counts as failed unless the response code is 200.
 */
package com.renvivo.app.ui.cloud.worker

import android.net.Uri
import com.blankj.utilcode.util.NetworkUtils
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.renvivo.app.app.app
import com.renvivo.app.app.eventViewModel
import com.renvivo.app.app.network.apiService
import com.renvivo.app.data.model.bean.cloud.CloudFile
import com.renvivo.app.data.model.bean.cloud.CloudSpaceType
import com.renvivo.app.data.model.bean.cloud.UploadCloudFileTaskData
import com.renvivo.base.network.AppException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.atomic.AtomicLong

/**
 * The upload queue: each task sends one local file's bytes into a cloud folder, one task at a
 * time. A finished upload is announced on cloudTaskUploadEvent so the open folder reloads.
 */
object CloudUploadFileWorker {

    /**
     * Ids start from the current time in milliseconds and grow by one per task. They serve as the
     * queue keys.
     */
    private val nextId = AtomicLong(System.currentTimeMillis())

    private val queue = CloudTaskQueue(
        keyOf = { it.id },
        transfer = ::upload,
        onDone = { eventViewModel.cloudTaskUploadEvent.postValue(it) },
    )

    /** Ids of the tasks queued to wait for WiFi; the user starting, pausing or deleting one frees it. */
    private val heldForWifi = HashSet<Long>()

    /** Registered while a task waits for WiFi; starts every such task once the connection is WiFi. */
    private val wifiListener = object : NetworkUtils.OnNetworkStatusChangedListener {
        override fun onDisconnected() {}

        override fun onConnected(networkType: NetworkUtils.NetworkType) {
            if (networkType != NetworkUtils.NetworkType.NETWORK_WIFI) return
            // The loop runs over a copy, because reUploadFileWork removes ids from heldForWifi
            // while it runs. Ids whose task is no longer in the queue are skipped.
            heldForWifi.toList().forEach { id -> queue.get(id)?.let(::reUploadFileWork) }
        }
    }

    fun findAllTaskCount(): Int = queue.count()

    fun findUploadingTask(): CloudFile? = queue.running()

    fun getUploadCloudFile(id: Long): CloudFile? = queue.get(id)

    fun isTaskUploading(): Boolean = queue.running() != null

    fun findAllUploadTask(): UploadCloudFileTaskData =
        UploadCloudFileTaskData(queue.unfinished(), queue.finished())

    /** Queues the picked media; with [startNow] false they wait paused for WiFi or until resumed. */
    fun addUploadFileTask(
        startNow: Boolean,
        filePath: ArrayList<LocalMedia>?,
        cloudSpaceType: CloudSpaceType,
        parentId: String,
    ) {
        filePath?.forEach { media ->
            val path = media.realPath?.takeIf { it.isNotEmpty() } ?: media.path
            addUploadFileTask(startNow, path, cloudSpaceType, parentId, media.size, media.fileName)
        }
    }

    fun addUploadFileTask(
        startNow: Boolean,
        filePath: String,
        cloudSpaceType: CloudSpaceType,
        parentId: String,
        fileSize: Long,
    ) {
        addUploadFileTask(startNow, filePath, cloudSpaceType, parentId, fileSize, null)
    }

    private fun addUploadFileTask(
        startNow: Boolean,
        filePath: String,
        cloudSpaceType: CloudSpaceType,
        parentId: String,
        fileSize: Long,
        fileName: String?,
    ) {
        // Without a usable name, the text after the last slash is taken. For example,
        // /sdcard/a/b.jpg gives b.jpg.
        val name = fileName?.takeIf { it.isNotEmpty() } ?: filePath.substringAfterLast('/')
        // A size of zero or less is replaced by File.length, which is 0 for a content URI or a
        // missing file.
        val file = CloudFile(
            id = nextId.incrementAndGet(),
            filePath = filePath,
            fileName = name,
            fileSize = if (fileSize > 0) fileSize else File(filePath).length(),
            spaceType = cloudSpaceType.type,
            parentId = parentId,
        )
        queue.add(file, startNow)
        // A paused task is never picked by execNext. It stays held until WiFi arrives or the user
        // acts on it.
        if (!startNow) {
            heldForWifi.add(file.id)
            NetworkUtils.registerNetworkStatusChangedListener(wifiListener)
        }
    }

    private fun release(id: Long) {
        // The listener is unregistered only when this id was held and was the last one, so
        // releasing an id that was not held changes nothing.
        if (heldForWifi.remove(id) && heldForWifi.isEmpty()) NetworkUtils.unregisterNetworkStatusChangedListener(wifiListener)
    }

    fun execNextUploadFileWork() = queue.execNext()

    fun execUploadFileWork(file: CloudFile) {
        release(file.id)
        queue.exec(file)
    }

    fun pauseUploadWork(id: Long) {
        release(id)
        queue.pause(id)
    }

    fun startUploadWork() = queue.start()

    fun stopUploadWork() = queue.stop()

    fun reUploadFileWork(file: CloudFile) {
        release(file.id)
        queue.resume(file)
    }

    fun deleteUploadFileWork(id: Long) {
        release(id)
        queue.delete(id)
    }

    fun deleteUploadCompleteFileWork() = queue.clearFinished()

    private suspend fun upload(file: CloudFile) {
        val response = apiService.uploadCloudFile(
            parentId = file.parentId,
            type = file.spaceType,
            name = file.fileName,
            body = FileBody(file),
        )
        // Any code other than 200 is thrown as AppException. The queue's runCatching then marks
        // the task FAILED.
        if (response.code != 200) throw AppException(response.code, response.msg)
    }

    /**
     * Content URIs are opened through the content resolver. If it returns null, !! throws and the
     * task fails.
     */
    private fun open(path: String): InputStream =
        if (PictureMimeType.isContent(path)) app.contentResolver.openInputStream(Uri.parse(path))!!
        else FileInputStream(path)

    /** Streams the task's file and counts the bytes sent into its progress. */
    private class FileBody(private val file: CloudFile) : RequestBody() {
        override fun contentType(): MediaType = "application/octet-stream".toMediaType()

        // -1 tells OkHttp the length is unknown, so the body is sent without a Content-Length
        // header.
        override fun contentLength(): Long = -1

        override fun writeTo(sink: BufferedSink) {
            // Each call to writeTo sends the file from its first byte, so progress starts again at
            // 0.
            file.progress = 0
            open(file.filePath).use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    sink.write(buffer, 0, n)
                    // progress counts bytes handed to the sink, not bytes the server has
                    // confirmed.
                    file.progress += n
                }
            }
        }
    }
}
