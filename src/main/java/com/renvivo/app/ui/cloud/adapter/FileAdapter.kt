/*
 * Rows of one folder listing on the browsing screen. A folder row opens the browsing screen one
 * level deeper, with the path extended by that folder; a file row fetches the file's info and
 * opens it by type. The more button offers download (files) and star or unstar, after which the
 * screen reloads its listing.
 */
package com.renvivo.app.ui.cloud.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.renvivo.app.R
import com.renvivo.app.app.base.adapter.BaseAdapter
import com.renvivo.app.app.base.adapter.CustomViewHolder
import com.renvivo.app.app.ext.ifNotNullAndEmpty
import com.renvivo.app.app.ext.navigation
import com.renvivo.app.app.weight.popu.cloud.FileMenuPopup
import com.renvivo.app.app.weight.popu.cloud.FolderMenuPopup
import com.renvivo.app.data.model.bean.cloud.CloudSources
import com.renvivo.app.data.model.bean.cloud.FilePathNavigation
import com.renvivo.app.ui.cloud.vm.CloudViewModel

/**
 * spaceType and allianceId describe the space being browsed and are passed on when a subfolder
 * opens. reload runs after a star change succeeds, so the screen can refetch its listing.
 */
class FileAdapter(
    private val vm: CloudViewModel,
    private val spaceType: Int?,
    private val parentId: String,
    private val allianceId: String?,
    private val reload: () -> Unit
) : BaseAdapter<CloudSources>(R.layout.item_cloud_file) {

    init {
        setOnItemClickListener { _, _, position ->
            val item = getItem(position)
            // Only isFolder equal to 1 marks a folder. Any other value is treated as a file.
            if (item.isFolder == 1) {
                // iCreate is true when the item's ownerID equals its userID. The next screen
                // receives it as a plain flag.
                navigation(
                    "app/cloud/cloudFileBrowsing",
                    "spaceType" to spaceType,
                    "parentId" to item.sourceID,
                    "parentName" to item.name,
                    "allianceId" to allianceId,
                    "navigation" to vm.mNavigation.toMutableList().apply {
                        // The path is a copy of vm.mNavigation with the tapped folder appended as
                        // a clickable step, so the view model's own list is unchanged. For
                        // example, path [A] plus a tap on folder B sends [A, B] to the next
                        // screen.
                        add(FilePathNavigation(item.sourceID, item.name, true))
                    },
                    "iCreate" to (item.ownerID == item.userID),
                )
            } else {
                // A file row needs its full info before it can open. The open-by-type step runs
                // only in the success callback, with the info that was fetched.
                vm.getCloudFolderInfo(item.sourceID) {
                    vm.navigationForFileType(context, it)
                }
            }
        }
    }

    override fun convert(holder: CustomViewHolder, item: CloudSources, index: Int) {
        if (item.isFolder == 1) {
            holder.setImageResource(R.id.ivIcon, R.drawable.icon_cloud_folder)
        } else {
            // The type icon is set first. A thumbnail, when present and non-empty, then replaces
            // it, and the type icon also serves as Glide's placeholder and its error image.
            holder.setImageResource(R.id.ivIcon, CloudViewModel.getFileIcon(item.ext))
            item.file?.thumb?.ifNotNullAndEmpty { url ->
                Glide.with(holder.itemView)
                    .load(url)
                    .placeholder(CloudViewModel.getFileIcon(item.ext))
                    .error(CloudViewModel.getFileIcon(item.ext))
                    .into(holder.getView<ImageView>(R.id.ivIcon))
            }
        }
        // The school name is hidden when the institution or its name is null or empty. The play
        // badge is hidden for any extension that isVideoFile rejects.
        holder.setText(R.id.tvName, item.fileName)
            .setText(R.id.tvUpdateTime, vm.getFileTime(item))
            .setText(R.id.tvSchoolName, item.institution?.name)
            .setGoneOrVisible(R.id.tvSchoolName, item.institution?.name.isNullOrEmpty())
            .setGoneOrVisible(R.id.ivPlay, !CloudViewModel.isVideoFile(item.ext))
            .setOnClick(R.id.ivMore) { onItemMoreClick(item) }
    }

    private fun onItemMoreClick(item: CloudSources) {
        val isFolder = item.isFolder == 1
        // Sends the opposite of the item's current starred flag and calls reload only after the
        // request succeeds. Both popups share this lambda.
        val star = {
            vm.collectionCloudFile(item.sourceID, !item.starred, isFolder) { reload() }
        }
        // Folders get no download entry. A file's download first fetches the file info and then
        // queues the transfer.
        if (isFolder) {
            FolderMenuPopup(context, item.fileName, item.owner.name, item.starred, itemStarred = star)
                .showPopupWindow()
        } else {
            FileMenuPopup(
                context, item.fileName, item.owner.name, item.starred,
                itemDownload = { vm.getFileInfoAndDownload(context, item.sourceID, item.fileName) },
                itemStarred = star
            ).showPopupWindow()
        }
    }
}
