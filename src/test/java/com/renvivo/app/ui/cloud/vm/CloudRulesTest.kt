/*
 * Checks CloudViewModel's rules and its backend calls: file type and icon by extension, full-space
 * and permission checks by space type, time labels, middle ellipsis of names, the route chosen
 * when opening a file, and the rename, visibility, visit and delete requests. setUp starts the
 * stub backend and clears its state before each test. Calls answered on other threads are awaited
 * with awaitMain, often by counting callback runs in a local counter.
 */
package com.renvivo.app.ui.cloud.vm

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.renvivo.app.R
import com.renvivo.app.app.ext.getString
import com.renvivo.app.data.model.bean.cloud.Authorizer
import com.renvivo.app.data.model.bean.cloud.CapacityInfo
import com.renvivo.app.data.model.bean.cloud.CapacityInfoResponse
import com.renvivo.app.data.model.bean.cloud.CloudSources
import com.renvivo.app.data.model.bean.cloud.CloudSpaceType.ALLIANCES
import com.renvivo.app.data.model.bean.cloud.CloudSpaceType.DATABASE
import com.renvivo.app.data.model.bean.cloud.CloudSpaceType.MY_SPACE
import com.renvivo.app.data.model.bean.cloud.CloudSpaceType.SCHOOL_DATABASE
import com.renvivo.app.data.model.bean.cloud.FileType
import com.renvivo.app.data.model.bean.cloud.FolderInfoResponse
import com.renvivo.app.data.model.bean.cloud.SetFolderVisibleRequest
import com.renvivo.app.data.model.bean.cloud.SourceFile
import com.renvivo.app.stub.backend.StubBackend
import com.renvivo.app.stub.backend.cloud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CloudRulesTest {
    /**
     * JUnit makes a new test-class instance for each test, so every test gets its own view model.
     */
    private val vm = CloudViewModel()

    @Before
    fun setUp() {
        StubBackend.start()
        StubBackend.state.clear()
    }

    @Test
    fun typeAndIconFollowTheExtension() {
        // Matching ignores case, as GIF, Jpeg and MP4 show. Type and icon use separate tables: jar
        // is typed ZPI but gets the unknown icon, and an empty extension is a folder type but gets
        // the unknown icon.
        assertEquals(FileType.FOLDER, CloudViewModel.getFileType(""))
        assertEquals(FileType.GIF, CloudViewModel.getFileType("GIF"))
        assertEquals(FileType.IMAGE, CloudViewModel.getFileType("Jpeg"))
        assertEquals(FileType.PPT, CloudViewModel.getFileType("pptx"))
        assertEquals(FileType.ZPI, CloudViewModel.getFileType("jar"))
        assertEquals(FileType.UNKNOWN, CloudViewModel.getFileType("exe"))
        assertEquals(R.drawable.icon_cloud_file_gif, CloudViewModel.getFileIcon("gif"))
        assertEquals(R.drawable.icon_cloud_file_video, CloudViewModel.getFileIcon("MP4"))
        assertEquals(R.drawable.icon_cloud_file_zip, CloudViewModel.getFileIcon("zip"))
        assertEquals(R.drawable.icon_cloud_file_unknown, CloudViewModel.getFileIcon("jar"))
        assertEquals(R.drawable.icon_cloud_file_unknown, CloudViewModel.getFileIcon(""))
    }

    @Test
    fun spaceIsFullAndPermissionBySpaceType() {
        // For MY_SPACE, user info reading 100 of 100 counts as full only when isEnd is set or
        // isUnlimited is 0. User info at 40 of 100 is not full.
        val full = CapacityInfo(totalSize = 100, useSize = 100, isUnlimited = 1)
        val room = CapacityInfo(totalSize = 100, useSize = 40)
        assertFalse(vm.checkSpaceIsFull(CapacityInfoResponse(userCapacityInfo = full), MY_SPACE))
        assertTrue(vm.checkSpaceIsFull(CapacityInfoResponse(userCapacityInfo = full, isEnd = true), MY_SPACE))
        assertTrue(vm.checkSpaceIsFull(CapacityInfoResponse(userCapacityInfo = full.copy(isUnlimited = 0)), MY_SPACE))
        assertFalse(vm.checkSpaceIsFull(CapacityInfoResponse(userCapacityInfo = room), MY_SPACE))
        // The same roomy user info counts as full for SCHOOL_DATABASE. Institution info at 40 of
        // 100 is not full for ALLIANCES but is full for DATABASE.
        assertTrue(vm.checkSpaceIsFull(CapacityInfoResponse(userCapacityInfo = room), SCHOOL_DATABASE))
        assertFalse(vm.checkSpaceIsFull(CapacityInfoResponse(instCapacityInfo = room), ALLIANCES))
        assertTrue(vm.checkSpaceIsFull(CapacityInfoResponse(instCapacityInfo = room), DATABASE))

        // checkPermission returns true for SCHOOL_DATABASE when hasCloudDiskMgrPerm is unset,
        // false once it is set, and false for ALLIANCES with neither.
        assertTrue(vm.checkPermission(CapacityInfoResponse(), SCHOOL_DATABASE))
        assertFalse(vm.checkPermission(CapacityInfoResponse(hasCloudDiskMgrPerm = true), SCHOOL_DATABASE))
        assertFalse(vm.checkPermission(CapacityInfoResponse(), ALLIANCES))
    }

    /**
     * Native graphics mode makes paint.measureText return the real text widths that the ellipsis
     * step measures against.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun timeLabelAndMiddleEllipsis() {
        // Formatting the label resources with an empty argument leaves only their fixed text,
        // which is then matched as a suffix.
        val visited = getString(R.string.cloud_file_visit_time, "")
        val updated = getString(R.string.cloud_file_update_time, "")
        val t = "2020-01-02 03:04:05"
        // A folder shows its update time even when it has a visit time. A file prefers its visit
        // time and falls back to its update time. An empty time with a null second argument gives
        // "".
        assertTrue(vm.getFileTime(CloudSources(isFolder = 1, updateTime = t, visitTime = t)).endsWith(updated))
        assertTrue(vm.getFileTime(CloudSources(updateTime = t, visitTime = t)).endsWith(visited))
        assertTrue(vm.getFileTime(CloudSources(updateTime = t)).endsWith(updated))
        assertTrue(vm.getFileTime(null, t).endsWith(updated))
        assertEquals("", vm.getFileTime("", null))

        val view = TextView(RuntimeEnvironment.getApplication())
        val name = "start-" + "x".repeat(200) + "-end.pdf"
        // A fifth of the name's full width forces truncation. The result keeps the "start-" head
        // and the "-end.pdf" tail around "...".
        val width = view.paint.measureText(name).toInt() / 5
        val short = vm.ellipsizeString(view, name, width)
        assertTrue(short, short.startsWith("start-") && short.contains("...") && short.endsWith("-end.pdf"))
        assertTrue(short.length < name.length)
        // A zero width returns the name unchanged, as does a short name that fits.
        assertEquals(name, vm.ellipsizeString(view, name, 0))
        assertEquals("a.pdf", vm.ellipsizeString(view, "a.pdf", width))
    }

    @Test
    fun openingAFileGoesToTheRouteOfItsTypeAndReportsAVisit() {
        val activity = activity()
        fun open(type: Int, ext: String): Intent {
            // Each call opens the same source s9 with a different space type and extension; the
            // started intent shows where it went.
            val info = FolderInfoResponse(sourceID = "s9", fileID = "s9", fileName = "f.$ext", type = type,
                file = SourceFile(ext = ext, size = 7, thumb = "t"), signUrl = "http://127.0.0.1/f")
            vm.openFile(activity, info)
            return shadowOf(activity).nextStartedActivity
        }
        // School-database and alliance files open the web detail page whatever their extension;
        // only my-space files branch by type.
        assertTrue(open(SCHOOL_DATABASE.type, "pdf").dataString!!.endsWith("cloudDesk/detail?id=s9&hideTitleBar=1"))
        assertTrue(open(ALLIANCES.type, "mp4").dataString!!.contains("cloudDesk/detail"))
        open(MY_SPACE.type, "mp4").let {
            assertEquals("app/cloud/videoPlayer", it.action)
            assertEquals("http://127.0.0.1/f", it.getStringExtra("videoUrl"))
        }
        open(MY_SPACE.type, "pdf").let {
            assertEquals("app/cloud/fileOpened", it.action)
            assertEquals(7L, it.getLongExtra("fileSize", 0))
            assertEquals("s9", it.getStringExtra("sourceId"))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the picker ignores quick repeats
        assertTrue(open(MY_SPACE.type, "gif").component!!.className.contains("PictureSelector"))
        // Each of the five opens reports action "1" for s9. The reports finish on other threads,
        // so the test waits for all five before checking they are identical.
        awaitMain { StubBackend.state.cloud.actions.size == 5 }
        assertEquals(listOf("s9" to "1"), StubBackend.state.cloud.actions.distinct())
    }

    @Test
    fun renameVisibilityVisitsAndDeleteReachTheBackend() {
        val s = StubBackend.state.cloud
        val node = storedFile("old.txt", byteArrayOf(1, 2))
        var calls = 0
        // calls grows by one per callback, and each step waits for an exact count, so the requests
        // run one after another.
        vm.reNameCloudFolder(node.sourceID, "new.txt") { calls++ }
        awaitMain { calls == 1 }
        assertEquals("new.txt", node.name)
        val staff = Authorizer(id = "st1", type = "staff", name = "A")
        vm.setCloudFolderVisible(node.sourceID, SetFolderVisibleRequest(listOf(staff))) { calls++ }
        awaitMain { calls == 2 }
        assertEquals("st1", node.authorizers.single()["id"])

        vm.reportCloudAction(node.sourceID, "1")
        awaitMain { s.visits.isNotEmpty() }
        // The callback is ignored; the result is read from the mRecentVisits live data, and it
        // shows the renamed file.
        vm.getCloudRecentVisits(1, 20) {}
        awaitMain { vm.mRecentVisits.value != null }
        assertEquals(listOf("new.txt"), vm.mRecentVisits.value!!.map { it.name })
        vm.delCloudRecentVisits(node.sourceID) { calls++ }
        awaitMain { calls == 3 }
        assertTrue(s.visits.isEmpty())
        vm.delCloudFile(node.sourceID) { calls++ }
        awaitMain { calls == 4 }
        // Deleting the file removes both the node and its stored bytes.
        assertTrue(s.nodes.isEmpty() && s.bytes.isEmpty())
    }
}
