package com.renvivo.app.ui.cloud.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.os.bundleOf
import com.renvivo.app.stub.backend.CloudNode
import com.renvivo.app.stub.backend.StubBackend
import com.renvivo.app.stub.backend.cloud
import com.renvivo.app.ui.cloud.adapter.FileAdapter
import com.renvivo.app.ui.cloud.vm.awaitMain
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Opens a screen as navigation does: the route's intent with the extras. */
inline fun <reified A : Activity> open(route: String, vararg extras: Pair<String, Any?>): A =
    Robolectric.buildActivity(A::class.java, Intent(route).putExtras(bundleOf(*extras))).setup().get()

fun browse(vararg extras: Pair<String, Any?>): CloudFileBrowsingActivity =
    open("app/cloud/cloudFileBrowsing", *extras)

val CloudFileBrowsingActivity.rows: List<String>
    get() = (mBind.recyclerView.adapter as FileAdapter).data.map { it.fileName }

fun node(id: String, name: String, parent: String, type: Int, isFolder: Boolean = true) =
    CloudNode(id, name, parent, isFolder, type).also { StubBackend.state.cloud.nodes[id] = it }

/** The content of the popup shown last, once it holds [id]. */
fun popup(id: Int): View {
    var view: View? = null
    awaitMain {
        view = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.contentView
        view?.findViewById<View>(id) != null
    }
    return view!!
}

fun View.click(id: Int) {
    findViewById<View>(id)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun View.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()

/** Checks the rows of a visible-range popup by their labels. */
fun View.check(vararg labels: String) {
    val rows = findViewById<ViewGroup>(com.renvivo.app.R.id.llItems)!!
    for (i in 0 until rows.childCount) {
        val row = rows.getChildAt(i) as CheckBox
        if (row.text.trim() in labels) row.isChecked = true
    }
}
