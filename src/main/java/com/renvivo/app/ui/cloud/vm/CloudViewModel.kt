/*
 * Backs the cloud-disk screens. It turns file extensions into types and icons, forwards upload and
 * download queue calls to CloudUploadFileWorker and CloudDownloadFileWorker, and wraps network
 * calls in http(...), putting list results into LiveData fields for observers. Before an upload is
 * queued, the user picks media or files behind a capacity check, a permission check and, on mobile
 * data, an optional confirmation dialog. Formatting helpers build the time label and a
 * middle-ellipsized file name for list rows. The only state it keeps is the LiveData fields, the
 * navigation path set by initNavigation and the download result channel.
 */
package com.renvivo.app.ui.cloud.vm

import android.content.Context
import android.text.TextPaint
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.renvivo.app.R
import com.renvivo.app.app.appViewModel
import com.renvivo.app.app.eventViewModel
import com.renvivo.app.app.isCloudMobileDataTips
import com.renvivo.app.app.base.adapter.BaseAdapter
import com.renvivo.app.app.common.GlideEngine
import com.renvivo.app.app.download.DownloadResultState
import com.renvivo.app.app.event.EventReport
import com.renvivo.app.app.ext.getColor
import com.renvivo.app.app.ext.getDp
import com.renvivo.app.app.ext.getString
import com.renvivo.app.app.ext.getTimeSpanByNow
import com.renvivo.app.app.ext.http
import com.renvivo.app.app.ext.isAdminOrPrincipal
import com.renvivo.app.app.ext.navigation
import com.renvivo.app.app.ext.showImageViewer
import com.renvivo.app.app.ext.showToast
import com.renvivo.app.app.network.ApiService
import com.renvivo.app.app.network.apiService
import com.renvivo.app.app.permission.PermissionScene
import com.renvivo.app.app.permission.RequestPermissionInterceptor
import com.renvivo.app.app.react.RnH5EventData
import com.renvivo.app.app.react.RnH5EventType
import com.renvivo.app.app.utils.JumpUtils
import com.renvivo.app.app.weight.popu.common.DialogPopup
import com.renvivo.app.data.model.bean.cloud.AddFolderRequest
import com.renvivo.app.data.model.bean.cloud.AddFolderResponse
import com.renvivo.app.data.model.bean.cloud.CapacityInfoResponse
import com.renvivo.app.data.model.bean.cloud.CloudFile
import com.renvivo.app.data.model.bean.cloud.CloudSources
import com.renvivo.app.data.model.bean.cloud.CloudSpaceType
import com.renvivo.app.data.model.bean.cloud.Collection
import com.renvivo.app.data.model.bean.cloud.DepartmentTreeResponse
import com.renvivo.app.data.model.bean.cloud.DownloadCloudFileTaskData
import com.renvivo.app.data.model.bean.cloud.FilePathNavigation
import com.renvivo.app.data.model.bean.cloud.FileType
import com.renvivo.app.data.model.bean.cloud.FolderInfoResponse
import com.renvivo.app.data.model.bean.cloud.RecentVisitsData
import com.renvivo.app.data.model.bean.cloud.SetFolderVisibleRequest
import com.renvivo.app.data.model.bean.cloud.StarredItem
import com.renvivo.app.data.model.bean.cloud.UploadCloudFileTaskData
import com.renvivo.app.ui.cloud.worker.CloudDownloadFileWorker
import com.renvivo.app.ui.cloud.worker.CloudUploadFileWorker
import com.renvivo.base.network.AppException
import com.renvivo.base.viewmodel.BaseViewModel
import com.blankj.utilcode.util.CloneUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.NetworkUtils
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.kunminx.architecture.ui.callback.UnPeekLiveData
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.luck.picture.lib.style.PictureSelectorStyle
import com.luck.picture.lib.style.SelectMainStyle
import com.luck.picture.lib.utils.SdkVersionUtils

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Most upload and download methods forward straight to the static worker APIs, so queue state
 * lives in the workers and not in this view model instance.
 */
class CloudViewModel : BaseViewModel() {

    companion object {
        const val TAG = "CloudViewModel"

        /**
         * Maps an extension to a FileType, testing rows top to bottom and taking the first match.
         * An empty extension is treated as a folder. Because endsWith accepts suffixes, row order
         * settles overlaps: "gif" is tested before the image list, so a GIF gets its own type, and
         * anything not matched falls to UNKNOWN.
         */
        fun getFileType(ext: String): FileType {
            return when {
                ext.isEmpty() -> FileType.FOLDER
                endsWith(ext, "txt") -> FileType.TXT
                endsWith(ext, "gif") -> FileType.GIF
                endsWith(ext, "pdf") -> FileType.PDF
                endsWith(ext, "ppt", "pptx") -> FileType.PPT
                isVideoFile(ext) -> FileType.VIDEO
                isImageFile(ext) -> FileType.IMAGE
                endsWith(ext, "mp3", "aac", "wav") -> FileType.AUDIO
                endsWith(ext, "xls", "xlsx", "xlsm") -> FileType.EXCEL
                endsWith(ext, "docx", "dotx", "dot", "doc") -> FileType.WORD
                endsWith(ext, "zip", "jar", "rar", "7z", "iso") -> FileType.ZPI
                else -> FileType.UNKNOWN
            }
        }

        /**
         * Picks a drawable for an extension using the same row order as getFileType. An empty
         * extension has no folder row here and falls to the unknown icon. The archive row has no
         * "jar", so a jar file is typed ZPI but gets the unknown icon.
         */
        fun getFileIcon(ext: String): Int {
            return when {
                endsWith(ext, "txt") -> R.drawable.icon_cloud_file_txt
                endsWith(ext, "gif") -> R.drawable.icon_cloud_file_gif
                endsWith(ext, "pdf") -> R.drawable.icon_cloud_file_pdf
                endsWith(ext, "ppt", "pptx") -> R.drawable.icon_cloud_file_ppt
                isVideoFile(ext) -> R.drawable.icon_cloud_file_video
                isImageFile(ext) -> R.drawable.icon_cloud_file_image
                endsWith(ext, "mp3", "aac", "wav") -> R.drawable.icon_cloud_file_audio
                endsWith(ext, "xls", "xlsx", "xlsm") -> R.drawable.icon_cloud_file_excel
                endsWith(ext, "docx", "dotx", "dot", "doc") -> R.drawable.icon_cloud_file_word
                endsWith(ext, "zip", "rar", "7z", "iso") -> R.drawable.icon_cloud_file_zip
                else -> R.drawable.icon_cloud_file_unknown
            }
        }

        /**
         * Returns true when the extension equals any given token or ends with it, ignoring case.
         * "JPG" matches "jpg", and "pptx" matches through its own token rather than "ppt". An
         * empty token list returns false.
         */
        private fun endsWith(ext: String, vararg str: String): Boolean {
            for (value in str) {
                if (ext == value || ext.endsWith(value, ignoreCase = true)) {
                    return true
                }
            }
            return false
        }

        /**
         * Used both by getFileType and getFileIcon, so a token added here changes the type and the
         * icon together.
         */
        fun isVideoFile(ext: String): Boolean {
            return endsWith(ext, "mp4", "mpeg", "avi", "mov", "wmv", "mkv", "3gp", "flv", "f4v")
        }

        /**
         * "gif" is not in this list, which is why callers check it separately before images.
         */
        fun isImageFile(ext: String): Boolean {
            return endsWith(ext, "png", "jpg", "jpeg", "webp")
        }
    }

    //当前导航位置数据
    var mNavigation: List<FilePathNavigation> = mutableListOf()
    //部门和用户的列表树
    var mDepartmentTree: MutableLiveData<DepartmentTreeResponse> =
        MutableLiveData<DepartmentTreeResponse>()

    //当前目录信息
    var mParentFolderInfo: MutableLiveData<FolderInfoResponse> =
        MutableLiveData<FolderInfoResponse>()

    //存储网盘目录/文件列表数据
    var mSources: MutableLiveData<ArrayList<CloudSources>> =
        MutableLiveData<ArrayList<CloudSources>>()

    //存储收藏网盘文件列表数据
    var mCollection: MutableLiveData<ArrayList<Collection>> =
        MutableLiveData<ArrayList<Collection>>()

    //存储最近访问文件/文件夹夹列表数据
    var mRecentVisits: MutableLiveData<ArrayList<RecentVisitsData>> =
        MutableLiveData<ArrayList<RecentVisitsData>>()

    //文件下载回调
    val downloadFile = UnPeekLiveData<DownloadResultState>()

    //是否是直属学校或总校
    fun isTopSchool(): Boolean {
        // True for admins or principals, or when the shared app view model flags a top school. A
        // null flag counts as false.
        return isAdminOrPrincipal() || appViewModel.mIsTopSchool.value == true
    }

    /**
     * 通知收藏/取消收藏
     */
    fun <T : StarredItem> notifyItemStarred(event: RnH5EventData?, adapter: BaseAdapter<T>) {
        // Does nothing when event is null; otherwise the event handles itself with a handler built
        // around the adapter, so the adapter's starred items can follow the change.
        event?.handleCloudDeskStarredEvent(cloudDeskStarredHandler(adapter))
    }

    /**
     * 将Rn页面收藏发生了改变事件分发给原生Activity处理
     * @param sourceId 文件id
     * @param starred 收藏状态
     */
    fun notifyItemStarred(sourceId: String?, starred: Boolean) {
        // Posts a resume event carrying the JSON {"sourceId": ..., "starred": ...} so a native
        // Activity can update its starred state.
        eventViewModel.activityOnResume.postValue(
            RnH5EventData(
                RnH5EventType.ACTIVITY_ON_RESUME,
                JSONObject().apply {
                    // This labelled return leaves the whole notifyItemStarred call, not only the
                    // apply block, so when sourceId is null nothing is posted.
                    sourceId ?: return@notifyItemStarred
                    put("sourceId", sourceId)
                    put("starred", starred)
                }.toString()
            ))
    }

    /**
     * 初始化导航
     */
    fun initNavigation(navigation: List<FilePathNavigation>){
        //判断是否为空
        if (mNavigation.isNotEmpty()){
            // The path is set only once; later calls keep the first one until mNavigation is
            // replaced elsewhere.
            return
        }
        //深度复制
        mNavigation =  CloneUtils.deepClone(navigation, GsonUtils.getType(List::class.java, FilePathNavigation::class.java))
    }

    /**
     * 获取所有任务数量
     */
    fun findAllTaskCount(): Int {
        // Sum of queued upload and queued download tasks, as counted by each worker.
        return CloudUploadFileWorker.findAllTaskCount() + CloudDownloadFileWorker.findAllTaskCount()
    }

    /**
     * 上传文件到网盘任务
     */
    //获取正在上传的文件
    fun findUploadingTask(): CloudFile? {
        return CloudUploadFileWorker.findUploadingTask()
    }

    //指定任务id，获取网盘任务完整数据
    fun getUploadCloudFile(id: Long): CloudFile? {
        return CloudUploadFileWorker.getUploadCloudFile(id)
    }

    //判断是否有任务正在执行
    fun isTaskUploading(uploadList: MutableMap<String, CloudFile>? = null): Boolean {
        // The result comes only from the upload worker; the uploadList argument is not read.
        return CloudUploadFileWorker.isTaskUploading()
    }

    //获取上传任务集合
    fun findAllUploadTask(): UploadCloudFileTaskData {
        return CloudUploadFileWorker.findAllUploadTask()
    }

    //根据图片本地路径集合(网络盘文件上传)
    fun addUploadFileTask(
        context: Context,
        filePath: ArrayList<LocalMedia>?,
        cloudSpaceType: CloudSpaceType = CloudSpaceType.MY_SPACE,
        parentId: String = "0")
    {
        // Only a connection on mobile data needs the user's consent; wifi or no connection goes
        // straight to the worker with true.
        if (NetworkUtils.isConnected() && NetworkUtils.isMobileData()){
            // isCloudMobileDataTips is three-state: null means no choice is stored yet, so the
            // dialog is shown; otherwise the stored choice is used without asking.
            if (isCloudMobileDataTips == null) {
                val title = getString(R.string.cloud_mobile_data_upload_tips_dialog_title)
                val positiveText = getString(R.string.cloud_mobile_data_upload_tips_dialog_positive_text)
                val negativeText = getString(R.string.cloud_mobile_data_upload_tips_dialog_negative_text)
                // Positive and negative callbacks are built from the same file list, space type
                // and parent id, so either button queues the same files with a different choice.
                DialogPopup(context,
                    title = title,
                    positiveBtnText = positiveText,
                    negativeBtnText = negativeText,
                    onPositiveClick = addUploadFileTaskPositive(filePath, cloudSpaceType, parentId),
                    onNegativeClick = addUploadFileTaskNegative(filePath, cloudSpaceType, parentId)
                ).showPopupWindow()
            }else{
                // Passes true only when the stored choice is false, false when it is true. Off
                // mobile data the same argument is always true.
                CloudUploadFileWorker.addUploadFileTask(isCloudMobileDataTips == false, filePath, cloudSpaceType, parentId)
            }
        }else{
            // Wifi, or no connection at all, reaches this branch.
            CloudUploadFileWorker.addUploadFileTask(true, filePath, cloudSpaceType, parentId)
        }

    }

    //根据图片本地路径(网络盘文件上传)
    fun addUploadFileTask(
        context: Context,
        filePath: String,
        cloudSpaceType: CloudSpaceType = CloudSpaceType.MY_SPACE,
        parentId: String = "0",
        fileSize: Long)
    {
        // Same mobile-data decision as the list version, but for a single local path whose size
        // the caller already knows.
        if (NetworkUtils.isConnected() && NetworkUtils.isMobileData()){
            if (isCloudMobileDataTips == null) {
                val title = getString(R.string.cloud_mobile_data_upload_tips_dialog_title)
                val positiveText = getString(R.string.cloud_mobile_data_upload_tips_dialog_positive_text)
                val negativeText = getString(R.string.cloud_mobile_data_upload_tips_dialog_negative_text)
                // Dialog callbacks carry fileSize too, so the sized worker overload is used
                // whichever button is pressed.
                DialogPopup(context,
                    title = title,
                    positiveBtnText = positiveText,
                    negativeBtnText = negativeText,
                    onPositiveClick = addUploadFileTaskSizedPositive(filePath, cloudSpaceType, parentId, fileSize),
                    onNegativeClick = addUploadFileTaskSizedNegative(filePath, cloudSpaceType, parentId, fileSize)
                ).showPopupWindow()
            }else{
                // As in the list version, true goes to the worker only when the stored choice is
                // false.
                CloudUploadFileWorker.addUploadFileTask(isCloudMobileDataTips == false, filePath, cloudSpaceType, parentId, fileSize)
            }
        }else{
            // Wifi, or no connection at all, reaches this branch.
            CloudUploadFileWorker.addUploadFileTask(true, filePath, cloudSpaceType, parentId, fileSize)
        }
    }

    //执行下一个上传任务
    fun execNextUploadFileWork() {
        // Asks the upload worker to start whatever it has queued next.
        CloudUploadFileWorker.execNextUploadFileWork()
    }

    //执行网盘上传任务
    fun execUploadFileWork(file: CloudFile) {
        // Starts one given upload task in the worker.
        CloudUploadFileWorker.execUploadFileWork(file)
    }

    //暂停/开始上传任务
    @Synchronized
    fun startOrPauseUploadWork(file: CloudFile, isStart: Boolean) {
        // isStart true restarts the file through reUploadFileWork; false pauses it by id.
        // @Synchronized locks this view model instance, so two taps cannot run the toggle at the
        // same time through the same instance.
        if (isStart) reUploadFileWork(file) else pauseUploadWork(file.id)
    }

    //暂停指定网盘上传任务
    fun pauseUploadWork(id: Long) {
        // Upload tasks are addressed by their numeric id, while download tasks are addressed by
        // filePath.
        CloudUploadFileWorker.pauseUploadWork(id)
    }

    //启动网盘上传组件
    fun startUploadWork() {
        // Starts the upload worker component.
        CloudUploadFileWorker.startUploadWork()
    }

    //关闭网盘上传组件
    fun stopUploadWork() {
        // Stops the upload worker component.
        CloudUploadFileWorker.stopUploadWork()
    }

    //重新上传文件
    fun reUploadFileWork(file: CloudFile) {
        // Used by the start branch of startOrPauseUploadWork to resume a paused or failed upload.
        CloudUploadFileWorker.reUploadFileWork(file)
    }

    //删除指定网盘上传任务
    fun deleteUploadFileWork(id: Long) {
        // Removes one upload task by id.
        CloudUploadFileWorker.deleteUploadFileWork(id)
    }

    //清空已上传完成任务
    fun deleteUploadCompleteFileWork() {
        // Removes upload tasks that have finished, leaving pending ones queued.
        CloudUploadFileWorker.deleteUploadCompleteFileWork()
    }

    /**
     * 下载网盘文件任务
     */
    //清空删除已下载完成任务
    fun deleteDownloadCompleteFileWork() {
        // Removes download tasks that have finished, leaving pending ones queued.
        CloudDownloadFileWorker.deleteDownloadCompleteFileWork()
    }

    //判断是否有任务正在执行
    private fun isTaskDownloading(downloadList: MutableMap<String, CloudFile>?): Boolean {
        // Reads only the worker's state; downloadList is not used.
        return CloudDownloadFileWorker.isTaskDownloading()
    }

    //获取所有下载任务
    fun findAllDownloadTask(): DownloadCloudFileTaskData {
        // Returns the download worker's task collection.
        return CloudDownloadFileWorker.findAllDownloadTask()
    }

    //快速判断正在执行的下载任务
    fun findDownloadingTask(): CloudFile? {
        // Returns the task the download worker is running now, or null.
        return CloudDownloadFileWorker.findDownloadingTask()
    }

    //根据filePath获取下载任务
    fun getDownloadCloudFile(filePath: String): CloudFile? {
        // Downloads are keyed by filePath, so the lookup is by path rather than by id.
        return CloudDownloadFileWorker.getDownloadCloudFile(filePath)
    }

    //添加一个网盘下载任务
    fun addDownloadFileTask(startNow: Boolean, fileId: String, key: String, name: String, coverUrl: String = "", size: Long, bucketCode: String) {
        // startNow, key and bucketCode pass through unchanged to the download worker, which
        // creates and schedules the task.
        CloudDownloadFileWorker.addDownloadFileTask(startNow, fileId, key, name, coverUrl, size, bucketCode)
    }

    //执行下一个下载任务
    fun execNextDownloadFileWork() {
        // Asks the download worker to start whatever it has queued next.
        CloudDownloadFileWorker.execNextDownloadFileWork()
    }

    //执行指定网盘下载任务
    private fun execDownloadFileWork(file: CloudFile) {
        // Starts one given download task in the worker.
        CloudDownloadFileWorker.execDownloadFileWork(file)
    }

    //暂停/开始下载任务
    @Synchronized
    fun startOrPauseDownloadWork(file: CloudFile, isStart: Boolean) {
        // Mirrors the upload toggle, but pauses by filePath, because download tasks are keyed by
        // path.
        if (isStart) reDownloadFileWork(file) else pauseDownloadWork(file.filePath)
    }

    //暂停指定网盘下载任务
    fun pauseDownloadWork(filePath: String) {
        // Pauses one download task by its path.
        CloudDownloadFileWorker.pauseDownloadWork(filePath)
    }

    //开启下载任务
    fun startDownloadWork() {
        // Starts the download worker component.
        CloudDownloadFileWorker.startDownloadWork()
    }

    //暂停下载任务
    fun stopDownloadWork() {
        // Stops the download worker component.
        CloudDownloadFileWorker.stopDownloadWork()
    }

    //重新下载云盘文件
    fun reDownloadFileWork(file: CloudFile) {
        // Used by the start branch of startOrPauseDownloadWork to resume a paused or failed
        // download.
        CloudDownloadFileWorker.reDownloadFileWork(file)
    }

    //删除指定网盘下载任务
    fun deleteDownloadFileWork(filePath: String) {
        // Removes one download task by its path.
        CloudDownloadFileWorker.deleteDownloadFileWork(filePath)
    }

    /**
     * 获取部门和用户的列表树
    */
    fun getDepartmentTree(onSuccess: (DepartmentTreeResponse) -> Unit) {
        // On success the tree is stored in mDepartmentTree first and then passed to the callback,
        // so observers and the caller see the same object.
        http(
            request = {
                departmentTreeRequest()
            },
            onSuccess = {
                mDepartmentTree.value = it
                onSuccess(it)
            }
        )
    }

    /**
     * 获取网盘目录/文件列表
     * @param [type] 权限值
     * @param [parentId] 父目录的ID
     * @param [keyword] 按名称查询文件支持模糊查询
     * @param [isMine] 网盘类型
     * @param [allianceId] 联盟学校ID
     * @param [isFolder] 是否只查询文件夹
     */
    fun getCloudSources(
        type: Int? = null,
        parentId: String? = null,
        keyword: String? = null,
        isMine: String? = null,
        allianceId: String? = null,
        isFolder: String? = null,
        onError: AppException.() -> Unit,
    ) {
        // All filters are optional and passed through as given. A success replaces mSources with
        // the page's data, and a failure goes to onError instead of updating the LiveData.
        http(
            request = {
                apiService.getCloudSources(
                    type = type,
                    parentId = parentId,
                    keyword = keyword,
                    isFolder = isFolder,
                    isMine = isMine,
                    allianceId = allianceId
                )
            },
            errorBlock = onError,
            onSuccess = {
                mSources.value = it.data
            },
        )
    }

    /**
     * 目录新增
     * @param request 参数对象
     * @param onSuccess 回调
     */
    fun addCloudFolder(request: AddFolderRequest, onSuccess: (AddFolderResponse) -> Unit) {
        // The response is handled by addCloudFolderHandler, which gets the caller's callback.
        http(
            request = {
                addCloudFolderRequest(request)
            },
            onSuccess = addCloudFolderHandler(onSuccess)
        )
    }

    /**
     * 获取目录/文件信息
     * @param sourceId 文件夹sourceId
     * @param showDialog 是否显示Dialog
     * @param onSuccess 回调
     */
    fun getCloudFolderInfo(
        sourceId: String,
        isParentFolder: Boolean = false,
        showDialog: Boolean = true,
        onSuccess: ((FolderInfoResponse) -> Unit)? = null,
    ) {
        // isParentFolder and this view model go to the handler along with the callback, so the
        // handler can tell a parent-folder lookup from a plain one. showDialog controls the
        // loading dialog during the request.
        http(
            request = {
                cloudFolderInfoRequest(sourceId)
            },
            showDialog = showDialog,
            onSuccess = cloudFolderInfoHandler(onSuccess, isParentFolder, this)
        )
    }

    /**
     * 目录重命名
     * @param sourceId 文件夹sourceId
     * @param name 文件名称
     * @param onSuccess 回调
     */
    fun reNameCloudFolder(
        sourceId: String,
        name: String,
        onSuccess: () -> Unit,
    ) {
        // Sends the rename request and runs the caller's callback through reNameCloudFolderHandler
        // on success.
        http(
            request = {
                reNameCloudFolderRequest(sourceId, name)
            },
            onSuccess = reNameCloudFolderHandler(onSuccess)
        )
    }

    /**
     * 设置目录可见方式
     * @param sourceId 文件sourceId
     * @param request 设置值对象
     */
    fun setCloudFolderVisible(
        sourceId: String,
        request: SetFolderVisibleRequest? = null,
        onSuccess: () -> Unit,
    ) {
        // request may be null and is passed as is to setCloudFolderVisibleRequest.
        http(
            request = {
                setCloudFolderVisibleRequest(sourceId, request)
            },
            onSuccess = setCloudFolderVisibleHandler(onSuccess)
        )
    }

    /**
     * 文件收藏/取消收藏
     * @param sourceId 文件夹sourceId
     * @param starred false，取消收藏
     * @param onSuccess 回调
     */
    fun collectionCloudFile(
        sourceId: String,
        starred: Boolean,
        isFolder: Boolean,
        onSuccess: () -> Unit,
    ) {
        // http only launches the request, so the events below are reported at once and do not wait
        // for the server result.
        http(
            request = {
                collectionCloudFileRequest(sourceId, starred)
            },
            onSuccess = collectionCloudFileHandler(onSuccess, starred)
        )
        // Events depend on starred and isFolder together: file collect, folder uncollect, file
        // uncollect. Starring a folder reports nothing.
        if (starred && !isFolder) {
            EventReport.CAMPUS_CLOUD_DISK_DOCUMENT_COLLECT.report()
        } else if (!starred && isFolder) {
            EventReport.CAMPUS_CLOUD_DISK_FILE_UNCOLLECT.report()
        } else if (!starred && !isFolder) {
            EventReport.CAMPUS_CLOUD_DISK_DOCUMENT_UNCOLLECT.report()
        }
    }

    /**
     * 获取收藏文件列表
     * @param page 页数
     * @param perPage 每页数据数量
     */
    fun getCloudCollectionList(page: Int, perPage: Int) {
        // A success replaces mCollection with this page's data and does not append to earlier
        // pages.
        http(
            request = {
                apiService.getCloudCollectionList(
                    page = page,
                    perPage = perPage
                )
            },
            onSuccess = {
                mCollection.value = it.data
            }
        )
    }

    /**
     * 网盘文件/文件夹上报操作日志
     * @param fileId 文件id
     * @param operlogType 操作类型
     */
    fun reportCloudAction(fileId: String, operlogType: String) {
        // Sends the log with no success or error handling, so a failed report is silent to the
        // caller.
        http(
            request = {
                reportCloudActionRequest(fileId, operlogType)
            },
        )
    }

    /**
     * 文件删除
     * @param sourceId 文件夹sourceId
     * @param onSuccess 回调
     */
    fun delCloudFile(
        sourceId: String,
        onSuccess: () -> Unit,
    ) {
        // Sends the delete and runs the caller's callback through delCloudFileHandler on success.
        http(
            request = {
                delCloudFileRequest(sourceId)
            },
            onSuccess = delCloudFileHandler(onSuccess)
        )
    }

    /**
     * 获取最近访问的文件列表
     * @param prePage 每页显示条数
     */
    fun getCloudRecentVisits(
        page: Int,
        prePage: Int,
        onError: AppException.() -> Unit,
    ) {
        // As with getCloudSources, a success replaces mRecentVisits and a failure goes only to
        // onError.
        http(
            request = {
                apiService.getCloudRecentVisits(page, prePage)
            },
            errorBlock = onError,
            onSuccess = {
                mRecentVisits.value = it.data
            }
        )
    }

    /**
     * 删除最近访问中的文件记录
     * @param sourceId 要删除记录的文件sourceId
     * @param onSuccess 回调
     */
    fun delCloudRecentVisits(
        sourceId: String,
        onSuccess: () -> Unit,
    ) {
        // Sends the delete and runs the caller's callback through delCloudRecentVisitsHandler on
        // success.
        http(
            request = {
                delCloudRecentVisitsRequest(sourceId)
            },
            onSuccess = delCloudRecentVisitsHandler(onSuccess)
        )
    }

    /******************************************
     * 网盘方式文件转LocalMedia                   *
    ******************************************/
    fun buildLocalMedia(context: Context, mimeType: Int, absolutePath: String): LocalMedia? {
        // Builds picture-selector media from a local path so files from the disk can go through
        // the same upload and preview code as gallery picks.
        val localMedia = LocalMedia.generateLocalMedia(context, absolutePath)
        // chooseModel records the caller's mime category on the media object.
        localMedia.chooseModel = mimeType
        if (SdkVersionUtils.isQ() && !PictureMimeType.isContent(absolutePath)) {
            localMedia.sandboxPath = absolutePath
        } else {
            localMedia.sandboxPath = null
        }
        return localMedia
    }

    /**
     * 根据sourceId获取文件详情并进行文件下载
     * @param context 上下文对象
     * @param sourceID 文件SourceId
     * @param name 文件名称
     */
    fun getFileInfoAndDownload(
        context: Context,
        sourceID: String,
        name: String,
    ) {
        // Loads file details with the default loading dialog, and the handler uses the context,
        // this view model and the display name to start the download.
        getCloudFolderInfo(
            sourceID,
            onSuccess = fileInfoAndDownloadHandler(context, this , name)
        )
    }

    /**
     * 设置文件夹可见范围
     */
    fun setFolderAuth(context: Context, item: Collection, folderInfo: FolderInfoResponse) {
        chooseFolderVisible(context, item.sourceID, folderInfo, this)
    }

    /**
     * 打开文件：按文件类型分发页面
     */
    fun openFile(context: Context, fileInfo: FolderInfoResponse) {
        navigationForFileType(context, fileInfo)
    }

    /**
     * 根据文件类型分发页面
     * @param context 上下文对象
     * @param fileInfo 文件信息
     */
    fun navigationForFileType(
        context: Context,
        fileInfo: FolderInfoResponse,
    ) {
        // School-library and alliance files open as a web detail page by sourceID, with no
        // file-type check.
        if (fileInfo.type == CloudSpaceType.SCHOOL_DATABASE.type
            || fileInfo.type == CloudSpaceType.ALLIANCES.type) {
            JumpUtils.jump(ApiService.getWebDomainNameUrl("cloudDesk/detail?id=${fileInfo.sourceID}&hideTitleBar=1"))
        } else {
            // With no file data or no extension the method returns here, and the action log at the
            // end is not sent.
            val file = fileInfo.file ?: return
            val ext = file.ext ?: return
            val fileType = getFileType(ext)
            when (fileType) {
                // Images and GIFs open in the image viewer with the signed URL as the only item.
                FileType.IMAGE, FileType.GIF -> {
                    context.showImageViewer(listOf(fileInfo.signUrl))
                }
                FileType.VIDEO -> {
                    // Videos go to the in-app player with the signed URL and the thumbnail as
                    // cover.
                    navigation(
                        "app/cloud/videoPlayer", arrayOf(
                            "videoUrl" to fileInfo.signUrl,
                            "coverUrl" to file.thumb
                        )
                    )
                }
                else -> {
                    // Every other type, unknown included, goes to the generic file page with name,
                    // size, extension and source id.
                    navigation(
                        "app/cloud/fileOpened", arrayOf(
                            "fileName" to fileInfo.fileName,
                            "fileSize" to file.size,
                            "ext" to file.ext,
                            "sourceId" to fileInfo.sourceID
                        )
                    )
                }
            }
        }
        // 上报操作日志
        reportCloudAction(fileInfo.fileID, "1")
    }

    /**
     * 文件下载
     * @param context 上下文对象
     * @param fileUrl 文件下载地址
     * @param fileName 文件名称
     */
    fun downloadFile(
        context: Context,
        fileUrl: String,
        fileName: String,
    ) {
        // Runs in viewModelScope, so the download is cancelled when this view model is cleared.
        viewModelScope.launch {
            downloadFileRequest(context, fileUrl, fileName, this@CloudViewModel)
        }
    }

    /**
     * 文件下载
     * @param signUrl 文件下载地址
     * @param fileName 文件名称
     */
    fun downloadFile(
        signUrl: String?,
        fileName: String?,
    ) {
        // Runs in viewModelScope too; signUrl and fileName may be null and are passed through
        // unchecked.
        viewModelScope.launch {
            downloadSignedFileRequest(signUrl, fileName, this@CloudViewModel)
        }
    }

    /**
     * 照片或视频上传
     * @param activity Activity对象
     * @param spaceType 上传文件空间类型
     * @param parentId 上传文件父目录层级
     */
    fun uploadImageOrVideo(
        activity: AppCompatActivity,
        spaceType: CloudSpaceType,
        parentId: String = "0",
    ) {
        // Gallery of images and videos, up to 9 of each, videos filtered to 30 * 60 = 1800
        // seconds, 4 columns, loaded in pages of 50.
        PictureSelector.create(activity)
            .openGallery(SelectMimeType.ofAll())
            .setImageEngine(GlideEngine.createGlideEngine())
            .setMaxSelectNum(9)
            .setMaxVideoSelectNum(9)
            .setFilterVideoMaxSecond(30 * 60)
            .isWithSelectVideoImage(true)
            .setImageSpanCount(4)
            .isSelectZoomAnim(true)
            .isPageStrategy(true, 50)
            .isMaxSelectEnabledMask(true)
            .setSelectorUIStyle(getStyle())
            .isPreviewImage(true)
            .setSelectionMode(SelectModeConfig.MULTIPLE)
            .setPermissionDescriptionListener(RequestPermissionInterceptor(PermissionScene.STORAGE_MEDIA))
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: ArrayList<LocalMedia>) {
                    // The activity is the dialog context, so on mobile data with no stored choice
                    // the consent dialog can appear after picking.
                    addUploadFileTask(activity, result, spaceType, parentId)
                }
                // Cancelling the picker queues nothing.
                override fun onCancel() {}
            })
    }
    /**
     * Only the main style is set; other picker styles are left at their defaults.
     */
    private fun getStyle() : PictureSelectorStyle{
        //相册选择Style配置
        val globeMainStyle = SelectMainStyle().apply {
            isSelectNumberStyle = true
            isPreviewSelectNumberStyle = true
            // Unselected and selected text use the app's negative-button and primary colors.
            selectNormalTextColor = getColor(R.color.dialogButtonNegative)
            selectTextColor = getColor(R.color.colorPrimary)
            selectBackground = R.drawable.ps_num_selector//背景样式
            setSelectText(R.string.completed)  //重命按钮内容文案
            isAdapterItemIncludeEdge = true
            // Adds 4dp of spacing between grid cells, edges included.
            adapterItemSpacingSize = getDp(4)
        }
        return PictureSelectorStyle().apply {
            selectMainStyle = globeMainStyle
        }
    }

    /**
     * 本地文件的选择
     * @param activity Activity对象
     * @param isFile 是否是文件
     * @param spaceType 上传文件空间类型
     * @param parentId 上传文件父目录层级
     */
    fun chooseUploadFile(
        activity: AppCompatActivity,
        isFile: Boolean,
        spaceType: CloudSpaceType = CloudSpaceType.MY_SPACE,
        parentId: String ="0",
    ) {
        // Capacity is fetched before anything else, so the checks below use current server values
        // before any permission prompt or picker opens.
        appViewModel.getCloudCapacity(true, onSuccess = {
            //验证权限
            if (checkPermission(it, spaceType)) {
                showToast(R.string.cloud_warn_not_permission)
                // Returns from the capacity callback only; the picker is not opened.
                return@getCloudCapacity
            }
            if (checkSpaceIsFull(it, spaceType)) {
                showToast(R.string.cloud_warn_not_space)
                // A full target space shows a toast and stops before permissions are requested.
                return@getCloudCapacity
            }
            //权限自动适配
            val permission =
                if (isFile) arrayOf(Permission.MANAGE_EXTERNAL_STORAGE)
                else arrayOf(Permission.READ_MEDIA_IMAGES, Permission.READ_MEDIA_VIDEO)
            XXPermissions.with(activity)
                .permission(permission)
                .interceptor(RequestPermissionInterceptor(if (isFile) PermissionScene.STORAGE_FILE else PermissionScene.STORAGE_MEDIA))
                .request(chooseUploadFileRequest(isFile, this, activity, spaceType, parentId))
        })
    }

    /**
     * 可用空间是否够用
     * @param capacity 无限容量为进行判断
     */
    fun checkSpaceIsFull(capacity: CapacityInfoResponse, spaceType: CloudSpaceType): Boolean {
        // Returns true when the target space has no room. Missing capacity info counts as 0 total
        // and 0 used, and 0 <= 0 is full. Example: total 100, used 100 is full; total 100, used 40
        // is not.
        return when (spaceType) {
            // With isEnd true the total is compared to use even when the space is marked
            // unlimited; without it, isUnlimited == 1 means never full.
            CloudSpaceType.MY_SPACE         // 个人空间
            -> {
                // 无限容量为进行判断
                if (capacity.isEnd){
                    (capacity.userCapacityInfo?.totalSize ?: 0) <= (capacity.userCapacityInfo?.useSize ?: 0)
                }else{
                    // 如果空间不足则提示
                    if (capacity.userCapacityInfo?.isUnlimited != 1)
                        (capacity.userCapacityInfo?.totalSize ?: 0) <= (capacity.userCapacityInfo?.useSize ?: 0)
                    else
                        false
                }
            }
            // School and alliance libraries use the institution's capacity instead of the user's,
            // with the same rules.
            CloudSpaceType.SCHOOL_DATABASE,       // 学校或联盟学校文件库
            CloudSpaceType.ALLIANCES               // 学校或联盟学校文件库
            -> {
                // 无限容量为进行判断
                if (capacity.isEnd){
                    (capacity.instCapacityInfo?.totalSize ?: 0) <= (capacity.instCapacityInfo?.useSize ?: 0)
                }else{
                    // 如果空间不足则提示
                    if (capacity.instCapacityInfo?.isUnlimited != 1)
                        (capacity.instCapacityInfo?.totalSize ?: 0) <= (capacity.instCapacityInfo?.useSize ?: 0)
                    else
                        false
                }
            }
            // The class library always counts as full, so chooseUploadFile shows the no-space
            // toast for it.
            CloudSpaceType.DATABASE               // 班级文件库
            -> {
                true
            }
        }
    }

    /**
     * 检测目标空间管理权限，学校文件库无管理权限时返回true
     */
    fun checkPermission(capacity: CapacityInfoResponse, spaceType: CloudSpaceType): Boolean {
        // Only the school library is checked; every other space returns false, meaning no block.
        return spaceType == CloudSpaceType.SCHOOL_DATABASE && !capacity.hasCloudDiskMgrPerm
    }

    /*****************************************
     * 获取文件或文件夹动态显示的时间
     * @param item 文件列表数据
     ****************************************/
    fun getFileTime(item: CloudSources): String {
        // Folders always show the update time; files show the visit time when it is set and the
        // update time otherwise.
        return if (item.isFolder == 1 ){
            getString(R.string.cloud_file_update_time, getTimeSpanByNow(item.updateTime))
        }else{
            if (item.visitTime.isNotEmpty()) getString(R.string.cloud_file_visit_time, getTimeSpanByNow(item.visitTime))
            else getString(R.string.cloud_file_update_time, getTimeSpanByNow(item.updateTime))
        }

    }

    /*****************************************
     * 获取文件或文件夹动态显示的时间
     * @param visit 最后访问时间
     * @param update 最后更新时间
     ****************************************/
    fun getFileTime(visit: String?, update: String?): String {
        // Visit time wins over update time; when both are null or empty the label is an empty
        // string.
        return if (!visit.isNullOrEmpty()) getString(R.string.cloud_file_visit_time,
            getTimeSpanByNow(visit))
        else if(!update.isNullOrEmpty()) getString(R.string.cloud_file_update_time,
            getTimeSpanByNow(update))
        else ""
    }

    /**
     * 内容中间省略符号
     * @param textView TextView对象
     * @param str 要换行的文本内容
     * @param width 单行宽度值
     */
    fun ellipsizeString(textView: TextView, str: String, width: Int): String {
        // Measures with the TextView's own paint, so the cut matches that view's font and size.
        val textPaint: TextPaint = textView.paint
        // 单行的文字宽度大于两行时进行截取
        if (width != 0 && textPaint.measureText(str) >= width*2) {
            val list: MutableList<String> = ArrayList()
            // 按单行宽度逐行拆分文本
            var start = 0
            // Splits the text into lines no wider than width, using breakText to count how many
            // characters fit from start.
            while (true) {
                if (start < str.length) {
                    val end =
                        textPaint.breakText(str, start, str.length, true, width.toFloat(), null) + start
                    list.add(str.substring(start, end))
                    start = end
                } else break
            }
            // 截取开头的内容
            val startContent = list[0].run {
                // Drops the last three characters of the first line to make room for "...".
                "${substring(0, length - 3)}..."
            }
            // 截取末尾处的内容
            val endContent = list[list.size - 1].run {
                // The second-to-last line exists because the text is at least two lines wide.
                val secondLastLine = list[list.size - 2]
                // 去掉倒数第二行中与末行等宽的开头部分，剩余部分拼接在末行前
                val breakCount = textPaint.breakText(secondLastLine, 0, secondLastLine.length, true, textPaint.measureText(this).toInt().toFloat(), null)
                "${secondLastLine.substring(breakCount)}$this"
            }
            // The result is about two lines: the first line ending in "...", then roughly one
            // line's width of the text's end.
            return "$startContent$endContent"

        }else return str
    }

}
