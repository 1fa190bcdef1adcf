/*
 * Bottom menu of a file: its name and owner, and the rows of the actions given: download, the star
 * action (unstar when starred) and its visibility.
 */
package com.renvivo.app.app.weight.popu.cloud

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.widget.TextView
import com.renvivo.app.R
import razerdp.basepopup.BasePopupWindow
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

/**
 * Each optional action both shows its row and wires its click; an action left null leaves its row
 * as the layout declares it, and starred only picks the star row's label.
 */
class FileMenuPopup(
    context: Context,
    private val fileName: String,
    private val ownerName: String,
    private val starred: Boolean,
    private val itemDownload: (() -> Unit)? = null,
    private val itemStarred: (() -> Unit)? = null,
    private val itemSetFolderAuth: (() -> Unit)? = null
) : BasePopupWindow(context) {

    init {
        // FolderMenuPopup uses the same layout and fills a campuses row that this menu leaves
        // alone.
        setContentView(R.layout.popup_cloud_item_menu)
        setOverlayMask(true)
        // Tapping the dimmed area outside closes the menu and runs no action.
        setOutSideDismiss(true)
    }

    /**
     * Slides the menu up from the bottom edge on show, and back down on dismiss.
     */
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
        // The label reads unstar for a starred file and star otherwise; which request runs is up
        // to itemStarred.
        findViewById<TextView>(R.id.tvStarred)
            .setText(if (starred) R.string.cloud_unstar else R.string.cloud_star)
        // Each given row closes the menu before its action runs.
        mapOf(
            R.id.tvDownload to itemDownload,
            R.id.tvStarred to itemStarred,
            R.id.tvFolderAuth to itemSetFolderAuth
        ).forEach { (id, action) ->
            if (action == null) return@forEach
            // Setting VISIBLE here is what makes a given row appear; the row of a null action is
            // never touched.
            findViewById<View>(id).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    dismiss()
                    action()
                }
            }
        }
        // Cancel only closes the menu.
        findViewById<View>(R.id.tvCancel).setOnClickListener {
            dismiss()
        }
    }
}
