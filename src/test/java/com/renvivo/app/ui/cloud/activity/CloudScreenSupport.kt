package com.renvivo.app.ui.cloud.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.os.bundleOf
import com.renvivo.app.stub.backend.CloudNode
import com.renvivo.app.stub.backend.StubBackend
import com.renvivo.app.stub.backend.cloud
import com.renvivo.app.ui.cloud.adapter.FileAdapter
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Opens the browsing screen as navigation does: the route's intent with the extras. */
fun browse(vararg extras: Pair<String, Any?>): CloudFileBrowsingActivity = Robolectric.buildActivity(
    CloudFileBrowsingActivity::class.java, Intent("app/cloud/cloudFileBrowsing").putExtras(bundleOf(*extras))
).setup().get()

val CloudFileBrowsingActivity.rows: List<String>
    get() = (mBind.recyclerView.adapter as FileAdapter).data.map { it.fileName }

fun node(id: String, name: String, parent: String, type: Int, isFolder: Boolean = true) =
    CloudNode(id, name, parent, isFolder, type).also { StubBackend.state.cloud.nodes[id] = it }

/** Runs the main looper, its clock going on, until [done] holds (http answers come on other threads). */
fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

private var lastPopup: PopupWindow? = null

/** The content of the next popup shown, once it holds [id]. */
fun popup(id: Int): View {
    await {
        val latest = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        latest !== lastPopup && latest?.contentView?.findViewById<View>(id) != null
    }
    lastPopup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
    return lastPopup!!.contentView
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
