/*
 * Binds moment feed entries to RecyclerView rows. The row type is chosen in initAdapter from each
 * item's media list, and convert fills the shared header and text. It then hands the media area to
 * a helper for that type. Category 1 rows also get counters, tags, a like animation and a one-time
 * report of their moment ID through waitReportLiveData, with reportMap keeping each ID from being
 * posted twice. likeAnim lets callers refresh a like button already on screen without rebinding
 * the row.
 */
package com.renvivo.app.ui.moment.adapter

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.airbnb.lottie.LottieAnimationView
import com.renvivo.app.R
import com.renvivo.app.app.base.adapter.BaseDelegateMultiAdapter
import com.renvivo.app.app.base.adapter.CustomViewHolder
import com.renvivo.app.app.ext.getColorForRes
import com.renvivo.app.app.ext.getString
import com.renvivo.app.app.ext.getTimeSpanByNow
import com.renvivo.app.app.ext.navigation
import com.renvivo.app.app.ext.showImageViewer
import com.renvivo.app.app.isNotPalmBabyApp
import com.renvivo.app.app.isTeacherApp
import com.renvivo.app.app.utils.JumpUtils
import com.renvivo.app.app.utils.VipPagerSource
import com.renvivo.app.app.utils.image.ThumbnailUtils
import com.renvivo.app.app.weight.popu.common.BottomMenuPopup
import com.renvivo.app.data.model.bean.moment.MomentInfo
import com.renvivo.base.ext.util.toFormattedString
import com.renvivo.base.ext.view.invisible
import com.renvivo.base.ext.view.visible
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.ctetin.expandabletextviewlibrary.ExpandableTextView
import com.ctetin.expandabletextviewlibrary.model.ExpandableStatusFix
import com.shuyu.gsyvideoplayer.utils.CommonUtil

/**
 * The init block calls the open initAdapter during construction, so a subclass override runs
 * before that subclass's own properties are initialized.
 */
open class MomentListAdapter : BaseDelegateMultiAdapter<MomentInfo>() {
    companion object{
        const val MOMENT_TYPE = 0x01

        const val UNKNOWN = -0x01

        /**
         * View types returned by getItemType; text rows and single-image rows share one layout and
         * differ only by what convert shows.
         */
        const val MOMENT_TEXT = 0x0a

        const val MOMENT_IMAGE_ONE = 0x0b

        const val MOMENT_IMAGE_MULTI = 0x0c

        const val MOMENT_VIDEO = 0x0d

        const val MOMENT_AUDIO = 0x0e
    }

    /**
     * Receives each category-1 moment ID the first time its row is bound. The value is set on the
     * main thread, so active observers get every ID, also when several rows bind in one pass.
     */
    private var waitReportLiveData: MutableLiveData<String> = MutableLiveData()

    fun getWaitReportLiveData() = waitReportLiveData

    /**
     * Replacing the LiveData detaches earlier observers from future reports, so swap it before
     * rows are bound.
     */
    fun setWaitReportLiveData(waitReportLiveData: MutableLiveData<String>) {
        this.waitReportLiveData = waitReportLiveData
    }

    /**
     * Maps momentID to the adapter position at first bind. Only key presence matters for
     * deduplication, and nothing here removes entries, so each ID is reported once per adapter.
     */
    private val reportMap = mutableMapOf<String,Any>()

    fun getReportMap() = reportMap

    init {
        initAdapter()
    }

    override fun convert(holder: CustomViewHolder, item: MomentInfo, index: Int) {
        holder.setImageUrl(R.id.ivAvatar, item.avatar, R.drawable.icon_def_avatar)
            .setText(R.id.tvName, item.userName)
            .setText(R.id.tvTime, getTimeSpanByNow(item.createTime * 1000))
            .setTextTypeface("sans-serif-light", Typeface.BOLD, R.id.tvName)
        // Only isVip == 1 counts as VIP; any other value hides the badge and uses the plain name
        // color.
        holder.setGone(R.id.ivVipBadge, item.isVip != 1)
        holder.setTextColor(
            R.id.tvName,
            getColorForRes(if (item.isVip == 1) R.color.EBA34B else R.color.ff333333)
        )
        holder.setOnClick(R.id.ivVipBadge) {
            JumpUtils.rnZxVip(context, VipPagerSource.MOMENT)
        }

        // category 4 has no text content
        if (item.momentCategory != 4) {
            // Null or empty content hides the text view; the view is still filled below.
            holder.setGoneOrVisible(R.id.tvContent, item.content.isNullOrEmpty())
                .getView<TextView>(R.id.tvContent).apply {
                // An ExpandableTextView is handed the item as its ExpandableStatusFix before the
                // text is set, so the cast needs MomentInfo to implement that interface.
                if (this is ExpandableTextView){
                    bind(item as ExpandableStatusFix)
                    setContent(item.content)
                }else{
                    text = item.content
                }
            }

        }

        if (item.momentCategory == 1){
            // The chain ends with getView, so ivLike is the like icon. The like count is shown
            // raw, the comment count goes through toFormattedString and is hidden at zero, and the
            // statistics pair shows only in the teacher app.
            val ivLike = holder.setText(R.id.tvLike, "${item.likeCount}")
                .setText(R.id.tvComment, item.commentCount.toFormattedString())
                .setVisibleOrGone(item.commentCount > 0, R.id.tvComment)
                .setText(R.id.tvStatistics, "${item.viewCount}")
                .setVisibleOrGone(isTeacherApp(), R.id.ivStatistics, R.id.tvStatistics)
                .setOnClick(R.id.ivStatistics, R.id.tvStatistics) {
                    navigation("app/moment/browseStatistics", "momentId" to item.momentID)
                }
                .setOnClick(R.id.mShadowLayout) {
                    onMomentItemClick(getItemPosition(item))
                }
                .getView<ImageView>(R.id.ivLike)

            val lav = holder.getView<LottieAnimationView>(R.id.lav)
            // likeAnim is cleared before playing, so binding the same item again does not replay
            // the animation; the listener hides the Lottie view and clears the tint when it ends.
            if (isNotPalmBabyApp() && (item.likeAnim && item.isLike == 1)){
                item.likeAnim = false
                lav.visible()
                lav.playAnimation()
                // The listener removes itself on end, so repeated binds of a recycled view do not
                // pile up listeners.
                lav.addAnimatorListener(convertAnimatorListener(ivLike,lav))
            } else {
                // Any other state hides the animation view and clears the icon tint, so a recycled
                // row never shows a previous like effect.
                lav.invisible()
                ivLike.imageTintList = null
            }
            ivLike.isSelected = item.isLike == 1

            //标签
            setTagView(holder, item)


            // For example, binding position 5 with ID "a" stores "a"→5 and posts "a"; scrolling
            // back binds it again, but the key exists, so nothing is posted.
            if (!reportMap.containsKey(item.momentID)) {
                reportMap[item.momentID] = index
                waitReportLiveData.value = item.momentID
            }
        }

        // itemViewType comes from the delegate in initAdapter, so these branches must match the
        // types it returns.
        when (holder.itemViewType) {
            MOMENT_VIDEO -> setVideoView(holder, item)
            MOMENT_IMAGE_MULTI -> setMultiImageView(holder, item)
            // The grid shows a thumbnail of url, while the viewer opens originUrl and gets the
            // tapped view for its transition.
            MOMENT_IMAGE_ONE -> {
                holder.setImageUrl(
                    R.id.ivBigImage,
                    ThumbnailUtils.getThumbnailUrl(item.media?.firstOrNull()?.url.orEmpty()),
                    R.drawable.load_moment_image_error
                ).setOnClick(R.id.ivBigImage) {
                    showImageViewer(context, item.media?.firstOrNull()?.originUrl.orEmpty(), it as? ImageView)
                }
            }
            // MOMENT_TEXT reuses the single-image layout, so its image view must be hidden here.
            MOMENT_TEXT -> {
                holder.setGone(R.id.ivBigImage)
            }

            else -> {

            }
        }

        // Returning false for rows without text leaves the long press unconsumed; the menu has one
        // entry, so any choice copies the text.
        holder.setOnLongClick(R.id.mShadowLayout) {
            if (item.content.isNullOrEmpty()) return@setOnLongClick false
            val arrayList = ArrayList<String>()
            arrayList.add(getString(R.string.moment_menu_item_copy))
            BottomMenuPopup(context, arrayList) { _, _ ->
                // copy the moment text to the clipboard
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("content", item.content))
            }.showPopupWindow()
            true
        }
    }

    private fun onMomentItemClick(index: Int) {
        // The item is read by position at click time.
        navigation("app/moment/details", "momentId" to getItem(index).momentID)
    }

    /**
     * Used by convert; on end it hides the animation and resets the icon tint.
     */
    private fun convertAnimatorListener(ivLike: ImageView, lav: LottieAnimationView) =
        object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                lav.removeAnimatorListener(this)
                lav.invisible()
                ivLike.imageTintList = null
            }
        }

    /**
     * Same end-of-animation cleanup for the likeAnim path.
     */
    private fun likeAnimatorListener(ivLike: ImageView, lav: LottieAnimationView) =
        object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                lav.removeAnimatorListener(this)
                lav.invisible()
                ivLike.imageTintList = null
            }
        }

    /**
     * Finds the Lottie view and the count among ivLike's siblings, so ivLike's parent must be a
     * ViewGroup or the cast throws. Unlike convert, it plays whenever likeAnim is set, and
     * otherwise cancels any running animation before hiding it.
     */
    fun likeAnim(item: MomentInfo,ivLike: ImageView){
        val parentView = ivLike.parent as ViewGroup
        val lav = parentView.findViewById<LottieAnimationView>(R.id.lav)
        parentView.findViewById<TextView>(R.id.tvLike)?.text = "${item.likeCount}"
        if (isNotPalmBabyApp() && (lav != null && item.likeAnim)){
            item.likeAnim = false
            lav.visible()
            lav.playAnimation()
            lav.addAnimatorListener(likeAnimatorListener(ivLike,lav))
        }else{
            lav?.cancelAnimation()
            lav?.invisible()
        }
        ivLike.isSelected = item.isLike == 1
    }

    private fun setVideoView(holder: CustomViewHolder, item: MomentInfo) {
        // Only the first media entry is used, and a null or empty list leaves the row untouched.
        // Duration is in seconds and is scaled to milliseconds, so 75 becomes 75000 before
        // formatting. Both duration labels need a duration above zero, so null or 0 hides them.
        item.media?.firstOrNull()?.let { media ->
            holder.setImageUrl(
                ThumbnailUtils.getThumbnailUrl(media.cover), intArrayOf(
                    R.id.ivVerticalVideo, R.id.ivHorizontalVideo
                ), R.drawable.bg_error_image
            ).setText(
                R.id.tvHorizontalVideo,
                CommonUtil.stringForTime((media.duration ?: 0L) * 1000)
            ).setText(
                R.id.tvVerticalVideo,
                CommonUtil.stringForTime((media.duration ?: 0L) * 1000)
            ).setVisibleOrGone(
                // 1: horizontal video, 2: vertical video
                media.videoPlayType == 1,
                R.id.ivHorizontalVideo, R.id.ivHorizontalVideoStart
            ).setVisibleOrGone(
                media.videoPlayType == 2,
                R.id.ivVerticalVideo, R.id.ivVerticalVideoStart
            ).setVisibleOrGone(
                media.videoPlayType != 2 && (media.duration ?: 0L) > 0,
                R.id.tvHorizontalVideo
            ).setVisibleOrGone(
                media.videoPlayType == 2 && (media.duration ?: 0L) > 0,
                R.id.tvVerticalVideo
            ).setOnClick(R.id.ivHorizontalVideo, R.id.ivVerticalVideo) {
                // Both cover views open the player with the same media url.
                navigation("app/moment/videoPlay", "videoUrl" to media.url)
            }
        }
    }

    /**
     * Shows up to three thumbnails and uses invisible rather than gone, so the grid keeps its
     * slots. For 5 media the count label reads "+2"; with three or fewer it is set but stays
     * invisible.
     */
    private fun setMultiImageView(holder: CustomViewHolder, item: MomentInfo) {
        val mediaSize = item.media?.size ?: 0
        holder.setText(R.id.tvImageCount, "+" + (mediaSize - 3))
            .setVisibleOrInvisible(mediaSize > 1, R.id.ivSecondImage)
            .setVisibleOrInvisible(mediaSize > 2, R.id.ivThirdImage)
            .setVisibleOrInvisible(mediaSize > 3, R.id.tvImageCount)
            .setOnClick(R.id.ivFirstImage, R.id.ivSecondImage, R.id.ivThirdImage) {
                val urlList = item.media?.map { it.url }
                val originUrlList = item.media?.map { it.originUrl }
                // With more than three media, tapping the third slot opens the full photo list
                // instead of the viewer.
                if (it.id == R.id.ivThirdImage && mediaSize > 3) {
                    navigation("app/moment/photoList", "urls" to urlList, "originUrls" to originUrlList)
                } else {
                    val currentIndex = when (it.id) {
                        R.id.ivFirstImage -> 0
                        R.id.ivSecondImage -> 1
                        else -> 2
                    }
                    // Every media index gets a source view, and indices of 2 and above all map to
                    // the third slot; for example, 5 media give [first, second, third, third,
                    // third].
                    val imageViews = item.media?.mapIndexed { index, _ ->
                        when (index) {
                            0 -> holder.getView<ImageView>(R.id.ivFirstImage)
                            1 -> holder.getView<ImageView>(R.id.ivSecondImage)
                            else -> holder.getView<ImageView>(R.id.ivThirdImage)
                        }
                    }
                    showImageViewer(context, originUrlList, currentIndex, imageViews)
                }
            }
        // Thumbnails load only for slots backed by media; unused slots keep their old image but
        // are invisible.
        if (mediaSize > 0) {
            holder.setImageUrl(
                R.id.ivFirstImage,
                ThumbnailUtils.getThumbnailUrl(item.media?.firstOrNull()?.url.orEmpty()),
                R.drawable.load_moment_image_error
            )
        }
        if (mediaSize > 1) {
            holder.setImageUrl(
                R.id.ivSecondImage,
                ThumbnailUtils.getThumbnailUrl(item.media?.getOrNull(1)?.url ?: ""),
                R.drawable.load_moment_image_error
            )
        }
        if (mediaSize > 2) {
            holder.setImageUrl(
                R.id.ivThirdImage,
                ThumbnailUtils.getThumbnailUrl(item.media?.getOrNull(2)?.url ?: ""),
                R.drawable.load_moment_image_error
            )
        }
    }

    /**
     * Shows at most three labels and ignores any beyond that. A slot is gone when the list has
     * fewer labels than its position.
     */
    private fun setTagView(holder: CustomViewHolder, item: MomentInfo) {
        val labelSize = item.label?.size ?: 0
        val tags = intArrayOf(R.id.tvTag1, R.id.tvTag2, R.id.tvTag3)
        holder.setGoneOrVisible(R.id.tvTag1, labelSize < 1)
        holder.setGoneOrVisible(R.id.tvTag2, labelSize < 2)
        holder.setGoneOrVisible(R.id.tvTag3, labelSize < 3)
        // Each tag id maps to a label index; since tags past the label count are gone, the index
        // stays inside the list.
        holder.setOnClick(*tags) { v ->
            val index = when (v?.id) {
                R.id.tvTag1 -> 0
                R.id.tvTag2 -> 1
                R.id.tvTag3 -> 2
                else -> return@setOnClick
            }
            navigation(
                "app/moment/search",
                "labelId" to item.label?.get(index)?.labelId.orEmpty(),
                "labelName" to item.label?.get(index)?.name.orEmpty()
            )
        }
        // Indices of 3 and above fall through the when and are not shown.
        item.label?.forEachIndexed { index, label ->
            when (index) {
                0 -> holder.setText(R.id.tvTag1, label.name)
                1 -> holder.setText(R.id.tvTag2, label.name)
                2 -> holder.setText(R.id.tvTag3, label.name)
            }
        }
    }

    /**
     * Open so subclasses can change the row types and click handling. It runs from init, before
     * any data is bound.
     */
    open fun initAdapter() {
        setOnItemClickListener { _, _, position ->
            onMomentItemClick(position)
        }

        setMultiTypeDelegate(object : BaseMultiTypeDelegate<MomentInfo>() {
            // The first media entry decides: any non-null duration makes the row a video even with
            // several entries, and otherwise the count picks single or multi. For example, two
            // entries with null durations give MOMENT_IMAGE_MULTI.
            override fun getItemType(data: List<MomentInfo>, position: Int): Int {
                val media = data[position].media
                return when {
                    media.isNullOrEmpty() -> MOMENT_TEXT
                    media.first().duration != null -> MOMENT_VIDEO
                    media.size == 1 -> MOMENT_IMAGE_ONE
                    else -> MOMENT_IMAGE_MULTI
                }
            }
        })
        // Each type that getItemType returns needs a layout registered here, or the row cannot be
        // created.
        getMultiTypeDelegate()?.run {
            addItemType(MOMENT_TEXT, R.layout.item_moment_single_image)
            addItemType(MOMENT_IMAGE_ONE, R.layout.item_moment_single_image)
            addItemType(MOMENT_IMAGE_MULTI, R.layout.item_moment_multi_image)
            addItemType(MOMENT_VIDEO, R.layout.item_moment_video)
            addItemType(UNKNOWN, R.layout.item_moment_unknown)
        }
    }
}
