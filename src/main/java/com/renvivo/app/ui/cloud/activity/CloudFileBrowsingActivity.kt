/*
 * Shows one folder level of a cloud file space and lets the user browse it, search it, create
 * folders and upload files into it. The fields set before initView (parentId, parentName,
 * spaceType, allianceId, navigation) decide which space and folder are shown. initView seeds the
 * path navigation in CloudViewModel, builds the file and path adapters and checks cloud capacity.
 * loadData asks the view model for the folder's sources, and the mSources observer in
 * createObserver pushes the result into the adapter and the load state, so refreshes, upload
 * events and new folders all end in that observer. Folder creation branches by space type into
 * three popup flows, and each one finishes with addCloudFolder followed by loadData.
 */
package com.renvivo.app.ui.cloud.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.renvivo.app.R
import com.renvivo.app.app.appViewModel
import com.renvivo.app.app.base.BaseActivity
import com.renvivo.app.app.event.EventReport
import com.renvivo.app.app.eventViewModel
import com.renvivo.app.app.ext.getStringForHtml
import com.renvivo.app.app.ext.loadSirInit
import com.renvivo.app.app.ext.navigation
import com.renvivo.app.app.ext.scrollToBottom
import com.renvivo.app.app.ext.showError
import com.renvivo.app.app.ext.showSuccessOrEmpty
import com.renvivo.app.app.ext.string2String
import com.renvivo.app.app.utils.HinaDataUtils
import com.renvivo.app.app.utils.log.ALog
import com.renvivo.app.app.weight.popu.cloud.AddOptionMenuPopup
import com.renvivo.app.app.weight.popu.cloud.NewAlliancesFolderPopup
import com.renvivo.app.app.weight.popu.cloud.NewFolderPopup
import com.renvivo.app.app.weight.popu.common.DialogPopup
import com.renvivo.app.data.model.bean.cloud.AddFolderRequest
import com.renvivo.app.data.model.bean.cloud.Authorizer
import com.renvivo.app.data.model.bean.cloud.CapacityInfoResponse
import com.renvivo.app.data.model.bean.cloud.CloudSpaceType
import com.renvivo.app.data.model.bean.cloud.DepartmentTreeResponse
import com.renvivo.app.data.model.bean.cloud.FilePathNavigation
import com.renvivo.app.databinding.ActivityCloudFileBrowsingBinding
import com.renvivo.app.ui.cloud.adapter.FileAdapter
import com.renvivo.app.ui.cloud.adapter.FilePathNavigationAdapter
import com.renvivo.app.ui.cloud.vm.CloudViewModel
import com.renvivo.app.ui.cloud.vm.FILE_CHOOSE_REQUEST_CODE
import com.renvivo.base.ext.util.setOnClick
import com.renvivo.base.ext.view.visible
import org.json.JSONObject

/**
 * Implements View.OnClickListener so that setOnClick can route the four header views to onClick.
 */
class CloudFileBrowsingActivity : BaseActivity<CloudViewModel, ActivityCloudFileBrowsingBinding>(),
    View.OnClickListener {
    /**
     * Created in initView; the mSources and activityOnResume observers both use it, so it must
     * exist before they deliver.
     */
    private lateinit var mFileAdapter: FileAdapter

    // 父目录ID，0表示根目录
    @JvmField
    var parentId: String = "0"

    // 父目录名称
    @JvmField
    var parentName: String = ""
    /**
     * Compared against CloudSpaceType values; null selects the fallback title in spaceTypeName,
     * sends isMine "1" in loadData, and disables folder creation and uploads.
     */
    @JvmField
    var spaceType: Int? = null
    /**
     * Passed unchanged to both adapters, to search navigation and to every source load.
     */
    @JvmField
    var allianceId: String? = null

    // 父目录路径导航
    @JvmField
    var navigation: MutableList<FilePathNavigation> = mutableListOf()

    // 我创建的
    @JvmField
    var iCreate = false

    /**
     * Analytics page properties use the same space title that is shown as the root path.
     */
    override fun getPageCustomProperties(): JSONObject {
        return HinaDataUtils.getProperties(spaceTypeName())
    }

    override fun initView(savedInstanceState: Bundle?) {
        // 处理父目录路径，
        if (spaceType != null && parentId != "0" && parentName.isNotEmpty() && navigation.isEmpty()) {
            navigation = mutableListOf(FilePathNavigation(parentId, parentName, true))
        }

        // Must run before the path adapter is built below, because that adapter reads
        // mViewModel.mNavigation.
        mViewModel.initNavigation(navigation)
        // The adapter gets loadData as its reload callback, so changes it makes trigger a fresh
        // listing.
        mFileAdapter = FileAdapter(mViewModel, spaceType, parentId, allianceId) { loadData() }

        // 如果是联盟空间，使用默认缓存
        if (spaceType != null && spaceType == CloudSpaceType.ALLIANCES.type) {
            // At the alliance root the cached alliance list is fetched only when empty; inside a
            // folder the parent info is preloaded as the parent folder without a dialog, so the
            // alliance branch of addFolder can read mParentFolderInfo straight away.
            if (parentId == "0") {
                //联盟空间根目录
                appViewModel.mAlliances.value ?: appViewModel.getMyAlliancesList()
            } else {
                // 获取父文件夹信息
                mViewModel.getCloudFolderInfo(parentId, true, false)
            }
        }

        mBind.apply {
            recyclerView.adapter = mFileAdapter
            setOnClick(
                this@CloudFileBrowsingActivity,
                ivTransportList,
                ivDescription,
                ivAdd,
                tvSearch
            )
            refreshLayout.apply {
                setEnableLoadMore(false)//禁用加载更多
                setOnRefreshListener { loadData() }
                // Pull-to-refresh and the load-state retry both go through loadData.
                loadSir = loadSirInit(this) { loadData() }
            }
            tvRootPath.text = spaceTypeName()
            // Only the root screen checks capacity and may block with dialogs; subfolders just
            // reuse whatever cloudExpiredEvent already holds.
            if (parentId == "0") {
                // 根目录，检查云盘开通状态及到期时间
                appViewModel.getCloudCapacity {
                    // 检查到期时间
                    setCloudState(it)
                    // Called after setCloudState so the banner reads the end date that was just
                    // stored.
                    updateExpiredState()
                }
            } else {
                // 更新云盘到期状态
                updateExpiredState()
            }

            // A second capacity request drives the add button, using the same two-field check that
            // setCloudState treats as "not opened".
            appViewModel.getCloudCapacity {
                // 云盘未开通时隐藏添加入口
                ivAdd.visibility =
                    if (it.instCapacityInfo != null && it.userCapacityInfo != null) View.VISIBLE else View.GONE
            }

            rvPath.apply {
                adapter =
                    FilePathNavigationAdapter(
                        spaceType,
                        allianceId,
                        this,
                        tvRootPath,
                        mViewModel.mNavigation
                    )
                // 滚动到底部
                scrollToBottom(this)
            }
        }
        // Sets the initial transfer badge; later updates come from cloudTaskChangeEvent.
        setTaskCount()
    }

    override fun createObserver() {
        eventViewModel.cloudTaskChangeEvent.observe(this) {
            setTaskCount()
        }
        eventViewModel.cloudTaskUploadEvent.observe(this) {
            loadData()
        }
        // The refresh spinner is stopped first; a null or empty list switches loadSir to its empty
        // state.
        mViewModel.mSources.observe(this) { response ->
            mBind.refreshLayout.finishRefresh()
            mFileAdapter.setList(response)
            showSuccessOrEmpty(loadSir, response.isNullOrEmpty())
        }
        // Each resume event re-syncs the starred state of items already in the adapter.
        eventViewModel.activityOnResume.observe(this) {
            mViewModel.notifyItemStarred(it, mFileAdapter)
        }
    }

    /**
     * Failures skip the mSources observer and show the error message through loadSir.
     */
    private fun loadData() {
        mViewModel.getCloudSources(
            type = spaceType,
            parentId = parentId,
            isMine = if (spaceType == null) "1" else null,
            allianceId = allianceId
        ) {
            showError(loadSir, errorMsg)
        }
    }

    // 更新云盘到期状态
    private fun updateExpiredState() {
        // setCloudState stores a value here only when 1 to 30 days remain, so for null the banner
        // is left untouched.
        val data = eventViewModel.cloudExpiredEvent.value
        data?.let {
            mBind.stvExpire.text = getStringForHtml(R.string.school_cloud_expire, it)
            mBind.stvExpire.visible()
        }
    }

    /**
     * Missing either capacity info shows the not-opened dialog; expiredDay <= 0 shows the expired
     * dialog; 1..30 stores the end date as yyyy-MM-dd for the banner; above 30 nothing happens.
     * For example, expiredDay 12 stores the formatted endTime. Both dialogs disable back, and
     * their button calls finish(), so the user cannot stay on the screen.
     */
    private fun setCloudState(capacityInfoResponse: CapacityInfoResponse) {
        if (capacityInfoResponse.instCapacityInfo == null || capacityInfoResponse.userCapacityInfo == null) {
            // 云盘未开通
            val message = getString(R.string.dialog_cloud_not_opened_content)
            DialogPopup(
                this,
                title = getString(R.string.dialog_title),
                message = message,
                positiveText = getString(R.string.dialog_cloud_expired_positive_text),
                onPositive = { finish() }
            ).setBackPressEnable(false).showPopupWindow()
        } else {
            val expireDay = capacityInfoResponse.instCapacityInfo.expiredDay
            ALog.dToFile("CloudFileBrowsingActivity", "getCloudCapacity expireDay: $expireDay")
            if (expireDay <= 0) {
                val message = getString(R.string.dialog_cloud_expired_content)
                DialogPopup(
                    this,
                    title = getString(R.string.dialog_title),
                    message = message,
                    positiveText = getString(R.string.dialog_cloud_expired_positive_text),
                    onPositive = { finish() }
                ).setBackPressEnable(false).showPopupWindow()
            } else if (expireDay <= 30) {
                eventViewModel.cloudExpiredEvent.value =
                    string2String(capacityInfoResponse.instCapacityInfo.endTime, toFormat = "yyyy-MM-dd")
            }
        }
    }

    private fun addFolder() {
        // Dispatches on the space type; DATABASE and null fall through and do nothing.
        if (spaceType == CloudSpaceType.MY_SPACE.type) {
            addFolder(parentId)
        } else if (spaceType == CloudSpaceType.SCHOOL_DATABASE.type) {
            // 学校资料库, 获取部门树
            mViewModel.mDepartmentTree.value?.let {
                addFolder(parentId, it)
            } ?: mViewModel.getDepartmentTree {
                addFolder(parentId, it)
            }


        } else if (spaceType == CloudSpaceType.ALLIANCES.type) {
            // 联盟空间, 获取联盟列表
            val callback: (alliances: List<Authorizer>) -> Unit = { alliances ->
                if (parentId == "0") {
                    // 联盟空间根目录
                    addFolder(parentId, alliances)
                } else {
                    // 获取父文件夹信息
                    mViewModel.mParentFolderInfo.value?.let { folderInfo ->
                        addFolder(parentId, alliances, folderInfo.authAllianceInsts)
                    } ?: mViewModel.getCloudFolderInfo(
                        parentId,
                        showDialog = true,
                        onSuccess = { folderInfo ->
                            addFolder(parentId, alliances, folderInfo.authAllianceInsts)
                        }
                    )
                }
            }
            // The alliance list comes from the cache or is fetched on demand; at the root every
            // alliance is offered, while in a subfolder the parent's authAllianceInsts are passed
            // as required alliances.
            appViewModel.mAlliances.value?.let {
                callback(it)
            } ?: appViewModel.getMyAlliancesList(true, callback)
        }
    }

    /**
     * The name is the only input; the popup's second value is ignored, and the space type is sent
     * as its string form.
     */
    private fun addFolder(parentId: String) {
        NewFolderPopup(this) { name, _ ->
            mViewModel.addCloudFolder(
                AddFolderRequest(
                    name = name,
                    parentId = parentId,
                    type = spaceType.toString(),
                ),
                onSuccess = { loadData() }
            )
        }.showPopupWindow()
    }

    /**
     * Selected nodes become Authorizers: a node with a staff entry maps to type "staff" with the
     * staff id and name (empty if null), and any other node maps to "dept" with the node's own id
     * and name. A null selection sends no permissions.
     */
    private fun addFolder(parentId: String, depTree: DepartmentTreeResponse) {
        NewFolderPopup(this, isMySpace = false, mDepartmentTree = depTree) { name, list ->
            val staffs = list?.map {
                val id = it.staff?.id?.toString() ?: it.id.toString()
                val type = if (it.staff != null) "staff" else "dept"
                val name = if (it.staff != null) it.staff!!.name ?: "" else it.name
                Authorizer(id = id, type = type, name = name)
            }
            mViewModel.addCloudFolder(
                AddFolderRequest(
                    name = name,
                    parentId = parentId,
                    type = spaceType.toString(),
                    needInitPermission = staffs
                ),
                onSuccess = { loadData() }
            )
        }.showPopupWindow()
    }

    /**
     * Required alliances are handed to the popup alongside the checked ones; whatever list the
     * popup returns is sent as the folder's initial permissions.
     */
    fun addFolder(
        parentId: String,
        authorizers: List<Authorizer>,
        required: List<Authorizer>? = null
    ) {
        NewAlliancesFolderPopup(
            this,
            authorizers = authorizers,
            mRequired = required?.toMutableList()
        ) { name, list ->
            mViewModel.addCloudFolder(
                AddFolderRequest(
                    name = name,
                    parentId = parentId,
                    type = spaceType.toString(),
                    needInitPermission = list,
                ),
                onSuccess = { loadData() }
            )
        }.showPopupWindow()
    }

    private fun spaceTypeName(): String {
        // The else branch covers null and any unmapped type.
        return when (spaceType) {
            CloudSpaceType.MY_SPACE.type -> getString(R.string.title_cloud_my_space)
            CloudSpaceType.SCHOOL_DATABASE.type -> getString(R.string.title_cloud_school_database)
            CloudSpaceType.DATABASE.type -> getString(R.string.title_cloud_database)
            CloudSpaceType.ALLIANCES.type -> getString(R.string.cloud_alliances)
            else -> getString(R.string.cloud_i_create)
        }
    }

    /**
     * Nothing happens when spaceType is null or when CloudSpaceType.fromInt does not recognise it.
     */
    private fun chooseUploadFile(isFile: Boolean) {
        spaceType?.let { type ->
            val space = CloudSpaceType.fromInt(type) ?: return
            mViewModel.chooseUploadFile(this@CloudFileBrowsingActivity, isFile, space, parentId)
        }
    }

    private fun setTaskCount() {
        val count = mViewModel.findAllTaskCount()
        mBind.tvCount.text = count.toString()
        // A count of zero hides the badge instead of showing "0".
        mBind.tvCount.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request code FILE_CHOOSE_REQUEST_CODE is handled; a missing size defaults to 0,
        // an empty path is ignored, and the return inside let exits onActivityResult for unknown
        // space types.
        if (resultCode == RESULT_OK && requestCode == FILE_CHOOSE_REQUEST_CODE) {
            val filePath = data?.getStringExtra("file_path")
            val fileSize = data?.getLongExtra("file_size", 0L) ?: 0L
            if (!filePath.isNullOrEmpty()) {
                spaceType?.let { type ->
                    val space = CloudSpaceType.fromInt(type) ?: return
                    mViewModel.addUploadFileTask(
                        this,
                        filePath,
                        space,
                        parentId,
                        fileSize
                    )
                }
            }
        }
    }

    override fun onClick(v: View?) {
        // A null view or an unlisted id matches no branch and is ignored.
        when (v?.id) {
            R.id.tvSearch -> {
                // 搜索
                navigation(
                    "app/cloud/fileSearch",
                    "type" to spaceType,
                    "parentId" to parentId,
                    "parentName" to parentName,
                    "allianceId" to allianceId
                )
            }

            R.id.ivTransportList -> {
                // 传输列表
                navigation("app/cloud/transferList")
            }

            R.id.ivDescription -> {
                // 空间说明
                navigation("app/cloud/cloudSpaceDescription")
            }

            // The second argument is true inside a subfolder. The menu's callbacks lead into
            // addFolder or chooseUploadFile, and the report is sent every time the menu opens,
            // whatever the user then picks.
            R.id.ivAdd -> {
                // 添加文件夹
                AddOptionMenuPopup(
                    this,
                    spaceType,
                    parentId != "0",
                    { addFolder() },
                    { isFile -> chooseUploadFile(isFile) }).showPopupWindow()
                EventReport.CAMPUS_CLOUD_DISK_DATA_BANK_APPEND.report()
            }
        }
    }

}
