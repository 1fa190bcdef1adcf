/*
 * Bottom menu of a starred folder: its name, owner and the alliance campuses it is shared with,
 * and the star action (unstar when starred).
 */
package com.renvivo.app.app.weight.popu.cloud

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import com.renvivo.app.R
import com.renvivo.app.data.model.bean.cloud.Authorizer
import razerdp.basepopup.BasePopupWindow
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

/**
 * Unlike FileMenuPopup, the star row is always shown and always wired; with the default
 * itemStarred, a tap only closes the menu.
 */
class FolderMenuPopup(
    context: Context,
    private val fileName: String,
    private val ownerName: String,
    private val starred: Boolean,
    private val allianceCampuses: List<Authorizer>? = null,
    private val itemStarred: () -> Unit = {}
) : BasePopupWindow(context) {

    init {
        // Shares FileMenuPopup's layout; the download and folder-visibility rows are never touched
        // here, so they keep the layout's own visibility.
        setContentView(R.layout.popup_cloud_item_menu)
        setOverlayMask(true)
        // An outside tap closes the menu without running itemStarred.
        setOutSideDismiss(true)
    }

    // The same bottom slide-in and slide-out as the file menu.
    override fun onCreateShowAnimation(w: Int, h: Int): Animation {
        return AnimationHelper.asAnimation()
            .withTranslation(TranslationConfig.FROM_BOTTOM)
            .toShow()
    }

    override fun onCreateDismissAnimation(w: Int, h: Int): Animation {
        return AnimationHelper.asAnimation()
            .withTranslation(TranslationConfig.TO_BOTTOM)
            .toDismiss()
    }

    override fun onViewCreated(contentView: View) {
        findViewById<TextView>(R.id.tvName).text = fileName
        findViewById<TextView>(R.id.tvOwner).text =
            context.getString(R.string.cloud_owner, ownerName)
        // The campuses row shows only for a folder shared with alliance campuses.
        if (!allianceCampuses.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tvCampuses).apply {
                // Names are joined with a full-width comma, so campuses A and B become "A，B"
                // inside the cloud_alliance_campuses string.
                text = context.getString(
                    R.string.cloud_alliance_campuses,
                    allianceCampuses.joinToString("，") { it.name })
                visibility = View.VISIBLE
            }
        }
        findViewById<TextView>(R.id.tvStarred).apply {
            // The label follows starred: unstar for a starred folder, star otherwise.
            setText(if (starred) R.string.cloud_unstar else R.string.cloud_star)
            visibility = View.VISIBLE
            setOnClickListener {
                dismiss()
                itemStarred()
            }
        }
        // Cancel closes the menu without any action.
        findViewById<View>(R.id.tvCancel).setOnClickListener {
            dismiss()
        }
    }
}
