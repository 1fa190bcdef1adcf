/*
 * Pairs each CloudViewModel server call with a suspend function that forwards to apiService, and
 * most of them with a handler factory that turns the caller's callback into the consumer of the
 * result. The two download functions copy a response body into a download folder under the files
 * directory on the IO dispatcher, then assign the outcome to vm.downloadFile. The other helpers
 * build the permission callback that opens a chooser, and copy star changes from resume events
 * into adapter rows. They also queue uploads from the mobile-data dialog and drive the
 * folder-visibility popups.
 */
package com.renvivo.app.ui.cloud.vm

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.hjq.permissions.OnPermissionCallback
import com.luck.picture.lib.entity.LocalMedia
import com.renvivo.app.app.app
import com.renvivo.app.app.appViewModel
import com.renvivo.app.app.base.adapter.BaseAdapter
import com.renvivo.app.app.download.DownloadResultState
import com.renvivo.app.app.isCloudMobileDataTips
import com.renvivo.app.app.network.apiService
import com.renvivo.app.app.react.RnH5EventData
import com.renvivo.app.app.react.RnH5EventType
import com.renvivo.app.app.weight.popu.cloud.AlliancesFolderVisiblePopup
import com.renvivo.app.app.weight.popu.cloud.FolderVisiblePopup
import com.renvivo.app.data.model.bean.cloud.AddFolderRequest
import com.renvivo.app.data.model.bean.cloud.AddFolderResponse
import com.renvivo.app.data.model.bean.cloud.Authorizer
import com.renvivo.app.data.model.bean.cloud.CloudSpaceType
import com.renvivo.app.data.model.bean.cloud.DepartmentTreeResponse
import com.renvivo.app.data.model.bean.cloud.FolderInfoResponse
import com.renvivo.app.data.model.bean.cloud.SetFolderVisibleRequest
import com.renvivo.app.data.model.bean.cloud.StarredItem
import com.renvivo.app.ui.cloud.worker.CloudUploadFileWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/* Requests and result handlers of CloudViewModel's http calls, and its other same-package helpers. */

/** Route of the local file chooser; it answers request 1000 with "file_path" and "file_size". */
const val FILE_CHOOSE_ROUTE = "app/cloud/fileChoose"

/**
 * chooseUploadFileRequest passes this code to startActivityForResult, so a result carrying it
 * comes from the file chooser.
 */
const val FILE_CHOOSE_REQUEST_CODE = 1000

suspend fun departmentTreeRequest() = apiService.getDepartmentTree()

suspend fun addCloudFolderRequest(request: AddFolderRequest) = apiService.addCloudFolder(request)

/**
 * The returned consumer passes the created folder's response straight to onSuccess.
 */
fun addCloudFolderHandler(onSuccess: (AddFolderResponse) -> Unit): (AddFolderResponse) -> Unit =
    { onSuccess(it) }

suspend fun cloudFolderInfoRequest(sourceId: String) = apiService.getCloudFolderInfo(sourceId)

/** A parent-folder lookup is also kept in the view model's mParentFolderInfo. */
fun cloudFolderInfoHandler(
    onSuccess: ((FolderInfoResponse) -> Unit)?,
    isParentFolder: Boolean,
    vm: CloudViewModel,
): (FolderInfoResponse) -> Unit = { info ->
    if (isParentFolder) vm.mParentFolderInfo.value = info
    onSuccess?.invoke(info)
}

suspend fun reNameCloudFolderRequest(sourceId: String, name: String) =
    apiService.reNameCloudSource(sourceId, name)

/**
 * The rename, visibility, star, delete and recent-visit handlers ignore the response value and
 * call onSuccess with no argument.
 */
fun reNameCloudFolderHandler(onSuccess: () -> Unit): (Any?) -> Unit = { onSuccess() }

/**
 * A null request is replaced by a default SetFolderVisibleRequest, so a body is always sent.
 */
suspend fun setCloudFolderVisibleRequest(sourceId: String, request: SetFolderVisibleRequest?) =
    apiService.setCloudSourceVisible(sourceId, request ?: SetFolderVisibleRequest())

fun setCloudFolderVisibleHandler(onSuccess: () -> Unit): (Any?) -> Unit = { onSuccess() }

suspend fun collectionCloudFileRequest(sourceId: String, starred: Boolean) =
    apiService.starCloudSource(sourceId, starred)

@Suppress("UNUSED_PARAMETER")
fun collectionCloudFileHandler(onSuccess: () -> Unit, starred: Boolean): (Any?) -> Unit = { onSuccess() }

suspend fun reportCloudActionRequest(fileId: String, operlogType: String) =
    apiService.reportCloudAction(fileId, operlogType)

suspend fun delCloudFileRequest(sourceId: String) = apiService.delCloudSource(sourceId)

fun delCloudFileHandler(onSuccess: () -> Unit): (Any?) -> Unit = { onSuccess() }

suspend fun delCloudRecentVisitsRequest(sourceId: String) = apiService.delCloudRecentVisit(sourceId)

fun delCloudRecentVisitsHandler(onSuccess: () -> Unit): (Any?) -> Unit = { onSuccess() }

/** Queues the download of the file described by the info, saved under [name]. */
@Suppress("UNUSED_PARAMETER")
fun fileInfoAndDownloadHandler(context: Context, vm: CloudViewModel, name: String): (FolderInfoResponse) -> Unit =
    { info ->
        vm.addDownloadFileTask(
            true, info.fileID, info.key, name, info.file?.thumb ?: "", info.file?.size ?: 0, info.bucketCode
        )
    }

/** Saves the bytes at [fileUrl] as [fileName] in the app's download folder and posts the result. */
suspend fun downloadFileRequest(context: Context, fileUrl: String, fileName: String, vm: CloudViewModel) {
    // The directory comes from the given context's files dir, and the result is assigned once the
    // IO work has finished.
    vm.downloadFile.value = download(File(context.filesDir, "download"), fileUrl, fileName)
}

suspend fun downloadSignedFileRequest(signUrl: String?, fileName: String?, vm: CloudViewModel) {
    // A null or empty URL or name yields Error("no file") without any network call.
    vm.downloadFile.value =
        if (signUrl.isNullOrEmpty() || fileName.isNullOrEmpty()) DownloadResultState.Error("no file")
        else download(File(app.filesDir, "download"), signUrl, fileName)
}

private suspend fun download(dir: File, url: String, fileName: String): DownloadResultState =
    withContext(Dispatchers.IO) {
        try {
            // An existing file with the same name is overwritten, because outputStream truncates
            // it.
            val target = File(dir, fileName)
            // The result of mkdirs is not checked. If the folder cannot be made, opening the
            // output stream throws, and the catch below reports it as an Error.
            dir.mkdirs()
            // use closes both streams, even when the copy throws partway.
            apiService.downloadUrl(url).byteStream().use { input ->
                target.outputStream().use { input.copyTo(it) }
            }
            DownloadResultState.Success(target)
        } catch (e: Exception) {
            // Any exception becomes an Error holding its message. When the message is null, the
            // exception's toString is used instead.
            DownloadResultState.Error(e.message ?: e.toString())
        }
    }

/** Once the storage permissions are granted, opens the file chooser or the media picker. */
fun chooseUploadFileRequest(
    isFile: Boolean,
    vm: CloudViewModel,
    activity: AppCompatActivity,
    spaceType: CloudSpaceType,
    parentId: String,
): OnPermissionCallback = OnPermissionCallback { _, allGranted ->
    if (!allGranted) return@OnPermissionCallback
    // The file chooser is started by using the route string as the Intent action. Image and video
    // picking is left to the view model.
    if (isFile) {
        activity.startActivityForResult(Intent(FILE_CHOOSE_ROUTE), FILE_CHOOSE_REQUEST_CODE)
    } else {
        vm.uploadImageOrVideo(activity, spaceType, parentId)
    }
}

/** Sets the star of the adapter's rows with the event's source id. */
fun <T : StarredItem> cloudDeskStarredHandler(adapter: BaseAdapter<T>): (String, Boolean) -> Unit =
    { sourceId, starred ->
        adapter.data.forEachIndexed { index, item ->
            if (item.sourceID == sourceId && item.starred != starred) {
                // The row object is changed in place, and the notified position is shifted by the
                // header count because adapter positions include header rows. For example, one
                // header and data index 2 refresh position 3.
                item.starred = starred
                adapter.notifyItemChanged(index + adapter.headerLayoutCount)
            }
        }
    }

/** A resume event carrying {"sourceId", "starred"} is handed to [handler]. */
fun RnH5EventData.handleCloudDeskStarredEvent(handler: (String, Boolean) -> Unit) {
    // Only resume events are read. Every other event type is ignored.
    if (type != RnH5EventType.ACTIVITY_ON_RESUME) return
    // data must hold a JSON object, or the JSONObject constructor throws JSONException.
    val json = JSONObject(data)
    val sourceId = json.optString("sourceId")
    // optString gives an empty string when the key is missing, so such an event is dropped. A
    // missing "starred" reads as false.
    if (sourceId.isEmpty()) return
    handler(sourceId, json.optBoolean("starred"))
}

/* Answers of the mobile-data dialog: the choice is stored, so later uploads do not ask again. */

fun addUploadFileTaskPositive(
    filePath: ArrayList<LocalMedia>?,
    cloudSpaceType: CloudSpaceType,
    parentId: String,
): () -> Unit = {
    isCloudMobileDataTips = false
    CloudUploadFileWorker.addUploadFileTask(true, filePath, cloudSpaceType, parentId)
}

/**
 * This answer queues the media paused. The upload worker then holds those tasks until the
 * connection is WiFi or the user starts them.
 */
fun addUploadFileTaskNegative(
    filePath: ArrayList<LocalMedia>?,
    cloudSpaceType: CloudSpaceType,
    parentId: String,
): () -> Unit = {
    isCloudMobileDataTips = true
    CloudUploadFileWorker.addUploadFileTask(false, filePath, cloudSpaceType, parentId)
}

/**
 * The sized variants queue one chosen file and pass its size on. The worker measures the file
 * itself only when fileSize is zero or less.
 */
fun addUploadFileTaskSizedPositive(
    filePath: String,
    cloudSpaceType: CloudSpaceType,
    parentId: String,
    fileSize: Long,
): () -> Unit = {
    isCloudMobileDataTips = false
    CloudUploadFileWorker.addUploadFileTask(true, filePath, cloudSpaceType, parentId, fileSize)
}

fun addUploadFileTaskSizedNegative(
    filePath: String,
    cloudSpaceType: CloudSpaceType,
    parentId: String,
    fileSize: Long,
): () -> Unit = {
    isCloudMobileDataTips = true
    CloudUploadFileWorker.addUploadFileTask(false, filePath, cloudSpaceType, parentId, fileSize)
}

/**
 * Lets the user pick who sees the folder and sends the choice: a school-library folder picks from
 * the department tree, an alliance folder from the alliance schools. Other spaces have no range.
 */
fun chooseFolderVisible(context: Context, sourceId: String, info: FolderInfoResponse, vm: CloudViewModel) {
    // Every choice is sent with an empty success callback. A null choice becomes a request whose
    // authorizer list is null.
    val submit: (List<Authorizer>?) -> Unit = { vm.setCloudFolderVisible(sourceId, SetFolderVisibleRequest(it)) {} }
    // Any other space type matches no branch, so no popup opens.
    when (info.type) {
        CloudSpaceType.SCHOOL_DATABASE.type -> {
            // Preselection takes every tree node whose authorizer id is among the folder's current
            // authorizer ids. For example, authorizers [d1, s7] select department node d1 and the
            // node whose staff id is s7.
            val show: (DepartmentTreeResponse) -> Unit = { tree ->
                val current = info.authorizers.orEmpty().map { it.id }
                val selected = tree.flatten().filter { it.toAuthorizer().id in current }.toMutableList()
                FolderVisiblePopup(context, tree, selected) { nodes ->
                    submit(nodes?.map { it.toAuthorizer() })
                }.showPopupWindow()
            }
            // A cached department tree is used directly. Otherwise the tree is fetched and the
            // popup opens in the callback.
            vm.mDepartmentTree.value?.let(show) ?: vm.getDepartmentTree(show)
        }
        CloudSpaceType.ALLIANCES.type -> {
            // The folder's current alliance institutions are passed as a mutable copy for
            // preselection, or null when it has none.
            val show: (List<Authorizer>) -> Unit = { alliances ->
                AlliancesFolderVisiblePopup(context, alliances, info.authAllianceInsts?.toMutableList(), null) {
                    submit(it)
                }.showPopupWindow()
            }
            // Uses the same cache-or-fetch pattern on the app-wide view model's alliance list,
            // passing true to the fetch as given.
            appViewModel.mAlliances.value?.let(show) ?: appViewModel.getMyAlliancesList(true, show)
        }
    }
}

/**
 * Walks depth-first, parent before children. For example, a root with children A (which has child
 * A1) and B yields [root, A, A1, B].
 */
private fun DepartmentTreeResponse.flatten(): List<DepartmentTreeResponse> =
    listOf(this) + children.orEmpty().flatMap { it.flatten() }

/** A staff node stands for the staff member, any other node for its department. */
private fun DepartmentTreeResponse.toAuthorizer(): Authorizer =
    staff?.let { Authorizer(id = it.id, type = "staff", name = it.name ?: "") }
        ?: Authorizer(id = id, type = "dept", name = name)
