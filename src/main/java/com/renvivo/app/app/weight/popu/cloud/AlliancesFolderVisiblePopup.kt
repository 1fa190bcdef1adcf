/*
 * Picks a folder's visible range among the offered alliance authorizers: the rows of the current
 * selection start checked, the required ones are checked and cannot be unchecked, and OK hands the
 * checked authorizers back.
 */
package com.renvivo.app.app.weight.popu.cloud

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import com.renvivo.app.R
import com.renvivo.app.data.model.bean.cloud.Authorizer
import razerdp.basepopup.BasePopupWindow

class AlliancesFolderVisiblePopup(
    context: Context,
    private val authorizers: List<Authorizer>,
    private val selected: MutableList<Authorizer>?,
    private val required: MutableList<Authorizer>?,
    private val onConfirm: (MutableList<Authorizer>?) -> Unit
) : BasePopupWindow(context) {

    init {
        setContentView(R.layout.popup_cloud_folder_visible)
        setOverlayMask(true)
    }

    override fun onViewCreated(contentView: View) {
        val items = findViewById<LinearLayout>(R.id.llItems)
        val rows = authorizers.map { authorizer ->
            val isRequired = required?.contains(authorizer) == true
            CheckBox(context).apply {
                text = authorizer.name
                isChecked = isRequired || selected?.contains(authorizer) == true
                isEnabled = !isRequired
                items.addView(this)
            }
        }

        findViewById<View>(R.id.tvCancel).setOnClickListener { dismiss() }
        findViewById<View>(R.id.tvOk).setOnClickListener {
            onConfirm(authorizers.filterIndexed { i, _ -> rows[i].isChecked }.toMutableList())
            dismiss()
        }
    }
}
