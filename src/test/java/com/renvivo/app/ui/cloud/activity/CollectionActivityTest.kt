/*
 * Drives the starred-files screen under Robolectric against the stub backend. Each test seeds
 * starred nodes with star(), opens the screen with openCollection(), and waits with await() until
 * the http answers have reached the main thread. It then checks the list rows, row views, started
 * intents, popups and backend state. clearSharedState runs both before and after every test, so
 * backend data, queued transfer tasks and the image picker's click timestamp never carry over
 * between tests. Use row() rather than indexing rows directly, because row() first waits for the
 * name to appear in the list.
 */
package com.renvivo.app.ui.cloud.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.renvivo.app.R
import com.renvivo.app.app.app
import com.renvivo.app.app.base.adapter.BaseAdapter
import com.renvivo.app.app.eventViewModel
import com.renvivo.app.app.weight.loadCallBack.EmptyCallback
import com.renvivo.app.data.model.bean.cloud.CloudSpaceType
import com.renvivo.app.data.model.bean.cloud.Collection
import com.renvivo.app.data.model.bean.cloud.FilePathNavigation
import com.luck.picture.lib.utils.DoubleUtils
import com.renvivo.app.stub.backend.CloudNode
import com.renvivo.app.stub.backend.StubBackend
import com.renvivo.app.stub.backend.cloud
import com.renvivo.app.ui.cloud.worker.CloudDownloadFileWorker
import com.renvivo.app.ui.cloud.worker.CloudUploadFileWorker
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CollectionActivityTest {
    /**
     * A getter rather than a stored value, so each access reads the backend state as it stands
     * after clear().
     */
    private val cloud get() = StubBackend.state.cloud

    /**
     * Runs on both sides of each test: the upload and download worker queues are reached
     * statically and outlive the activities a test creates.
     */
    @Before
    @After
    fun clearSharedState() {
        StubBackend.start()
        StubBackend.state.clear()
        // Upload tasks are removed by id and download tasks by file path; the finished ones of
        // each kind are then dropped in bulk.
        CloudUploadFileWorker.findAllUploadTask().unfinished.forEach { CloudUploadFileWorker.deleteUploadFileWork(it.id) }
        CloudUploadFileWorker.deleteUploadCompleteFileWork()
        CloudDownloadFileWorker.findAllDownloadTask().unfinished.forEach { CloudDownloadFileWorker.deleteDownloadFileWork(it.filePath) }
        CloudDownloadFileWorker.deleteDownloadCompleteFileWork()
        // Zeroes the picture library's last-click time, so an image opened early in a test is not
        // ignored as a quick repeat of a click from an earlier test.
        ReflectionHelpers.setStaticField(DoubleUtils::class.java, "lastClickTime", 0L)
    }

    /**
     * Without bytes the node is a bare entry made by node(). With bytes, the node gets their size
     * and the storage key "k"+id, and the bytes are stored under that key so a download returns
     * them. Either way the node sits under root "0" and is then starred.
     */
    private fun star(id: String, name: String, type: Int = 1, isFolder: Boolean = false, bytes: ByteArray? = null) {
        if (bytes == null) node(id, name, "0", type, isFolder)
        else cloud.nodes[id] = CloudNode(id, name, "0", false, type, size = bytes.size.toLong(), key = "k$id")
            .also { cloud.bytes[it.key] = bytes }
        // Every seeded star gets this same star time.
        cloud.stars[id] = "2026-01-01 08:00:00"
    }

    /**
     * Uses an explicit intent on the app context, so no extras are passed.
     */
    private fun openCollection(): CollectionActivity =
        Robolectric.buildActivity(CollectionActivity::class.java, Intent(app, CollectionActivity::class.java)).setup().get()

    /**
     * Reads the adapter's data, not the laid-out views, so after a load-more it lists every loaded
     * row, including rows scrolled off screen.
     */
    private val CollectionActivity.rows: List<String>
        @Suppress("UNCHECKED_CAST")
        get() = (mBind.recyclerView.adapter as BaseAdapter<Collection>).data.map { it.fileName }

    /**
     * Waits for the name, then takes its view holder. A row that is not laid out has no holder,
     * and the !! fails the test.
     */
    private fun CollectionActivity.row(name: String): View {
        await { rows.contains(name) }
        val position = rows.indexOf(name)
        return mBind.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Reads SmartRefreshLayout's private no-more-data flag by reflection.
     */
    private val SmartRefreshLayout.noMoreData: Boolean
        get() = ReflectionHelpers.getField(this, "mFooterNoMoreData")

    @Test
    fun listPagesByTwentyRefreshesFromPageOneAndShowsEmpty() {
        // 25 stars against pages of 20: the first load shows 20 rows, and a load-more brings 5
        // more and sets the no-more-data flag.
        repeat(25) { star("s$it", "f$it.txt") }
        val screen = openCollection()
        await { screen.rows.size == 20 }
        assertEquals("f24.txt", screen.rows.first())
        screen.mBind.refreshLayout.autoLoadMore()
        await { screen.rows.size == 25 }
        assertTrue(screen.mBind.refreshLayout.noMoreData)

        // With s24 unstarred, a refresh reloads from page one: 20 rows now starting at f23, and
        // the no-more-data flag is cleared again.
        cloud.stars.remove("s24")
        // Loops until autoRefresh() returns true, that is, until the layout accepts the refresh.
        await { screen.mBind.refreshLayout.autoRefresh() }
        await { screen.rows.size == 20 && screen.rows.first() == "f23.txt" }
        assertEquals(false, screen.mBind.refreshLayout.noMoreData)

        // A screen opened with no stars at all gets an empty first page and shows loadSir's empty
        // callback.
        cloud.stars.clear()
        val empty = openCollection()
        await { empty.loadSir.currentCallback == EmptyCallback::class.java }
    }

    @Test
    fun rowsShowIconTimeSchoolAndPlayMark() {
        star("s1", "a.txt")
        star("s2", "clip.mp4")
        star("f1", "Docs", type = 2, isFolder = true)
        val screen = openCollection()
        // Drawables are compared by constant state, because each lookup yields a fresh drawable
        // instance.
        fun View.icon() = findViewById<ImageView>(R.id.ivIcon)!!.drawable.constantState
        fun icon(id: Int) = app.getDrawable(id)!!.constantState
        fun View.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

        val folder = screen.row("Docs")
        assertEquals(icon(R.drawable.icon_cloud_folder), folder.icon())
        // A folder row shows the school name and no play mark; the video row below shows the
        // reverse.
        assertEquals(listOf(true, false), listOf(folder.shown(R.id.tvSchoolName), folder.shown(R.id.ivPlay)))
        assertEquals("阳光小学", folder.text(R.id.tvSchoolName))
        assertTrue(folder.text(R.id.tvUpdateTime).endsWith("收藏"))
        val video = screen.row("clip.mp4")
        assertEquals(icon(R.drawable.icon_cloud_file_video), video.icon())
        assertEquals(listOf(false, true), listOf(video.shown(R.id.tvSchoolName), video.shown(R.id.ivPlay)))
        assertEquals(icon(R.drawable.icon_cloud_file_txt), screen.row("a.txt").icon())
        assertEquals("a.txt", screen.row("a.txt").text(R.id.tvName))
    }

    @Test
    fun openingAFolderRowBrowsesItAndAFileRowOpensByType() {
        star("f1", "Docs", type = 2, isFolder = true)
        star("s1", "a.txt")
        star("s2", "clip.mp4")
        star("s3", "photo.jpg")
        val screen = openCollection()
        // The started intent is fed into a real browsing activity, so the test checks the fields
        // the screen actually parses: space type 2, the folder as parent, a one-step navigation
        // path and iCreate set.
        screen.row("Docs").performClick()
        val browse = Robolectric.buildActivity(CloudFileBrowsingActivity::class.java, shadowOf(screen).nextStartedActivity)
            .setup().get()
        assertEquals(listOf(2, "f1", "Docs", listOf(FilePathNavigation("f1", "Docs", true)), true),
            browse.run { listOf(spaceType, parentId, parentName, navigation, iCreate) })

        // Waits for the intent, since a file row may start its screen only after an http answer.
        fun opened(name: String): Intent {
            screen.row(name).performClick()
            var next: Intent? = null
            await { shadowOf(screen).nextStartedActivity?.also { next = it } != null }
            return next!!
        }
        opened("a.txt").apply {
            assertEquals("app/cloud/fileOpened", action)
            assertEquals(listOf("a.txt", "txt", "s1"), listOf("fileName", "ext", "sourceId").map { extras!!.get(it) })
        }
        opened("clip.mp4").apply {
            assertEquals("app/cloud/videoPlayer", action)
            assertTrue(getStringExtra("videoUrl")!!.contains("cloud/files/download"))
        }
        // the image viewer ignores a start within 600 ms of the last one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Images open in the picture library's own activity, not in an app route.
        assertTrue(opened("photo.jpg").component!!.className.startsWith("com.luck.picture.lib"))
    }

    @Test
    fun moreMenuUnstarsDownloadsAndSetsFolderAuth() {
        star("s1", "a.txt")
        star("s2", "b.txt", bytes = "bee".toByteArray())
        star("s3", "c.txt", type = 2)
        val screen = openCollection()

        // Each row's more button opens a popup. popup() waits for a new popup holding the wanted
        // view, so the same helper works for the next menu.
        screen.row("a.txt").click(R.id.ivMore)
        popup(R.id.tvStarred).click(R.id.tvStarred)
        // The unstarred row leaves the list and the star record, and the app-wide resume event
        // carries JSON with "starred":false.
        await { screen.rows == listOf("c.txt", "b.txt") }
        assertTrue("s1" !in cloud.stars)
        assertTrue(eventViewModel.activityOnResume.value!!.data.contains("\"starred\":false"))

        screen.row("b.txt").click(R.id.ivMore)
        popup(R.id.tvDownload).click(R.id.tvDownload)
        await { CloudDownloadFileWorker.findAllDownloadTask().finished.any { it.fileName == "b.txt" } }
        // single() holds because clearSharedState removed every earlier finished download, and the
        // saved file contains the seeded bytes.
        assertEquals("bee", File(CloudDownloadFileWorker.findAllDownloadTask().finished.single().filePath).readText())

        screen.row("c.txt").click(R.id.ivMore)
        popup(R.id.tvFolderAuth).click(R.id.tvFolderAuth)
        // Checking the row with this label in the visible-range popup and confirming leaves the
        // node with exactly one authorizer, id d3.
        popup(R.id.llItems).apply { check("二年级") }.click(R.id.tvOk)
        await { cloud.nodes.getValue("s3").authorizers.map { it["id"] } == listOf("d3") }
    }

    @Test
    fun headerShowsBadgeBannerAndRoutes() {
        // The expiry date set on the event is shown in the banner, while the task badge stays
        // hidden as long as no tasks are queued.
        eventViewModel.cloudExpiredEvent.value = "2027-01-31"
        val screen = openCollection()
        assertEquals(View.GONE, screen.mBind.tvCount.visibility)
        assertEquals(View.VISIBLE, screen.mBind.stvExpire.visibility)
        assertTrue(screen.mBind.stvExpire.text.contains("2027-01-31"))

        // Queues a task whose path has no file; the test only checks that the badge counts it.
        CloudUploadFileWorker.addUploadFileTask(false, "/nowhere/a.bin", CloudSpaceType.MY_SPACE, "0", 5L)
        await { screen.mBind.tvCount.visibility == View.VISIBLE }
        assertEquals("1", screen.mBind.tvCount.text)

        // Each header view, when clicked, starts one route; nextStartedActivity consumes each
        // intent in turn.
        assertEquals(listOf("app/cloud/transferList", "app/cloud/fileSearch", "app/cloud/cloudSpaceDescription"),
            listOf(screen.mBind.ivTransportList, screen.mBind.tvSearch, screen.mBind.ivDescription).map {
                it.performClick()
                shadowOf(screen).nextStartedActivity.action
            })
    }
}
