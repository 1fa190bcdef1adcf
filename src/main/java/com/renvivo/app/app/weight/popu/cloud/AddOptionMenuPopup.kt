/*
 * Bottom menu of the browsing screen's add button: a new folder, an upload of photos or videos,
 * or an upload of a file. Each row dismisses the menu and hands over to the screen's callback.
 */
package com.renvivo.app.app.weight.popu.cloud

import android.content.Context
import android.view.View
import android.view.animation.Animation
import com.renvivo.app.R
import razerdp.basepopup.BasePopupWindow
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

/**
 * The same three rows show in every space and folder; spaceType and isSubFolder are taken as the
 * screen passes them.
 */
class AddOptionMenuPopup(
    context: Context,
    val spaceType: Int?,
    val isSubFolder: Boolean,
    private val onAddFolder: () -> Unit,
    private val onUpload: (isFile: Boolean) -> Unit
) : BasePopupWindow(context) {

    init {
        setContentView(R.layout.popup_cloud_add_option)
        setOverlayMask(true)
        setOutSideDismiss(true)
    }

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
        findViewById<View>(R.id.tvAddFolder).setOnClickListener {
            dismiss()
            onAddFolder()
        }
        findViewById<View>(R.id.tvUploadMedia).setOnClickListener {
            dismiss()
            onUpload(false)
        }
        findViewById<View>(R.id.tvUploadFile).setOnClickListener {
            dismiss()
            onUpload(true)
        }
        findViewById<View>(R.id.tvCancel).setOnClickListener {
            dismiss()
        }
    }
}
