/*
 * Drives the two new-folder popups directly: rename mode, which asks for a name only, and the
 * alliance form, where some authorizers are preselected and locked. The callback receives the name
 * and the chosen authorizer list, and is not called while the name is empty.
 */
package com.renvivo.app.app.weight.popu.cloud

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.renvivo.app.R
import com.renvivo.app.data.model.bean.cloud.Authorizer
import com.renvivo.app.ui.cloud.activity.check
import com.renvivo.app.ui.cloud.activity.click
import com.renvivo.app.ui.cloud.activity.popup
import com.renvivo.app.ui.cloud.activity.text
import com.renvivo.app.ui.cloud.vm.activity
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NewFolderPopupsTest {

    @Test
    fun renameModeAsksOnlyForTheName() {
        var result: Pair<String, Any?>? = null
        // Rename mode prefills the current name and hides the visible-range row, so no authorizer
        // list is gathered.
        NewFolderPopup(activity(), isMySpace = false, isReName = true, folderName = "Old") { name, list ->
            result = name to list
        }.showPopupWindow()
        val form = popup(R.id.etContent)
        assertEquals(listOf("重命名文件夹", "保存", "Old"), listOf(R.id.tvTitle, R.id.tvOk, R.id.etContent).map { form.text(it) })
        assertEquals(View.GONE, form.findViewById<View>(R.id.tvVisible)!!.visibility)
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.ivDel)!!.visibility)

        form.findViewById<TextView>(R.id.etContent)!!.text = "New"
        // A non-empty name enables OK.
        assertTrue(form.findViewById<View>(R.id.tvOk)!!.isEnabled)
        form.click(R.id.tvOk)
        // Rename passes null as the list.
        assertEquals("New" to null, result)
    }

    @Test
    fun allianceRequiredKeepsOfferedRoleTypeOneAndTheSchool() {
        // The school id "s" matches authorizer s, which makes s required.
        MMKV.defaultMMKV().encode("schoolId", "s")
        val a = Authorizer("a", "inst", "A", roleType = 1)
        val b = Authorizer("b", "inst", "B")
        val s = Authorizer("s", "inst", "S")
        val notOffered = Authorizer("c", "inst", "C", roleType = 1)
        var result: Pair<String, List<Authorizer>?>? = null
        // Rows come from the first list; notOffered is only in the second, so despite roleType 1
        // it is never shown or preselected.
        NewAlliancesFolderPopup(activity(), listOf(a, b, s), mutableListOf(a, b, s, notOffered)) { name, list ->
            result = name to list
        }.showPopupWindow()
        val form = popup(R.id.etContent)
        // Preselected are a, for roleType 1, and s, as the school; b stays optional. The names are
        // joined with a full-width comma.
        assertEquals("A，S", form.text(R.id.tvVisible))
        assertFalse(form.findViewById<View>(R.id.tvOk)!!.isEnabled)
        // With an empty name OK is disabled, and a click does not call back.
        form.click(R.id.tvOk)
        assertNull(result)

        form.findViewById<TextView>(R.id.etContent)!!.text = "X"
        assertTrue(form.findViewById<View>(R.id.tvOk)!!.isEnabled)
        form.click(R.id.tvVisible)
        val range = popup(R.id.llItems)
        // Each row is a CheckBox, in the order of the offered list: a, b, s.
        val rows = range.findViewById<LinearLayout>(R.id.llItems)!!
        // required rows stay checked and locked
        assertEquals(listOf(true to false, false to true, true to false),
            (0 until rows.childCount).map { (rows.getChildAt(it) as CheckBox).let { r -> r.isChecked to r.isEnabled } })
        // Ticking B adds the only optional row.
        range.check("B")
        range.click(R.id.tvOk)
        form.click(R.id.tvOk)
        // The result keeps the offered list's order: a, b, s.
        assertEquals("X" to listOf(a, b, s), result)
    }
}
