/*
 * Picks a folder's visible range from the department tree: every node of the tree is a check row
 * (indented by its depth), the rows of the current selection start checked, and OK hands the
 * checked nodes back.
 */
package com.renvivo.app.app.weight.popu.cloud

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import com.renvivo.app.R
import com.renvivo.app.data.model.bean.cloud.DepartmentTreeResponse
import razerdp.basepopup.BasePopupWindow

class FolderVisiblePopup(
    context: Context,
    private val tree: DepartmentTreeResponse,
    private val selected: MutableList<DepartmentTreeResponse>?,
    private val onConfirm: (MutableList<DepartmentTreeResponse>?) -> Unit
) : BasePopupWindow(context) {

    init {
        setContentView(R.layout.popup_cloud_folder_visible)
        setOverlayMask(true)
    }

    override fun onViewCreated(contentView: View) {
        val items = findViewById<LinearLayout>(R.id.llItems)
        val rows = mutableListOf<Pair<DepartmentTreeResponse, CheckBox>>()
        fun addRows(node: DepartmentTreeResponse, depth: Int) {
            val row = CheckBox(context).apply {
                text = "  ".repeat(depth) + node.name
                isChecked = selected?.contains(node) == true
            }
            items.addView(row)
            rows.add(node to row)
            node.children?.forEach { addRows(it, depth + 1) }
        }
        addRows(tree, 0)

        findViewById<View>(R.id.tvCancel).setOnClickListener { dismiss() }
        findViewById<View>(R.id.tvOk).setOnClickListener {
            onConfirm(rows.filter { it.second.isChecked }.map { it.first }.toMutableList())
            dismiss()
        }
    }
}
