/*
 * Shows a paged list of starred cloud-drive items and lets the user open them, act on them from a
 * menu, or unstar them. Each request goes through CloudViewModel.getCloudCollectionList, and its
 * results come back through the mCollection observer in createObserver. The loaders and that
 * observer share the page counter: reLoadData resets it to 1, and each delivered batch either
 * replaces or extends the adapter data and then advances the counter. Tapping a folder opens the
 * browsing route with a longer navigation path, tapping a file fetches its info and opens it, and
 * starring from a popup toggles the star and reloads from page 1. A transfer-task badge and an
 * expiry banner follow events from eventViewModel.
 */
package com.renvivo.app.ui.cloud.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.renvivo.app.R
import com.renvivo.app.app.base.BaseActivity
import com.renvivo.app.app.base.adapter.BaseAdapter
import com.renvivo.app.app.base.adapter.CustomViewHolder
import com.renvivo.app.app.eventViewModel
import com.renvivo.app.app.ext.dp
import com.renvivo.app.app.ext.getStringForHtml
import com.renvivo.app.app.ext.getTimeSpanByNow
import com.renvivo.app.app.ext.ifNotNullAndEmpty
import com.renvivo.app.app.ext.loadSirInit
import com.renvivo.app.app.ext.navigation
import com.renvivo.app.app.ext.showEmpty
import com.renvivo.app.app.ext.showSuccess
import com.renvivo.app.app.utils.HinaDataUtils
import com.renvivo.app.app.weight.popu.cloud.FileMenuPopup
import com.renvivo.app.app.weight.popu.cloud.FolderMenuPopup
import com.renvivo.app.data.model.bean.cloud.Collection
import com.renvivo.app.data.model.bean.cloud.FilePathNavigation
import com.renvivo.app.databinding.ActivityCloudCollectionBinding
import com.renvivo.app.ui.cloud.vm.CloudViewModel
import com.renvivo.base.ext.util.setOnClick
import com.renvivo.base.ext.view.visible
import com.bumptech.glide.Glide
import org.json.JSONObject

/**
 * 云盘收藏
 */
class CollectionActivity :
    BaseActivity<CloudViewModel, ActivityCloudCollectionBinding>(), View.OnClickListener {

    /**
     * Assigned in initView, and the mCollection observer writes into it, so it must exist before
     * any batch is delivered.
     */
    private lateinit var mFileAdapter: BaseAdapter<Collection>

    /**
     * Number of the next page to request. It starts at 1, reloads set it back to 1, and every
     * delivered batch increments it, so after two loads it is 3.
     */
    private var page: Int = 1
    /**
     * Page size sent with every request. A batch shorter than this marks the end of the list.
     */
    private val prePage: Int = 20



    override fun getPageCustomProperties(): JSONObject =
        HinaDataUtils.getProperties("云盘收藏")

    override fun initView(savedInstanceState: Bundle?) {

        mFileAdapter = object : BaseAdapter<Collection>(R.layout.item_cloud_file) {
            override fun convert(
                holder: CustomViewHolder,
                item: Collection,
                index: Int
            ) {
                // Only the value 1 marks a folder; every other value is drawn as a file.
                if (item.isFolder == 1) {
                    holder.setImageResource(R.id.ivIcon, R.drawable.icon_cloud_folder)
                }else{
                    holder.setImageResource(R.id.ivIcon, CloudViewModel.getFileIcon(item.ext))
                    // A non-empty thumbnail URL replaces the type icon, and the type icon stays as
                    // the placeholder and error image.
                    item.file?.thumb?.ifNotNullAndEmpty { url ->
                        Glide.with(holder.itemView)
                            .load(url)
                            .placeholder(CloudViewModel.getFileIcon(item.ext))
                            .error(CloudViewModel.getFileIcon(item.ext))
                            .into(holder.getView<ImageView>(R.id.ivIcon))
                    }

                }

                // setGoneOrVisible hides its view when the flag is true, so the play mark shows
                // only for video extensions and the school name only when it is non-empty.
                val isVideo: Boolean = CloudViewModel.isVideoFile(item.ext)
                holder.setText(
                    R.id.tvUpdateTime,
                    getString(
                        R.string.cloud_collection_time,
                        item.starredTime.getTimeSpanByNow()
                    )
                )
                    .setText(R.id.tvSchoolName, item.institution?.name)
                    .setGoneOrVisible(R.id.tvSchoolName, item.institution?.name.isNullOrEmpty())
                    .setGoneOrVisible(R.id.ivPlay, !isVideo)
                    .setOnClick(R.id.ivMore) {
                         onItemMoreClick(item, index)
                    }
                    .getView<TextView>(R.id.tvName).apply {
                        // Posting waits for layout, so measureView reports its real width instead
                        // of 0.
                        post {
                            val view = holder.getView<View>(R.id.measureView)
                            // A starred item reserves 28dp for the star, so a 600px measure view
                            // leaves 600px minus 28dp for the ellipsized name.
                            val reserved = if (item.starred) 28.dp else 0
                            text = mViewModel.ellipsizeString(
                                this, item.fileName, view.width - reserved
                            )
                        }
                    }
            }
        }
        mFileAdapter.setOnItemClickListener { _, _, position ->
            val item = mFileAdapter.getItem(position)
            if (item.isFolder == 1) {
                // The name is added to a copy of the view model's path, so the current path stays
                // unchanged when the browsing screen opens.
                val newNavigation = mViewModel.mNavigation.toMutableList().apply {
                    add(FilePathNavigation(item.sourceID, item.name, true))
                }
                // iCreate is true only when the item's owner ID equals its user ID.
                navigation(
                    "app/cloud/cloudFileBrowsing",
                    "spaceType" to item.type,
                    "parentId" to item.sourceID,
                    "parentName" to item.name,
                    "navigation" to newNavigation,
                    "iCreate" to (item.ownerID == item.userID),
                )
            } else {
                // For files, the folder info is fetched first and its result is passed to
                // openFile.
                mViewModel.getCloudFolderInfo(item.sourceID) {
                    mViewModel.openFile(this@CollectionActivity, it)
                }
            }
        }
        mBind.recyclerView.adapter = mFileAdapter
        setOnClick(this, mBind.ivTransportList, mBind.ivDescription, mBind.tvSearch)

        // Pull-to-refresh starts again from page 1, while load-more asks for whatever page the
        // counter holds.
        mBind.refreshLayout.apply {
            setOnRefreshListener {
                reLoadData()
            }
            setOnLoadMoreListener {
                loadData()
            }
        }

        // The retry action of the load state asks for the current page with the same page size.
        loadSir = mBind.refreshLayout.loadSirInit {
            mViewModel.getCloudCollectionList(page, prePage)
        }

        //云盘到期提示
        val expiredDate = eventViewModel.cloudExpiredEvent.value
        if (expiredDate != null) {
            // The stored expiry value is applied once here, and the observer in createObserver
            // handles later changes.
            mBind.stvExpire.text = R.string.school_cloud_expire.getStringForHtml(expiredDate)
            mBind.stvExpire.visible()
        }
        // Sets the badge at startup, and the task-change observer keeps it current after that.
        setTaskCount()
    }

    override fun createObserver() {
        eventViewModel.cloudTaskChangeEvent.observe(this) {
            setTaskCount()
        }
        eventViewModel.cloudExpiredEvent.observe(this) {
            mBind.stvExpire.text = R.string.school_cloud_expire.getStringForHtml(it)
            mBind.stvExpire.visible()
        }
        mViewModel.mCollection.observe(this) {
            // Page 1 replaces the adapter data, and later pages are appended to it.
            if (page > 1) {
                mFileAdapter.addData(it!!)
            } else {
                mFileAdapter.setList(it)
            }
            // The counter advances after every delivered batch, even when the batch is short.
            page++
            mBind.refreshLayout.finishRefresh()
            mBind.refreshLayout.finishLoadMore()
            // With a page size of 20, a batch of 13 items (or a null one, counted as 0) disables
            // further load-more.
            if ((it?.size ?: 0) < prePage) {
                mBind.refreshLayout.finishLoadMoreWithNoMoreData()
            }
            // The empty or success state depends on the whole adapter data, not on the size of the
            // last batch.
            if (mFileAdapter.data.isEmpty()) {
                loadSir.showEmpty()
            } else {
                loadSir.showSuccess()
            }
        }

        //收藏信息更新
        eventViewModel.activityOnResume.observe(this) {
            // When another screen resumes this one, star changes made there are applied to the
            // adapter rows.
            mViewModel.notifyItemStarred(it, mFileAdapter)
        }
    }

    private fun reLoadData() {
        page = 1
        // Clearing the no-more flag is needed because an earlier short page would otherwise keep
        // load-more disabled after a reload.
        mBind.refreshLayout.resetNoMoreData()
        loadData()
    }

    private fun loadData() {
        mViewModel.getCloudCollectionList(page, prePage)
    }

    private fun onItemMoreClick(
        item: Collection, itemPosition: Int
    ) {
        // The folder menu needs the folder's authAllianceInsts, so folder info is fetched before
        // the popup is shown.
        if (item.isFolder == 1) {
            mViewModel.getCloudFolderInfo(item.sourceID) {
                FolderMenuPopup(
                    this,
                    item.fileName,
                    item.owner.name,
                    item.starred,
                    allianceCampuses = it.authAllianceInsts,
                    itemStarred = {
                        setCollection(item, itemPosition)
                    }
                ).showPopupWindow()
            }
        } else {
            // The file menu needs no extra data, so it appears right away, and each action does
            // its own fetching.
            FileMenuPopup(
                this,
                item.fileName,
                item.owner.name,
                item.starred,
                itemDownload = {
                    //下载文件
                    mViewModel.getFileInfoAndDownload(this@CollectionActivity, item.sourceID, item.fileName)
                },
                itemStarred = {
                    //取消收藏
                    setCollection(item, itemPosition)
                },
                itemSetFolderAuth = {
                    mViewModel.getCloudFolderInfo(item.sourceID) { folderInfo ->
                        mViewModel.setFolderAuth(this, item, folderInfo)
                    }
                },
            ).showPopupWindow()
        }
    }

    /**
     * Sends the opposite of the current starred flag. On success it broadcasts the change and
     * reloads from page 1, so the list matches the server.
     */
    fun setCollection(item: Collection, itemPosition: Int) {
        mViewModel.collectionCloudFile(
            item.sourceID, !item.starred, item.isFolder == 1,
        ) {
            mViewModel.notifyItemStarred(item.sourceID, false)
            reLoadData()
        }
    }

    private fun setTaskCount() {
        // A count of 0 hides the badge, and any positive count shows it as text.
        val count = mViewModel.findAllTaskCount()
        mBind.tvCount.text = count.toString()
        mBind.tvCount.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View?) {
        // Only the three views registered with setOnClick in initView reach this handler, and each
        // one opens its own route.
        when (v?.id) {
            R.id.ivTransportList -> {
                navigation("app/cloud/transferList")
            }

            R.id.tvSearch -> {
                navigation("app/cloud/fileSearch")
            }

            R.id.ivDescription -> {
                navigation("app/cloud/cloudSpaceDescription")
            }
        }
    }
}
